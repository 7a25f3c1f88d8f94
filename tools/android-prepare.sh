#!/usr/bin/env bash
# Run by Maven in the initialize phase: puts the AARs' classes on the class path, links the app's
# resources with the AARs' resources into target/alwarsampada.ap_ with Debian's aapt, compiles the
# R classes and tells Robolectric where the linked resources are.
set -euo pipefail
framework_res=$1
t=target
rm -rf "$t/classes" "$t/aar" "$t/r" "$t/kapt-classes"
mkdir -p "$t/classes" "$t/aar" "$t/r" "$t/test-classes/com/android/tools"

res_args=() packages=()
for aar in "$t"/aar-files/*.aar; do
    name=$(basename "$aar" .aar)
    dir="$t/aar/$name"
    unzip -q -o "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -q -o "$jar" -d "$t/classes" -x 'META-INF/*.SF' 'META-INF/*.RSA' 'META-INF/*.DSA'
    done
    if [ -d "$dir/res" ]; then
        # aapt 10 does not know the short form <id name="x"/>
        find "$dir/res" -path '*/values*/*.xml' -exec sed -i -E 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
        res_args+=(-S "$dir/res")
    fi
    if [ -s "$dir/R.txt" ]; then
        packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
    fi
done

extra=$(IFS=:; echo "${packages[*]}")
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$framework_res" \
    -S src/main/res "${res_args[@]}" -J "$t/r" -F "$t/alwarsampada.ap_" --extra-packages "$extra"
javac -nowarn -d "$t/classes" $(find "$t/r" -name R.java)

cat > "$t/test-classes/com/android/tools/test_config.properties" <<EOF
android_resource_apk=$PWD/$t/alwarsampada.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=gov.ixlelin.alwarsampada
EOF
