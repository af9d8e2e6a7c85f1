#!/bin/bash
# Builds the app's resources into target/res/app.ap_ with aapt2, each id pinned to committed R.java.
set -e
mkdir -p target/res
awk '/public static final class/ {type=$5} /public static final int [A-Za-z_0-9]+ *= *0x7f/ {sub(/;.*/, ""); split($0, a, "="); name=a[1]; sub(/.*int /, "", name); gsub(/ /, "", name); gsub(/ /, "", a[2]); print "com.jalsavan.imgtxt:" type "/" name " = " a[2]}' src/main/java/com/jalsavan/imgtxt/R.java > target/res/stable-ids.txt
rm -f target/res/compiled.zip
aapt2 compile --dir src/main/res -o target/res/compiled.zip
aapt2 link -o target/res/app.ap_ -I /usr/share/android-framework-res/framework-res.apk --manifest src/main/AndroidManifest.xml --stable-ids target/res/stable-ids.txt target/res/compiled.zip
