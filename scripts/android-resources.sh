#!/bin/bash
# Builds what Gradle's Android plugin would: unpacks the AARs named in pom.xml onto the class paths,
# then runs Debian's aapt over the app's res and the AARs' res to make R (for the app and each
# library package) and the resource apk, and tells Robolectric where they are.
# Usage: android-resources.sh <target dir>
set -euo pipefail
T=$1
B=$(cd "$(dirname "$0")/.." && pwd)
FW=/usr/share/android-framework-res/framework-res.apk
U=$T/aar/unpacked
mkdir -p "$U" "$T/classes" "$T/test-classes" "$T/generated-sources/r" "$T/generated-test-resources/com/android/tools" "$T/assets"

unpack() { # aar file, class output dir
    local d=$U/$(basename "$1" .aar)
    if [ ! -d "$d" ]; then
        mkdir -p "$d" && unzip -q -o "$1" -d "$d"
        if [ -d "$d/res" ]; then
            # aapt v1 rejects some resources as the AARs ship them
            find "$d/res" -path '*/values*' -name '*.xml' -exec perl -0pi -e \
                's/<id name="([^"]*)"\s*\/>/<item type="id" name="$1"\/>/g;
                 s/(<declare-styleable\b.*?<\/declare-styleable>)/my $s=$1; $s=~s{<attr\s+format="[^"]*"\s+(name="android:[^"]*")}{<attr $1}g; $s=~s{(<attr name="android:[^"]*")\s+format="[^"]*"}{$1}g; $s/gse' {} +
            find "$d/res" -name '*.xml' ! -path '*/values*' -exec sed -i 's/="@id\//="@+id\//g' {} +
        fi
    fi
    [ -f "$d/classes.jar" ] && unzip -q -o "$d/classes.jar" -d "$2" -x 'META-INF/*' 2>/dev/null || true
    for j in "$d"/libs/*.jar; do [ -f "$j" ] && unzip -q -o "$j" -d "$2" -x 'META-INF/*' 2>/dev/null || true; done
    return 0
}

RES=(-S "$B/src/main/res")
PKGS=()
# The pom lists the AARs in the order aapt needs: dependents first, so the first match wins.
for a in $(grep -o '<artifactId>[^<]*</artifactId><version>[^<]*</version><type>aar</type>' "$B/pom.xml" | sed -E 's/<artifactId>([^<]*)<\/artifactId><version>([^<]*)<.*/\1-\2/'); do
    f=$T/aar/main/$a.aar
    unpack "$f" "$T/classes"
    d=$U/$a
    [ -d "$d/res" ] && RES+=(-S "$d/res")
    [ -d "$d/assets" ] && cp -r "$d/assets/." "$T/assets/"
    if [ -s "$d/R.txt" ]; then
        PKGS+=("$(grep -o 'package="[^"]*"' "$d/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
    fi
done
for f in "$T"/aar/test/*.aar; do [ -f "$f" ] && unpack "$f" "$T/test-classes"; done
[ -d "$B/src/main/assets" ] && cp -r "$B/src/main/assets/." "$T/assets/"

aapt package -f -m --auto-add-overlay -M "$B/src/main/AndroidManifest.xml" "${RES[@]}" -A "$T/assets" \
    -I "$FW" -J "$T/generated-sources/r" --extra-packages "$(IFS=:; echo "${PKGS[*]}")" -F "$T/resources.apk"

cat > "$T/generated-test-resources/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$B/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.apk
android_custom_package=mobile.techglobal.trackpro
PROPS
