#!/usr/bin/env bash
# Run by Maven in generate-sources with the build folder: unpacks the AARs that copy-dependencies
# put in aars/main and aars/test, adds their classes to classes and test-classes, and builds R and
# the resource apk (with the assets) with Debian's aapt, for the compilers and for Robolectric.
set -euo pipefail
target=$1
framework=/usr/share/android-framework-res/framework-res.apk
unpack() {
    mkdir -p "$2"
    for aar in "$target/aars/$1"/*.aar; do
        dir="$target/aar/$(basename "$aar" .aar)"
        rm -rf "$dir" && mkdir -p "$dir"
        unzip -qo "$aar" -d "$dir"
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            if [ -f "$jar" ]; then unzip -qo "$jar" -d "$2"; fi
        done
    done
}
unpack main "$target/classes"
unpack test "$target/test-classes"
resources=(-S src/main/res)
packages=()
for aar in "$target/aars/main"/*.aar; do
    dir="$target/aar/$(basename "$aar" .aar)"
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    if [ -d "$dir/res" ]; then
        # aapt1 takes no <id> element and does not know android:lStar.
        find "$dir/res" -name '*.xml' -exec sed -i -e 's/<id name=/<item type="id" name=/g' \
            -e 's/ android:lStar="[^"]*"//g' -e '/"android:lStar"/d' {} +
        resources+=(-S "$dir/res")
    fi
done
mkdir -p "$target/generated-sources/r" "$target/test-classes/com/android/tools"
aapt package -f -m --auto-add-overlay --non-constant-id -I "$framework" -M src/main/AndroidManifest.xml \
    "${resources[@]}" --extra-packages "$(IFS=:; echo "${packages[*]}")" -A src/main/assets \
    -J "$target/generated-sources/r" -F "$target/resources.apk"
echo "android_resource_apk=$target/resources.apk" > "$target/test-classes/com/android/tools/test_config.properties"
