#!/usr/bin/env bash
# Run by Maven in generate-sources (pom.xml), from the project folder, after the AARs are copied to
# target/aar. Maven puts no AAR on a class path, so their classes are unpacked into target/classes;
# Debian's aapt makes R from src/main/res and the AARs' res, and the resource package and the
# settings that tell Robolectric where they are go into target/test-classes.
set -euo pipefail
target=target
unpacked=$target/aar-unpacked
framework=/usr/share/android-framework-res/framework-res.apk
rm -rf "$unpacked" "$target/generated-sources/r"
mkdir -p "$unpacked" "$target/classes" "$target/generated-sources/r" "$target/test-classes/com/android/tools"
resources=(-S src/main/res)
packages=ca.sydano.epollver4Kiosk
for aar in "$target"/aar/*.aar; do
    dir=$unpacked/$(basename "$aar" .aar)
    unzip -q -o "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d "$target/classes"
    # This aapt takes <item type="id"/> where these AARs write <id/>.
    [ -f "$dir/res/values/values.xml" ] && sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' "$dir/res/values/values.xml"
    [ -d "$dir/res" ] && resources+=(-S "$dir/res")
    if [ -s "$dir/R.txt" ]; then
        packages+=:$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
    fi
done
aapt package -f -m --auto-add-overlay -J "$target/generated-sources/r" -M src/main/AndroidManifest.xml \
    "${resources[@]}" --extra-packages "$packages" -I "$framework" -A src/main/assets -F "$target/resources.ap_"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$PWD/$target/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=ca.sydano.epollver4.android
PROPS
