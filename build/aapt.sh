#!/usr/bin/env bash
# Android resource step of the Maven build (generate-sources): unpacks the AARs that
# dependency:copy-dependencies left in target/aars, puts their classes on the class path
# (target/classes), compiles the resources of the app, Capacitor and the AARs with Debian's
# aapt into target/resources.ap_ with R classes for each library package, and writes the
# test_config.properties through which Robolectric finds them.
set -euo pipefail
base=$(cd "$(dirname "$0")/.." && pwd)
t=$base/target
cap=$base/node_modules/@capacitor/android/capacitor/src/main
fw=/usr/share/android-framework-res/framework-res.apk
rm -rf "$t/aar" "$t/generated-sources/aapt" "$t/lstar"
mkdir -p "$t/aar" "$t/classes" "$t/generated-sources/aapt" "$t/lstar/res/values" \
  "$t/test-classes/com/android/tools"
res=(-S "$base/src/main/res" -S "$cap/res")
pkgs=com.getcapacitor.android
for a in "$t"/aars/*.aar; do
  d=$t/aar/$(basename "$a" .aar)
  unzip -qo "$a" -d "$d"
  unzip -qo "$d/classes.jar" -d "$t/classes"
  for j in "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$t/classes"; done
  if [ -d "$d/res" ]; then
    # aapt v1 reads no <id name="x"/> in values files.
    find "$d/res" -path '*/values*' -name '*.xml' \
      -exec sed -i 's/<id name="\([^"]*\)"\s*\/>/<item type="id" name="\1"\/>/g' {} +
    res+=(-S "$d/res")
  fi
  if [ -s "$d/R.txt" ]; then
    pkgs+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  fi
done
# framework-res is API 29: a stub package declares android:lStar (API 31) for androidx.core.
cat > "$t/lstar/AndroidManifest.xml" <<'X'
<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>
X
cat > "$t/lstar/res/values/attrs.xml" <<'X'
<resources>
  <attr name="lStar" format="float"/>
  <public type="attr" name="lStar" id="0x01010647"/>
</resources>
X
aapt package -f -x -M "$t/lstar/AndroidManifest.xml" -S "$t/lstar/res" -I "$fw" -F "$t/lstar/lstar.apk"
aapt package -f -m --auto-add-overlay --non-constant-id -M "$base/src/main/AndroidManifest.xml" \
  "${res[@]}" -A "$cap/assets" -I "$fw" -I "$t/lstar/lstar.apk" -J "$t/generated-sources/aapt" \
  --extra-packages "$pkgs" -F "$t/resources.ap_" 2> >(grep -v 'is beyond type entryCount' >&2)
# The app's own R.java is the committed one.
rm -f "$t/generated-sources/aapt/com/garmevan/musictune/R.java"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<X
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.ap_
android_merged_assets=$cap/assets
android_custom_package=com.garmevan.musictune
X
