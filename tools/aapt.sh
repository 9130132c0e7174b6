#!/usr/bin/env bash
# Runs in Maven's generate-sources phase (exec-maven-plugin), after dependency:copy-dependencies
# has copied every AAR of the dependency tree to target/aar. Usage: aapt.sh BASEDIR TARGETDIR
#  1. unpacks each AAR to target/aar/<name>/ and its classes.jar (+ libs/*.jar) into target/classes,
#     which is the only directory Maven puts on both the compile and the test class path;
#  2. adapts the AARs' res/ to Debian's aapt (v1) and its API 29 framework;
#  3. runs aapt once: R.java for the app and for every library package (same ids), and
#     target/resources.ap_ (compiled manifest + resources.arsc + res/) for Robolectric.
set -euo pipefail
basedir=$1 target=$2
aars=$target/aar classes=$target/classes gen=$target/generated-sources/aapt
framework=/usr/share/android-framework-res/framework-res.apk

mkdir -p "$classes"
rm -rf "$aars"/*/   # unpacked copies from an earlier run
res_args=() packages=()
for aar in "$aars"/*.aar; do
  dir=${aar%.aar}
  rm -rf "$dir"
  unzip -q "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -qo "$jar" -d "$classes"; fi
  done
  if [ -d "$dir/res" ]; then
    res_args+=(-S "$dir/res")
    # aapt v1 rejects three things that aapt2 accepts:
    #  - <id name="x"/> (aapt v1 only knows <item type="id" name="x"/>);
    #  - a format= on an android: attr inside <declare-styleable> ("already defined");
    #  - android:lStar (API 31; the framework here is API 29). Renamed to an app attr "android_lStar",
    #    so that R.styleable.ColorStateListItem_android_lStar, used by androidx.core code, still exists.
    find "$dir/res" -path '*/values*' -name '*.xml' -exec perl -pi -e '
      s{<id name="([^"]+)"\s*/>}{<item type="id" name="$1"/>}g;
      s{<attr format="[^"]*" name="(android:[^"]+)"}{<attr name="$1"}g;
      s{<attr name="android:lStar"\s*/>}{<attr name="android_lStar" format="float"/>}g;
    ' {} +
  fi
  # Libraries whose R.txt is empty have no R fields to read, so need no R class.
  if [ -s "$dir/R.txt" ]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done

# dependency:copy-dependencies copies them again next time; deleting them keeps an AAR left
# behind by a version change out of the next run.
rm -f "$aars"/*.aar

rm -rf "$gen" && mkdir -p "$gen"
aapt package -f -m --auto-add-overlay \
  -M "$basedir/src/main/AndroidManifest.xml" \
  -I "$framework" \
  -S "$basedir/src/main/res" "${res_args[@]}" \
  --custom-package resources \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" \
  -J "$gen" \
  -F "$target/resources.ap_"
