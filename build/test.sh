#!/usr/bin/env bash
# Builds the app and runs every test: installs what is missing, starts the local Parse Server,
# runs Maven, stops the server again. Exits with Maven's status.
set -uo pipefail
cd "$(dirname "$0")/.."
bash build/setup.sh || exit 1
bash server/start.sh || exit 1
mvn -B test "$@"
status=$?
bash server/stop.sh >/dev/null 2>&1
exit $status
