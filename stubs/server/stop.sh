#!/bin/bash
# Stops what start.sh started: the stand-in backend's node process, and PostgreSQL only if
# start.sh started it.
HERE=$(cd "$(dirname "$0")" && pwd)
T=$(cd "$HERE/../.." && pwd)/target
if [ -f "$T/server.pid" ]; then
  PID=$(cat "$T/server.pid")
  kill "$PID" 2>/dev/null && for i in $(seq 1 20); do kill -0 "$PID" 2>/dev/null || break; sleep 0.5; done
  rm -f "$T/server.pid"
fi
if [ -f "$T/pg.started-by-start.sh" ]; then
  if [ "$(id -u)" = 0 ]; then runuser -u postgres -- /usr/lib/postgresql/15/bin/pg_ctl -D "$T/pgdata" -m fast -w stop
  else /usr/lib/postgresql/15/bin/pg_ctl -D "$T/pgdata" -m fast -w stop; fi
  rm -f "$T/pg.started-by-start.sh"
fi
