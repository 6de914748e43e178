#!/usr/bin/env bash
# Run by Maven (generate-sources): unpacks the AARs that maven-dependency-plugin copied, puts their
# classes on the class path (target/classes, target/test-classes), compiles the app's and the
# libraries' resources with Debian's aapt into target/resources.ap_ with the libraries' R classes,
# and tells Robolectric where the manifest and resource APK are.
set -euo pipefail
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
rm -rf "$T/aar-unpacked" "$T/generated-sources/r"
mkdir -p "$T/aar-unpacked" "$T/generated-sources/r" "$T/classes" "$T/test-classes/com/android/tools"

unpack() { # $1: folder of AARs, $2: where their classes go
    for aar in "$1"/*.aar; do
        [ -e "$aar" ] || continue
        d="$T/aar-unpacked/$(basename "$aar" .aar)"
        unzip -qo "$aar" -d "$d"
        for jar in "$d"/classes.jar "$d"/libs/*.jar; do
            if [ -e "$jar" ]; then unzip -qo "$jar" -d "$2"; fi
        done
    done
}
unpack "$T/aar" "$T/classes"
unpack "$T/aar-test" "$T/test-classes"

# aapt 1 refuses a few aapt2-isms in library resources: rewrite them in the unpacked copies.
find "$T/aar-unpacked" -path '*/res/values*' -name '*.xml' -exec perl -pi -e \
    's#<id name="([^"]*)"\s*/>#<item type="id" name="$1"/>#g; s#(<attr name="android:[^"]*")\s+format="[^"]*"#$1#g; s#<attr format="[^"]*" (name="android:)#<attr $1#g' {} +
find "$T/aar-unpacked" -path '*/res/layout*' -name '*.xml' -exec perl -pi -e 's#"\@id/#"\@+id/#g' {} +

# The app's res first (the first -S that holds a resource wins), then material, appcompat, the rest.
args=(-S src/main/res)
packages=()
names=$(cd "$T/aar-unpacked" && ls -d material-* appcompat-1* && ls | grep -v -e '^material-' -e '^appcompat-1')
for d in $names; do
    dir="$T/aar-unpacked/$d"
    [ -d "$dir/res" ] || continue
    args+=(-S "$dir/res")
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
done
extra=$(IFS=:; echo "${packages[*]:1}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${args[@]}" -I "$FRAMEWORK" \
    -F "$T/resources.ap_" -J "$T/generated-sources/r" \
    --custom-package "${packages[0]}" --extra-packages "$extra"

root=$(pwd)
cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$root/src/main/AndroidManifest.xml
android_resource_apk=$root/$T/resources.ap_
android_custom_package=it.garritro.prenotofacile
EOF
