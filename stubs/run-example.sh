#!/usr/bin/env bash
# Starts the stand-in ad server (stubs/AdServer.java) and runs the example app against it under
# Robolectric (mvn -Pexample test). Needs what the build needs (README), aapt among it.
set -euo pipefail
cd "$(dirname "$0")/.."
port=${PORT:-8765}
mkdir -p target/stubs
# The advertised app: a real, empty apk of another package.
printf '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="com.example.game">\n<application android:label="Example Game" /></manifest>\n' > target/stubs/AndroidManifest.xml
aapt package -f -M target/stubs/AndroidManifest.xml -I /usr/share/android-framework-res/framework-res.apk -F target/stubs/game.apk
java stubs/AdServer.java "$port" target/stubs/game.apk &
server=$!
trap 'kill $server' EXIT
mvn -B -q -Pexample test -Dtormevex.server="http://127.0.0.1:$port"
