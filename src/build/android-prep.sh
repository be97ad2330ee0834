#!/usr/bin/env bash
# Run by Maven (generate-sources): fetches the AARs of android-libs.txt, unpacks their classes onto the class
# path, runs aapt for R and resources.ap_, and writes Robolectric's test_config. usage: android-prep.sh TARGET FRAMEWORK_RES_APK
set -euo pipefail
T=$1; FW=$2
BASE=$(cd "$(dirname "$0")/../.." && pwd)
AAR=$T/aar
mkdir -p "$T/classes" "$T/test-classes/com/android/tools" "$T/generated-sources/r"

unjar() { # dir-with-aars dest
  local a x j
  for a in "$1"/*.aar; do
    [ -f "$a" ] || continue
    x=$AAR/x/$(basename "$a" .aar); rm -rf "$x"; mkdir -p "$x"
    unzip -qqo "$a" -d "$x"
    for j in "$x"/classes.jar "$x"/libs/*.jar; do
      [ -f "$j" ] && unzip -qqo "$j" -d "$2"
    done
    echo "$x" >> "$AAR/$(basename "$1").list"
  done
  return 0
}
# fetch the AARs named in android-libs.txt: Maven resolves them alone (*:* excluded), since their POMs
# name jar types and Gradle's hard ranges that Maven can't reconcile
deps=$(while IFS=: read -r g a v s; do
  echo "<dependency><groupId>$g</groupId><artifactId>$a</artifactId><version>$v</version><type>aar</type><scope>${s:-compile}</scope><exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>"
done < "$BASE/src/build/android-libs.txt")
mkdir -p "$AAR"
cat > "$AAR/pom.xml" <<POM
<project><modelVersion>4.0.0</modelVersion><groupId>x</groupId><artifactId>aars</artifactId><version>1</version>
<dependencies>$deps</dependencies></project>
POM
mvn -q -B -f "$AAR/pom.xml" dependency:copy-dependencies -DoutputDirectory="$AAR" -Dmdep.useSubDirectoryPerScope=true
rm -f "$AAR"/*.list
unjar "$AAR/compile" "$T/classes"
unjar "$AAR/test" "$T/test-classes"

# library res was compiled for aapt2; rewrite what aapt (v1) cannot read
fixres() {
  find "$1" -path '*/values*/*.xml' -exec sed -i -E \
    -e 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
    -e '/<attr name="android:lStar"\/>/d' {} +   # API 31 attribute, unknown to the API 29 framework-res
}
res=(); pkgs=()
for d in $(cat "$AAR/compile.list"); do
  [ -d "$d/res" ] && { fixres "$d/res"; res+=(-S "$d/res"); }
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)
  [ -n "$p" ] && pkgs+=("$p")
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay \
  -M "$BASE/src/main/AndroidManifest.xml" -S "$BASE/src/main/res" "${res[@]}" \
  -I "$FW" -J "$T/generated-sources/r" -F "$T/resources.ap_" --extra-packages "$extra"

# androidx.core reads R.styleable.ColorStateListItem_android_lStar (dropped above): alias it to app:lStar
sed -i -E 's/^( *)public static final int ColorStateListItem_lStar = ([0-9]+);/&\n\1public static final int ColorStateListItem_android_lStar = \2;/' \
  "$T/generated-sources/r/androidx/core/R.java"

cat > "$T/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$BASE/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=com.lanvolin
PROPS
