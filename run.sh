#!/usr/bin/env bash
# Starts PetraSim (melvotra.Main) on this machine with the stand-ins of stubs/: the registry
# (stubs/cmd.exe on PATH), the license library built into target/, and the report server as the
# JVM's HTTP proxy. Preferences and logs go to target/appdata and target/programdata.
set -eu
cd "$(dirname "$0")"
if [ ! -f "target/PetraSim\\rwllib.dll" ] || [ ! -f target/cp.txt ]; then
  mvn -B -q -DskipTests package dependency:build-classpath -DincludeScope=runtime -Dmdep.outputFile=target/cp.txt
fi
cp="target/classes:$(cat target/cp.txt)"
rm -f target/report-port
java -cp "$cp" stubs.ReportServer 0 target/report-port > target/report-server.log 2>&1 &
server=$!
trap 'kill $server 2>/dev/null' EXIT
while [ ! -s target/report-port ]; do sleep 0.1; done
echo "Report server stand-in on port $(cat target/report-port), logging to target/report-server.log"
PATH="$PWD/stubs:$PATH" APPDATA="$PWD/target/appdata" PROGRAMDATA="$PWD/target/programdata" \
  java -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort="$(cat target/report-port)" -cp "$cp" melvotra.Main "$@"
