#!/bin/sh
# Stand-in for the product's bin/initPgsql.sh, which the migration runs to set up the data directory of a
# bundled pgsql home. Usage: initPgsql.sh PGHOME [PASSWORD [AUTH_METHOD]]
# With a password it initialises PGHOME/data (superuser postgres, that password, the auth method);
# without one it only resets the data directory's owner and permissions.
# PostgreSQL refuses to run as root, so as root the data directory belongs to the postgres account.
set -e
PGHOME=$1
PASSWORD=$2
AUTH=${3:-scram-sha-256}
DATA="$PGHOME/data"
if [ -n "$PASSWORD" ]; then
  rm -rf "$DATA"
  mkdir -p "$DATA"
  PWFILE=$(mktemp)
  printf '%s\n' "$PASSWORD" > "$PWFILE"
  if [ "$(id -u)" = 0 ]; then
    chown postgres:postgres "$DATA" "$PWFILE"
    runuser -u postgres -- "$PGHOME/bin/initdb" -D "$DATA" -U postgres --auth="$AUTH" --pwfile="$PWFILE" -E UTF8 > /dev/null
  else
    "$PGHOME/bin/initdb" -D "$DATA" -U postgres --auth="$AUTH" --pwfile="$PWFILE" -E UTF8 > /dev/null
  fi
  rm -f "$PWFILE"
else
  if [ "$(id -u)" = 0 ]; then
    chown -R postgres:postgres "$DATA"
  fi
  chmod 700 "$DATA"
fi
