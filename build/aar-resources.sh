#!/bin/bash
# Unpacks every AAR fetched into target/aars, puts its classes on the class path, patches its resources for
# Debian's aapt, and makes R for the app and each library plus the resource file that Robolectric loads.
# Arguments: the framework-res.apk for aapt -I, then the AARs that hold resources, consumers before their
# dependencies (the first -S wins on duplicates).
set -e
framework="$1"; shift
aars=target/aars; unpacked=target/aar-unpacked; classes=target/classes; tests=target/test-classes
mkdir -p "$unpacked" "$classes" "$tests" target/generated-sources/r
for f in "$aars"/*.aar "$aars"/test/*.aar; do
  n=$(basename "$f" .aar); d="$unpacked/$n"
  case "$f" in */test/*) out="$tests" ;; *) out="$classes" ;; esac
  rm -rf "$d"; unzip -qo "$f" -d "$d"
  unzip -qo "$d/classes.jar" -x 'META-INF/*' -d "$out"
  for j in "$d"/libs/*.jar; do
    if [ -f "$j" ]; then unzip -qo "$j" -x 'META-INF/*' -d "$out"; fi
  done
  if [ -d "$d/res" ]; then
    # 1. <id name="x"/> is not an item for this aapt
    find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
    # 2. an android: attribute in a declare-styleable may not be given a format again
    find "$d/res" -path '*/values*' -name '*.xml' -exec perl -pi -e 's/(<attr\b[^>]*name="android:[^"]*"[^>]*?)\s+format="[^"]*"/$1/g; s/(<attr\b[^>]*?)\s+format="[^"]*"([^>]*name="android:)/$1$2/g' {} +
    # 3. forward references to ids in layouts
    find "$d/res" -path '*/layout*' -name '*.xml' -exec sed -i 's#"@id/#"@+id/#g' {} +
  fi
done
S=(); for n in $*; do S+=(-S "$unpacked/$n/res"); done
P=$(for m in "$unpacked"/*/AndroidManifest.xml; do
      case "$m" in */monitor-*) continue ;; esac
      grep -o 'package="[^"]*"' "$m" | cut -d'"' -f2
    done | sort -u | paste -sd:)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$framework" \
  -S src/main/res "${S[@]}" --extra-packages "$P" -J target/generated-sources/r -F target/resources.ap_
# The assets go in with jar, since this aapt refuses file names outside ASCII (the manual's are Chinese).
if [ -d target/assets ]; then jar uf target/resources.ap_ -C target assets; fi
mkdir -p "$tests/com/android/tools"
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=net.daldania.markor\n' \
  "$PWD/src/main/AndroidManifest.xml" "$PWD/target/resources.ap_" > "$tests/com/android/tools/test_config.properties"
