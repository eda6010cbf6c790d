#!/usr/bin/env bash
# Unpacks the AAR dependencies onto the class path and runs aapt over the app's and the AARs' resources:
# R.java for org.dorbezo.acid and every library package, and the resources apk that Robolectric loads.
set -euo pipefail
target=$1
framework=$2
base=$(cd "$(dirname "$0")" && pwd)
mkdir -p "$target/classes" "$target/aar-x" "$target/generated-sources/r" "$target/test-classes/com/android/tools"

res_dirs=()
packages=()
for aar in "$target"/aar/*/*.aar; do
  name=$(basename "$aar" .aar)
  dir="$target/aar-x/$name"
  if [ ! -d "$dir" ]; then
    mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$target/classes"
    for jar in "$dir"/libs/*.jar; do
      [ -f "$jar" ] && unzip -q -o "$jar" -d "$target/classes"
    done
    if [ -d "$dir/res" ]; then
      # aapt 1 rejects <id name="x"/> and format="..." on android: attributes inside declare-styleable.
      find "$dir/res" -path '*/values*' -name '*.xml' -print0 | xargs -0 -r sed -i -E \
        -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
        -e '/<attr name="android:/ s# format="[^"]*"##g'
      if [[ $name == constraintlayout-* ]]; then
        # attributes its styleables name but no file of it defines (aapt 2 defines them on the fly)
        cat > "$dir/res/values/undeclared_attrs.xml" <<'XML'
<resources>
  <attr name="constraintSetEnd" format="reference"/><attr name="constraintSetStart" format="reference"/>
  <attr name="constraints" format="reference"/><attr name="deriveConstraintsFrom" format="reference"/>
  <attr name="maxHeight" format="dimension"/><attr name="maxWidth" format="dimension"/>
  <attr name="minHeight" format="dimension"/><attr name="minWidth" format="dimension"/>
  <attr name="transitionDisable" format="boolean"/>
</resources>
XML
      fi
    fi
  fi
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res_dirs+=(-S "$dir/res")
  fi
  if [ -s "$dir/R.txt" ]; then
    packages+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
  fi
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
  -M "$base/src/main/AndroidManifest.xml" -I "$framework" \
  -S "$base/src/main/res" "${res_dirs[@]}" \
  ${extra:+--extra-packages "$extra"} \
  -J "$target/generated-sources/r" -F "$target/resources.ap_"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=org.dorbezo.acid
EOF
