#!/bin/bash
# Lays out what the product's upgrade tool finds: a server home whose bundled pgsql (the old PostgreSQL build,
# OLD_BIN) holds a small database, and a new build delivered as a 7z archive whose pgsql/bin runs the
# PostgreSQL installed on this machine (/usr/lib/postgresql/15/bin).
# Usage: layout.sh WORKDIR OLD_BIN PORT
# It leaves WORKDIR/server (the server home), WORKDIR/build.7z (the new build) and WORKDIR/backup (empty).
set -euo pipefail
WORK=$1 OLD_BIN=$2 PORT=$3
NEW_BIN=${NEW_BIN:-/usr/lib/postgresql/15/bin}
HERE=$(cd "$(dirname "$0")" && pwd)
SERVER=$WORK/server
mkdir -p "$SERVER/bin" "$SERVER/conf/Persistence" "$SERVER/pgsql/ext_conf" "$WORK/newbuild/pgsql/bin" "$WORK/newbuild/pgsql/ext_conf"
# the postgres account must reach the data directories
d=$WORK; while [ "$d" != / ]; do chmod o+x "$d"; d=$(dirname "$d"); done
cp "$HERE/initPgsql.sh" "$SERVER/bin/initPgsql.sh"
cat > "$SERVER/conf/Persistence/persistence-configurations.xml" <<XML
<persistence-configurations>
  <configuration name="StartDBServer" value="true"/>
  <configuration name="DBName" value="postgres"/>
  <configuration name="postgres" value="org.postgresql.Driver">
    <property name="url" value="jdbc:postgresql://localhost:$PORT/appdb"/>
    <property name="username" value="appuser"/>
    <property name="password" value="apppass"/>
  </configuration>
</persistence-configurations>
XML

# the old build, bundled in the server home, with the product's database
ln -sfn "$OLD_BIN" "$SERVER/pgsql/bin"
echo "max_connections = 50" > "$SERVER/pgsql/ext_conf/postgres_ext.conf"
sh "$SERVER/bin/initPgsql.sh" "$SERVER/pgsql" secret scram-sha-256
as_postgres() { if [ "$(id -u)" = 0 ]; then runuser -u postgres -- "$@"; else "$@"; fi; }
as_postgres "$SERVER/pgsql/bin/pg_ctl" -D "$SERVER/pgsql/data" -o "-p $PORT -c listen_addresses=localhost -k /tmp" -l "$SERVER/pgsql/data/server.log" -w start > /dev/null
export PGPASSWORD=secret
psql -q -h localhost -p "$PORT" -U postgres -d postgres -v ON_ERROR_STOP=1 <<'SQL'
CREATE ROLE appuser LOGIN PASSWORD 'apppass';
CREATE DATABASE appdb OWNER appuser;
SQL
PGPASSWORD=apppass psql -q -h localhost -p "$PORT" -U appuser -d appdb -v ON_ERROR_STOP=1 <<'SQL'
CREATE TABLE items (id serial PRIMARY KEY, name text NOT NULL, price numeric(8,2));
CREATE INDEX items_name_idx ON items (name);
INSERT INTO items (name, price) SELECT 'item ' || i, i * 1.5 FROM generate_series(1, 1000) i;
CREATE TABLE orders (id serial PRIMARY KEY, item_id int REFERENCES items(id), quantity int);
INSERT INTO orders (item_id, quantity) SELECT (i % 1000) + 1, i FROM generate_series(1, 250) i;
CREATE TABLE "DBCredentialsAudit" ("USERNAME" text, "PASSWORD" text);
INSERT INTO "DBCredentialsAudit" VALUES ('postgres', 'secret');
SQL
as_postgres "$SERVER/pgsql/bin/pg_ctl" -D "$SERVER/pgsql/data" -m fast -w stop > /dev/null

# the new build: programs that run this machine's PostgreSQL, packed as the product ships them
for program in "$NEW_BIN"/*; do
  printf '#!/bin/sh\nexec %s "$@"\n' "$program" > "$WORK/newbuild/pgsql/bin/$(basename "$program")"
done
chmod 755 "$WORK/newbuild/pgsql/bin"/*
echo "# new build defaults" > "$WORK/newbuild/pgsql/ext_conf/postgres_ext.conf"
rm -f "$WORK/build.7z"
(cd "$WORK/newbuild" && 7z a "$WORK/build.7z" pgsql > /dev/null)
mkdir -p "$WORK/backup"
