#!/usr/bin/env bash
# Starts one role of the app in its host, Robolectric: bash zapusk.sh tv|telefon|sprosit [seconds]
# The build runs first unless nothing changed since the last one, so a second role can start
# beside a running one.
set -euo pipefail
cd "$(dirname "$0")"
rol="${1:?tv, telefon or sprosit}"
sekund="${2:-30}"
if [ ! -f target/.sobrano ] || [ -n "$(find src pom.xml build -newer target/.sobrano -print -quit)" ]; then
  mvn -q -B test-compile
  touch target/.sobrano
fi
exec mvn -q -B surefire:test -Dtest=ZapuskRoli -Drol="$rol" -Dsekund="$sekund" -DtrimStackTrace=false
