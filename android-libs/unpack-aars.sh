#!/bin/bash
# Maven puts no AAR on a class path, so this unpacks the AARs that copy-dependencies left in
# target/aars: each AAR's classes.jar and libs/*.jar go into target/classes. With --res it also
# stages each AAR's res/ for the app's aapt step, rewritten where Debian's aapt rejects it, and
# writes target/aapt-libs.args: a -S option per res dir and --extra-packages for every AAR whose
# R.txt is not empty (library code reads its own R class at run time).
# Run from the module's directory: unpack-aars.sh [--res]
set -euo pipefail
res=${1:-}
target=$PWD/target
rm -rf "$target/aar" "$target/aar-res"
mkdir -p "$target/classes" "$target/aar-res"
args=() packages=()
for aar in "$target"/aars/*.aar; do
    name=$(basename "$aar" .aar)
    dir=$target/aar/$name
    mkdir -p "$dir"
    unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d "$target/classes"
    done
    [ "$res" = --res ] || continue
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        cp -r "$dir/res" "$target/aar-res/$name"
        # <id name="x"/> -> <item name="x" type="id"/>; core's android:lStar (API 31) -> a plain attr.
        find "$target/aar-res/$name" -name '*.xml' -exec sed -i -E \
            -e 's#<id name="([^"]+)"[[:space:]]*/>#<item name="\1" type="id"/>#g' \
            -e 's#<attr name="android:lStar"[[:space:]]*/>#<attr format="float" name="android_lStar"/>#g' \
            -e 's#android:lStar#android_lStar#g' {} +
        args+=(-S "$target/aar-res/$name")
    fi
    if [ -s "$dir/R.txt" ]; then
        packages+=("$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
    fi
done
if [ "$res" = --res ]; then
    extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd:)
    echo "${args[*]} --extra-packages $extra" > "$target/aapt-libs.args"
fi
