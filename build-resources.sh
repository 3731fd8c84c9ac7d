#!/usr/bin/env bash
# Does for Maven what Android's build does with AARs: puts their classes (classes.jar, libs/*.jar)
# into target/classes, compiles their resources and src/main/res with aapt2, links them into
# target/resources.ap_ with R classes for the app and each library, and tells Robolectric where
# the manifest and resources are.
# Usage: build-resources.sh AAR_DIR TARGET_DIR FRAMEWORK_JAR
set -euo pipefail
aars=$1 target=$2 framework=$3
mkdir -p "$target/aar" "$target/classes" "$target/flat" "$target/generated-sources/r" \
    "$target/test-classes/com/android/tools"
packages=com.cocos2dx.helpshift
overlays=()
for aar in "$aars"/*.aar; do
    name=$(basename "$aar" .aar)
    dir=$target/aar/$name
    rm -rf "$dir"
    unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        if [ -f "$jar" ]; then unzip -qo "$jar" -d "$target/classes"; fi
    done
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        aapt2 compile --dir "$dir/res" -o "$target/flat/$name.zip"
        overlays+=(-R "$target/flat/$name.zip")
        packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
    fi
done
aapt2 compile --dir src/main/res -o "$target/flat/app.zip"
assets=()
if [ -d src/main/assets ]; then assets=(-A src/main/assets); fi
aapt2 link --auto-add-overlay -I "$framework" --manifest src/main/AndroidManifest.xml \
    "${assets[@]}" -o "$target/resources.ap_" --java "$target/generated-sources/r" \
    --extra-packages "$packages" "${overlays[@]}" -R "$target/flat/app.zip"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$(pwd)/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=slots.pcg.casino.games.free.android
PROPS
