#!/usr/bin/env bash
# Unpacks the support library AARs that Maven copied to target/aar (classes into the class
# output, Robolectric's androidx.test ones into a folder of their own that surefire adds to the
# test class path, out of its scan for tests), then links the app's resources with theirs
# through aapt: R.java for the app and each library, and the resource APK Robolectric loads.
set -euo pipefail
cd "$(dirname "$0")/.."
top=$PWD
t=$top/target
rm -rf "$t/aar-x" "$t/generated-sources/r"
mkdir -p "$t/aar-x" "$t/classes" "$t/androidx-test-classes" "$t/generated-sources/r"
res=()
pkgs=()
for aar in "$t"/aar/*.aar; do
    name=$(basename "$aar" .aar)
    dir=$t/aar-x/$name
    mkdir -p "$dir"
    (cd "$dir" && jar xf "$aar")
    case $name in androidx.test*) out=$t/androidx-test-classes ;; *) out=$t/classes ;; esac
    if [ -f "$dir/classes.jar" ]; then (cd "$out" && jar xf "$dir/classes.jar"); fi
    if [ -d "$dir/res" ] && [ -s "$dir/R.txt" ]; then
        res+=(-S "$dir/res")
        pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay \
    -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    --extra-packages "$extra" \
    -J "$t/generated-sources/r" -F "$t/resources.ap_"
