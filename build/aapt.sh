#!/usr/bin/env bash
# Build step run by Maven (generate-sources): unpacks the aars that Maven copied to target/aars
# (classes.jar into the classes, or test-libs for Robolectric's androidx.test; res/ for aapt), has Debian's aapt make R for the app and for each
# library package and the resource apk, and writes the test_config.properties Robolectric reads.
set -e
T=$1
A=$T/aars
mkdir -p "$T/classes" "$T/test-libs" "$T/test-classes/com/android/tools" "$T/generated-sources/r"
RES=()
PKGS=()
for aar in "$A"/*.aar; do
  d=${aar%.aar}
  rm -rf "$d"; mkdir -p "$d"; unzip -q -o "$aar" -d "$d"
  case "$aar" in *androidx.test*) out=$T/test-libs;; *) out=$T/classes;; esac
  [ -f "$d/classes.jar" ] && unzip -q -o "$d/classes.jar" -d "$out" -x 'META-INF/*'
  [ -d "$d/res" ] && RES+=(-S "$d/res")
  if [ -s "$d/R.txt" ]; then
    PKGS+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
EXTRA=$(IFS=:; echo "${PKGS[*]}")
aapt package -f -m --auto-add-overlay --extra-packages "$EXTRA" \
  -M src/main/AndroidManifest.xml -S src/main/res "${RES[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$T/generated-sources/r" -F "$T/resources.ap_"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=com.elrara
EOF
