#!/bin/sh
# Stand-in trust for a run by hand (not part of the program): makes tls/truststore.p12 (not committed, password
# changeit) = the JDK's cacerts plus the stand-in certificate tls/updates.example.pem, so that the program trusts
# download_server.py and Maven still trusts its repositories; prints the MAVEN_OPTS to start the program with
# (README, Stand-ins).
# Usage: sh stubs/make_truststore.sh   (JAVA_HOME, or the JDK of the java on the PATH)
set -e
cd "$(dirname "$0")/tls"
jdk=${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v java)")")")}
rm -f truststore.p12
keytool -importkeystore -srckeystore "$jdk/lib/security/cacerts" -srcstorepass changeit \
  -destkeystore truststore.p12 -deststoretype PKCS12 -deststorepass changeit -noprompt >/dev/null 2>&1
keytool -importcert -alias updates.example -file updates.example.pem -keystore truststore.p12 \
  -storepass changeit -noprompt >/dev/null
echo "MAVEN_OPTS=\"-Djavax.net.ssl.trustStore=$PWD/truststore.p12 -Djavax.net.ssl.trustStorePassword=changeit\""
