#!/usr/bin/env bash
# Starts the app under Robolectric (the Android host here) from its manifest: the Application,
# then the phone's launcher activity and the watch screen; prints what each screen shows and saves
# screenshots to target/screenshots/.
set -uo pipefail
cd "$(dirname "$0")/.."
bash build/setup.sh || exit 1
bash server/start.sh || exit 1
mvn -B -q test -Dtest=AppRun -Dsurefire.failIfNoSpecifiedTests=false -Dtest.redirect=false "$@"
status=$?
bash server/stop.sh >/dev/null 2>&1
exit $status
