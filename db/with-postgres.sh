#!/usr/bin/env bash
# Usage: db/with-postgres.sh CMD...
# Starts a throwaway PostgreSQL server with schema.sql loaded, runs CMD with SCANNER_DB_URL set
# to it, then stops the server and removes its folder. Exits with CMD's status.
set -eu
root="$(cd "$(dirname "$0")/.." && pwd)"

find_bin() {
  ls /usr/lib/postgresql/*/bin/initdb 2>/dev/null | sort -V | tail -n 1 | sed 's#/initdb$##'
}
bin="$(find_bin)"
if [ -z "$bin" ]; then
  sudo=""
  [ "$(id -u)" -eq 0 ] || sudo="sudo"
  $sudo apt-get update -q
  $sudo env DEBIAN_FRONTEND=noninteractive apt-get install -y -q postgresql
  bin="$(find_bin)"
fi

dir="$(mktemp -d)"
port=$((20000 + RANDOM % 20000))
as_server() {
  if [ "$(id -u)" -eq 0 ]; then runuser -u postgres -- "$@"; else "$@"; fi
}
cleanup() {
  as_server "$bin/pg_ctl" -D "$dir/data" -m fast -w stop >/dev/null 2>&1 || true
  rm -rf "$dir"
}
trap cleanup EXIT
[ "$(id -u)" -ne 0 ] || chown postgres "$dir"

as_server "$bin/initdb" -D "$dir/data" -U postgres -A trust >"$dir/initdb.log" || {
  cat "$dir/initdb.log"; exit 1; }
as_server "$bin/pg_ctl" -D "$dir/data" -l "$dir/server.log" -w \
  -o "-p $port -c listen_addresses=localhost -c unix_socket_directories=$dir" start >/dev/null || {
  cat "$dir/server.log"; exit 1; }
"$bin/createdb" -h localhost -p "$port" -U postgres scanner
"$bin/psql" -q -v ON_ERROR_STOP=1 -h localhost -p "$port" -U postgres -d scanner \
  -f "$root/src/main/resources/schema.sql"

export SCANNER_DB_URL="jdbc:postgresql://localhost:$port/scanner?user=postgres"
"$@"
