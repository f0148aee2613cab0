#!/bin/bash
# Makes the stand-in server's self-signed certificate (keytool), with a SAN for every host in stubs/hosts.
# usage: stubs/stand-in-cert.sh OUT_DIR   -> OUT_DIR/server.p12 (key, for the server) and OUT_DIR/truststore.p12
# (the certificate alone, for -Djavax.net.ssl.trustStore). Password of both: changeit. Kept when the hosts are unchanged.
set -e
out=${1:-target/stand-in}; here=$(cd "$(dirname "$0")" && pwd)
san=$(grep -v '^#' "$here/hosts" | awk '{for(i=2;i<=NF;i++) printf "dns:%s,", $i}' | sed 's/,$//')
mkdir -p "$out"
[ -f "$out/truststore.p12" ] && [ "$(cat "$out/san.txt" 2>/dev/null)" = "$san" ] && exit 0
rm -f "$out/server.p12" "$out/truststore.p12" "$out/server.crt"
keytool -genkeypair -alias stand-in -keyalg RSA -keysize 2048 -validity 3650 -dname "CN=stand-in" \
  -ext "SAN=$san" -keystore "$out/server.p12" -storetype PKCS12 -storepass changeit -keypass changeit -noprompt
keytool -exportcert -alias stand-in -keystore "$out/server.p12" -storepass changeit -file "$out/server.crt"
keytool -importcert -alias stand-in -file "$out/server.crt" -keystore "$out/truststore.p12" -storetype PKCS12 \
  -storepass changeit -noprompt
echo "$san" > "$out/san.txt"
