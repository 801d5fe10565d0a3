#!/bin/bash
# Puts the AARs' classes on the class path and links the app's and the AARs' resources with
# Debian's aapt into a resource APK plus the libraries' R classes, for compiling and Robolectric.
# Usage: build/android-res.sh <build dir>   (run by the pom in generate-sources)
set -euo pipefail
B=$(realpath "$1"); ROOT=$(pwd); FW=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$B/classes" "$B/test-classes/com/android/tools" "$B/assets" "$B/aar"
pkgs=(); sdirs=()
for a in "$B"/aars/*.aar; do
  d="$B/aar/$(basename "$a" .aar)"
  if [ ! -e "$d/.done" ]; then
    rm -rf "$d"; mkdir -p "$d"; unzip -q -o "$a" -d "$d" 'classes.jar' 'libs/*' 'res/*' AndroidManifest.xml 2>/dev/null || true
    for j in "$d"/classes.jar "$d"/libs/*.jar; do if [ -f "$j" ]; then unzip -qo "$j" -d "$B/classes"; fi; done
    if [ -d "$d/res" ]; then
      find "$d/res" -maxdepth 1 -type d -regex '.*-v\(3[0-9]\|[4-9][0-9]\).*' ! -path '*/glance-appwidget-*/res/layout-v*' -exec rm -rf {} +
      { grep -rl '<id name=' "$d/res" || true; } | xargs -r sed -i -E 's#<id name="([^"]*)"[^/]*/>#<item type="id" name="\1"/>#g'
    fi
    touch "$d/.done"
  fi
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    pkgs+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)"); sdirs+=(-S "$d/res")
  fi
done
# Android 12+ attributes the AARs use, which Android 10's framework-res lacks.
x="$B/android-attrs"; mkdir -p "$x/res/values"
echo '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>' > "$x/AndroidManifest.xml"
cat > "$x/res/values/attrs.xml" <<'EOF'
<resources><attr name="lStar" format="float"/><attr name="clipToOutline" format="boolean"/><attr name="dataExtractionRules" format="reference"/>
<public type="attr" name="lStar" id="0x01010647"/><public type="attr" name="clipToOutline" id="0x01010628"/>
<public type="attr" name="dataExtractionRules" id="0x0101063e"/></resources>
EOF
aapt package -f -x -M "$x/AndroidManifest.xml" -S "$x/res" -I "$FW" -F "$x/attrs.apk"
rm -rf "$B/r"; mkdir -p "$B/r"
aapt package -f --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${sdirs[@]}" \
  -I "$FW" -I "$x/attrs.apk" --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -m -J "$B/r" -F "$B/resources.apk" 2>&1 | { grep -v "ResourceType W" || true; }
rm "$B/r/com/galvevan/mobile/R.java"
find "$B/r" -name R.java | xargs javac -nowarn -d "$B/classes"
rm "$B"/aars/*.aar   # copy-dependencies brings the current set again next time
# The manifest Robolectric reads: the app's, plus compose ui-test's host activity.
sed 's#</application>#<activity android:name="androidx.activity.ComponentActivity" android:exported="true"/></application>#' \
  src/main/AndroidManifest.xml > "$B/AndroidManifest.xml"
cat > "$B/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$B/AndroidManifest.xml
android_merged_assets=$B/assets
android_resource_apk=$B/resources.apk
android_custom_package=com.galvevan.mobile
EOF
