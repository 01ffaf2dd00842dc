#!/usr/bin/env bash
# Starts the app: the stand-in audio server, then AudioplayerActivity under Robolectric (StartApp),
# which prints what the screen shows and saves it as target/screen.png.
set -euo pipefail
cd "$(dirname "$0")/.."
bash stubs/audio_server.sh >/dev/null 2>&1 &
server=$!
trap 'kill $server' EXIT
mvn -B -q test -Dtest=StartApp -Dsurefire.failIfNoSpecifiedTests=false
