#!/usr/bin/env bash
# Installs from Debian's packages what the build, the tests and the start need, and prepares the
# stand-ins. Idempotent: run it as often as you like; it never changes the machine's package sources.
set -euo pipefail
cd "$(dirname "$0")"

packages=(xvfb xauth xdotool xterm libgtk-3-0 fonts-wqy-zenhei ffmpeg openssh-server python3-psutil microsocks espeak-ng)
missing=()
for p in "${packages[@]}"; do
    dpkg-query -W -f='${Status}' "$p" 2>/dev/null | grep -q "install ok installed" || missing+=("$p")
done
if [ ${#missing[@]} -gt 0 ]; then
    apt-get update -qq
    # no service is started by the installs (openssh-server would start the machine's own sshd)
    policy=/usr/sbin/policy-rc.d
    [ -e $policy ] || { printf '#!/bin/sh\nexit 101\n' > $policy; chmod +x $policy; trap 'rm -f /usr/sbin/policy-rc.d' EXIT; }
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

# The GPU-host stand-in (stubs/gpuhost): an SSH server on 127.0.0.1:2222 for the user gpuhost
# (password gpuhost-standin), whose sessions run in their own namespaces with the stand-ins of
# stubs/gpuhost/bin (and the nvidia-smi of stubs/bin) first in PATH.
id gpuhost >/dev/null 2>&1 || useradd -m -s /bin/bash gpuhost
echo 'gpuhost:gpuhost-standin' | chpasswd
install -d -m 755 /opt/gpuhost-standin/bin /run/sshd
install -m 755 gpuhost/session /opt/gpuhost-standin/session
install -m 644 gpuhost/sshd_config /opt/gpuhost-standin/sshd_config
install -m 755 gpuhost/bin/* bin/nvidia-smi /opt/gpuhost-standin/bin/
install -m 644 gpus.csv /opt/gpuhost-standin/gpus.csv
[ -f /opt/gpuhost-standin/ssh_host_ed25519_key ] || ssh-keygen -q -t ed25519 -N '' -f /opt/gpuhost-standin/ssh_host_ed25519_key
answers() { (exec 3<>"/dev/tcp/127.0.0.1/$1") 2>/dev/null; }
answers 2222 || /usr/sbin/sshd -f /opt/gpuhost-standin/sshd_config
# The SOCKS5 proxy SimpleSSHClient.openProxy() names (socks-gateway.example:58470, through stubs/hosts).
answers 58470 || { nohup microsocks -i 127.0.0.1 -p 58470 -u root -P '<proxy-password>' >/dev/null 2>&1 & }
for _ in $(seq 1 20); do answers 2222 && answers 58470 && break; sleep 0.5; done

# Guacamole's database (db.example:3306 through stubs/hosts): the machine's MariaDB, user root with an
# empty password, with the tables GuacamoleUtil uses (src/main/resources/guacamole_db.sql).
answers 3306 || { start-stop-daemon --start --oknodo --background --exec /usr/sbin/mariadbd; for _ in $(seq 1 30); do answers 3306 && break; sleep 1; done; }
mariadb -uroot -h127.0.0.1 < ../src/main/resources/guacamole_db.sql
