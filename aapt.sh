#!/bin/sh
# unpack AARs: classes into target/classes, res dirs to aapt, then R.java + resource apk
set -e
T=target; rm -rf $T/aar-x; mkdir -p $T/aar-x $T/classes $T/generated-sources/r
S=""; P=""
for a in $T/aars/*.aar; do
  n=$(basename $a .aar); d=$T/aar-x/$n; mkdir -p $d; (cd $d && unzip -q -o ../../../$a)
  [ -f $d/classes.jar ] && (cd $T/classes && unzip -q -o ../aar-x/$n/classes.jar -x 'META-INF/*' || [ $? = 11 ])
  if [ -d $d/res ] && [ -n "$(ls $d/res)" ]; then S="$S -S $d/res"; P="$P:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml | head -1)"; fi
done
# assets: src/main/assets plus the native libcsfun.so that parser.FuncSoManager copies from assets
rm -rf $T/assets; mkdir -p $T/assets; [ ! -d src/main/assets ] || cp -r src/main/assets/. $T/assets; [ ! -f $T/native/libcsfun.so ] || cp $T/native/libcsfun.so $T/assets
# and the play-URL resolver stand-in (stubs/patch) as the jar "patch" that parser.PatchManager copies from assets
rm -rf $T/patch-classes; javac -d $T/patch-classes $(find stubs/patch -name "*.java"); jar cf $T/assets/patch -C $T/patch-classes .
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res -A $T/assets $S -I /usr/share/android-framework-res/framework-res.apk -J $T/generated-sources/r --extra-packages ${P#:} -F $T/resources.ap_
mkdir -p $T/test-classes/com/android/tools
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\n' "$(pwd)/$T/resources.ap_" "$(pwd)/src/main/AndroidManifest.xml" > $T/test-classes/com/android/tools/test_config.properties
