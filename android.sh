#!/usr/bin/env bash
# The Android step of every module's build (the parent pom runs it in generate-sources, in the
# module's folder): unpacks the AARs that maven-dependency-plugin copied to target/aar, their
# classes into target/classes (test-scope ones into target/test-classes), then, where the module
# has src/main/res, makes R and the resource table with aapt and tells Robolectric where they are.
# $1: more res folders, taken from other parts (space separated); $2: their R packages (a:b).
set -euo pipefail
t=target
res=() pkgs=()
for aar in "$t"/aar/*/*.aar; do
  [ -e "$aar" ] || continue
  scope=$(basename "$(dirname "$aar")")
  x=$t/aar-x/$(basename "$aar" .aar)
  rm -rf "$x" && mkdir -p "$x" && unzip -qo "$aar" -d "$x"
  dest=$t/classes; [ "$scope" = test ] && dest=$t/test-classes
  mkdir -p "$dest"
  for j in "$x"/classes.jar "$x"/libs/*.jar; do
    [ -f "$j" ] && unzip -qo "$j" -d "$dest" -x 'META-INF/*'
  done
  if [ "$scope" != test ] && [ -d "$x/res" ]; then
    res+=(-S "$x/res")
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$x/AndroidManifest.xml" | head -n 1)")
  fi
done
[ -d src/main/res ] || exit 0
for r in ${1:-}; do res=(-S "$r" "${res[@]}"); done
[ -n "${2:-}" ] && pkgs+=("$2")
extra=$(IFS=:; echo "${pkgs[*]:-}")
mkdir -p "$t/generated-sources/r" "$t/test-classes/com/android/tools"
aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -S src/main/res "${res[@]}" \
  ${extra:+--extra-packages "$extra"} -J "$t/generated-sources/r" -F "$t/resources.ap_"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$PWD/$t/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' src/main/AndroidManifest.xml | head -n 1)
PROPS
