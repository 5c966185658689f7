#!/usr/bin/env bash
# Stand-in licence server (stubs/licence): makes its key pair and self-signed certificate
# (license.example and 127.0.0.1) with the JDK's keytool, and a trust store holding only that
# certificate, which surefire hands to the JVM (javax.net.ssl.trustStore). Run by Maven.
set -euo pipefail
out=${1:-target/stubs}
keytool=${2:-keytool}
[ -f "$out/trust.p12" ] && exit 0
mkdir -p "$out"
rm -f "$out/licence.p12" "$out/licence.pem"
"$keytool" -genkeypair -alias licence -keyalg RSA -keysize 2048 -validity 3650 -dname CN=license.example \
    -ext SAN=dns:license.example,ip:127.0.0.1 -keystore "$out/licence.p12" -storetype PKCS12 \
    -storepass standin -keypass standin
"$keytool" -exportcert -rfc -alias licence -keystore "$out/licence.p12" -storepass standin -file "$out/licence.pem"
"$keytool" -importcert -noprompt -alias licence -file "$out/licence.pem" -keystore "$out/trust.p12" \
    -storetype PKCS12 -storepass standin
