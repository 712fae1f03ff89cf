#!/usr/bin/env bash
# Android part of the Maven build: unpacks the support library AARs that Maven copied to
# target/aar, puts their classes in target/classes, compiles the resources with Debian's aapt
# (R.java and the resources APK), writes Robolectric's test_config.properties, and builds the
# native engine stand-in (stubs/engine) with gcc.
set -euo pipefail
target=$1
aars=$target/aar
framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$target/classes/com/android/tools" "$target/generated-sources/r" "$target/native"

res_args=()
packages=()
for aar in "$aars"/*.aar; do
    dir=${aar%.aar}
    mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
    [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$target/classes" -x 'META-INF/*'
    [ -d "$dir/res" ] && res_args+=(-S "$dir/res")
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
    [ -n "$pkg" ] && packages+=("$pkg")
done
# the project's own packages that read a bare or imported R of the app
packages+=(com.lordavia.lru com.lordavia.userdatacollection.firebase com.lordavia.ad.service.facebookad android.support.design)

aapt package -f -m --auto-add-overlay --min-sdk-version 21 --target-sdk-version 34 \
    -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" -I "$framework" \
    --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -J "$target/generated-sources/r" -F "$target/resources.apk"

cat > "$target/classes/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$target/resources.apk
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=com.lordavia.audiofitplus
PROPS

java_home=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")
gcc -O2 -shared -fPIC -Wall -o "$target/native/libSuperpoweredExample.so" stubs/engine/*.c \
    -I "$java_home/include" -I "$java_home/include/linux" -lm -lpthread
