#!/usr/bin/env bash
# Run by Maven: puts the AARs' classes on the class path and builds the resource apk with aapt.
set -euo pipefail
cd "$(dirname "$0")"
T=target
CAP=node_modules/@capacitor/android/capacitor/src/main
FW=/usr/share/android-framework-res/framework-res.apk
rm -rf $T/aars $T/gen $T/extra $T/assets
mkdir -p $T/assets $T/aars $T/gen $T/extra/res/values $T/classes/com/android/tools
cp -r $CAP/assets/. src/main/assets/. $T/assets/
args=(-S src/main/res -S $CAP/res)
packages=com.getcapacitor.android
for aar in $T/aar/*.aar; do
    d=$T/aars/$(basename "$aar" .aar)
    unzip -qo "$aar" -d "$d"
    for jar in "$d"/classes.jar "$d"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d $T/classes
    done
    if [ -d "$d/res" ]; then
        sed -i 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' "$d"/res/values*/*.xml 2>/dev/null || true
        args+=(-S "$d/res")
    fi
    if [ -s "$d/R.txt" ]; then
        packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    fi
done
# Debian's framework-res predates android:lStar, which androidx.core uses.
echo '<manifest package="android"/>' > $T/extra/AndroidManifest.xml
cat > $T/extra/res/values/attrs.xml <<'XML'
<resources>
    <attr name="lStar" format="float"/>
    <public type="attr" name="lStar" id="0x01010647"/>
</resources>
XML
aapt package -f -x -M $T/extra/AndroidManifest.xml -S $T/extra/res -I $FW -F $T/extra/framework-extra.apk 2>/dev/null
aapt package -f -m --auto-add-overlay --non-constant-id -M src/main/AndroidManifest.xml "${args[@]}" \
    -A $T/assets -I $FW -I $T/extra/framework-extra.apk -J $T/gen --extra-packages "$packages" \
    -F $T/resources.ap_ 2> >(grep -v 'ResourceType W' >&2)
rm -f $T/gen/com/nordetor/game/R.java
cat > $T/classes/com/android/tools/test_config.properties <<EOF2
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=com.nordetor.game
EOF2
