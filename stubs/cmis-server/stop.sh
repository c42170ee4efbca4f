#!/usr/bin/env bash
# Stand-in for the real CMIS server: stops the server that start.sh started (by its pid file).
HERE="$(cd "$(dirname "$0")" && pwd)"
PID_FILE="$HERE/work/server.pid"
if [ -f "$PID_FILE" ]; then
    kill "$(cat "$PID_FILE")" 2>/dev/null || true
    rm -f "$PID_FILE"
fi
