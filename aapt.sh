#!/usr/bin/env bash
# Unpacks the AARs that the build copied to TARGET_DIR/aar (their classes into the class path,
# androidx.test:monitor's into the test classes), then makes R.java (the app's and the AAR
# libraries') and the resource package that Robolectric loads, with Debian's aapt.
# Called by the build: aapt.sh TARGET_DIR FRAMEWORK_RES_APK
set -eu
out=$1; framework=$2
cd "$(dirname "$0")"
mkdir -p "$out/generated-sources/r" "$out/test-classes/com/android/tools"
mkdir -p "$out/classes" "$out/test-classes"
for aar in "$out"/aar/*.aar; do
  lib=${aar%.aar}; rm -rf "$lib"; mkdir -p "$lib"
  (cd "$lib" && jar xf "$aar" classes.jar res AndroidManifest.xml)
  classes="$out/classes"; [ "$(basename "$lib")" = monitor ] && classes="$out/test-classes"
  [ -f "$lib/classes.jar" ] && (cd "$classes" && jar xf "$lib/classes.jar" && rm -rf META-INF/*.kotlin_module)
done
args=(-S src/main/res); packages=()
# Only the libraries whose code reads their own R.
for name in media3-session media core; do
  lib="$out/aar/$name"
  # Debian's framework-res is older than API 31 and lacks android:lStar.
  grep -rl 'android:lStar' "$lib/res" 2>/dev/null | xargs -r sed -i '/android:lStar/d'
  [ -d "$lib/res" ] && [ -n "$(ls -A "$lib/res")" ] || continue
  args+=(-S "$lib/res")
  packages+=("$(grep -o 'package="[^"]*"' "$lib/AndroidManifest.xml" | cut -d'"' -f2)")
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml -I "$framework" "${args[@]}" \
  ${extra:+--extra-packages "$extra"} -J "$out/generated-sources/r" -F "$out/resources.ap_"
cat > "$out/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$out/resources.ap_
android_merged_manifest=$(pwd)/src/main/AndroidManifest.xml
android_custom_package=uk.fendetro.app
PROPS
