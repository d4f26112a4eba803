#!/usr/bin/env bash
# Android build steps that Maven has no plugin for: unpacks the AARs that maven-dependency-plugin
# copied (classes into target/classes, test AARs into target/test-classes), links the app's and
# the libraries' resources with Debian's aapt into target/resources.apk (R sources into
# target/generated-sources/aapt), and writes Robolectric's test_config.properties.
# Usage: android-prepare.sh <project dir> <build dir>
set -euo pipefail
base=$(cd "$1" && pwd)
target=$(mkdir -p "$2" && cd "$2" && pwd)
framework=/usr/share/android-framework-res/framework-res.apk
package=com.garvefen.kankan

x="$target/aar-x"
gen="$target/generated-sources/aapt"
mkdir -p "$target/classes" "$target/test-classes" "$gen"

# Unpack once per set of AARs.
stamp=$(ls "$target/aar/all" | sha1sum | cut -c1-40)
if [ "$(cat "$x/.stamp" 2>/dev/null)" != "$stamp" ]; then
  rm -rf "$x"
  mkdir -p "$x"
  for aar in "$target"/aar/all/*.aar; do
    name=$(basename "$aar" .aar)
    dir="$x/$name"
    mkdir -p "$dir"
    unzip -qo "$aar" -d "$dir"
    if [ -f "$target/aar/main/$name.aar" ]; then out="$target/classes"; else out="$target/test-classes"; fi
    for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
      [ -f "$jar" ] && unzip -qo "$jar" -x 'META-INF/MANIFEST.MF' 'META-INF/versions/*' -d "$out"
    done
    # aapt 1 reads neither aapt 2's <id name=".."/> nor the API 31 attribute android:lStar.
    if [ -d "$dir/res" ]; then
      find "$dir/res" -name '*.xml' -path '*values*' -print0 | xargs -0 -r sed -i \
        -e 's#<id name="\([^"]*\)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
        -e '/android:lStar/d'
    fi
  done
  echo "$stamp" > "$x/.stamp"
fi

# The manifest as a test build merges it: compose-ui-test's ComponentActivity host declared.
# target/resources.apk serves Robolectric alone.
mkdir -p "$target/test-manifest"
sed 's#</application>#    <activity android:name="androidx.activity.ComponentActivity" android:exported="false" />\n    </application>#' \
  "$base/src/main/AndroidManifest.xml" > "$target/test-manifest/AndroidManifest.xml"
# Link the resources of the app and of every library AAR (main scope) into one APK.
args=()
extra=()
for aar in "$target"/aar/main/*.aar; do
  dir="$x/$(basename "$aar" .aar)"
  [ -d "$dir/res" ] && args+=(-S "$dir/res")
  if [ -s "$dir/R.txt" ]; then
    extra+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
rm -rf "$gen"
mkdir -p "$gen"
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$target/test-manifest/AndroidManifest.xml" -S "$base/src/main/res" "${args[@]}" \
  -I "$framework" --extra-packages "$(IFS=:; echo "${extra[*]}")" \
  -F "$target/resources.apk" -J "$gen"
# The committed R.java is the app's own.
rm -f "$gen/${package//.//}/R.java"

# Robolectric: where to find the resources and the manifest.
mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_resource_apk=$target/resources.apk
android_merged_manifest=$target/test-manifest/AndroidManifest.xml
android_custom_package=$package
EOF
