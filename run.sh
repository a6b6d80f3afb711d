#!/usr/bin/env bash
# Starts the stand-ins from stubs/ and then the program in MicroEmulator.
#   ./run.sh            a window (org.microemu.app.Main; under Xvfb where there is no display)
#   ./run.sh headless   no display (org.microemu.app.Headless)
# The client finds the chat server through the Server-Host / Server-Domain properties of app.jad.
set -euo pipefail
cd "$(dirname "$0")"
mvn -B -q test-compile dependency:build-classpath -Dmdep.outputFile=target/classpath.txt -Dmdep.includeScope=test
CP="target/classes:target/test-classes:$(cat target/classpath.txt)"
java -cp "$CP" chatserver.ChatServer 127.0.0.1 5222 8080 chat.localhost &
SERVER=$!
trap 'kill $SERVER 2>/dev/null' EXIT
MAIN=org.microemu.app.Main
[ "${1:-}" = headless ] && MAIN=org.microemu.app.Headless
# The .example HTTP services go through the stand-in (JVM proxy); the phone book is stubs/pim/contacts.txt;
# the camera and microphone are the Manager stand-in in stubs/java.
java -Djava.awt.headless=$([ "$MAIN" = org.microemu.app.Headless ] && echo true || echo false) \
  -Dhttp.proxyHost=127.0.0.1 -Dhttp.proxyPort=8080 -Dmicroedition.pim.version=1.0 \
  -Dmicroedition.pim.contacts=stubs/pim/contacts.txt \
  -Dvideo.snapshot.encodings=encoding=png -Dsupports.audio.capture=true -cp "$CP" $MAIN \
  --rms file --appclassloader system com.nimbuzz.Nimbuzz --propertiesjad app.jad
