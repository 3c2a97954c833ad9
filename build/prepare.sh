#!/usr/bin/env bash
# Build step run by the pom at generate-sources: unpacks the AAR libraries (their classes into
# target/classes), runs Debian's aapt over the app's and the libraries' resources (R.java for
# every package, and the resource APK that Robolectric reads), and points Robolectric at it.
set -euo pipefail
root=$(cd "$(dirname "$0")/.." && pwd)
target="${1:-$root/target}"
aars="$target/aars"
mkdir -p "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r"

# 1. unpack each AAR next to itself, its jars into target/classes (once per pom change)
stamp="$aars/.unpacked"
if [ ! -f "$stamp" ] || [ "$root/pom.xml" -nt "$stamp" ] || [ ! -d "$target/classes/androidx" ]; then
  find "$aars" -name '*.aar' | sort | while read -r aar; do
    dir="${aar%.aar}"
    rm -rf "$dir"; mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
    for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
      if [ -f "$jar" ]; then unzip -q -o "$jar" -x 'META-INF/MANIFEST.MF' -d "$target/classes" 2>/dev/null || [ $? = 11 ]; fi
    done
    if [ -d "$dir/res" ]; then
      # aapt1 cannot read a few newer forms: rewrite them into older equivalents
      find "$dir/res" -name '*.xml' -path '*/values*' -exec sed -i -E \
        -e 's#(<attr name="android:[A-Za-z]+") format="[^"]*"#\1#g' -e 's#<attr format="[^"]*" (name="android:[A-Za-z]+")#<attr \1#g' \
        -e 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
      find "$dir/res" -name '*.xml' -path '*/layout*' -exec sed -i -e 's#"@id/#"@+id/#g' {} +
    fi
  done
  touch "$stamp"
fi

# 2. resources
resdirs=()
packages=()
while read -r dir; do
  [ -d "$dir/res" ] || continue
  resdirs+=(-S "$dir/res")
  if [ -s "$dir/R.txt" ]; then
    pkg=$(sed -e 's/<!--.*-->//g' "$dir/AndroidManifest.xml" | tr '\n' ' ' | sed -e 's/<!--[^>]*-->//g' | grep -o 'package="[^"]*"' | head -1 | cut -d'"' -f2)
    [ -n "$pkg" ] && packages+=("$pkg")
  fi
done < <(find "$aars" -name AndroidManifest.xml -printf '%h\n' | sort)
extra=$(IFS=:; echo "${packages[*]}")
rm -rf "$target/generated-sources/r"; mkdir -p "$target/generated-sources/r"
aapt package -f -m --auto-add-overlay -M "$root/src/main/AndroidManifest.xml" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -S "$root/src/main/res" "${resdirs[@]}" $( [ -d "$root/src/main/assets" ] && echo -A "$root/src/main/assets" ) \
  -J "$target/generated-sources/r" -F "$target/resources.ap_" --extra-packages "$extra" >/dev/null
# the generated files carry a comment per resource: dropping them keeps the compilers fast
find "$target/generated-sources/r" -name R.java -exec perl -0pi -e 's#/\*.*?\*/##gs' {} +

# 3. Robolectric finds the resource APK through this file on the test class path
echo "android_resource_apk=$target/resources.ap_" > "$target/test-classes/com/android/tools/test_config.properties"
