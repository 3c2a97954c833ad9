#!/usr/bin/env bash
# Starts the local backend: a throw-away PostgreSQL 15 + PostGIS cluster under server/.data
# and the Parse Server (index.js) on http://127.0.0.1:1337/parse. Safe to run again.
set -euo pipefail
cd "$(dirname "$0")"
DIR="$PWD"
DATA="$DIR/.data"
PG="$DATA/pg"
PGBIN=/usr/lib/postgresql/15/bin
HEALTH=http://127.0.0.1:1337/parse/health

if curl -sf "$HEALTH" >/dev/null; then
  echo "Parse Server already healthy at $HEALTH"
  exit 0
fi

SUDO=; [ "$(id -u)" = 0 ] || SUDO=sudo
if [ ! -x "$PGBIN/pg_ctl" ] || [ ! -f /usr/share/postgresql/15/extension/postgis.control ]; then
  $SUDO apt-get install -y postgresql-15 postgresql-15-postgis-3 ||
    { $SUDO apt-get update && $SUDO apt-get install -y postgresql-15 postgresql-15-postgis-3; }
fi
[ -d node_modules ] || npm ci --no-audit --no-fund

# commands that touch the cluster run as user postgres when we are root
as_pg() { if [ "$(id -u)" = 0 ]; then runuser -u postgres -- "$@"; else "$@"; fi; }

mkdir -p "$DATA"
[ "$(id -u)" = 0 ] && chown postgres:postgres "$DATA"
if [ ! -f "$PG/PG_VERSION" ]; then
  as_pg "$PGBIN/initdb" -D "$PG" -U postgres -A trust -N >/dev/null
fi
if ! as_pg "$PGBIN/pg_ctl" -D "$PG" status >/dev/null 2>&1; then
  as_pg "$PGBIN/pg_ctl" -D "$PG" -w -l "$DATA/postgres.log" start \
    -o "-c listen_addresses=127.0.0.1 -c port=5433 -c unix_socket_directories=$DATA -c fsync=off" >/dev/null
fi
head -1 "$PG/postmaster.pid" > "$DATA/postgres.pid"

psql_pg() { as_pg "$PGBIN/psql" -h "$DATA" -p 5433 -U postgres -v ON_ERROR_STOP=1 -tAq "$@"; }
psql_pg -d postgres -c "SELECT 1 FROM pg_roles WHERE rolname = 'parse'" | grep -q 1 ||
  psql_pg -d postgres -c "CREATE USER parse PASSWORD 'parse'"
psql_pg -d postgres -c "SELECT 1 FROM pg_database WHERE datname = 'parsedb'" | grep -q 1 ||
  psql_pg -d postgres -c "CREATE DATABASE parsedb OWNER parse"
psql_pg -d parsedb -c "SET client_min_messages = warning" -c "CREATE EXTENSION IF NOT EXISTS postgis"

if ! { [ -f "$DATA/parse.pid" ] && kill -0 "$(cat "$DATA/parse.pid")" 2>/dev/null; }; then
  setsid nohup node index.js > "$DATA/parse.log" 2>&1 < /dev/null &
  echo $! > "$DATA/parse.pid"
fi

for _ in $(seq 90); do
  if curl -sf "$HEALTH" >/dev/null; then
    echo "Parse Server healthy at $HEALTH (log: $DATA/parse.log)"
    exit 0
  fi
  kill -0 "$(cat "$DATA/parse.pid")" 2>/dev/null || break
  sleep 1
done
echo "Parse Server did not become healthy; see $DATA/parse.log" >&2
tail -20 "$DATA/parse.log" >&2
exit 1
