#!/bin/bash
# Build step run by Maven at generate-sources: unpacks the AARs that the dependency plugin copied
# (their classes into target/classes, test-only ones into target/test-classes) and compiles
# src/main/res with each AAR's res/ as an overlay into target/resources.ap_ with Debian's aapt.
# R.java is generated for the library packages only: com.beltabex.display and androidx.fragment
# keep their committed R classes.
set -e
cd "$(dirname "$0")/target"
rm -rf aar generated-sources/r && mkdir -p aar classes test-classes generated-sources/r
overlays=()
packages=()
for aar in aars/*.aar test-aars/*.aar; do
    name=$(basename "$aar" .aar)
    dir=aar/$name
    [ -d "$dir" ] && continue
    unzip -q -o "$aar" -d "$dir"
    if [ "${aar%%/*}" = test-aars ]; then
        [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d test-classes
        continue
    fi
    [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d classes -x 'META-INF/*'
    [ -d "$dir/res" ] || continue
    # aapt1 does not know the <id name="..."/> shorthand
    find "$dir/res" -name '*.xml' -path '*values*' -exec sed -i -E 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
    overlays+=(-S "$dir/res")
    package=$(sed -n -E 's/.*package="([^"]+)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
    [ "$package" = androidx.fragment ] || packages+=("$package")
done
extra=$(IFS=:; echo "${packages[*]:1}")
aapt package -f -m --auto-add-overlay \
    -M ../src/main/AndroidManifest.xml -S ../src/main/res "${overlays[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -F resources.ap_ -J generated-sources/r \
    --custom-package "${packages[0]}" --extra-packages "$extra"
