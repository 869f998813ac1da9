#!/bin/sh
# Starts the app under Robolectric with the local server (stubs/) and drives it by steps.
# Usage: ./start.sh steps.txt [maven options]   or   ./start.sh - [maven options] < steps.txt
# Steps, one a line: click TEXT | key KEYCODE_NAME | type TEXT | wait MS | back | shot FILE.png | approve NAME ({server}: the local server)
# Screenshots are saved relative to the current folder. -Drobolectric.logging=stdout shows the app's log.
set -e
here=$(pwd)
steps=${1:--}
[ $# -gt 0 ] && shift
if [ "$steps" = - ]; then
  steps=$(mktemp)
  trap 'rm -f "$steps"' EXIT
  cat > "$steps"
else
  steps=$(cd "$(dirname "$steps")" && pwd)/$(basename "$steps")
fi
cd "$(dirname "$0")"
mvn -q -B test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false -DtrimStackTrace=true -Dstyle.color=never \
  -Dstart.steps="$steps" -Dstart.dir="$here" "$@"
