#!/usr/bin/env bash
# Starts the program: MariaDB, then the host stand-in with every built part on http://127.0.0.1:8088/.
# bash bin/start.sh [MODULE]: with a module (e.g. 021_event), only that part and what it needs.
set -e
cd "$(dirname "$0")/.."
MOD=${1:-start}
bash bin/db.sh
mvn -B -q -pl "$MOD" -am package -DskipTests dependency:build-classpath -Dmdep.outputFile=target/cp.txt -Dmdep.includeScope=runtime
exec java -cp "$MOD/target/classes:$(cat "$MOD/target/cp.txt")" stubs.Host
