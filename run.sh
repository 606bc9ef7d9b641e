#!/usr/bin/env bash
# Starts the server stand-in (stubs/server.py) and the MIDlet in MicroEmulator, the emulator's
# HTTP going to the stand-in through its proxy setting. Without a DISPLAY it starts Xvfb on :99.
# Settings: PORT (8080), SIZE (canvas "240 320"), RMS=memory for a fresh record store.
set -e
cd "$(dirname "$0")"
[ -f target/metro-midlet-1.jar ] || mvn -q package -DskipTests
PORT=${PORT:-8080}
python3 stubs/server.py --port "$PORT" --log target/server.log &
PIDS=$!
trap 'kill $PIDS 2>/dev/null' EXIT
if [ -z "$DISPLAY" ]; then
    Xvfb :99 -screen 0 1280x1024x24 & PIDS="$PIDS $!"
    export DISPLAY=:99
    sleep 1
fi
java -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort="$PORT" \
    -cp target/lib/microemulator-2.0.4.jar:target/lib/kxml2-2.3.0.jar:target/metro-midlet-1.jar \
    org.microemu.app.Main --usesystemclassloader --resizableDevice ${SIZE:-240 320} ${RMS:+--rms $RMS} \
    ru.yandex.metro.App
