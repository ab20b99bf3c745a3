#!/usr/bin/env bash
# Stand-in for the servers beside the service: StarRocks (and the MySQL databases db1, db2, db3) is met by
# MariaDB 10.11 (Debian's mariadb-server) on 127.0.0.1:9030, Redis by Debian's redis-server on 127.0.0.1:6379.
# Each runs in a folder of its own under ${STANDIN_DIR:-/tmp/pdc-standin}; installing the packages is not this
# script's job. Loads the stand-in functions and the schemas; no data.
#   stubs/start.sh        start both (or, if up, reload functions and schemas)
#   stubs/start.sh stop   stop both
set -euo pipefail

HERE="$(cd "$(dirname "${BASH_SOURCE[0]}")" && pwd)"
ROOT="$(dirname "$HERE")"
DB_SQL="$ROOT/src/main/resources/db"
STANDIN_DIR="${STANDIN_DIR:-/tmp/pdc-standin}"
MDIR="$STANDIN_DIR/mariadb"
RDIR="$STANDIN_DIR/redis"
SOCK="$MDIR/mariadb.sock"
SQL=(mariadb --no-defaults --protocol=socket -S "$SOCK" -uroot)

stop_pid() {  # stop_pid <pidfile>: end the process we started, wait until it is gone
    local pid
    [ -f "$1" ] || return 0
    pid="$(cat "$1")"
    if kill "$pid" 2>/dev/null; then
        for _ in $(seq 1 60); do kill -0 "$pid" 2>/dev/null || break; sleep 0.5; done
    fi
    rm -f "$1"
}

if [ "${1:-}" = "stop" ]; then
    stop_pid "$MDIR/mariadb.pid"
    stop_pid "$RDIR/redis.pid"
    echo "stand-in stopped"
    exit 0
fi

mkdir -p "$MDIR" "$RDIR"

# --- MariaDB (StarRocks stand-in and db1..db3) ---
if ! "${SQL[@]}" -e 'SELECT 1' >/dev/null 2>&1; then
    if [ ! -d "$MDIR/data/mysql" ]; then
        mariadb-install-db --no-defaults --user=root --datadir="$MDIR/data" \
            --auth-root-authentication-method=normal >"$MDIR/install.log" 2>&1
    fi
    setsid mariadbd --no-defaults --user=root --datadir="$MDIR/data" --socket="$SOCK" --pid-file="$MDIR/mariadb.pid" \
        --log-error="$MDIR/mariadb.err" --bind-address=127.0.0.1 --port=9030 --skip-name-resolve \
        --character-set-server=utf8mb4 --collation-server=utf8mb4_bin --default-time-zone=+08:00 \
        --lower-case-table-names=0 \
        --sql-mode=STRICT_TRANS_TABLES,ERROR_FOR_DIVISION_BY_ZERO,NO_AUTO_CREATE_USER,NO_ENGINE_SUBSTITUTION \
        </dev/null >/dev/null 2>&1 &
    for i in $(seq 1 60); do
        "${SQL[@]}" -e 'SELECT 1' >/dev/null 2>&1 && break
        [ "$i" = 60 ] && { echo "mariadbd did not answer; see $MDIR/mariadb.err" >&2; exit 1; }
        sleep 1
    done
fi

# root over TCP (127.0.0.1) with an empty password
"${SQL[@]}" -e "CREATE USER IF NOT EXISTS 'root'@'127.0.0.1';
    GRANT ALL PRIVILEGES ON *.* TO 'root'@'127.0.0.1' WITH GRANT OPTION;
    CREATE DATABASE IF NOT EXISTS starrocks CHARACTER SET utf8mb4 COLLATE utf8mb4_bin;
    CREATE DATABASE IF NOT EXISTS db1; CREATE DATABASE IF NOT EXISTS db2; CREATE DATABASE IF NOT EXISTS db3;"
"${SQL[@]}" starrocks <"$HERE/starrocks-functions.sql"
if [ -f "$DB_SQL/starrocks-schema.sql" ]; then "${SQL[@]}" starrocks <"$DB_SQL/starrocks-schema.sql"; fi
for db in db1 db2 db3; do
    if [ -f "$DB_SQL/$db.sql" ]; then "${SQL[@]}" "$db" <"$DB_SQL/$db.sql"; fi
done

# --- Redis ---
if [ "$(redis-cli -h 127.0.0.1 -p 6379 ping 2>/dev/null)" != "PONG" ]; then
    redis-server --bind 127.0.0.1 --port 6379 --daemonize yes --dir "$RDIR" \
        --pidfile "$RDIR/redis.pid" --logfile "$RDIR/redis.log"
    for i in $(seq 1 30); do
        [ "$(redis-cli -h 127.0.0.1 -p 6379 ping 2>/dev/null)" = "PONG" ] && break
        [ "$i" = 30 ] && { echo "redis-server did not answer; see $RDIR/redis.log" >&2; exit 1; }
        sleep 0.5
    done
fi

echo "stand-in up: MariaDB 127.0.0.1:9030 (starrocks, db1, db2, db3), Redis 127.0.0.1:6379, under $STANDIN_DIR"
