#!/usr/bin/env bash
# Run by Maven in generate-sources: fetches the Cordova framework and its cordova.js from npm (not
# committed), puts the unpacked AARs' classes on the class paths, makes R and the resources APK
# with aapt, and tells Robolectric where they are.
set -euo pipefail
t=target
if [ ! -f $t/cordova/package/package.json ]; then
  mkdir -p $t/cordova
  (cd $t/cordova && tar xzf "$(npm pack --silent cordova-android@8.1.0)")
fi
mkdir -p $t/assets $t/classes $t/generated-sources/r $t/test-classes/com/android/tools
cp -r src/main/assets/. $t/assets/
cp $t/cordova/package/bin/templates/project/assets/www/cordova.js $t/assets/www/
res=() packages=()
for file in $t/aar/*.aar; do
  aar=${file%.aar}
  unzip -qo $file -d $aar
  [ -f $aar/classes.jar ] && unzip -qo $aar/classes.jar -d $t/classes
  if [ -d $aar/res ]; then
    res+=(-S $aar/res)
    packages+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' $aar/AndroidManifest.xml))
  fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -A $t/assets -I /usr/share/android-framework-res/framework-res.apk -J $t/generated-sources/r \
  -F $t/resources.apk --extra-packages "$(IFS=:; echo "${packages[*]}")"
cat > $t/test-classes/com/android/tools/test_config.properties <<END
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_resources=$PWD/src/main/res
android_merged_assets=$PWD/$t/assets
android_resource_apk=$PWD/$t/resources.apk
android_custom_package=com.ixnobex.mobileapp
END
