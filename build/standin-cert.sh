#!/usr/bin/env bash
# Makes the stand-in server's TLS key (stubs/standin/StandInServer) for the outside hosts, and the
# trust store that the test JVM is told to trust. Usage: standin-cert.sh JAVA_HOME
set -euo pipefail
cd "$(dirname "$0")/.."
dir=target/standin
[[ -f "$dir/trust.p12" ]] && exit 0
mkdir -p "$dir"
keytool="$1/bin/keytool"
"$keytool" -genkeypair -alias standin -keyalg RSA -keysize 2048 -validity 3650 -dname CN=standin \
  -ext SAN=dns:pos-hub.example,dns:www.pos-hub.example,dns:updates.example \
  -storetype PKCS12 -keystore "$dir/server.p12" -storepass changeit -keypass changeit
"$keytool" -exportcert -alias standin -keystore "$dir/server.p12" -storepass changeit \
  -file "$dir/standin.cer"
"$keytool" -importcert -noprompt -alias standin -file "$dir/standin.cer" \
  -storetype PKCS12 -keystore "$dir/trust.p12" -storepass changeit
