#!/usr/bin/env bash
# `tools/run.sh test` builds and runs every test; `tools/run.sh start [SCRIPT]` runs the app on the
# phone's stand-in, step by step from SCRIPT (stubs/start-script.txt by default). Both install what
# the build needs, start the stand-in server for the outside services and stop it afterwards.
set -euo pipefail
cd "$(dirname "$0")/.."
if ! command -v aapt >/dev/null || [ ! -f /usr/share/android-framework-res/framework-res.apk ] || ! command -v unzip >/dev/null; then
    apt-get update -qq && apt-get install -y -qq aapt android-framework-res unzip >/dev/null
fi
python3 stubs/server.py start
trap 'python3 stubs/server.py stop' EXIT
case "${1:-test}" in
    test) mvn -B -ntp test ;;
    start) mvn -q -B test-compile exec:exec@start -Dscript="$(realpath "${2:-stubs/start-script.txt}")" ;;
    *) echo "usage: tools/run.sh test | start [SCRIPT]" >&2; exit 2 ;;
esac
