#!/usr/bin/env bash
# Takes down what up.sh brought up, as recorded in up.state: the parse-server node process, the private
# PostgreSQL cluster and its temporary folder. Does nothing when nothing is up.
set -uo pipefail
cd "$(dirname "$0")"
[ -f up.state ] || exit 0
tmp= pg_pid= node_pid=
. ./up.state

# a pid is only ours while it still runs the program we started
ours() { [ -n "$1" ] && grep -qa "$2" "/proc/$1/cmdline" 2>/dev/null; }
stop() {
  kill -TERM "$1" 2>/dev/null
  for _ in $(seq 50); do ours "$1" "$2" || return 0; sleep 0.1; done
  kill -KILL "$1" 2>/dev/null
}
ours "$node_pid" index.js && stop "$node_pid" index.js
if ours "$pg_pid" postgres; then
  bin=$(ls -d /usr/lib/postgresql/*/bin | sort -V | tail -1)
  runuser -u postgres -- "$bin/pg_ctl" -D "$tmp/data" -m fast -w stop >/dev/null || stop "$pg_pid" postgres
fi
case "$tmp" in /tmp/parse-server.*) rm -rf "$tmp" ;; esac
rm -f up.state
echo "parse-server is down"
