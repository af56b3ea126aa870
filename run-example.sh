#!/usr/bin/env bash
# Starts the stand-in servers on this machine and runs the example host on the given domains:
#   ./run-example.sh www.example.test hijacked.example.test 10.1.2.3
set -euo pipefail
cd "$(dirname "$0")"
mvn -q -B test-compile dependency:build-classpath -Dmdep.outputFile=target/cp.txt
tmp=$(mktemp -d)
java -cp target/classes com.baidu.vivosec.servers.EncdnsServer 5353 stubs/zone.hosts > "$tmp/encdns.log" 2>&1 &
encdns=$!
java -cp target/classes com.baidu.vivosec.servers.CloudServer 8088 stubs/zone.hosts example-key example-secret "$tmp/cloud.key" > "$tmp/cloud.log" 2>&1 &
cloud=$!
trap 'kill $encdns $cloud 2>/dev/null; echo "server logs: $tmp"' EXIT
for i in $(seq 50); do [ -s "$tmp/cloud.key" ] && break; sleep 0.2; done
java -Drobolectric.usePreinstrumentedJars=false -Djdk.net.hosts.file=stubs/local.hosts \
  -Dencdns.servers=127.0.0.1:5353 -Dencdns.url=http://cloud.example.test:8088/ -Dencdns.key="$(cat "$tmp/cloud.key")" \
  -Dexample.appkey=example-key -Dexample.secret=example-secret \
  -cp "target/test-classes:target/classes:target/monitor/classes.jar:$(cat target/cp.txt)" \
  com.baidu.vivosec.example.ExampleHost "$@"
