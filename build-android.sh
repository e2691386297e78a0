#!/bin/sh
# Unpacks the Support Library AARs onto the class paths and runs aapt once to make R (for the app
# and each library package) and the resource apk that Robolectric reads.
set -e
cd "$(dirname "$0")"
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
rm -rf $T/aar/exploded
mkdir -p $T/aar/exploded $T/classes $T/test-classes $T/generated-sources/r
RES_ARGS=""
PACKAGES=""
for aar in $T/aar/main/*.aar $T/aar/test/*.aar; do
    name=$(basename "$aar" .aar)
    case "$aar" in
        */test/*) [ -f "$T/aar/main/$name.aar" ] && continue; out=$T/test-classes ;;
        *) out=$T/classes ;;
    esac
    dir=$T/aar/exploded/$name
    unzip -q -o "$aar" -d "$dir"
    if [ -f "$dir/classes.jar" ]; then
        # exit code 11: the jar holds nothing outside META-INF
        unzip -q -o "$dir/classes.jar" -d "$out" -x 'META-INF/*' || [ $? -eq 11 ]
    fi
    if [ -d "$dir/res" ]; then RES_ARGS="$RES_ARGS -S $dir/res"; fi
    if [ -s "$dir/R.txt" ]; then
        pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
        PACKAGES="$PACKAGES:$pkg"
    fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I $FRAMEWORK \
    -S src/main/res $RES_ARGS -A src/main/assets --extra-packages "${PACKAGES#:}" \
    -J $T/generated-sources/r -F $T/resources.ap_
