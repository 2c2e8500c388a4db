#!/usr/bin/env bash
# Makes the TLS certificate of the server stand-in (stubs/server/CarbonServers.kt) when the build
# starts, if there is none yet: a key store for the server and a trust store for the app's JVM,
# both in $1 (target/server-tls). The certificate names every host the stand-in answers as.
set -e
dir=$1
[ -f "$dir/server.p12" ] && [ -f "$dir/trust.p12" ] && exit 0
mkdir -p "$dir"
rm -f "$dir/server.p12" "$dir/trust.p12" "$dir/server.crt"
keytool -genkeypair -alias carbon -keyalg RSA -keysize 2048 -validity 30 \
  -dname "CN=updates.example" \
  -ext "SAN=dns:updates.example,dns:velora.example,dns:support.example,dns:raw.githubusercontent.com,ip:127.0.0.1" \
  -keystore "$dir/server.p12" -storetype PKCS12 -storepass carbonoffice -keypass carbonoffice -noprompt 2>/dev/null
keytool -exportcert -alias carbon -keystore "$dir/server.p12" -storepass carbonoffice -file "$dir/server.crt" -noprompt >/dev/null
keytool -importcert -alias carbon -file "$dir/server.crt" -keystore "$dir/trust.p12" -storetype PKCS12 \
  -storepass carbonoffice -noprompt >/dev/null
