#!/usr/bin/env bash
# Runs a command with the shop stand-in (stubs/ShopServer.java) serving shop.example on
# https://127.0.0.1:443, then stops it. Its certificate and the app's trust store
# (stubs/.tls, named in pom.xml) are made here with keytool.
set -euo pipefail
cd "$(dirname "$0")/.."
tls=stubs/.tls
if [ ! -f $tls/trust.p12 ]; then
  rm -rf $tls && mkdir -p $tls
  keytool -genkeypair -alias shop -keyalg RSA -keysize 2048 -validity 3650 -dname CN=shop.example \
    -ext SAN=dns:shop.example -storetype PKCS12 -keystore $tls/shop.p12 -storepass changeit -keypass changeit
  keytool -exportcert -alias shop -keystore $tls/shop.p12 -storepass changeit -file $tls/shop.crt
  keytool -importcert -noprompt -alias shop -file $tls/shop.crt -storetype PKCS12 -keystore $tls/trust.p12 -storepass changeit
fi
java stubs/ShopServer.java $tls/shop.p12 changeit stubs/firebase.json &
server=$!
trap 'kill $server 2>/dev/null || true' EXIT
for _ in $(seq 1 120); do
  (exec 3<>/dev/tcp/127.0.0.1/443) 2>/dev/null && break
  kill -0 $server
  sleep 0.5
done
"$@"
