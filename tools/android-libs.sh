#!/usr/bin/env bash
# Run by Maven in generate-sources with the build folder as its argument. Puts the androidx
# libraries that maven-dependency-plugin copied (android/main, android/test) on the class paths,
# links the app's manifest with the libraries' resources into resources.apk (Debian's aapt2),
# compiles the R classes, and points Robolectric at that apk.
set -euo pipefail
target=$1
work=$target/android
framework=/usr/share/android-framework-res/framework-res.apk
rm -rf "$work/aar" "$work/res" "$work/gen"
mkdir -p "$work/aar" "$work/res" "$work/gen" "$target/classes" "$target/test-classes"
packages=()
res_zips=()

# $1: folder of copied artifacts, $2: classes folder they go into
unpack() {
  for f in "$1"/*; do
    case $f in
      *.jar) unzip -qo "$f" -d "$2" ;;
      *.aar)
        local name dir
        name=$(basename "$f" .aar)
        dir=$work/aar/$name
        unzip -qo "$f" -d "$dir"
        [ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d "$2"
        for jar in "$dir"/libs/*.jar; do
          [ -f "$jar" ] && unzip -qo "$jar" -d "$2"
        done
        if [ "$2" = "$target/classes" ] && [ -s "$dir/R.txt" ]; then
          packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
          if [ -d "$dir/res" ]; then
            # aapt2 knows API 29 only: androidx.core's android:lStar (API 31) is dropped.
            find "$dir/res" -name '*.xml' -exec sed -i '/<attr name="android:lStar"\/>/d' {} +
            aapt2 compile --dir "$dir/res" -o "$work/res/$name.zip"
            res_zips+=(-R "$work/res/$name.zip")
          fi
        fi
        ;;
    esac
  done
}

unpack "$work/main" "$target/classes"
unpack "$work/test" "$target/test-classes"
rm -f "$target/classes/META-INF/MANIFEST.MF" "$target/test-classes/META-INF/MANIFEST.MF"

aapt2 link -o "$work/resources.apk" -I "$framework" --manifest src/main/AndroidManifest.xml \
  --java "$work/gen" --custom-package com.cyneno.rma \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" --auto-add-overlay --non-final-ids "${res_zips[@]}"
# androidx.core's code names the styleable entry of the dropped attribute.
sed -i 's/^\( *\)public static int ColorStateListItem_lStar=\([0-9]*\);/&\n\1public static int ColorStateListItem_android_lStar=\2;/' \
  "$work/gen/androidx/core/R.java"
javac -nowarn -d "$target/classes" $(find "$work/gen" -name R.java)

mkdir -p "$target/test-classes/com/android/tools"
echo "android_resource_apk=$work/resources.apk" > "$target/test-classes/com/android/tools/test_config.properties"
