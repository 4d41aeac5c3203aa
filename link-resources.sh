#!/bin/bash
# Build step (run by Maven in generate-sources): unpacks the Android libraries (AARs) that Maven
# copied to target/aar, puts their classes on the class path, links the app's, Capacitor's and the
# libraries' resources with Debian's aapt, and writes Robolectric's test config for that output.
# Argument: Capacitor's src/main folder.
set -e
cd "$(dirname "$0")"
cap=$1 t=$PWD/target
rm -rf $t/aar-x $t/assets $t/generated-sources/r
mkdir -p $t/classes $t/test-classes/com/android/tools $t/generated-sources/r $t/assets $t/lstar/res/values
res=() pkgs=com.getcapacitor.android
for aar in $t/aar/*/*.aar; do
  d=$t/aar-x/$(basename $aar .aar)
  mkdir -p $d && unzip -qo $aar -d $d
  # Robolectric's own libraries (androidx.test) go on the test class path alone.
  dest=$t/classes; [[ $aar == */test/* ]] && dest=$t/test-classes
  for jar in $d/classes.jar $d/libs/*.jar; do [ -f $jar ] && unzip -qo $jar -d $dest; done
  if [ -d $d/res ] && [[ $aar != */test/* ]]; then
    # aapt v1 can't read the shorthand <id name="x"/>.
    find $d/res -path '*/values*' -name '*.xml' -exec sed -i -E 's#<id name="([^"]*)" */>#<item name="\1" type="id"/>#g' {} +
    res+=(-S $d/res)
    pkg=$(grep -o 'package="[^"]*"' $d/AndroidManifest.xml | cut -d'"' -f2)
    # The R of androidx.vectordrawable.animated is a source file of the app.
    [ "$pkg" != androidx.vectordrawable.animated ] && pkgs+=:$pkg
  fi
done
# android:lStar (API 31) is missing from Debian's framework-res (API 29): a second framework apk
# holds that one attribute at its platform id.
echo '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>' > $t/lstar/AndroidManifest.xml
echo '<resources><attr name="lStar" format="float"/><public type="attr" name="lStar" id="0x01010647"/></resources>' > $t/lstar/res/values/attrs.xml
aapt package -f -x -M $t/lstar/AndroidManifest.xml -S $t/lstar/res -F $t/lstar.apk 2>/dev/null
cp -r src/main/assets/. $cap/assets/. $t/assets/
# Debian's framework-res (API 29) doesn't name the foregroundServiceType specialUse (API 34): the
# linked copy of the manifest leaves it out; Robolectric reads the manifest itself.
sed 's/ android:foregroundServiceType="specialUse"//' src/main/AndroidManifest.xml > $t/AndroidManifest.xml
aapt package -f -m --auto-add-overlay -M $t/AndroidManifest.xml -S src/main/res -S $cap/res "${res[@]}" \
  -A $t/assets -I /usr/share/android-framework-res/framework-res.apk -I $t/lstar.apk \
  --extra-packages $pkgs -J $t/generated-sources/r -F $t/resources.apk 2> >(grep -v "is beyond type entryCount" >&2)
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.quamelia.wallet\n' \
  $PWD/src/main/AndroidManifest.xml $t/resources.apk > $t/test-classes/com/android/tools/test_config.properties
