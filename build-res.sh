#!/bin/sh
# Run by Maven (exec-maven-plugin, phase generate-sources) from the project dir.
# 1. unzip every AAR that maven-dependency-plugin copied to target/aars
# 2. put each AAR's classes.jar contents into target/classes (class path)
# 3. aapt (v1, Debian) links app res + all AAR res against framework-res (API 29),
#    writes R.java for the app package and every AAR package, and a resource apk
# 4. javac the R classes into target/classes
# 5. write com/android/tools/test_config.properties for Robolectric
set -e
T=target
# start target/classes afresh: Hilt (kapt sees target/classes) skips a root whose previous output is there
rm -rf $T/aar $T/r-src $T/classes; mkdir -p $T/aar $T/r-src $T/classes/com/android/tools
RES=""; PKGS=""
for f in $T/aars/*.aar; do
  d=$T/aar/$(basename "$f" .aar)
  unzip -qo "$f" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d $T/classes
  if [ -d "$d/res" ]; then
    RES="$RES -S $d/res"
    # aapt v1 lacks aapt2's <id name=".."/> shorthand and rejects a format on android: attrs
    find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i \
      -e 's#<id name="\([^"]*\)"[ ]*/>#<item type="id" name="\1"/>#g' \
      -e 's#<attr format="[^"]*" name="\(android:[^"]*\)"#<attr name="\1"#g' \
      -e 's#<attr name="\(android:[^"]*\)" format="[^"]*"#<attr name="\1"#g' {} +
    # aapt v1 wants @+id for ids that are only declared later (aapt2 does not)
    find "$d/res" -path '*/layout*' -name '*.xml' -exec sed -i 's#"@id/#"@+id/#g' {} +
  fi
  # an R class for each AAR that has resources (an empty R.txt means its code uses no R)
  if [ -s "$d/R.txt" ]; then
    PKGS="$PKGS:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n1)"
  fi
done
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M src/main/AndroidManifest.xml -S src/main/res $RES \
  -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "${PKGS#:}" -J $T/r-src -F $T/resources.ap_
javac -nowarn -d $T/classes $(find $T/r-src -name R.java)
cat > $T/classes/com/android/tools/test_config.properties <<P
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=com.hablacuba.ui
P
