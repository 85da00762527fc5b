#!/usr/bin/env bash
# Unpacks the AndroidX AARs that Maven copied (classes and res) and compiles the app's resources
# with Debian's aapt: R sources for the app and each AAR's package, and the resource table that
# Robolectric reads (target/resources.ap_).
# Usage: build/android-prepare.sh <framework-res.apk>
set -euo pipefail
cd "$(dirname "$0")/.."
framework="$1"
target=target
mkdir -p "$target/classes" "$target/test-classes" "$target/generated-sources/r" "$target/aar-res"

resdirs=()
packages=()
for aar in "$target"/aar/all/*.aar; do
    name=$(basename "$aar" .aar)
    if [ -e "$target/aar/main/$name.aar" ]; then
        out="$target/classes"
        unzip -qo "$aar" 'res/*' -d "$target/aar-res/$name" 2>/dev/null || true
        if [ -d "$target/aar-res/$name/res" ]; then
            resdirs+=(-S "$target/aar-res/$name/res")
            packages+=("$(unzip -p "$aar" AndroidManifest.xml | grep -o 'package="[^"]*"' | head -1 | cut -d'"' -f2)")
        fi
    else
        out="$target/test-classes"
    fi
    unzip -p "$aar" classes.jar > "$target/aar/$name.jar"
    unzip -qo "$target/aar/$name.jar" -x 'META-INF/*' -d "$out"
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml -I "$framework" \
    -S src/main/res "${resdirs[@]}" \
    --extra-packages "$extra" \
    -J "$target/generated-sources/r" -F "$target/resources.ap_"
