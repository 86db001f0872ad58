#!/usr/bin/env bash
# The start: starts the backend (stubs/parse-server/backend.sh), builds the app and runs its own SFC and launcher activity under Robolectric with the
# start driver (src/test/java/com/cydetia/sfc/StartDriver.java). Commands are typed at the prompt,
# or read from the file given as the first argument; "help" is in the driver's comment.
set -euo pipefail
cd "$(dirname "$0")"
commands=${1:-}
[ -n "$commands" ] && commands=$(realpath "$commands")
bash stubs/parse-server/backend.sh start
exec mvn -q -B test-compile exec:java -Dsfc.commands="$commands"
