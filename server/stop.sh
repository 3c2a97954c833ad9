#!/usr/bin/env bash
# Stops the Parse Server and the PostgreSQL cluster that start.sh started, by their PIDs.
set -uo pipefail
cd "$(dirname "$0")"
DATA="$PWD/.data"
PGBIN=/usr/lib/postgresql/15/bin

if [ -f "$DATA/parse.pid" ]; then
  pid=$(cat "$DATA/parse.pid")
  if kill "$pid" 2>/dev/null; then
    for _ in $(seq 20); do kill -0 "$pid" 2>/dev/null || break; sleep 0.5; done
    kill -0 "$pid" 2>/dev/null && kill -9 "$pid"
  fi
  rm -f "$DATA/parse.pid"
fi

if [ -f "$DATA/postgres.pid" ]; then
  if [ "$(id -u)" = 0 ]; then
    runuser -u postgres -- "$PGBIN/pg_ctl" -D "$DATA/pg" -w -m fast stop
  else
    "$PGBIN/pg_ctl" -D "$DATA/pg" -w -m fast stop
  fi
  rm -f "$DATA/postgres.pid"
fi
