#!/usr/bin/env bash
# The Android build steps that Maven lacks, run at generate-sources (pom.xml):
# - each AAR's classes.jar and libs/*.jar are unpacked onto the class path: the main AARs into
#   target/classes, those only the tests bring (androidx.test monitor) into target/test-classes;
# - aapt links src/main/res with every AAR's res/ against Debian's framework-res.apk, writing R.java
#   for the app and for each AAR's package, and the resource APK that Robolectric loads;
# - com/android/tools/test_config.properties tells Robolectric where the manifest and that APK are.
set -euo pipefail
framework=$1
cd "$(dirname "$0")/.."
root=$PWD
t=target
rm -rf $t/aar/x $t/generated-sources/r
mkdir -p $t/aar/x $t/classes $t/test-classes/com/android/tools $t/generated-sources/r
res=() packages=()
for aar in $t/aar/test/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$t/aar/x/$name
  unzip -qo "$aar" -d "$dir"
  if [ -f "$t/aar/main/$name.aar" ]; then out=$t/classes; else out=$t/test-classes; fi
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -qo "$jar" -d "$out"; fi
  done
  if [ -d "$dir/res" ]; then res+=(-S "$dir/res"); fi
  packages+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | cut -d'"' -f2)")
done
extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd:)
aapt package -f -m --auto-add-overlay --extra-packages "$extra" \
  -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" -I "$framework" \
  -J $t/generated-sources/r -F $t/app.ap_
cat > $t/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$root/$t/app.ap_
android_custom_package=com.ixrelor.user
PROPS
