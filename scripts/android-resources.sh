#!/usr/bin/env bash
# Run by Maven (generate-sources): puts the AARs Maven fetched onto the class paths, links all resources with
# Debian's aapt, checks the app's hand-written R.java against it and writes the files Robolectric reads.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target/android
APP=com/brateza/timestableroadtrip
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
rm -rf "$T" target/generated-sources/r
mkdir -p "$T/aar" "$T/res" "$T/gen" target/classes target/test-classes target/generated-sources/r

resdirs=() packages="" activities=""
for aar in target/aar/test/*.aar; do
    name=$(basename "$aar" .aar)
    dir="$T/aar/$name"
    unzip -qo "$aar" -d "$dir"
    # Libraries of the main code go with the app's classes, test-only ones with the tests'.
    classes=target/test-classes
    [ -f "target/aar/compile/$name.aar" ] && classes=target/classes
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        # Exit code 11: a jar with nothing but its manifest. Kotlin finds top-level functions through META-INF/*.kotlin_module.
        if [ -f "$jar" ]; then unzip -qo "$jar" -d "$classes" -x META-INF/MANIFEST.MF 2>/dev/null || [ $? = 11 ]; fi
    done
    if [ "$classes" = target/test-classes ]; then
        activities+=$(perl -0ne 'print "$1\n" while /(<activity\b[^>]*\/>)/g' "$dir/AndroidManifest.xml")
    fi
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        cp -r "$dir/res" "$T/res/$name"
        # aapt 10 knows neither <id name=".."/> nor attributes newer than API 29 (android:lStar).
        find "$T/res/$name" -name '*.xml' -exec perl -0pi -e \
            's#<id name="([^"]*)"\s*/>#<item name="$1" type="id"/>#g; s#<attr[^>]*name="android:lStar"[^>]*/>##g; s#\s*android:lStar="[^"]*"##g' {} +
        resdirs+=(-S "$T/res/$name")
        packages+=":$(perl -ne 'print $1 and exit if /package="([^"]+)"/' "$dir/AndroidManifest.xml")"
    fi
done

# The manifest Robolectric reads: the app's own plus the test libraries' activities.
ACTIVITIES="$activities" perl -0pe 's#</application>#$ENV{ACTIVITIES}\n    </application>#' src/main/AndroidManifest.xml > "$T/AndroidManifest.xml"

aapt package -f -m --auto-add-overlay --no-version-vectors -M "$T/AndroidManifest.xml" -I "$FRAMEWORK" \
    -S src/main/res "${resdirs[@]}" -A src/main/assets --extra-packages "${packages#:}" \
    -J "$T/gen" -F "$T/resources.ap_"

# The app keeps its hand-written R.java: every id in it must be the one aapt gave.
ids() { perl -ne '$c = $1 if /class (\w+)/; print "$c.$1=", lc $2, "\n" if /int (\w+)\s*=\s*(0x[0-9a-fA-F]+)/' "$1"; }
missing=$(comm -23 <(ids src/main/java/$APP/R.java | sort) <(ids "$T/gen/$APP/R.java" | sort))
if [ -n "$missing" ]; then
    echo "aapt disagrees with src/main/java/$APP/R.java (pin these in res/values/public.xml):" >&2
    echo "$missing" >&2
    exit 1
fi
rm "$T/gen/$APP/R.java"
cp -r "$T/gen/." target/generated-sources/r/

mkdir -p target/test-classes/com/android/tools
cat > target/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/$T/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=com.brateza.timestableroadtrip
PROPS
