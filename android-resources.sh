#!/usr/bin/env bash
# Build step run by pom.xml in generate-sources: unpacks the AAR dependencies (copied to target/aar)
# into target/classes, makes R and the resource apk with Debian's aapt from the plugin's, Capacitor's
# and the AARs' resources, and writes Robolectric's test_config.properties for binary resources.
set -euo pipefail
cd "$(dirname "$0")"
T=$PWD/target
CAP=$PWD/node_modules/@capacitor/android/capacitor/src/main
mkdir -p "$T/classes" "$T/generated-sources/r" "$T/test-classes/com/android/tools"
res=(-S src/main/res -S "$CAP/res")
packages=com.getcapacitor.android
for aar in "$T"/aar/*/*.aar; do
    dir=${aar%.aar}
    rm -rf "$dir" && unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d "$T/classes"
    done
    if [ -d "$dir/res" ]; then
        # Debian's aapt rejects <id name="x"/> in values
        { grep -rlZ '<id name=' "$dir/res" || true; } | xargs -0r sed -i 's/<id name=/<item type="id" name=/g'
        res+=(-S "$dir/res")
    fi
    packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
done
aapt package -f -m --auto-add-overlay --non-constant-id --no-version-vectors -M src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" -A "$CAP/assets" \
    --extra-packages "$packages" -J "$T/generated-sources/r" -F "$T/resources.ap_"
cat > "$T/test-classes/com/android/tools/test_config.properties" <<END
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$CAP/assets
android_resource_apk=$T/resources.ap_
android_custom_package=com.elvovia.sdk.core
END
