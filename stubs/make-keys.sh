#!/usr/bin/env bash
# Makes the stand-in servers' key pair (target/standin-keystore.p12) and a trust store holding its
# certificate (target/standin-truststore.p12), password "changeit", for every host that stubs/hosts
# maps to 127.0.0.1. Does nothing while both stores are newer than stubs/hosts.
set -euo pipefail
cd "$(dirname "$0")/.."
ks=target/standin-keystore.p12 ts=target/standin-truststore.p12
[ -f stubs/hosts ] || { echo "stubs/hosts missing" >&2; exit 1; }
[ "$ks" -nt stubs/hosts ] && [ "$ts" -nt stubs/hosts ] && exit 0
san=$(awk '$1 == "127.0.0.1" { for (i = 2; i <= NF; i++) printf "dns:%s,", $i }' stubs/hosts)
mkdir -p target && rm -f "$ks" "$ts" target/standin.crt
keytool -genkeypair -alias standin -keyalg RSA -keysize 2048 -dname CN=standin -validity 3650 \
  -ext "SAN=${san}ip:127.0.0.1" -storetype PKCS12 -keystore "$ks" -storepass changeit -keypass changeit
keytool -exportcert -alias standin -keystore "$ks" -storepass changeit -rfc -file target/standin.crt
keytool -importcert -noprompt -alias standin -file target/standin.crt -storetype PKCS12 -keystore "$ts" -storepass changeit
