#!/usr/bin/env bash
# Starts the server stand-in on 127.0.0.1, then the app under Robolectric (example/StartApp.java),
# which prints what the screen shows. Usage: bash example/start.sh [TAB]   (TAB: "My Courses",
# "Discussions", "Profile" or "Refer & Earn")
set -eu
cd "$(dirname "$0")/.."
port=${PORT:-8765}
python3 stubs/server/server.py --port "$port" > /dev/null 2>&1 &
server=$!
trap 'kill $server 2>/dev/null' EXIT
mvn -B -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false \
    -Dgalridex.api.url="http://127.0.0.1:$port/" -Dsession=example/session.json -Dtab="${1:-Profile}" 2>&1 \
    | sed 's/\x1b\[[0-9;]*m//g' | grep -v -e '^\[' -e '^Invalid ID' || true
