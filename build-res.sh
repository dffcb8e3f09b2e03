#!/usr/bin/env bash
# Maven runs this in generate-sources: it explodes the AARs that the dependency plugin copied, puts their classes on
# the class paths, links the resources with Debian's aapt (R for every package, and target/resources.ap_), and
# writes the config that Robolectric reads. $1 is Capacitor's src/main.
set -euo pipefail
cap=$1 res=() pkgs=com.getcapacitor.android
mkdir -p target/classes target/test-classes/com/android/tools target/generated-sources/r target/aar/x
for aar in target/aar/main/*.aar target/aar/test/*.aar; do
  name=$(basename "$aar" .aar) classes=target/classes
  case $aar in */test/*) [ ! -e "target/aar/main/$name.aar" ] || continue; classes=target/test-classes;; esac
  out=target/aar/x/$name
  unzip -qo "$aar" -d "$out"
  for jar in "$out"/classes.jar "$out"/libs/*.jar; do [ ! -f "$jar" ] || unzip -qo "$jar" -d $classes; done
  [ $classes = target/classes ] && [ -d "$out/res" ] || continue
  # aapt v1 rejects <id name="x"/> in values files.
  find "$out/res" -path '*/values*' -name '*.xml' -exec sed -i 's|<id name="\([^"]*\)" */>|<item type="id" name="\1"/>|g' {} +
  res+=(-S "$out/res") pkgs+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$out/AndroidManifest.xml")
done
# Debian's framework-res is API 29, older than the "microphone" service type: the linked manifest goes without it.
sed 's/ android:foregroundServiceType="microphone"//' src/main/AndroidManifest.xml >target/AndroidManifest.xml
aapt package -f -m --auto-add-overlay --no-version-vectors -M target/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -S src/main/res -S "$cap/res" "${res[@]}" -A "$cap/assets" \
  --extra-packages "$pkgs" -J target/generated-sources/r -F target/resources.ap_
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=gr.ixvivan.app\n' \
  "$PWD/target/AndroidManifest.xml" "$PWD/target/resources.ap_" >target/test-classes/com/android/tools/test_config.properties
