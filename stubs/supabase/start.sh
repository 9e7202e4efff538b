#!/bin/bash
# Local stand-in for the Supabase backend: starts PostgreSQL and the stand-in server (idempotent).
# Usage: bash stubs/supabase/start.sh [--reset-schema]   (--reset-schema reloads schema.sql, dropping all data)
set -e
cd "$(dirname "$0")"
PORT=${STANDIN_PORT:-54321}
pg() { su postgres -c "psql -tAc \"$1\""; }
pg_lsclusters -h | grep -q online || pg_ctlcluster 15 main start
[ "$(pg "SELECT 1 FROM pg_roles WHERE rolname='campus'")" = 1 ] || pg "CREATE ROLE campus LOGIN PASSWORD 'campus'" >/dev/null
if [ "$(pg "SELECT 1 FROM pg_database WHERE datname='campusconnect'")" != 1 ]; then
    su postgres -c "createdb -O campus campusconnect"
    set -- --reset-schema
fi
if [ "$1" = --reset-schema ]; then
    PGPASSWORD=campus PGOPTIONS="-c client_min_messages=warning" psql -q -h 127.0.0.1 -U campus -d campusconnect -v ON_ERROR_STOP=1 -f schema.sql
fi
[ -d node_modules ] || npm ci --silent
answers() { curl -s -o /dev/null "http://127.0.0.1:$PORT/"; }
if ! answers; then STANDIN_PORT=$PORT nohup node server.js >> server.log 2>&1 < /dev/null & fi
for _ in $(seq 50); do answers && exit 0; sleep 0.2; done
echo "The stand-in does not answer on port $PORT; see stubs/supabase/server.log" >&2
exit 1
