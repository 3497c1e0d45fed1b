#!/usr/bin/env bash
# Android build steps Maven has no plugin for here. Called by pom.xml with the build directory.
# 1. Puts each unpacked AAR's classes on the class path (target/classes).
# 2. Links the app's and the libraries' resources with Debian's aapt against API 29's framework:
#    R.java for the app and for every library package, and the resource package Robolectric reads.
# 3. Writes the view binding classes of the layouts (build/ViewBindings.java).
# 4. Makes the self-signed certificate the webservice stand-in serves, and a trust store for it.
set -euo pipefail
target=$1
base=$(cd "$(dirname "$0")/.." && pwd)
aars=$target/aars
framework=/usr/share/android-framework-res/framework-res.apk

# A fresh class folder each build: Hilt takes classes left from the last build for a finished root.
rm -rf "$target/classes"
mkdir -p "$target/classes" "$target/generated-sources/r" "$target/test-classes/com/android/tools"
for aar in "$aars"/*.aar; do
    rm -rf "${aar%.aar}" && unzip -qo "$aar" -d "${aar%.aar}"
done
for jar in "$aars"/*/classes.jar "$aars"/*/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$target/classes"
done

res_args=(-S "$base/src/main/res")
packages=()
for aar in "$aars"/*.aar; do
    dir=${aar%.aar}
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        # aapt reads ids only in their long form.
        find "$dir/res" -path '*/values*/*.xml' -exec sed -i 's/<id name=/<item type="id" name=/' {} +
        res_args+=(-S "$dir/res")
    fi
    package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
    [ -n "$package" ] && packages+=("$package")
done
extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M "$base/src/main/AndroidManifest.xml" "${res_args[@]}" -A "$base/src/main/assets" -I "$framework" \
    -J "$target/generated-sources/r" -F "$target/app.apk" --extra-packages "$extra"

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/app.apk
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_merged_assets=$base/src/main/assets
android_custom_package=com.callavia.android
PROPS

if [ ! -f "$target/stub-truststore.p12" ]; then
    keytool -genkeypair -alias stub -keyalg RSA -keysize 2048 -validity 3650 -dname CN=localhost \
        -ext SAN=dns:localhost,ip:127.0.0.1 -storetype PKCS12 -keystore "$target/stub-keystore.p12" \
        -storepass changeit -keypass changeit
    keytool -exportcert -alias stub -keystore "$target/stub-keystore.p12" -storepass changeit -file "$target/stub.cer"
    keytool -importcert -noprompt -alias stub -file "$target/stub.cer" -storetype PKCS12 \
        -keystore "$target/stub-truststore.p12" -storepass changeit
fi

# View binding classes, as Android's generator would make them from the layouts.
if [ -d "$base/src/main/res/layout" ]; then
    java "$base/build/ViewBindings.java" "$base/src/main/res/layout" "$target/generated-sources/r"
fi
