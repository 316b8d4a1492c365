# Stand-in for the outside services the app calls (BrandMeister API and Last Heard stream,
# RadioID.net, ukrepeater.net, hearham.com, the update server); not the real services.
import base64, hashlib, io, json, os, re, secrets, signal, socket, ssl, struct
import subprocess, sys, threading, time, zipfile
from functools import lru_cache
from http.server import BaseHTTPRequestHandler, ThreadingHTTPServer
from urllib.parse import parse_qs, urlsplit

STUBS = os.path.dirname(os.path.abspath(__file__))
RUN = os.path.join(os.path.dirname(STUBS), 'target', 'stub-server')
PID, CERT, KEY = (os.path.join(RUN, n) for n in ('server.pid', 'cert.pem', 'key.pem'))
ADDR = ('127.0.0.1', 443)


def load(name):  # read per request, so edits to stubs/data show up at once
    with open(os.path.join(STUBS, 'data', name), 'rb') as f:
        return f.read() if name.endswith('.csv') else json.load(f)


# ---- BrandMeister REST
def without(d, *keys):
    return {k: v for k, v in d.items() if k not in keys}


def brandmeister(h, method, path, q, body):
    if method == 'POST':
        return lh_publish(body) if path == '/stub/lh' else None
    if path == '/lh/socket.io/' and q.get('transport') == ['websocket']:
        return h.websocket()
    if path == '/v2/talkgroup':
        return 200, load('talkgroups.json')
    m = re.fullmatch(r'/v2/device(?:/(\d+)(/talkgroup)?)?/?', path)
    if not m:
        return None
    devices = load('devices.json')
    if not m[1]:
        return 200, [without(d, 'linkname', 'talkgroups') for d in devices]
    dev = next((d for d in devices if str(d['id']) == m[1]), None)
    if not dev:
        return 404, {'error': 'device not found'}
    return 200, dev['talkgroups'] if m[2] else without(dev, 'lat', 'lng', 'talkgroups')


# ---- BrandMeister Last Heard: Socket.IO v4 over a bare WebSocket
class WsConn:
    def __init__(self, sock):
        self.sock, self.rooms, self.lock = sock, set(), threading.Lock()

    def send(self, data, op=1):  # one unmasked, unfragmented frame
        data = data.encode() if isinstance(data, str) else data
        n = len(data)
        head = bytes([0x80 | op]) + (bytes([n]) if n < 126 else struct.pack('!BH', 126, n)
                                     if n < 65536 else struct.pack('!BQ', 127, n))
        with self.lock:  # the reader, the pinger and publishers all write here
            self.sock.sendall(head + data)


CONNS, CONNS_LOCK = set(), threading.Lock()


def send_all(conns, text):
    sent = 0
    for c in conns:
        try:
            c.send(text)
            sent += 1
        except (OSError, ValueError):  # peer went away: forget it
            with CONNS_LOCK:
                CONNS.discard(c)
    return sent


def lh_publish(body):
    if not isinstance(body, dict) or 'DestinationID' not in body:
        return 400, {'error': 'DestinationID missing'}
    room = 'dst_%s' % body['DestinationID']
    with CONNS_LOCK:
        targets = [c for c in CONNS if room in c.rooms]
    frame = '42' + json.dumps(['mqtt', {'topic': 'LH', 'payload': json.dumps(body)}])
    return 200, {'delivered': send_all(targets, frame)}


def pinger():  # Engine.IO: the server pings ("2"); the client's "3" is ignored
    while True:
        time.sleep(20)
        with CONNS_LOCK:
            conns = list(CONNS)
        send_all(conns, '2')


def read_frame(f):
    head = f.read(2)
    if len(head) < 2:
        return None
    n = head[1] & 0x7F
    if n > 125:
        n = int.from_bytes(f.read(2 if n == 126 else 8), 'big')
    mask = f.read(4) if head[1] & 0x80 else b''
    data = f.read(n) if n <= 1000000 else b''  # maxPayload
    if len(data) < n:
        return None
    if mask:
        data = bytes(b ^ mask[i % 4] for i, b in enumerate(data))
    return head[0] & 0x80, head[0] & 0x0F, data


def on_text(conn, msg):
    if msg == '40' or msg.startswith('40{'):
        conn.send('40' + json.dumps({'sid': secrets.token_urlsafe(15)}))
    elif msg.startswith('42["join",'):  # 42["join","dst_91"]
        try:
            conn.rooms.add(str(json.loads(msg[2:])[1]))
        except (ValueError, IndexError):
            pass


# ---- RadioID.net; ukrepeater.net and hearham.com just serve their data file
def radioid(h, method, path, q, body):
    if method != 'GET' or path.rstrip('/') != '/api/dmr/user':
        return None
    try:
        want = int(q['id'][0])
    except (KeyError, ValueError):
        return 400, {'error': 'numeric id required'}
    found = [u for u in load('users.json') if u['id'] == want]
    return 200, {'count': len(found), 'results': found}


def ukrepeater(h, method, path, q, body):
    if path == '/csvcreate8.php':
        return 200, load('ukrepeater.csv'), 'text/csv; charset=utf-8'


def hearham(h, method, path, q, body):
    if path == '/api/repeaters/v1':
        return 200, load('hearham.json')


# ---- Update server
RELEASE, RELEASE_LOCK = {}, threading.Lock()


def reset_release():
    with RELEASE_LOCK:
        RELEASE.clear()
        RELEASE.update(load('release.json'), status=200)


@lru_cache(maxsize=16)
def make_apk(version):  # deterministic ZIP (fixed dates, stored), about 64 KB
    buf = io.BytesIO()
    with zipfile.ZipFile(buf, 'w') as z:
        for name, data in (('version.txt', 'LorlaDex %s (stub build)\n' % version),
                           ('padding.bin', b'\0' * 65536)):
            z.writestr(zipfile.ZipInfo(name, (2024, 1, 1, 0, 0, 0)), data)
    return buf.getvalue()


def release_doc():
    with RELEASE_LOCK:
        r = dict(RELEASE)
    tag = r['tag_name']
    apk = 'lorladex-%s.apk' % tag.lstrip('v')
    return {'tag_name': tag, 'name': r['name'], 'body': r['body'],
            'html_url': 'https://updates.example/releases/' + tag,
            'assets': [{'name': apk, 'size': len(make_apk(tag.lstrip('v'))),
                        'browser_download_url': 'https://updates.example/download/' + apk}]
            }, r['status']


def updates(h, method, path, q, body):
    if method == 'POST' and path in ('/stub/release', '/stub/reset'):
        if path == '/stub/reset':
            reset_release()
        elif not isinstance(body, dict):
            return 400, {'error': 'JSON object expected'}
        else:
            with RELEASE_LOCK:
                if 'tag_name' in body and 'name' not in body:  # keep the name in step
                    RELEASE['name'] = RELEASE['name'].replace(
                        RELEASE['tag_name'].lstrip('v'), str(body['tag_name']).lstrip('v'))
                RELEASE.update(body)
        doc, status = release_doc()
        return 200, dict(doc, status=status)
    if method != 'GET':
        return None
    if path == '/releases/latest':
        doc, status = release_doc()
        return (200, doc) if status == 200 else (int(status), {'message': 'stub status'})
    m = re.fullmatch(r'/download/lorladex-(\d+(?:\.\d+)*)\.apk', path)
    if m:
        return 200, make_apk(m[1]), 'application/vnd.android.package-archive'


# ---- HTTP plumbing
ROUTES = {'api.brandmeister.network': brandmeister, 'radioid.net': radioid,
          'database.radioid.net': radioid, 'ukrepeater.net': ukrepeater,
          'hearham.com': hearham, 'updates.example': updates}


class Handler(BaseHTTPRequestHandler):
    protocol_version = 'HTTP/1.1'

    def do_GET(self):
        self.route(self.command)

    do_POST = do_GET

    def route(self, method):
        host = (self.headers.get('Host') or '').split(':')[0].lower()
        url = urlsplit(self.path)
        body = None
        if method == 'POST':
            try:
                body = json.loads(self.rfile.read(int(self.headers.get('Content-Length') or 0))
                                  or b'null')
            except ValueError:
                return self.reply(400, {'error': 'bad JSON'})
        try:
            fn = ROUTES.get(host)
            res = fn and fn(self, method, url.path, parse_qs(url.query), body)
        except Exception as e:  # keep serving; the log has the details
            self.log_error('%s failed: %r', self.path, e)
            res = 500, {'error': 'stub failure'}
        if res is True:  # a websocket used up the connection
            return
        self.reply(*(res or (404, {'error': 'not found', 'host': host, 'path': url.path})))

    def reply(self, status, payload, ctype='application/json'):
        data = payload if isinstance(payload, bytes) else json.dumps(payload).encode()
        self.send_response(status)
        self.send_header('Content-Type', ctype)
        self.send_header('Content-Length', str(len(data)))
        self.end_headers()
        for i in range(0, len(data), 16384):  # streamed in chunks (the APK)
            self.wfile.write(data[i:i + 16384])

    def websocket(self):
        key = self.headers.get('Sec-WebSocket-Key')
        if (self.headers.get('Upgrade') or '').lower() != 'websocket' or not key:
            return 400, {'error': 'websocket upgrade expected'}
        # RFC 6455 GUID
        accept = hashlib.sha1((key.strip() + '258EAFA5-E914-47DA-95CA-C5AB0DC85B11').encode())
        self.send_response(101)
        self.send_header('Upgrade', 'websocket')
        self.send_header('Connection', 'Upgrade')
        self.send_header('Sec-WebSocket-Accept', base64.b64encode(accept.digest()).decode())
        self.end_headers()
        self.wfile.flush()
        self.close_connection = True
        conn = WsConn(self.connection)
        conn.send('0' + json.dumps({'sid': secrets.token_urlsafe(15), 'upgrades': [],
                                    'pingInterval': 25000, 'pingTimeout': 20000,
                                    'maxPayload': 1000000}))
        with CONNS_LOCK:
            CONNS.add(conn)
        try:
            self.ws_loop(conn)
        except OSError:  # peer vanished
            pass
        finally:
            with CONNS_LOCK:
                CONNS.discard(conn)
        return True

    def ws_loop(self, conn):
        parts, kind = [], 1
        while True:
            frame = read_frame(self.rfile)
            if frame is None:
                return
            fin, op, data = frame
            if op == 8:  # close: echo the status code, then end
                return conn.send(data[:2], 8)
            if op in (9, 10):  # answer pings; ignore pongs
                if op == 9:
                    conn.send(data, 10)
                continue
            if op:  # a text/binary frame starts a new message; 0 continues it
                parts, kind = [], op
            parts.append(data)
            if fin:
                if kind == 1:
                    on_text(conn, b''.join(parts).decode('utf-8', 'replace'))
                parts = []


class TlsServer(ThreadingHTTPServer):
    daemon_threads = True

    def finish_request(self, request, client_address):
        # TLS handshake in the request thread, so a slow client cannot block accept().
        try:
            tls = self.ctx.wrap_socket(request, server_side=True)
        except OSError:
            return
        try:
            super().finish_request(tls, client_address)
        finally:
            tls.close()


def serve():
    reset_release()
    server = TlsServer(ADDR, Handler)
    server.ctx = ssl.SSLContext(ssl.PROTOCOL_TLS_SERVER)
    server.ctx.load_cert_chain(CERT, KEY)
    threading.Thread(target=pinger, daemon=True).start()
    print('stub server on https://%s:%d' % ADDR, flush=True)
    server.serve_forever()


# ---- start / stop
def make_cert():
    with open(os.path.join(STUBS, 'hosts')) as f:
        names = [w for line in f for w in line.split()[1:]]
    san = ','.join(['DNS:' + n for n in names] + ['IP:127.0.0.1'])
    run = lambda *cmd: subprocess.run(cmd, check=True, capture_output=True)
    run('openssl', 'req', '-x509', '-newkey', 'rsa:2048', '-nodes', '-days', '30', '-keyout', KEY,
        '-out', CERT, '-subj', '/CN=stub-server', '-addext', 'subjectAltName=' + san)
    store = os.path.join(RUN, 'truststore.p12')
    if os.path.exists(store):  # keytool will not replace an existing alias
        os.remove(store)
    run('keytool', '-importcert', '-noprompt', '-storetype', 'PKCS12', '-keystore', store,
        '-storepass', 'changeit', '-alias', 'stub-server', '-file', CERT)


def stop():
    try:
        pid = int(open(PID).read())
        # Only kill the pid if it is still this script (pids get reused).
        if b'server.py' in open('/proc/%d/cmdline' % pid, 'rb').read():
            os.kill(pid, signal.SIGTERM)
            for _ in range(50):
                if not os.path.exists('/proc/%d' % pid):
                    break
                time.sleep(0.1)
            else:
                os.kill(pid, signal.SIGKILL)
    except (OSError, ValueError):
        pass
    if os.path.exists(PID):
        os.remove(PID)


def start():
    stop()
    os.makedirs(RUN, exist_ok=True)
    make_cert()
    with open(os.path.join(RUN, 'server.log'), 'ab') as log:
        proc = subprocess.Popen([sys.executable, os.path.abspath(__file__), 'serve'], cwd=RUN,
                                stdin=subprocess.DEVNULL, stdout=log, stderr=log,
                                start_new_session=True)
    with open(PID, 'w') as f:
        f.write(str(proc.pid))
    deadline = time.time() + 10
    while time.time() < deadline and proc.poll() is None:
        try:
            socket.create_connection(ADDR, timeout=0.5).close()
            print('stub server running, pid %d' % proc.pid)
            return 0
        except OSError:
            time.sleep(0.1)
    if proc.poll() is None:
        proc.kill()
    os.remove(PID)
    print('stub server did not come up; see %s/server.log' % RUN, file=sys.stderr)
    return 1


if __name__ == '__main__':
    cmd = sys.argv[1] if len(sys.argv) > 1 else ''
    if cmd in ('start', 'stop', 'serve'):
        sys.exit({'start': start, 'stop': stop, 'serve': serve}[cmd]())
    sys.exit('usage: server.py start|stop|serve')
