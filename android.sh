#!/usr/bin/env bash
# The Android part of the build, which Maven cannot do itself. Called with the target folder, after Maven copied the
# library AARs into target/aar-files (compile) and target/test-aar-files (test):
# - unpacks each AAR into target/aars and puts its classes.jar into target/classes (or target/test-classes);
# - makes R.java for the app and for each library that has resources, and the resources.ap_ that Robolectric reads,
#   with Debian's aapt against its framework-res.apk.
set -euo pipefail
target=$1
unpack() { # aar folder, classes folder
    for aar in "$target/$1"/*.aar; do
        dir="$target/aars/$(basename "$aar" .aar)"
        [ -d "$dir" ] || { mkdir -p "$dir" "$target/$2" && unzip -q -o "$aar" -d "$dir"; }
        [ -f "$dir/classes.jar" ] && unzip -q -n "$dir/classes.jar" -d "$target/$2" -x 'META-INF/*'
    done
}
unpack aar-files classes
unpack test-aar-files test-classes

res=(-S src/main/res)
packages=()
for aar in "$target"/aar-files/*.aar; do
    dir="$target/aars/$(basename "$aar" .aar)"
    [ -d "$dir/res" ] && res+=(-S "$dir/res")
    [ -s "$dir/R.txt" ] && packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")")
done
mkdir -p "$target/generated-sources/r" "$target/assets"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -J "$target/generated-sources/r" -F "$target/resources.ap_" \
    --extra-packages "$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd:)"
