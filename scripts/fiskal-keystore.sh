#!/bin/bash
# Makes <dir>/fiskal.jks (default: the current folder), the demo key store the program signs its
# fiscal requests with when certificate.use_original is off: a self-signed RSA key under alias
# "fiskal", valid for 127.0.0.1 and localhost, so the fiscalization stand-in can serve TLS with it
# and the program's JSSE settings (fiskal.jks as key and trust store) accept it. Store and key
# password "KEYSTORE_PASSWORD", as the JSSE settings and CertificateChecker read them.
# An existing fiskal.jks is kept.
set -e
DIR=${1:-.}
KS="$DIR/fiskal.jks"
mkdir -p "$DIR"
if [ -f "$KS" ]; then exit 0; fi
keytool -genkeypair -alias fiskal -keyalg RSA -keysize 2048 -sigalg SHA256withRSA -validity 730 \
    -dname "CN=fiskal, O=Demo, C=HR" -ext SAN=ip:127.0.0.1,dns:localhost \
    -storetype JKS -keystore "$KS" -storepass KEYSTORE_PASSWORD -keypass KEYSTORE_PASSWORD \
    >/dev/null 2>&1
echo "$KS"
