#!/usr/bin/env bash
# Sample key material for the stand-ins, in target/keys (made once; run from the project root
# after the build has compiled the classes):
#  - datech-1001.p12, PIN 123456: the Datech user 1001's software key (ywuk.keyFile);
#    datech-1002.p12: user 1002's, whose certificate has expired. Both certificates are
#    registered for their user codes in the CA database.
#  - dean-server.p12 (SDeanServer.properties) and com/dalverio/nc/dean-server.cer on the class path.
# PKCS#12 files are written in the legacy format that BouncyCastle 1.50 reads.
set -euo pipefail
keys=target/keys
mkdir -p "$keys/com/dalverio/nc"

newkey() { # file password dname [keytool options]
	local file=$1 pass=$2 dname=$3
	shift 3
	[ -f "$keys/$file.p12" ] && return
	keytool -J-Dkeystore.pkcs12.legacy -genkeypair -storetype PKCS12 -keystore "$keys/$file.p12" \
		-storepass "$pass" -keypass "$pass" -alias key -keyalg RSA -keysize 2048 -dname "$dname" "$@"
	keytool -exportcert -keystore "$keys/$file.p12" -storepass "$pass" -alias key -file "$keys/$file.cer"
}

newkey datech-1001 123456 "CN=Datech User 1001, GIVENNAME=nc-1001&sample, O=Dalverio" -validity 3650
newkey datech-1002 123456 "CN=Datech User 1002, GIVENNAME=nc-1002&sample, O=Dalverio" -startdate -2y -validity 30
newkey dean-server "$(sed -n 's/^password=//p' SDeanServer.properties)" "O=Dalverio, OU=NC, CN=deanuser" -validity 3650
cp "$keys/dean-server.cer" "$keys/com/dalverio/nc/dean-server.cer"

java -cp "target/classes:$(cat target/classpath.txt)" com.dalverio.stubs.CaRegister \
	1001 "$keys/datech-1001.cer" 1002 "$keys/datech-1002.cer"
