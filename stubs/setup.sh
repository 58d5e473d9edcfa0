#!/usr/bin/env bash
# Installs from Debian's packages what the build, the tests and the start need, and prepares the
# stand-ins. Idempotent: run it as often as you like; it never changes the machine's package sources.
set -euo pipefail
cd "$(dirname "$0")"

packages=(xvfb xauth xdotool libgtk-3-0 fonts-wqy-zenhei)
missing=()
for p in "${packages[@]}"; do
    dpkg-query -W -f='${Status}' "$p" 2>/dev/null | grep -q "install ok installed" || missing+=("$p")
done
if [ ${#missing[@]} -gt 0 ]; then
    apt-get update -qq
    DEBIAN_FRONTEND=noninteractive apt-get install -y -qq --no-install-recommends "${missing[@]}"
fi
