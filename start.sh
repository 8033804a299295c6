#!/usr/bin/env bash
# Starts the program in the MicroEmulator window with the stand-ins: the ad server
# (stubs/AdServer.java), its host names pointed at this machine (stubs/hosts) and sound
# to ALSA's null device (stubs/asound.conf). Without a display it runs under Xvfb.
set -e
cd "$(dirname "$0")"
mvn -q -B compile dependency:build-classpath -Dmdep.outputFile=target/classpath
java stubs/AdServer.java &
trap 'kill $!' EXIT
sleep 3
export ALSA_CONFIG_PATH=/usr/share/alsa/alsa.conf:$PWD/stubs/asound.conf
display=""
[ -n "${DISPLAY:-}" ] || display="xvfb-run -a"
$display java -Djdk.net.hosts.file=stubs/hosts -cp "target/classes:$(cat target/classpath)" \
	org.microemu.app.Main MainMidlet --propertiesjad app.jad
