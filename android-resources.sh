#!/usr/bin/env bash
# Unpacks the AARs that Maven copied to target/aar (classes into target/classes), then builds the
# resources apk and the libraries' R classes with Debian's aapt from the app's, Capacitor's and the
# AARs' res. aapt writes no R for com.ixtatec.autotheorie: the committed R.java is the app's.
set -euo pipefail
cd "$(dirname "$0")"
capacitor=node_modules/@capacitor/android/capacitor/src/main
out=target/aar-unpacked
gen=target/generated-sources/aapt
rm -rf "$out" "$gen"
mkdir -p "$out" "$gen" target/classes
res=(-S src/main/res -S "$capacitor/res")
packages=org.apache.cordova
for aar in target/aar/*.aar; do
    dir="$out/$(basename "$aar" .aar)"
    unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d target/classes
    done
    if [ -d "$dir/res" ]; then
        # aapt1 rejects <id name="x"/> in values, and framework-res.apk (API 29) has no android:lStar.
        find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i \
            -e 's#<id name="\([^"]*\)"\s*/>#<item name="\1" type="id"/>#g' \
            -e '/<attr name="android:lStar"\s*\/>/d' {} +
        res+=(-S "$dir/res")
        package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
        packages="$packages:$package"
    fi
done
aapt package -f --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" \
    -A src/main/assets -A "$capacitor/assets" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -F target/resources.ap_ -m -J "$gen" \
    --custom-package com.getcapacitor.android --extra-packages "$packages"
# core's classes read ColorStateListItem_android_lStar, dropped above: it takes lStar's index.
find "$gen" -name R.java -exec sed -i \
    's/^\(\s*\)public static \(final \)\?int ColorStateListItem_lStar\s*=\s*\([0-9]*\);/&\n\1public static \2int ColorStateListItem_android_lStar = \3;/' {} +
