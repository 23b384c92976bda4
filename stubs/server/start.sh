#!/bin/bash
# Starts the stand-in backend (stands in for the app's hosted Parse backend, Facebook Graph and
# Google Maps web services): PostgreSQL with PostGIS under target/pgdata if none runs on
# 127.0.0.1:5432, then node on 127.0.0.1:1337. Log: target/server.log, pid: target/server.pid.
set -e
HERE=$(cd "$(dirname "$0")" && pwd)
T=$(cd "$HERE/../.." && pwd)/target
PG=/usr/lib/postgresql/15/bin
mkdir -p "$T"
as_pg() { if [ "$(id -u)" = 0 ]; then runuser -u postgres -- "$@"; else "$@"; fi; }

if [ ! -x $PG/postgres ] || [ ! -f /usr/share/postgresql/15/extension/postgis.control ]; then
  apt-get update && apt-get install -y postgresql postgresql-15-postgis-3
fi
if ! $PG/pg_isready -q -h 127.0.0.1 -p 5432; then
  if [ ! -f "$T/pgdata/PG_VERSION" ]; then
    mkdir -p "$T/pgdata"; [ "$(id -u)" = 0 ] && chown postgres: "$T/pgdata"
    as_pg $PG/initdb -D "$T/pgdata" -U postgres -A trust >/dev/null
  fi
  as_pg $PG/pg_ctl -D "$T/pgdata" -l "$T/pgdata/postgres.log" -w \
    -o "-c listen_addresses=127.0.0.1 -p 5432 -c unix_socket_directories=''" start
  touch "$T/pg.started-by-start.sh"
fi
PSQL="psql -h 127.0.0.1 -U postgres -v ON_ERROR_STOP=1 -qtA"
[ "$($PSQL -c "SELECT 1 FROM pg_database WHERE datname = 'parse'")" = 1 ] || $PSQL -c "CREATE DATABASE parse"
$PSQL -d parse -c "SET client_min_messages = warning; CREATE EXTENSION IF NOT EXISTS postgis"

cd "$HERE"
[ -d node_modules ] || npm ci --no-audit --no-fund
if [ -f "$T/server.pid" ] && kill -0 "$(cat "$T/server.pid")" 2>/dev/null; then echo "already running"; exit 0; fi
nohup node index.js >"$T/server.log" 2>&1 &
echo $! >"$T/server.pid"
for i in $(seq 1 60); do
  curl -sf http://127.0.0.1:1337/parse/health >/dev/null && { echo "stand-in backend up on http://127.0.0.1:1337"; exit 0; }
  kill -0 "$(cat "$T/server.pid")" 2>/dev/null || break
  sleep 1
done
echo "stand-in backend did not start; see $T/server.log" >&2; tail -20 "$T/server.log" >&2; exit 1
