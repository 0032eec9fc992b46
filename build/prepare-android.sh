#!/usr/bin/env bash
# Android build steps that Maven has no plugin for here, run in generate-sources:
# unpack the AARs, merge their res/ with the app's through Debian's aapt into R and the resources
# APK Robolectric reads, generate GTP from the .proto, and put the AARs' classes on the class path.
set -euo pipefail
base="$1"; pkg="$2"
target="$base/target"
framework=/usr/share/android-framework-res/framework-res.apk

rm -rf "$target/aar" "$target/generated-sources/r" "$target/generated-sources/protobuf"
mkdir -p "$target/aar" "$target/generated-sources/r" "$target/generated-sources/protobuf" \
         "$target/classes" "$target/test-classes/com/android/tools"

res_args=(); extra=()
for f in "$target"/aar-files/*.aar; do
  name=$(basename "$f" .aar); dir="$target/aar/$name"
  mkdir -p "$dir"; (cd "$dir" && unzip -qo "$f")
  # aapt v1 rejects the <id name="x"/> shorthand
  grep -rl '<id name=' "$dir/res" 2>/dev/null | xargs -r sed -i -E 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' || true
  p=$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res_args+=(-S "$dir/res"); extra+=("$p")
  elif [ -s "$dir/R.txt" ]; then
    extra+=("$p")
  fi
  for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
    [ -f "$jar" ] && (cd "$target/classes" && unzip -qo "$jar" -x 'META-INF/MANIFEST.MF' 'META-INF/*.kotlin_module' 'META-INF/*.SF' 'META-INF/*.RSA' 'META-INF/*.DSA' 2>/dev/null || [ $? -eq 11 ])
  done
done

extra_pkgs=$(printf '%s\n' "${extra[@]}" | sort -u | grep -vx "$pkg" | paste -sd: -)
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res_args[@]}" \
  -I "$framework" -J "$target/generated-sources/r" --extra-packages "$extra_pkgs" \
  -F "$target/resources.ap_"

protoc --proto_path="$base/src/main/proto" --java_out="$target/generated-sources/protobuf" "$base"/src/main/proto/*.proto

cat > "$target/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=$pkg
EOF
