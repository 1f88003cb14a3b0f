#!/usr/bin/env bash
# The Android half of the build, run by Maven (generate-sources) from the project's root with the
# build directory as argument:
# - puts the classes of every AAR that Maven copied to target/aar on the class path (target/classes;
#   the test-only AARs of target/aar-test into target/test-classes);
# - compiles the AARs' and the app's resources with Debian's aapt2 into one resource package
#   (target/resources.apk) and the R classes (target/generated-sources/r);
# - tells Robolectric where the manifest and the resource package are.
set -euo pipefail
T="$(realpath "${1:-target}")"
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$T/classes" "$T/test-classes/com/android/tools" "$T/aar/x" "$T/flat" "$T/generated-sources/r"

unpack() { # <aar> <classes dir>
  local aar="$1" out="$T/aar/x/$(basename "$1" .aar)"
  [ -d "$out" ] && return 0
  mkdir -p "$out"
  unzip -qo "$aar" 'classes.jar' 'libs/*' 'res/*' 'AndroidManifest.xml' 'R.txt' -d "$out" 2>/dev/null || true
  for jar in "$out"/classes.jar "$out"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$2"
  done
  return 0
}
for aar in "$T"/aar/*.aar; do unpack "$aar" "$T/classes"; done
for aar in "$T"/aar-test/*.aar; do unpack "$aar" "$T/test-classes"; done
rm -f "$T/classes/module-info.class" "$T/test-classes/module-info.class"

# Resources: one compiled archive per AAR that has any, then the app's own.
flats=()
extra=()
for dir in "$T"/aar/x/*/; do
  name=$(basename "$dir")
  if [ -d "$dir/res" ]; then
    # framework-res is API 29; core's android:lStar (API 31) becomes a local attr of the same
    # field name, so core reads it and falls back as below API 31.
    { grep -rl 'android:lStar' "$dir/res" || true; } | xargs -r sed -i 's/<attr name="android:lStar"\/>/<attr name="android_lStar" format="float"\/>/'
    [ -f "$T/flat/$name.flata" ] || aapt2 compile --dir "$dir/res" -o "$T/flat/$name.flata"
    flats+=(-R "$T/flat/$name.flata")
  fi
  if [ -s "$dir/R.txt" ]; then
    extra+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done
aapt2 compile --dir src/main/res -o "$T/flat/app.flata"
rm -rf "$T/generated-sources/r"
aapt2 link -I "$FRAMEWORK" --manifest src/main/AndroidManifest.xml "${flats[@]}" -R "$T/flat/app.flata" \
  --auto-add-overlay --java "$T/generated-sources/r" --extra-packages "$(IFS=:; echo "${extra[*]}"):com.melvivel.tv" \
  -o "$T/resources.apk"

cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.apk
android_custom_package=com.melvivel.kast
EOF
