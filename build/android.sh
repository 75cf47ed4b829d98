#!/usr/bin/env bash
# The Android step of the Maven build (run by antrun in generate-sources): unpacks the AARs that
# maven-dependency-plugin listed, links the resources with Debian's aapt, generates the libraries'
# R classes and writes the test config that Robolectric reads.
set -euo pipefail
T=target/android
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
main_aars=$(tr ':' '\n' < $T/aars-main.txt | sort)
test_aars=$(comm -13 <(echo "$main_aars") <(tr ':' '\n' < $T/aars-test.txt | sort))

# 1. Unpack each AAR once; its classes go to target/classes (main) or target/test-classes (test).
unpack() { # $1 = aar, $2 = class folder
    local dir=$T/aar/$(basename "$1" .aar)
    [ -f "$dir.done" ] && return
    rm -rf "$dir"; mkdir -p "$dir" "$2"
    unzip -qo "$1" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unzip -qo "$jar" -d "$2"
    done
    # aapt v1 does not know aapt2's <id name="x"/> shorthand.
    if [ -d "$dir/res" ]; then
        { grep -rlE '<id name=' "$dir/res" || true; } | xargs -r sed -i -E 's#<id name="([^"]*)"[^/]*/>#<item type="id" name="\1"/>#g'
    fi
    touch "$dir.done"
}
for aar in $main_aars; do unpack "$aar" target/classes; done
for aar in $test_aars; do unpack "$aar" target/test-classes; done

# 2. Framework attributes newer than Debian's framework-res, with their ids in android-all 35.
extra=$T/extra-android
mkdir -p $extra/res/values
echo '<manifest package="android"/>' > $extra/AndroidManifest.xml
cat > $extra/res/values/public.xml <<'XML'
<resources>
    <attr name="lStar" format="float"/>
    <attr name="localeConfig" format="reference"/>
    <public type="attr" name="lStar" id="0x01010647"/>
    <public type="attr" name="localeConfig" id="0x0101065b"/>
</resources>
XML
aapt package -f -x -M $extra/AndroidManifest.xml -S $extra/res -I $FRAMEWORK -F $T/extra-android.apk 2> /dev/null

# 3. Link the app's and the main AARs' resources; R for every library package that has resources.
res_args=() packages=()
for aar in $main_aars; do
    dir=$T/aar/$(basename "$aar" .aar)
    [ -d "$dir/res" ] && res_args+=(-S "$dir/res")
    if [ -s "$dir/R.txt" ]; then
        packages+=("$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)")
    fi
done
rm -rf target/generated-sources/r
mkdir -p target/generated-sources/r
aapt package -f -m --auto-add-overlay -0 arsc -M src/main/AndroidManifest.xml -S src/main/res "${res_args[@]}" \
    -I $FRAMEWORK -I $T/extra-android.apk --extra-packages "$(IFS=:; echo "${packages[*]}")" \
    -J target/generated-sources/r -F $T/resources.ap_ --output-text-symbols $T 2> $T/aapt.log ||
    { grep -v '^ResourceType W' $T/aapt.log >&2; exit 1; }

# 4. src/main/java/com/weldavio/scan/R.java stays the app's R: its ids must be the ones aapt gave.
rm target/generated-sources/r/com/weldavio/scan/R.java
grep -oE 'class [a-z]+|int [A-Za-z_]+ = 0x[0-9a-f]+' src/main/java/com/weldavio/scan/R.java |
    awk '/^class/ {type = $2; next} {print "int", type, $2, $4}' | sort > $T/R.expected
grep -E '^int [a-z]+ ' $T/R.txt | sort > $T/R.all
missing=$(comm -23 $T/R.expected $T/R.all)
if [ -n "$missing" ]; then
    echo "R.java ids that aapt did not assign:" >&2
    echo "$missing" >&2
    exit 1
fi

# 5. Robolectric's test config.
mkdir -p target/test-classes/com/android/tools
cat > target/test-classes/com/android/tools/test_config.properties <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=com.weldavio.scan
PROPS
