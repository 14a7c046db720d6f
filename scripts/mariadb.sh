#!/bin/bash
# Starts a MariaDB server for the program and its tests: data in $UGO_DB_DIR (default
# /tmp/ugo-mariadb), TCP on 127.0.0.1:${UGO_DB_PORT:-3306}, user root with an empty password,
# lower_case_table_names=1 (the code writes Sales, Tables, ...). Does nothing if it already answers.
set -e
DIR=${UGO_DB_DIR:-/tmp/ugo-mariadb}
PORT=${UGO_DB_PORT:-3306}
if mysqladmin -h127.0.0.1 -P"$PORT" -uroot ping >/dev/null 2>&1; then exit 0; fi
if [ ! -d "$DIR/data/mysql" ]; then
  mkdir -p "$DIR/data"
  mariadb-install-db --no-defaults --user="$(id -un)" --datadir="$DIR/data" \
      --auth-root-authentication-method=normal --lower-case-table-names=1 >"$DIR/install.log" 2>&1
fi
mariadbd --no-defaults --user="$(id -un)" --datadir="$DIR/data" --socket="$DIR/mysqld.sock" \
    --pid-file="$DIR/mysqld.pid" --bind-address=127.0.0.1 --port="$PORT" \
    --lower-case-table-names=1 --character-set-server=utf8mb4 --collation-server=utf8mb4_unicode_ci \
    --log-bin-trust-function-creators=1 >"$DIR/mysqld.log" 2>&1 &
for i in $(seq 1 60); do
  mysqladmin -h127.0.0.1 -P"$PORT" -uroot ping >/dev/null 2>&1 && exit 0
  sleep 1
done
echo "MariaDB did not start; see $DIR/mysqld.log" >&2
exit 1
