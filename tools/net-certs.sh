#!/usr/bin/env bash
# Self-signed TLS identity for the stand-in API server and MiFi router portal (stubs/server), made with
# the JDK's keytool.
#   net-certs.sh <keytool> <outdir>
# server.p12: key + cert (alias local, EC P-256, password changeit) whose SANs name the six https API
#             hosts and router-portal.example; the stand-in server presents it inside CONNECT tunnels.
# trust.p12 : that cert alone (what -Djavax.net.ssl.trustStore points at). Its certificate is stored
#             unencrypted (certProtectionAlgorithm=NONE), so no trustStorePassword is needed.
# Nothing is done when <outdir>/trust.p12 already exists.
set -euo pipefail
KEYTOOL=$1
OUT=$2
[ -f "$OUT/trust.p12" ] && exit 0
mkdir -p "$OUT"
rm -f "$OUT"/server.p12 "$OUT"/server.pem "$OUT"/trust.p12
SAN=dns:api.alpha-net.example,dns:api.beta-net.example,dns:api2.alpha-net.example
SAN=$SAN,dns:web-api.beta-net.example,dns:web-api.alpha-net.example,dns:web-api.gamma-net.example
SAN=$SAN,dns:router-portal.example
"$KEYTOOL" -genkeypair -alias local -keyalg EC -groupname secp256r1 -validity 3650 \
  -dname "CN=api.alpha-net.example" -ext "SAN=$SAN" \
  -keystore "$OUT/server.p12" -storetype PKCS12 -storepass changeit
"$KEYTOOL" -exportcert -rfc -alias local -keystore "$OUT/server.p12" -storepass changeit -file "$OUT/server.pem"
"$KEYTOOL" -J-Dkeystore.pkcs12.certProtectionAlgorithm=NONE -importcert -noprompt -alias local -file "$OUT/server.pem" \
  -keystore "$OUT/trust.p12" -storetype PKCS12 -storepass changeit
