#!/bin/sh
# Stand-in for the lawyer's signing smart card: a SoftHSM2 token (software PKCS#11; Debian packages softhsm2
# and opensc) holding an RSA key and a self-signed certificate whose subject carries the fiscal code
# (SERIALNUMBER=TINIT-<CF>, SURNAME, GIVENNAME). In the program: library /usr/lib/softhsm/libsofthsm2.so,
# slot empty, PIN as below.
# Usage: softhsm-token.sh [FISCAL_CODE [PIN [SURNAME [GIVENNAME]]]]
# The token goes next to $SOFTHSM2_CONF (default ~/.config/softhsm2/softhsm2.conf, which libsofthsm2 reads by
# itself); a token made there before is replaced. Prints the certificate (PEM).
set -e
CF=${1:-RSSMRA80A01H501U}; PIN=${2:-12345678}; SURNAME=${3:-ROSSI}; GIVEN=${4:-MARIO}
CONF=${SOFTHSM2_CONF:-$HOME/.config/softhsm2/softhsm2.conf}
DIR=$(dirname "$CONF")
LABEL="SLpct $CF"
mkdir -p "$DIR"; rm -rf "$DIR/tokens"; mkdir "$DIR/tokens"
printf 'directories.tokendir = %s/tokens\nobjectstore.backend = file\n' "$DIR" > "$CONF"
export SOFTHSM2_CONF="$CONF"
softhsm2-util --init-token --free --label "$LABEL" --so-pin "$PIN" --pin "$PIN" >/dev/null
T=$(mktemp -d); trap 'rm -rf "$T"' EXIT
openssl req -x509 -newkey rsa:2048 -nodes -keyout "$T/key.pem" -outform DER -out "$T/cert.der" -days 3650 \
  -subj "/CN=$GIVEN $SURNAME/SN=$SURNAME/GN=$GIVEN/serialNumber=TINIT-$CF" 2>/dev/null
softhsm2-util --import "$T/key.pem" --token "$LABEL" --label firma --id 01 --pin "$PIN" >/dev/null
pkcs11-tool --module /usr/lib/softhsm/libsofthsm2.so --token-label "$LABEL" --login --pin "$PIN" \
  --write-object "$T/cert.der" --type cert --id 01 --label firma >/dev/null
openssl x509 -inform DER -in "$T/cert.der"
