#!/usr/bin/env bash
# Run by Maven (exec-maven-plugin, generate-sources) after maven-dependency-plugin copied the AARs to
# target/aar/main/ (compile scope) and target/aar/test/ (test scope). Uses Debian's aapt v1.
#   target/classes, target/test-classes  <- classes.jar (+ libs/*.jar) of each main / test AAR
#   target/generated-sources/r           <- R.java of this package + small R classes for every AAR package
#   target/resources.ap_                 <- resource APK (src/test/AndroidManifest.xml, src/main/res,
#                                           src/test/res, example/res, all AAR res) for Robolectric
#   target/test-classes/com/android/tools/test_config.properties  <- tells Robolectric about the APK
set -euo pipefail
shopt -s nullglob
T=$PWD/target
FW=/usr/share/android-framework-res/framework-res.apk
command -v aapt >/dev/null && command -v unzip >/dev/null && [ -f $FW ] \
  || { echo "need: apt-get install aapt android-framework-res unzip" >&2; exit 1; }

# AAR res are made by aapt2, which accepts more than aapt v1. Rewrite:
#  <id name="x"/>                    -> <item type="id" name="x"/>
#  <attr format=".." name="android:x -> <attr name="android:x   (framework attrs cannot get a format)
#  <attr name="x" format="..">       -> <attr name="x">  for every attr src/main/res defines with a format,
#                                       so our definition wins (as in AGP's merger), e.g. fontFamily
fix='s|<id name="\([^"]*\)"[[:space:]]*/>|<item type="id" name="\1"/>|g;s|<attr format="[^"]*" name="android:|<attr name="android:|g'
for n in $(cat src/main/res/values*/*.xml | tr '\n' ' ' | grep -o '<attr [^>]*format="[^"]*"[^>]*>' \
           | sed -n 's/.* name="\([^":]*\)".*/\1/p' | sort -u); do
  fix="$fix;s|<attr format=\"[^\"]*\" name=\"$n\"|<attr name=\"$n\"|g;s|<attr name=\"$n\" format=\"[^\"]*\"|<attr name=\"$n\"|g"
done

res=(); for d in src/test/res example/res src/main/res; do [ -d $d ] && res+=(-S $d); done
pkgs=()
for scope in main test; do
  out=$T/classes; [ $scope = test ] && out=$T/test-classes
  mkdir -p "$out"
  for aar in "$T"/aar/$scope/*.aar; do
    d=${aar%.aar}
    rm -rf "$d"; unzip -qo "$aar" -d "$d"
    for j in "$d"/classes.jar "$d"/libs/*.jar; do
      [ -f "$j" ] && unzip -qo "$j" -d "$out"  # keeps META-INF/*.kotlin_module: kotlinc needs them
    done
    if [ -d "$d/res" ]; then
      find "$d/res" -path '*/values*/*.xml' -exec sed -i "$fix" {} +
      find "$d/res" -name '*.xml' -not -path '*/values*' -exec sed -i 's|"@id/|"@+id/|g' {} +  # v1: first use must be @+id
      res+=(-S "$d/res")
    fi
    [ -s "$d/R.txt" ] && pkgs+=("$(tr '\n' ' ' < "$d/AndroidManifest.xml" | sed -n 's/.*<manifest[^>]*package="\([^"]*\)".*/\1/p')")
  done
  rm -f "$out/META-INF/MANIFEST.MF"
done

# Debian 12's framework-res.apk is API 29; androidx.core >= 1.7 uses android:lStar (API 31). Give aapt that
# one public attr at its real id (0x01010647, as in the android-all 35 that Robolectric runs) as a 2nd include.
inc=(-I $FW)
if ! aapt dump resources $FW 2>/dev/null | grep 'android:attr/lStar:' >/dev/null; then  # no -q: SIGPIPE + pipefail
  mkdir -p "$T/fw-ext/res/values"
  echo '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>' > "$T/fw-ext/AndroidManifest.xml"
  echo '<resources><attr name="lStar" format="float"/><public type="attr" name="lStar" id="0x01010647"/></resources>' \
    > "$T/fw-ext/res/values/attrs.xml"
  aapt package -f -x -M "$T/fw-ext/AndroidManifest.xml" -S "$T/fw-ext/res" -F "$T/fw-ext.apk"
  inc+=(-I "$T/fw-ext.apk")
fi

gen=$T/generated-sources/r
rm -rf "$gen"; mkdir -p "$gen"
aapt package -f -m --auto-add-overlay --non-constant-id -M src/test/AndroidManifest.xml "${res[@]}" "${inc[@]}" \
  -J "$gen" -F "$T/resources.ap_" 2> >(grep -v -e 'entry index(1607) is beyond' -e 'entry count inconsistent' -e '^$' >&2)

# R of each AAR package: R.<type> classes extending ours (same ids; the JVM finds static fields in superclasses),
# much smaller than aapt's --extra-packages copies.
own=com.belrirel.tokenizer
ownR=$gen/${own//.//}/R.java
sed -i 's/public static final class /public static class /' "$ownR"
types=$(sed -n 's/^ *public static class \([A-Za-z_]*\) {.*/\1/p' "$ownR")
for p in $(printf '%s\n' "${pkgs[@]}" | sort -u); do
  [ "$p" = $own ] && continue
  mkdir -p "$gen/${p//.//}"
  { echo "package $p; public final class R {"
    for t in $types; do echo "  public static class $t extends $own.R.$t {}"; done
    echo "}"; } > "$gen/${p//.//}/R.java"
done

mkdir -p "$T/test-classes/com/android/tools"
printf '%s\n' "android_merged_manifest=$PWD/src/test/AndroidManifest.xml" "android_resource_apk=$T/resources.ap_" \
  "android_custom_package=$own" > "$T/test-classes/com/android/tools/test_config.properties"
