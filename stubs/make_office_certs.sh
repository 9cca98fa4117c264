#!/bin/sh
# Stand-in office certificates (not part of the program): for each office of the stand-in office list
# (area_download/slpct/Area_download/uffici.tbl.txt) makes a self-signed RSA certificate <CODICE>.cer, with the
# office name and PEC address in its subject, in area_download/slpct/Area_download/certificati/, and keeps its
# private key in office_keys/<CODICE>.key so that an envelope made for that office can be decrypted to check it.
# Usage: sh stubs/make_office_certs.sh   (the results are committed; run again only to change the offices)
set -e
cd "$(dirname "$0")"
area=area_download/slpct/Area_download
while IFS='|' read -r code name telematic pec; do
  openssl req -x509 -newkey rsa:2048 -nodes -days 36500 -subj "/CN=$name/emailAddress=$pec" \
    -keyout "office_keys/$code.key" -out "$area/certificati/$code.cer" 2>/dev/null
done < "$area/uffici.tbl.txt"
