#!/usr/bin/env bash
# Android part of the Maven build (run by exec-maven-plugin in generate-sources):
# unpacks the AARs that Maven copied to target/aar/ into the class paths, links their resources and
# the app's with Debian's aapt2 against framework-res.apk (the package Robolectric reads), generates
# the AARs' R classes and BuildConfig, and writes Robolectric's test_config.properties.
# Arguments: debug, api base URL, Cloudinary base URL, Cloudinary cloud name, storefront base URL.
set -euo pipefail
base=$(cd "$(dirname "$0")/.." && pwd)
target=$base/target
gen=$target/generated-sources/android
work=$target/aapt
framework=/usr/share/android-framework-res/framework-res.apk
rm -rf "$work" "$gen"
mkdir -p "$work/res" "$gen" "$target/classes" "$target/test-classes/com/android/tools"

zips=()
packages=()
for aar in "$target"/aar/all/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$target/aar/x/$name
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir" && unzip -q -o "$aar" -d "$dir"
  fi
  # Main AARs go with the app's classes, test-only ones with the test classes.
  out=$target/test-classes
  [ -f "$target/aar/main/$name.aar" ] && out=$target/classes
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d "$out"
  done
  rm -f "$out/module-info.class"
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    cp -r "$dir/res" "$work/res/$name"
    # framework-res (API 29) lacks android:lStar (API 31).
    find "$work/res/$name" -name '*.xml' -exec sed -i '/<attr name="android:lStar"\/>/d' {} +
    aapt2 compile --dir "$work/res/$name" -o "$work/$name.zip"
    zips+=(-R "$work/$name.zip")
  fi
  if [ -s "$dir/R.txt" ]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done

aapt2 compile --dir "$base/src/main/res" -o "$work/app.zip"
# Robolectric reads the linked package's manifest: a copy that also declares the activity that
# Compose's test rule launches, without android:dataExtractionRules (API 31), which framework-res
# (API 29) lacks, and with ${applicationId} filled in as Gradle's manifest merger does.
sed -e '/android:dataExtractionRules=/d' -e 's/\${applicationId}/com.example.onetappos/g' \
  -e 's#</application>#    <activity android:name="androidx.activity.ComponentActivity" />\n    </application>#' \
  "$base/src/main/AndroidManifest.xml" > "$work/AndroidManifest.xml"
extra=$(IFS=:; echo "${packages[*]}")
aapt2 link -I "$framework" --manifest "$work/AndroidManifest.xml" --auto-add-overlay \
  "${zips[@]}" -R "$work/app.zip" --stable-ids "$base/build/stable-ids.txt" \
  --java "$gen" --extra-packages "$extra" -o "$target/resources.ap_"
# The app's own R class is committed (src/main/java), with the ids that stable-ids.txt pins.
rm -f "$gen/com/example/onetappos/R.java"

mkdir -p "$gen/com/example/onetappos"
cat > "$gen/com/example/onetappos/BuildConfig.java" <<EOF
package com.example.onetappos;

public final class BuildConfig {
    public static final boolean DEBUG = $1;
    public static final String APPLICATION_ID = "com.example.onetappos";
    public static final String BASE_URL = "$2";
    public static final String CLOUDINARY_BASE_URL = "$3";
    public static final String CLOUDINARY_CLOUD_NAME = "$4";
    public static final String STOREFRONT_BASE_URL = "$5";
}
EOF

cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_resource_apk=$target/resources.ap_
android_merged_manifest=$work/AndroidManifest.xml
android_custom_package=com.example.onetappos
EOF
