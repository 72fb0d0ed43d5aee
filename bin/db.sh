#!/usr/bin/env bash
# Installs MariaDB from Debian's packages where missing and starts it on 127.0.0.1:3306
# (sql_mode=ORACLE, lower_case_table_names=1), with its data folder under /tmp/apps-mariadb.
set -e
DATA=${DB_DATA:-/tmp/apps-mariadb}
PORT=${DB_PORT:-3306}
if ! command -v mariadbd >/dev/null; then
  apt-get update -qq && DEBIAN_FRONTEND=noninteractive apt-get install -y -qq mariadb-server mariadb-client >/dev/null
fi
if mariadb-admin --protocol=tcp -h127.0.0.1 -P"$PORT" -uapps -papps ping >/dev/null 2>&1; then exit 0; fi
mkdir -p "$DATA"
if [ ! -d "$DATA/mysql" ]; then
  mariadb-install-db --user=root --datadir="$DATA/db" --auth-root-authentication-method=normal >/dev/null 2>&1 || true
  mkdir -p "$DATA/mysql"
fi
nohup mariadbd --user=root --datadir="$DATA/db" --socket="$DATA/sock" --pid-file="$DATA/pid" \
  --bind-address=127.0.0.1 --port="$PORT" --sql-mode=ORACLE --lower-case-table-names=1 \
  --character-set-server=utf8mb4 --collation-server=utf8mb4_general_ci --skip-log-bin \
  --max-connections=500 >"$DATA/log" 2>&1 &
for i in $(seq 1 60); do
  mariadb-admin --socket="$DATA/sock" -uroot ping >/dev/null 2>&1 && break; sleep 0.5
done
mariadb --socket="$DATA/sock" -uroot -e "CREATE USER IF NOT EXISTS 'apps'@'127.0.0.1' IDENTIFIED BY 'apps'; GRANT ALL ON *.* TO 'apps'@'127.0.0.1' WITH GRANT OPTION; FLUSH PRIVILEGES;"
