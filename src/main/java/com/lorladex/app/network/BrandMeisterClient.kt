/*
 * Follows a live talkgroup feed over a WebSocket using Socket.IO packet codes, and fetches
 * repeater details and talkgroup names over REST. startTalkgroupStream runs a reconnecting loop on
 * an IO coroutine. Each pass creates a SimpleWebSocket and stores it in activeSocket so stopStream
 * can close it, then handles frames until connectAndRead returns. Event frames go through
 * parseSocketIoEvent and reach the caller as LiveTransmission objects. The fetch methods all use
 * httpGetJson on Dispatchers.IO and turn failures into null or empty results.
 */
package com.lorladex.app.network

import com.lorladex.app.model.LiveTransmission
import com.lorladex.app.model.RepeaterInfo
import com.lorladex.app.model.StaticTalkgroup
import com.lorladex.app.model.StreamStatus
import java.io.BufferedReader
import java.io.IOException
import java.io.InputStreamReader
import java.net.HttpURLConnection
import java.net.URL
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import org.json.JSONArray
import org.json.JSONObject

class BrandMeisterClient {

    /**
     * Volatile because the stream coroutine writes this on an IO thread while stopStream reads and
     * closes it from the caller's thread.
     */
    @Volatile
    private var activeSocket: SimpleWebSocket? = null
    /**
     * Loop job of the current stream; each start replaces it and stopStream clears it.
     */
    private var streamJob: Job? = null

    // ──────────────────────────────────────────────────────────────────────────────
    // Live stream (Socket.IO over WebSocket)
    // ──────────────────────────────────────────────────────────────────────────────

    fun startTalkgroupStream(
        scope: CoroutineScope,
        talkgroupId: Int,
        onStatus: (StreamStatus, String) -> Unit,
        onTransmission: (LiveTransmission) -> Unit
    ) {
        // Stopping first keeps one loop and socket per client, so calling this again switches
        // talkgroups instead of adding a second stream.
        stopStream()
        // For example, talkgroup 91 joins the room "dst_91".
        val room = "dst_$talkgroupId"
        streamJob = scope.launch(Dispatchers.IO) {
            var attempts = 0
            while (isActive) {
                // Counts passes since the last successful join, and sets the reconnect delay
                // below.
                attempts++
                onStatus(StreamStatus.CONNECTING, "Connecting to TG $talkgroupId...")
                val ws = SimpleWebSocket(
                    host = "api.brandmeister.network",
                    port = 443,
                    path = "/lh/socket.io/?EIO=4&transport=websocket"
                )
                activeSocket = ws
                var connected = false

                // The code after this call runs only once connectAndRead returns, so the loop
                // treats its return as the end of this connection.
                ws.connectAndRead(
                    onOpen = {
                        onStatus(StreamStatus.CONNECTING, "Handshaking...")
                    },
                    onMessage = { msg ->
                        when {
                            // "0" is the Engine.IO open packet, answered with "40" to connect to
                            // the default Socket.IO namespace; "40" and "42" start with "4", so
                            // they never match here.
                            msg.startsWith("0") -> {
                                ws.sendText("40")
                            }
                            msg.startsWith("40") -> {
                                // Sends the event frame 42["join","dst_91"], built from the
                                // array's JSON text.
                                ws.sendText("42" + JSONArray().apply { put("join"); put(room) })
                                connected = true
                                // A successful join resets the backoff, so a drop after a working
                                // session reconnects after 2 s.
                                attempts = 0
                                onStatus(StreamStatus.LIVE, "Listening on TG $talkgroupId")
                            }
                            // Exact match for the Engine.IO ping; without the "3" pong the server
                            // drops the connection.
                            msg == "2" -> {
                                ws.sendText("3")
                            }
                            msg.startsWith("42") -> {
                                // Removing the "42" prefix leaves the JSON array text of the
                                // event.
                                parseSocketIoEvent(msg.substring(2))?.let { onTransmission(it) }
                            }
                        }
                    },
                    onClosed = { err ->
                        if (!isActive) return@connectAndRead
                        onStatus(StreamStatus.ERROR, "Stream error: $err")
                    }
                )

                // A newer stream may already have stored its own socket; that one stays.
                if (activeSocket === ws) activeSocket = null
                // A cancelled job exits here, so no reconnect status is reported after stopStream.
                if (!isActive) break
                // CONNECTING if this pass had joined the room, ERROR if it never got that far.
                onStatus(
                    if (connected) StreamStatus.CONNECTING else StreamStatus.ERROR,
                    "Reconnecting to TG $talkgroupId..."
                )
                // Linear backoff capped at five steps: attempt 1 waits 2 s, attempt 3 waits 6 s,
                // attempt 7 waits 10 s; delay is cancellable, so stopStream also ends the wait.
                delay(attempts.coerceAtMost(5) * 2000L)
            }
        }
    }

    fun stopStream() {
        // The job is cancelled first, so that its loop ends instead of opening another socket
        // when this one closes.
        streamJob?.cancel()
        streamJob = null
        // Closes the connection the cancelled loop may still be reading.
        activeSocket?.close()
        activeSocket = null
    }

    // ──────────────────────────────────────────────────────────────────────────────
    // REST API lookups — uses plain HttpURLConnection
    // ──────────────────────────────────────────────────────────────────────────────

    suspend fun fetchRepeaterInfo(repeaterId: Int): RepeaterInfo? = withContext(Dispatchers.IO) {
        try {
            // A non-2xx response for the device makes the whole lookup null.
            val deviceJson = httpGetJson("https://api.brandmeister.network/v2/device/$repeaterId") ?: return@withContext null
            val obj = JSONObject(deviceJson)

            val talkgroups = mutableListOf<StaticTalkgroup>()
            // Kept in its own try so a failed talkgroup request still returns the device info.
            val tgJson = try {
                httpGetJson("https://api.brandmeister.network/v2/device/$repeaterId/talkgroup")
            } catch (_: Exception) { null }
            // A failed request, or a body that is not a well-formed JSON array, is ignored instead
            // of throwing and losing the device info.
            if (tgJson != null && tgJson.isNotBlank() && tgJson.trim().startsWith("[")) {
                val arr = try { JSONArray(tgJson) } catch (_: Exception) { JSONArray() }
                for (i in 0 until arr.length()) {
                    val item = arr.optJSONObject(i) ?: continue
                    val tgId = item.optString("talkgroup")
                    val slot = item.optString("slot")
                    if (tgId.isNotBlank()) talkgroups.add(StaticTalkgroup(tgId, slot))
                }
            }

            // Text fields go through nullSafe, so a JSON null read as the text "null" becomes
            // empty; a blank callsign falls back to the numeric id.
            RepeaterInfo(
                id = obj.optInt("id", repeaterId),
                callsign = obj.optString("callsign").ifBlank { repeaterId.toString() },
                city = obj.optString("city").nullSafe(),
                hardware = obj.optString("hardware").nullSafe(),
                firmware = obj.optString("firmware").nullSafe(),
                tx = obj.optString("tx").nullSafe(),
                rx = obj.optString("rx").nullSafe(),
                colorCode = obj.optInt("colorcode", 0),
                lastKnownMaster = obj.optInt("lastKnownMaster", 0),
                linkName = obj.optString("linkname").nullSafe(),
                lastSeen = obj.optString("last_seen").nullSafe(),
                staticTalkgroups = talkgroups
            )
        } catch (_: Exception) { null }
    }

    /**
     * Unlike fetchRepeaterInfo, a failure part-way through returns the talkgroups parsed so far,
     * or an empty list.
     */
    suspend fun fetchRepeaterTalkgroups(repeaterId: Int): List<StaticTalkgroup> = withContext(Dispatchers.IO) {
        val talkgroups = mutableListOf<StaticTalkgroup>()
        try {
            val tgJson = httpGetJson("https://api.brandmeister.network/v2/device/$repeaterId/talkgroup")
            if (tgJson != null && tgJson.isNotBlank() && tgJson.trim().startsWith("[")) {
                val arr = JSONArray(tgJson)
                for (i in 0 until arr.length()) {
                    val item = arr.optJSONObject(i) ?: continue
                    val tgId = item.optString("talkgroup")
                    val slot = item.optString("slot")
                    if (tgId.isNotBlank()) talkgroups.add(StaticTalkgroup(tgId, slot))
                }
            }
        } catch (_: Exception) {}
        talkgroups
    }

    suspend fun fetchAllTalkgroups(): Map<Int, String> = withContext(Dispatchers.IO) {
        val out = mutableMapOf<Int, String>()
        try {
            val raw = httpGetJson("https://api.brandmeister.network/v2/talkgroup") ?: return@withContext out
            if (raw.isNotBlank() && raw.trim().startsWith("{")) {
                val obj = JSONObject(raw)
                val keys = obj.keys()
                while (keys.hasNext()) {
                    val k = keys.next()
                    val id = k.trim().toIntOrNull() ?: continue
                    // Keeps only ids from 1 up to but not including 16776416.
                    if (id !in 1..<16776416) continue
                    val name = obj.optString(k, "").trim()
                    // Skips names that are empty or the literal text "null".
                    if (name.isNotBlank() && name != "null") out[id] = name
                }
            }
        } catch (_: Exception) {}
        // The Parrot entry is added only when something loaded, so a failed fetch still returns an
        // empty map.
        if (out.isNotEmpty() && !out.containsKey(9990)) {
            out[9990] = "Parrot (Audio Test)"
        }
        out
    }

    // --------------- HTTP helper (plain HttpURLConnection) ---------------

    @Throws(IOException::class)
    fun httpGetJson(urlString: String): String? {
        // Both timeouts are 10 s; a timeout or network failure throws an IOException to the
        // caller.
        val conn = (URL(urlString).openConnection() as HttpURLConnection).apply {
            connectTimeout = 10_000
            readTimeout = 10_000
            setRequestProperty("User-Agent", "LorlaDex-Android/1.0")
            setRequestProperty("Accept", "application/json")
        }
        try {
            val code = conn.responseCode
            // A non-2xx status returns null instead of throwing, so callers can tell "no data"
            // from a failed connection.
            if (code !in 200..299) return null
            return BufferedReader(InputStreamReader(conn.inputStream, Charsets.UTF_8)).use { it.readText() }
        } finally {
            // Runs on every path, including a read that throws.
            conn.disconnect()
        }
    }

    // --------------- parsing ---------------

    fun parseSocketIoEvent(jsonArrayText: String): LiveTransmission? {
        return try {
            val arr = JSONArray(jsonArrayText)
            // Expects ["eventName", {"payload": "..."}], where payload is a JSON string that is
            // parsed a second time below.
            if (arr.length() < 2) return null
            val wrapper = arr.optJSONObject(1) ?: return null
            val payloadText = wrapper.optString("payload")
            if (payloadText.isBlank()) return null
            val p = JSONObject(payloadText)
            // Without a SessionID, source and start time form the key, e.g. SourceID 2345678 and
            // Start 1700000000 give "2345678-1700000000".
            val sessionId = p.optString("SessionID").ifBlank {
                "${p.optInt("SourceID")}-${p.optLong("Start")}"
            }
            LiveTransmission(
                sessionId = sessionId,
                event = p.optString("Event"),
                sourceId = p.optInt("SourceID", 0),
                sourceCall = p.optString("SourceCall").trim(),
                sourceName = p.optString("SourceName").trim(),
                talkerAlias = p.optString("TalkerAlias").trim(),
                destinationId = p.optInt("DestinationID", 0),
                destinationName = p.optString("DestinationName").trim(),
                linkCall = p.optString("LinkCall").trim(),
                slot = p.optInt("Slot", 0),
                startEpoch = p.optLong("Start", 0L),
                stopEpoch = p.optLong("Stop", 0L)
            )
        } catch (_: Exception) { null }
    }

    /**
     * Maps the literal text "null" and a null receiver to an empty string; other values pass
     * through unchanged.
     */
    private fun String?.nullSafe() = takeIf { it != "null" } ?: ""
}
