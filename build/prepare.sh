#!/usr/bin/env bash
# Run by Maven (generate-sources). Unpacks the Android libraries that Maven copied to target/libs
# (AARs and the viewpagerindicator apklib) onto the class path, makes the R classes and the
# resource package that Robolectric loads with Debian's aapt, and builds libwbi with gcc.
set -euo pipefail
base=$(cd "$(dirname "$0")/.." && pwd)
t=$base/target
fw=/usr/share/android-framework-res/framework-res.apk
rm -rf "$t/aars" "$t/generated-sources/r" "$t/generated-sources/vpi"
mkdir -p "$t/aars" "$t/classes" "$t/test-classes/com/android/tools" "$t/generated-sources/r" "$t/generated-sources/vpi" "$t/native"

unjar() { unzip -qo "$1" -d "$2" -x 'META-INF/*' || [ $? -eq 11 ]; }   # 11: an empty jar
package_of() { sed -n 's/.*package="\([^"]*\)".*/\1/p' "$1/AndroidManifest.xml" | head -n 1; }

lib_res=(); support_res=(); pkgs=()
for aar in "$t"/libs/*.aar; do
    name=$(basename "$aar" .aar); dir=$t/aars/$name
    mkdir -p "$dir"; unzip -qo "$aar" -d "$dir"
    out=$t/classes
    case $name in androidx.test.*) out=$t/test-classes ;; esac
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
        [ -f "$jar" ] && unjar "$jar" "$out"
    done
    [ "$out" = "$t/classes" ] && [ -s "$dir/R.txt" ] || continue
    pkgs+=("$(package_of "$dir")")
    [ -d "$dir/res" ] || continue
    # aapt 10 reads <id name="x"/> only as <item type="id" name="x"/>
    find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i -E 's#<id name="([^"]+)" */>#<item type="id" name="\1"/>#g' {} +
    case $name in
        com.android.support.support-media-compat-*) support_res+=(-S "$dir/res") ;;
        com.android.support.*) ;;   # androidx already defines these attributes
        *) lib_res+=(-S "$dir/res") ;;
    esac
done

# The apklib brings sources and res; its bundled support jar is left out.
for apklib in "$t"/libs/*.apklib; do
    dir=$t/aars/$(basename "$apklib" .apklib)
    mkdir -p "$dir"; unzip -qo "$apklib" -d "$dir"
    cp -r "$dir"/src/* "$t/generated-sources/vpi/"
    pkgs+=("$(package_of "$dir")")
    lib_res=(-S "$dir/res" "${lib_res[@]}")
done
# A private method of IcsLinearLayout hides a protected framework method of the same name.
sed -i 's/private boolean hasDividerBeforeChildAt/protected boolean hasDividerBeforeChildAt/' \
    "$t/generated-sources/vpi/com/viewpagerindicator/IcsLinearLayout.java"

extra=$(printf '%s\n' "${pkgs[@]}" | sort -u | grep -vx com.alvatix.timeuntil | paste -sd: -)
aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M "$base/src/main/AndroidManifest.xml" -I "$fw" \
    -S "$base/src/main/res" "${lib_res[@]}" "${support_res[@]}" \
    -A "$base/src/main/assets" -J "$t/generated-sources/r" --extra-packages "$extra" \
    -F "$t/resources.ap_"

cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$t/resources.ap_
android_custom_package=com.alvatix.timeuntil
PROPS

java_home=${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")}
gcc -shared -fPIC -O2 -I"$java_home/include" -I"$java_home/include/linux" \
    -o "$t/native/libwbi.so" "$base/src/main/c/wbi.c"
