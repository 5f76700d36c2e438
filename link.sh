#!/bin/bash
# Run by Maven before compiling: puts the classes of the AARs in target/aar into target/classes,
# links their res/ with the app's and Capacitor's (and Capacitor's assets) into target/app.ap_
# with R classes for every library in target/r, and tells Robolectric where that package is.
set -e
cd target
cap=../node_modules/@capacitor/android/capacitor/src/main
res=(-S ../src/main/res -S $cap/res)
packages=com.getcapacitor.android
for aar in aar/*.aar; do
  dir=${aar%.aar}
  rm -rf $dir && unzip -qo $aar -d $dir
  for jar in $dir/classes.jar $dir/libs/*.jar; do
    [ -f $jar ] && unzip -qo $jar -d classes -x 'META-INF/*'
  done
  if [ -d $dir/res ]; then
    # aapt 1 reads <id name=…/> only as <item type="id" …/>.
    find $dir/res -path '*/values*' -name '*.xml' -exec sed -i 's/<id \(name="[^"]*"\)\/>/<item type="id" \1\/>/' {} +
    res+=(-S $dir/res)
  fi
  [ -s $dir/R.txt ] && packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $dir/AndroidManifest.xml)
done
rm -rf r && mkdir -p r classes/com/android/tools
aapt package -f -m -J r -M ../src/main/AndroidManifest.xml -I android-14 -A $cap/assets \
  -F app.ap_ --auto-add-overlay --non-constant-id --extra-packages $packages "${res[@]}"
rm r/com/obnolio/muamalat/R.java # the committed R.java keeps its ids
cat > classes/com/android/tools/test_config.properties <<END
android_resource_apk=$PWD/app.ap_
android_merged_manifest=$(dirname $PWD)/src/main/AndroidManifest.xml
END
