#!/usr/bin/env bash
# Builds every module and runs the tests on a clean checkout: installs and starts MariaDB where missing.
set -e
cd "$(dirname "$0")/.."
bash bin/db.sh
mvn -B -q verify "$@"
