#!/usr/bin/env bash
# Stand-in backend of the SFC app (README "Backend"): starts or stops PostgreSQL 15 with PostGIS and
# parse-server with the app's cloud code, both on 127.0.0.1. Settings: settings.json beside this file.
# Data and logs live in target/backend of the project (ignored build output).
#   backend.sh start   start both (installs the npm packages of the lock file first) and wait until they answer
#   backend.sh stop    stop both by their process ids
set -euo pipefail
here=$(cd "$(dirname "$0")" && pwd)
run=$(cd "$here/../.." && pwd)/target/backend
setting() { node -e "process.stdout.write(String(require('$here/settings.json').$1))"; }
pg_port=$(setting pgPort)
port=$(setting port)
bin=/usr/lib/postgresql/15/bin
as_postgres() { if [ "$(id -u)" = 0 ]; then runuser -u postgres -- "$@"; else "$@"; fi; }

stop() {
  if [ -f "$run/parse-server.pid" ]; then
    pid=$(cat "$run/parse-server.pid")
    kill "$pid" 2>/dev/null || true
    for _ in $(seq 1 50); do kill -0 "$pid" 2>/dev/null || break; sleep 0.1; done
    kill -9 "$pid" 2>/dev/null || true
    rm -f "$run/parse-server.pid"
  fi
  if [ -f "$run/pgdata/postmaster.pid" ]; then
    as_postgres "$bin/pg_ctl" -D "$run/pgdata" -m fast -w stop >/dev/null || true
  fi
}

start() {
  mkdir -p "$run"
  [ "$(id -u)" = 0 ] && chown postgres "$run"
  if [ ! -f "$run/pgdata/PG_VERSION" ]; then
    as_postgres "$bin/initdb" -D "$run/pgdata" -A trust -U postgres >/dev/null
  fi
  if ! as_postgres "$bin/pg_ctl" -D "$run/pgdata" status >/dev/null 2>&1; then
    as_postgres "$bin/pg_ctl" -D "$run/pgdata" -l "$run/pgdata/postgres.log" -w \
      -o "-p $pg_port -k /tmp -c listen_addresses=127.0.0.1" start >/dev/null
  fi
  db=$(setting database)
  if ! psql -h 127.0.0.1 -p "$pg_port" -U postgres -lqt | cut -d'|' -f1 | grep -qw "$db"; then
    psql -h 127.0.0.1 -p "$pg_port" -U postgres -qc "CREATE DATABASE $db" >/dev/null
  fi
  psql -h 127.0.0.1 -p "$pg_port" -U postgres -d "$db" -qc "CREATE EXTENSION IF NOT EXISTS postgis" >/dev/null 2>&1
  [ -d "$here/node_modules/parse-server" ] || (cd "$here" && npm ci --no-audit --no-fund >/dev/null)
  if [ -f "$run/parse-server.pid" ] && kill -0 "$(cat "$run/parse-server.pid")" 2>/dev/null; then return; fi
  (cd "$run"; nohup node "$here/index.js" >"$run/parse-server.log" 2>&1 & echo $! >"$run/parse-server.pid")
  for _ in $(seq 1 120); do
    if curl -sf "http://127.0.0.1:$port/ready" >/dev/null; then return; fi
    kill -0 "$(cat "$run/parse-server.pid")" 2>/dev/null || { cat "$run/parse-server.log"; exit 1; }
    sleep 0.5
  done
  echo "parse-server did not answer; see $run/parse-server.log" >&2
  exit 1
}

case "${1:-start}" in
  start) start ;;
  stop) stop ;;
  *) echo "usage: $0 start|stop" >&2; exit 2 ;;
esac
