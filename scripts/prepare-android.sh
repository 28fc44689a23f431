#!/usr/bin/env bash
# Run by Maven in the initialize phase (pom.xml): puts the AAR libraries' classes on the class
# path, copies the sources that are in the build to target/sources, and runs aapt once to make
# R.java and the resource apk that Robolectric reads.
set -euo pipefail
base=$(cd "$(dirname "$0")/.." && pwd)
target="$base/target"
framework=/usr/share/android-framework-res/framework-res.apk
mkdir -p "$target/classes" "$target/aar" "$target/generated-sources/r"

# 1. AARs: classes into target/classes, resources into target/aar/<name>/res.
res_args=()
for aar in "$target"/aar-files/*.aar; do
    name=$(basename "$aar" .aar)
    dir="$target/aar/$name"
    if [ "$dir/.done" -nt "$aar" ]; then
        [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ] && res_args+=(-S "$dir/res")
        continue
    fi
    rm -rf "$dir"
    mkdir -p "$dir"
    unzip -q -o "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -q -o "$jar" -d "$target/classes"
    done
    if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
        res="$dir/res"
        # aapt v1 reads neither resources for API levels past framework-res (29) nor some newer syntax.
        find "$res" -maxdepth 1 -type d -name '*-v3[0-9]*' -exec rm -rf {} +
        find "$res" -name '*.xml' -path '*/values*' -exec sed -i -E \
            -e 's|<id name="([^"]*)"\s*/>|<item type="id" name="\1"/>|g' \
            -e 's|<dimen name="([^"]*)">([0-9.]+%)</dimen>|<item type="dimen" name="\1">\2</item>|g' \
            -e 's|(<attr name="android:[^"]*") format="[^"]*"|\1|g' \
            -e 's|<attr format="[^"]*" (name="android:[^"]*")|<attr \1|g' {} +
        find "$res" -name '*.xml' ! -path '*/values*' -exec sed -i -e 's|"@id/|"@+id/|g' {} +
        macros=$(find "$res" -path '*/values*' -name '*.xml' -exec grep -h -o '<macro name="[^"]*">[^<]*</macro>' {} + || true)
        if [ -n "$macros" ]; then
            while IFS= read -r line; do
                mname=$(sed -E 's|<macro name="([^"]*)">.*|\1|' <<<"$line")
                mvalue=$(sed -E 's|<macro name="[^"]*">([^<]*)</macro>|\1|' <<<"$line")
                find "$res" -name '*.xml' -exec sed -i -e "s|@macro/$mname\"|$mvalue\"|g" -e "s|>@macro/$mname<|>$mvalue<|g" {} +
            done <<<"$macros"
            find "$res" -path '*/values*' -name '*.xml' -exec sed -i -E 's|<macro name="[^"]*">[^<]*</macro>||g' {} +
        fi
        res_args+=(-S "$res")
    fi
    touch "$dir/.done"
done

# The AARs' assets (pdfbox-android's fonts, glyph lists and cmaps) go into the resource apk as well.
for assets in "$target"/aar/*/assets; do
    [ -d "$assets" ] && res_args+=(-A "$assets")
done

rm -f "$target"/classes/META-INF/*.SF "$target"/classes/META-INF/*.RSA "$target"/classes/META-INF/*.DSA

# 2. android:lStar (core 1.9) is newer than framework-res: a one-attribute apk declares it.
lstar="$target/lstar"
if [ ! -f "$lstar/lstar.apk" ]; then
    mkdir -p "$lstar/res/values"
    echo '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>' > "$lstar/AndroidManifest.xml"
    cat > "$lstar/res/values/public.xml" <<'XML'
<resources>
    <attr name="lStar" format="float"/>
    <public type="attr" name="lStar" id="0x01010647"/>
</resources>
XML
    aapt package -f -x -M "$lstar/AndroidManifest.xml" -S "$lstar/res" -F "$lstar/lstar.apk"
fi

# 3. The sources in the build: all of src/main/java but the files that pom.xml lists as not compiled yet,
#    and the app-side stand-ins in stubs/android.
rm -rf "$target/sources"
cp -r "$base/src/main/java" "$target/sources"
[ -d "$base/stubs/android" ] && cp -r "$base/stubs/android/." "$target/sources/"
while IFS= read -r file; do
    file=$(echo "$file" | xargs)
    [ -n "$file" ] && rm -f "$target/sources/$file"
done <<<"${EXCLUDED:-}"

# 4. One aapt run: R for the app and the packages the code imports, and the resource apk.
rm -rf "$target/generated-sources/r" "$target/r-txt"
mkdir -p "$target/generated-sources/r" "$target/r-txt"
aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${res_args[@]}" \
    -I "$framework" -I "$lstar/lstar.apk" \
    -J "$target/generated-sources/r" -F "$target/resources.ap_" --output-text-symbols "$target/r-txt" \
    --extra-packages com.allalin.articlelibrary:com.allalin.pageslibrary:com.allalin.pdflibrary:androidx.appcompat \
    2>"$target/aapt.log" || { cat "$target/aapt.log"; exit 1; }
# The libraries' own R classes, with the same ids.
python3 "$base/scripts/library-r.py" "$target" com.allalin.twixlreader com.allalin.articlelibrary \
    com.allalin.pageslibrary com.allalin.pdflibrary androidx.appcompat

# 5. Robolectric reads the manifest and the resource apk from the test class path.
mkdir -p "$target/test-classes/com/android/tools"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_custom_package=com.allalin.twixlreader
PROPS
