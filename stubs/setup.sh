#!/usr/bin/env bash
# Installs from Debian's packages what the build, the tests and the start need, and prepares the
# stand-ins. Idempotent: run it as often as you like; it never changes the machine's package sources.
set -euo pipefail
cd "$(dirname "$0")"

packages=(xvfb xauth xdotool xterm libgtk-3-0 fonts-wqy-zenhei ffmpeg)
missing=()
for p in "${packages[@]}"; do
    dpkg-query -W -f='${Status}' "$p" 2>/dev/null | grep -q "install ok installed" || missing+=("$p")
done
if [ ${#missing[@]} -gt 0 ]; then
    apt-get update -qq
    DEBIAN_FRONTEND=noninteractive apt-get install -y -qq --no-install-recommends "${missing[@]}"
fi

# One self-signed certificate for every HTTPS host name the code names (the HTTPS stand-ins serve
# it); the JVM trusts it through -Djavax.net.ssl.trustStore=stubs/tls/truststore.p12.
keytool=$(ls -d /usr/lib/jvm/temurin-25-jdk-*/bin/keytool | head -n 1)
if [ ! -f tls/truststore.p12 ]; then
    mkdir -p tls
    rm -f tls/standin.p12 tls/standin.crt
    names=$(grep -v '^#' hosts | tr -s ' \t' '\n' | grep -v '^127\.' | grep -v '^$' | sed 's/^/dns:/' | paste -sd, -)
    "$keytool" -genkeypair -alias standin -keyalg RSA -keysize 2048 -validity 3650 -dname "CN=stand-in" \
        -ext "san=$names,ip:127.0.0.1" -keystore tls/standin.p12 -storetype PKCS12 -storepass standin -keypass standin
    "$keytool" -exportcert -alias standin -keystore tls/standin.p12 -storepass standin -file tls/standin.crt
    "$keytool" -importcert -noprompt -alias standin -file tls/standin.crt -keystore tls/truststore.p12 \
        -storetype PKCS12 -storepass standin
fi

# The message broker the RabbitMQ utilities' tests use: the machine's RabbitMQ on 127.0.0.1:5672
# (guest/guest); started only where it does not answer yet.
broker_answers() { (exec 3<>/dev/tcp/127.0.0.1/5672) 2>/dev/null; }
if ! broker_answers; then
    command -v rabbitmq-server >/dev/null || { apt-get update -qq; DEBIAN_FRONTEND=noninteractive apt-get install -y -qq rabbitmq-server; }
    rabbitmq-server -detached
    for _ in $(seq 1 60); do broker_answers && break; sleep 1; done
fi
