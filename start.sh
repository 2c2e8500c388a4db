#!/usr/bin/env bash
# Starts CarbonOffice under Robolectric (stubs/host/CarbonOfficeStart.kt), prints the screen's
# texts and writes target/screen.png. Usage: bash start.sh [FILE] [LABEL ...]
# FILE is put in the device's Documents folder and opened from the home list; each LABEL is then
# tapped in turn (a button, a tile, a list row or a dialog item showing that text).
# START_ACCESS=ask starts without "all files" access, START_ACTION=ACTION launches with that
# intent action, START_LOG=TAG prints the app's log lines with that tag at the end.
set -e
cd "$(dirname "$0")"
args=("-Dstart.access=${START_ACCESS:-}" "-Dstart.action=${START_ACTION:-}" "-Dstart.log=${START_LOG:-}")
if [ $# -gt 0 ] && [ -f "$1" ]; then
  file=$(realpath "$1")
  args+=("-Dstart.files=$file" "-Dstart.open=$(basename "$file")")
  shift
fi
if [ $# -gt 0 ]; then
  args+=("-Dstart.tap=$(IFS='|'; echo "$*")")
fi
exec mvn -q test -Dtest=CarbonOfficeStart -Dsurefire.failIfNoSpecifiedTests=false -DcrashPrompt.skip=true "${args[@]}"
