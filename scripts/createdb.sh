#!/bin/bash
# Creates database $1 if it is missing and loads src/main/resources/db/schema.sql into it, on
# 127.0.0.1:${UGO_DB_PORT:-3306} as root with an empty password. Drops nothing: run it on a new
# (or empty) database.
set -e
DB=${1:?usage: createdb.sh <dbname>}
PORT=${UGO_DB_PORT:-3306}
SCHEMA="$(cd "$(dirname "$0")/.." && pwd)/src/main/resources/db/schema.sql"
mysql -h127.0.0.1 -P"$PORT" -uroot -e "CREATE DATABASE IF NOT EXISTS \`$DB\` CHARACTER SET utf8mb4 COLLATE utf8mb4_unicode_ci"
mysql -h127.0.0.1 -P"$PORT" -uroot --default-character-set=utf8mb4 "$DB" < "$SCHEMA"
