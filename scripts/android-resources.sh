#!/usr/bin/env bash
# Builds the Android resources with Debian's aapt: the R classes of the app, the SDK and every AAR
# that has resources, and the resource package that Robolectric loads (test_config.properties).
# It also unpacks the AARs that Maven copied and puts each unpacked AAR's classes.jar onto the class path. Argument: the build folder.
set -euo pipefail
cd "$(dirname "$0")/.."
T=${1:-target}
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
rm -rf "$T/aar-res" "$T/generated-sources/r"
mkdir -p "$T/aar-res" "$T/generated-sources/r" "$T/classes/com/android/tools" "$T/test-classes"
res_args=(-S src/main/res)
pkgs=(com.dalvivel.vosplayer)
rm -rf "$T/aar"; mkdir -p "$T/aar"
for f in "$T"/aar-files/*.aar; do
  name=$(basename "$f" .aar)
  d=$T/aar/$name
  unzip -qo "$f" -d "$d"
  if [ -f "$d/classes.jar" ]; then
    case $name in monitor-*|espresso-*) dest=$T/test-classes ;; *) dest=$T/classes ;; esac
    unzip -qo "$d/classes.jar" -d "$dest"
  fi
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    cp -r "$d/res" "$T/aar-res/$name"
    # aapt v1 reads <item type="id"/> but not the newer <id/> form.
    find "$T/aar-res/$name" -path '*/values*/*.xml' -exec sed -i 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' {} +
    res_args+=(-S "$T/aar-res/$name")
  fi
  if [ -s "$d/R.txt" ]; then
    pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res_args[@]}" -I "$FRAMEWORK" \
  -J "$T/generated-sources/r" --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -F "$T/resources.ap_"
cat > "$T/classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$(cd "$T" && pwd)/resources.ap_
PROPS
