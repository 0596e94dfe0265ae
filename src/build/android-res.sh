#!/usr/bin/env bash
# Unpacks the AAR dependencies that Maven copied into target/aar/<scope>/, puts their classes on the
# class path (target/classes for main, target/test-classes for test) and runs Debian's aapt (v1) once:
# R.java for the app and every AAR package, and the binary resource APK that Robolectric loads.
set -euo pipefail
base=$(cd "$(dirname "$0")/../.." && pwd)
t="$base/target"
fw=/usr/share/android-framework-res/framework-res.apk

extract() { # zip dest
  if command -v unzip >/dev/null 2>&1; then unzip -qo "$1" -d "$2"; else (mkdir -p "$2" && cd "$2" && jar xf "$1"); fi
}

resdirs=()
pkgs=()
for scope in main test; do
  classes="$t/classes"; [ "$scope" = test ] && classes="$t/test-classes"
  mkdir -p "$classes"
  for aar in "$t/aar/$scope"/*.aar; do
    [ -e "$aar" ] || continue
    d="${aar%.aar}"
    rm -rf "$d"; extract "$aar" "$d"
    if [ -d "$d/res" ]; then
      find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' {} +
      resdirs+=(-S "$d/res")
    fi
    for j in "$d/classes.jar" "$d"/libs/*.jar; do
      [ -f "$j" ] && extract "$j" "$classes"
    done
    if [ -s "$d/R.txt" ]; then
      p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
      [ -n "$p" ] && pkgs+=("$p")
    fi
  done
done
rm -rf "$classes/META-INF/"*.SF "$t/classes/META-INF/"*.RSA 2>/dev/null || true

mkdir -p "$t/generated-sources/r"
extra=$(IFS=:; echo "${pkgs[*]:-}")
assets=()
[ -d "$base/src/main/assets" ] && assets=(-A "$base/src/main/assets")
aapt package -f -m --auto-add-overlay \
  -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${resdirs[@]}" "${assets[@]}" \
  -I "$fw" -J "$t/generated-sources/r" -F "$t/resources.ap_" \
  ${extra:+--extra-packages "$extra"}
