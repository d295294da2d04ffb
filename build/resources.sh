#!/usr/bin/env bash
# Packages the app's resources with Debian's aapt, as the Android build would, for Robolectric:
# unpacks the androidx AARs that Maven copied to target/aars (their classes into target/classes,
# androidx.test's into target/test-aar-classes), links the app's res/ with theirs into
# target/app.ap_, writes R classes for the libraries, and the test_config.properties that tells
# Robolectric where the packaged resources, manifest and assets are.
set -euo pipefail
cd "$(dirname "$0")/.."
root=$(pwd)
t="$root/target"
framework=/usr/share/android-framework-res/framework-res.apk
rm -rf "$t/aar" "$t/generated-sources/r"
mkdir -p "$t/aar" "$t/classes" "$t/test-aar-classes" "$t/generated-sources/r" "$t/test-classes/com/android/tools"
res_args=()
packages=()
for aar in "$t"/aars/*.aar; do
  name=$(basename "$aar" .aar)
  dir="$t/aar/$name"
  mkdir -p "$dir"
  unzip -q -o "$aar" -d "$dir"
  if [[ -f "$dir/classes.jar" ]]; then
    if [[ "$name" == monitor-* ]]; then dest="$t/test-aar-classes"; else dest="$t/classes"; fi
    unzip -q -o "$dir/classes.jar" -d "$dest"
  fi
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
  if [[ -d "$dir/res" ]] && [[ -n "$(ls -A "$dir/res")" ]]; then
    # aapt 1 reads ids declared as <item type="id">, not the newer <id> tag.
    find "$dir/res" -path '*/values*/*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
    res_args+=(-S "$dir/res")
    # androidx.fragment keeps its hand-written R in src/main/java.
    [[ "$pkg" != "androidx.fragment" ]] && packages+=("$pkg")
  fi
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml \
  -I "$framework" \
  -S src/main/res "${res_args[@]}" \
  -A src/main/assets \
  --extra-packages "$extra" \
  -J "$t/generated-sources/r" \
  -F "$t/app.ap_"
# The app keeps its hand-written R with its pinned ids.
rm -rf "$t/generated-sources/r/com/veltavex"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$t/app.ap_
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_merged_assets=$root/src/main/assets
android_custom_package=com.veltavex.billing
PROPS
