#!/usr/bin/env bash
# Makes R and target/resources.ap_ with aapt from src/main/res, stubs/ and the AARs in target/aar;
# puts the AARs' classes in target/classes, and those of the test AARs alone in target/test-aar-classes.
set -e
cd "$(dirname "$0")"
out=target/aar-unpacked
rm -rf "$out"
mkdir -p "$out" target/classes target/generated-sources/r
res=()
packages=()
for aar in target/aar/*.aar; do
    dir="$out/$(basename "$aar" .aar)"
    unzip -q -o "$aar" -d "$dir"
    if [ -f "$dir/classes.jar" ]; then
        unzip -q -o "$dir/classes.jar" -d target/classes
    fi
    if [ -d "$dir/res" ]; then
        res+=(-S "$dir/res")
    fi
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res -S stubs/exomedia/res "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -J target/generated-sources/r \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" -F target/resources.ap_
for aar in target/test-aar/*.aar; do
    if [ ! -f "target/aar/$(basename "$aar")" ]; then
        unzip -q -o -d "$out/test" "$aar" classes.jar
        unzip -q -o "$out/test/classes.jar" -d target/test-aar-classes
    fi
done
