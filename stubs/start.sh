#!/usr/bin/env bash
# Starts the program the way a user would here: builds it, starts the stand-ins of stubs/java in the
# background, then runs Launcher from the project root with the hosts file, the stand-ins' trust
# store and stubs/bin first in PATH. The stand-ins stop when the program ends.
set -euo pipefail
cd "$(dirname "$0")/.."
stubs/setup.sh
export JAVA_HOME=$(ls -d /usr/lib/jvm/temurin-25-jdk-* | head -n 1)
mvn -B -q -DskipTests test-compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt
classpath="target/classes:target/test-classes:$(cat target/classpath.txt)"
settings=(-Djdk.net.hosts.file=stubs/hosts -Djavax.net.ssl.trustStore=stubs/tls/truststore.p12
    -Djavax.net.ssl.trustStorePassword=standin -Dstandin.keystore=stubs/tls/standin.p12)
"$JAVA_HOME/bin/java" "${settings[@]}" -cp "$classpath" standin.Main &
stand_ins=$!
trap 'kill $stand_ins 2>/dev/null' EXIT
PATH="$PWD/stubs/bin:$PATH" "$JAVA_HOME/bin/java" "${settings[@]}" -cp "$classpath" com.dralalio.ai.video.agent.Launcher "$@"
