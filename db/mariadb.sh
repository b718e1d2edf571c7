#!/usr/bin/env bash
# Makes a MariaDB ready for the tests and the example: installs Debian's mariadb-server when
# mariadbd is missing, starts a server on 127.0.0.1 when none answers (its data under db/data),
# creates the database and user of DB_NAME, DB_USER and DB_PASSWORD, and loads the onlinedb
# schema. Running it twice is harmless.
set -euo pipefail
cd "$(dirname "$0")"
DB_PORT=${DB_PORT:-3306}
DB_NAME=${DB_NAME:-rolib}
DB_USER=${DB_USER:-rolib}
DB_PASSWORD=${DB_PASSWORD:-rolib}
DATA=$PWD/data
SOCKET=$DATA/mysqld.sock

if ! command -v mariadbd >/dev/null && [ ! -x /usr/sbin/mariadbd ]; then
    apt-get update
    DEBIAN_FRONTEND=noninteractive apt-get install -y mariadb-server
fi
export PATH=$PATH:/usr/sbin

client=(mariadb -uroot)
if ! mariadb-admin -h127.0.0.1 -P"$DB_PORT" --connect-timeout=2 ping >/dev/null 2>&1; then
    if [ ! -d "$DATA/mysql" ]; then
        mkdir -p "$DATA"
        mariadb-install-db --no-defaults --user=root --datadir="$DATA" --auth-root-authentication-method=socket >/dev/null
    fi
    setsid mariadbd --no-defaults --user=root --datadir="$DATA" --socket="$SOCKET" --pid-file="$DATA/mysqld.pid" \
        --bind-address=127.0.0.1 --port="$DB_PORT" --log-error="$DATA/error.log" </dev/null >/dev/null 2>&1 &
    for _ in $(seq 60); do
        mariadb-admin --socket="$SOCKET" ping >/dev/null 2>&1 && break
        sleep 1
    done
fi
# root of our own server answers on its socket; a server that was already running, on its own
[ -S "$SOCKET" ] && client+=(--socket="$SOCKET")

"${client[@]}" <<SQL
CREATE DATABASE IF NOT EXISTS \`$DB_NAME\`;
CREATE USER IF NOT EXISTS '$DB_USER'@'127.0.0.1' IDENTIFIED BY '$DB_PASSWORD';
CREATE USER IF NOT EXISTS '$DB_USER'@'localhost' IDENTIFIED BY '$DB_PASSWORD';
GRANT ALL ON \`$DB_NAME\`.* TO '$DB_USER'@'127.0.0.1', '$DB_USER'@'localhost';
GRANT EXECUTE ON onlinedb.* TO '$DB_USER'@'127.0.0.1', '$DB_USER'@'localhost';
SQL
"${client[@]}" < ../src/main/resources/onlinedb.sql
echo "MariaDB ready on 127.0.0.1:$DB_PORT, database $DB_NAME"
