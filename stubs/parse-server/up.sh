#!/usr/bin/env bash
# Brings the app's Parse server up on this machine: a private PostgreSQL cluster in a temporary folder
# (127.0.0.1:5433, run as user postgres), then `node index.js` on http://127.0.0.1:1337/parse.
# What it starts is recorded in up.state, which down.sh reads to stop exactly that. Run as root.
set -Eeuo pipefail
cd "$(dirname "$0")"
health() { node -e "require('http').get('http://127.0.0.1:1337/parse/health',r=>process.exit(r.statusCode==200?0:1)).on('error',()=>process.exit(1))"; }

if [ -f up.state ]; then
  if health; then echo "parse-server is already up"; exit 0; fi
  bash down.sh
fi
if health; then echo "another server answers on 127.0.0.1:1337" >&2; exit 1; fi

bin=$(ls -d /usr/lib/postgresql/*/bin | sort -V | tail -1)
[ -x "$bin/initdb" ] || { echo "PostgreSQL is not installed" >&2; exit 1; }
[ -d node_modules ] || npm ci --no-audit --no-fund --ignore-scripts

tmp=$(mktemp -d /tmp/parse-server.XXXXXX)
echo "tmp=$tmp" > up.state
trap 'bash down.sh' ERR
chown postgres:postgres "$tmp"
pg() { runuser -u postgres -- "$bin/$@"; }
pg initdb -D "$tmp/data" -U postgres -E UTF8 --locale=C.UTF-8 --auth-local=trust --auth-host=scram-sha-256 >/dev/null
pg pg_ctl -D "$tmp/data" -l "$tmp/postgres.log" -w -o "-c listen_addresses=127.0.0.1 -p 5433 -k $tmp" start >/dev/null
echo "pg_pid=$(head -1 "$tmp/data/postmaster.pid")" >> up.state
pg psql -h "$tmp" -p 5433 -U postgres -q -v ON_ERROR_STOP=1 \
  -c "create role parse login password 'parse'" -c "create database parse owner parse"

node index.js > server.log 2>&1 &
node_pid=$!
echo "node_pid=$node_pid" >> up.state
for _ in $(seq 100); do
  if health; then
    # the class the app reads its global settings from, with the columns it queries, as the hosted server has it
    # (on PostgreSQL a query on a column that no row has made yet fails, where the hosted server finds nothing)
    node -e "fetch('http://127.0.0.1:1337/parse/schemas/GlobalAppSettingAndroid', { method: 'POST',
      headers: { 'X-Parse-Application-Id': 'YOUR_PARSE_APPLICATION_ID', 'X-Parse-Master-Key': 'YOUR_PARSE_MASTER_KEY',
        'Content-Type': 'application/json' },
      body: JSON.stringify({ fields: { appVersion: { type: 'String' }, appVersionCode: { type: 'Number' },
        apkUrl: { type: 'String' }, p02KickstarterLaunchDate: { type: 'Date' }, p02KickstarterEndDate: { type: 'Date' } } }),
    }).then(r => process.exit(r.ok ? 0 : 1))"
    echo "parse-server is up on http://127.0.0.1:1337/parse"; exit 0
  fi
  kill -0 "$node_pid" 2>/dev/null || break
  sleep 0.2
done
echo "parse-server did not start; see $PWD/server.log" >&2
tail -20 server.log >&2
bash down.sh
exit 1
