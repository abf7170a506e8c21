#!/usr/bin/env bash
# Builds the game and starts it in MicroEmulator's window; under Xvfb when there is no display.
set -e
cd "$(dirname "$0")"
mvn -B -q -DskipTests package dependency:build-classpath \
    -Dmdep.includeArtifactIds=microemulator -Dmdep.outputFile=target/emulator.classpath
export ALSA_CONFIG_PATH="$PWD/stubs/asound.conf"
run=()
if [ -z "${DISPLAY:-}" ]; then run=(xvfb-run -a -s "-screen 0 640x480x24"); fi
exec "${run[@]}" java -cp "$(cat target/emulator.classpath):target/classes" org.microemu.app.Main \
    --resizableDevice 176 208 --usesystemclassloader --propertiesjad game.jad Main
