#!/usr/bin/env bash
# Unpacks the support-library aars (classes into target/classes) and runs aapt over the app's
# and their resources, making R and the binary resource file that Robolectric reads. The test
# aars' classes go into target/test-classes.
set -euo pipefail
cd "$(dirname "$0")/.."
target="$1"
mkdir -p "$target/classes" "$target/generated-sources/r" "$target/aars-x"
res=(-S src/main/res)
packages=()
for aar in "$target"/aars/*.aar; do
  name=$(basename "$aar" .aar)
  dir="$target/aars-x/$name"
  rm -rf "$dir" && mkdir -p "$dir"
  (cd "$dir" && jar xf "$aar")
  [ -f "$dir/classes.jar" ] && (cd "$target/classes" && jar xf "$dir/classes.jar")
  if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
    res+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
done
# Robolectric's own aars (androidx.test) serve the tests alone.
mkdir -p "$target/test-classes"
for aar in "$target"/test-aars/*.aar; do
  dir="$target/aars-x/$(basename "$aar" .aar)"
  rm -rf "$dir" && mkdir -p "$dir"
  (cd "$dir" && jar xf "$aar")
  (cd "$target/test-classes" && jar xf "$dir/classes.jar")
done
rm -rf "$target/test-classes/META-INF"
extra=()
[ ${#packages[@]} -gt 0 ] && extra=(--extra-packages "$(IFS=:; echo "${packages[*]}")")
rm -rf "$target/classes/META-INF"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" "${extra[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk \
  -J "$target/generated-sources/r" -F "$target/resources.ap_"
