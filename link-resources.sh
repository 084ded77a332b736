#!/usr/bin/env bash
# Run by Maven at generate-sources: unpacks the AARs that target/aar holds (their classes into
# target/classes), then links the app's, Capacitor's and the AARs' resources with aapt into
# target/app-res.apk (with the web assets) and the R classes into target/r.
set -euo pipefail
cd "$(dirname "$0")"
cap=node_modules/@capacitor/android/capacitor/src/main
rm -rf target/aar-x target/r target/assets
mkdir -p target/classes target/r target/assets target/aar-x
res=(-S src/main/res -S "$cap/res")
packages=com.getcapacitor.android
for aar in target/aar/*.aar; do
    dir=target/aar-x/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        if [ -f "$jar" ]; then unzip -qo "$jar" -d target/classes; fi
    done
    if [ -s "$dir/R.txt" ] && [ -d "$dir/res" ]; then
        # aapt v1 reads neither <id name=".."/> nor android:lStar, which framework-res lacks.
        find "$dir/res" -name '*.xml' -exec sed -i -e 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' \
            -e '/<attr name="android:lStar"\/>/d' {} +
        res+=(-S "$dir/res")
        packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
    fi
done
cp -r src/main/assets/. "$cap/assets/native-bridge.js" target/assets/
aapt package -f -m --auto-add-overlay --min-sdk-version 22 --target-sdk-version 34 \
    -M src/main/AndroidManifest.xml -I /usr/share/android-framework-res/framework-res.apk "${res[@]}" \
    -A target/assets --extra-packages "$packages" -J target/r -F target/app-res.apk
# androidx.core reads ColorStateListItem_android_lStar: the lStar index stands in for it.
grep -rl ColorStateListItem_lStar target/r | xargs sed -i \
    's/\(int ColorStateListItem_lStar *= *\([0-9]*\);\)/\1 public static final int ColorStateListItem_android_lStar = \2;/'
