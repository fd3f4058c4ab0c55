#!/usr/bin/env bash
# Sets up an ODBC data source to run the driver against: the DSN "jdbcodbc_sqlite" on a local
# SQLite file, target/odbc/example.db, through Debian's SQLite ODBC driver (libsqliteodbc),
# written to target/odbc/odbc.ini with a small table in it. unixODBC reads it when
# ODBCINI=$PWD/target/odbc/odbc.ini is set.
set -euo pipefail
cd "$(dirname "$0")/.."

if ! odbcinst -q -d -n SQLite3 > /dev/null; then
  echo "The SQLite3 ODBC driver is not registered: apt-get install libsqliteodbc unixodbc" >&2
  exit 1
fi

mkdir -p target/odbc
cat > target/odbc/odbc.ini <<INI
[jdbcodbc_sqlite]
Description = SQLite file for the jdbcodbc driver
Driver      = SQLite3
Database    = $PWD/target/odbc/example.db
INI

export ODBCINI="$PWD/target/odbc/odbc.ini"
isql -b jdbcodbc_sqlite <<'SQL'
CREATE TABLE IF NOT EXISTS items (id INTEGER PRIMARY KEY, name VARCHAR(40), price DOUBLE)
INSERT OR REPLACE INTO items VALUES (1, 'pencil', 0.5)
INSERT OR REPLACE INTO items VALUES (2, 'notebook', 2.25)
SQL
echo "DSN jdbcodbc_sqlite ready: export ODBCINI=$ODBCINI"
