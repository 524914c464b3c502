#!/usr/bin/env bash
# Android build step run by Maven at generate-sources: puts the AARs' classes on the class path,
# compiles their resources and the app's with aapt2, links them once into target/app.ap_ and
# writes the R classes and Robolectric's test_config.properties. All go in as overlays, the app's
# last, so that the app's own values win over the libraries' (mflibrary has an app_name too).
set -euo pipefail
framework=$1
cd "$(dirname "$0")/.."
target=$PWD/target
rm -rf "$target/aar-x" "$target/res" "$target/generated-sources/r"
mkdir -p "$target/native" "$target/aar-x" "$target/res" "$target/classes/com/android/tools" "$target/generated-sources/r"
libs=() packages=()
for aar in "$target"/aar/*.aar; do
  name=$(basename "$aar" .aar)
  dir=$target/aar-x/$name
  unzip -qo "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -qo "$jar" -d "$target/classes" -x 'META-INF/*' 2>/dev/null || [ $? -eq 11 ]; fi
  done
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    aapt2 compile --dir "$dir/res" -o "$target/res/$name.zip"
    libs+=(-R "$target/res/$name.zip")
    # androidx.cardview.R is committed with fixed ids (build/stable-ids.txt pins them).
    if [ "$pkg" != androidx.cardview ]; then packages+=("$pkg"); fi
  fi
done
aapt2 compile --dir src/main/res -o "$target/res/app.zip"
extra=$(IFS=:; echo "${packages[*]}")
aapt2 link -o "$target/app.ap_" -I "$framework" --manifest src/main/AndroidManifest.xml \
  --java "$target/generated-sources/r" --auto-add-overlay --stable-ids build/stable-ids.txt \
  ${extra:+--extra-packages "$extra"} "${libs[@]}" -R "$target/res/app.zip"
cat > "$target/classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/app.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.daldatec
PROPS
