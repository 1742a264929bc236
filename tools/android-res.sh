#!/usr/bin/env bash
# Android resources for the Maven build: unpacks the AARs (classes onto the class path, res/ to aapt),
# links src/main/res with them against Debian's framework-res.apk, writes R.java for the app and the
# libraries, and tells Robolectric where the linked resources are.
# Needs: unzip, sed, grep, find, and `apt-get install aapt android-framework-res`.
set -euo pipefail
base=$1 target=$2 pkg=$3
framework=/usr/share/android-framework-res/framework-res.apk

mkdir -p "$target/aar" "$target/classes" "$target/test-classes" "$target/generated-res/values" "$target/generated-sources/r"

# 1. unpack each AAR once (again only when the AAR is newer), its classes where javac and surefire look
unpack() { # aar classes-dir
  local aar=$1 dest=$target/aar/$(basename "$1" .aar)
  if [ ! -f "$dest/.stamp" ] || [ "$aar" -nt "$dest/.stamp" ]; then
    rm -rf "$dest" && mkdir -p "$dest"
    unzip -qo "$aar" -d "$dest"
    for jar in "$dest/classes.jar" "$dest"/libs/*.jar; do
      [ -f "$jar" ] && unzip -qo "$jar" -d "$2" -x 'META-INF/*.SF' 'META-INF/*.RSA' 'META-INF/*.DSA' 2>/dev/null || true
    done
    # aapt v1 rejects <id name=".."/> and android: attrs with a format inside styleables
    if [ -d "$dest/res" ]; then
      find "$dest/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
        -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
        -e 's#(<attr[^>]*name="android:[^"]*")[[:space:]]+format="[^"]*"#\1#g' \
        -e 's#<attr[[:space:]]+format="[^"]*"[[:space:]]+(name="android:[^"]*")#<attr \1#g' {} +
    fi
    touch "$dest/.stamp"
  fi
}
for aar in "$target"/aar-files/main/*.aar; do unpack "$aar" "$target/classes"; done
for aar in "$target"/aar-files/test/*.aar; do [ -f "$aar" ] && unpack "$aar" "$target/test-classes"; done

# 2. aapt v1 fails on forward @id/ references: declare every id a layout names
res_dirs=() packages=()
for dir in "$target"/aar/*/; do
  [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ] || continue
  res_dirs+=(-S "$dir/res")
  p=$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
  # androidx.cardview's R stays the one in src/main/java (its ids are pinned by res/values/public.xml)
  [ "$p" = androidx.cardview ] || packages+=("$p")
done
{
  echo '<?xml version="1.0" encoding="utf-8"?><resources>'
  find "$base/src/main/res" "$target"/aar/*/res -path '*/layout*' -name '*.xml' -exec grep -ohE '@\+?id/[A-Za-z0-9_]+' {} + 2>/dev/null \
    | sed -E 's#@\+?id/##' | sort -u | sed 's#.*#<item type="id" name="&"/>#'
  echo '</resources>'
} > "$target/generated-res/values/gen_ids.xml"

# 3. link
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$base/src/main/AndroidManifest.xml" \
  -S "$base/src/main/res" -S "$target/generated-res" "${res_dirs[@]}" \
  -I "$framework" -J "$target/generated-sources/r" -F "$target/resources.ap_" \
  --extra-packages "$extra"

# 4. where Robolectric finds them
mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_resource_apk=$target/resources.ap_
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_merged_assets=$base/src/main/assets
android_custom_package=$pkg
EOF
