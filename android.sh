#!/bin/bash
# Run by the pom before the Kotlin compile: fetches the AARs in aars.txt, unzips their classes into
# target/classes (test-classes for "test"), makes R and resources.ap_ with aapt. $1: Maven's repository.
set -e
t=target; mkdir -p $t/aar $t/classes/com/android/tools $t/gen
res=(); pkgs=
while read -r c test; do
  IFS=: read -r g a v <<< "$c"
  f=$1/${g//.//}/$a/$v/$a-$v.aar d=$t/aar/$a
  [ -f "$f" ] || mvn -q dependency:get -Dartifact=$c:aar -Dtransitive=false
  rm -rf $d; unzip -qo "$f" -d $d
  unzip -qo $d/classes.jar -d $t/${test:+test-}classes
  pkgs+=$(grep -o 'package="[^"]*' $d/AndroidManifest.xml | cut -d'"' -f2):
  [ -f $d/res/values/values.xml ] && sed -i -e 's/<id name=/<item type="id" name=/' \
    -e '/<attr name="android:lStar"\/>/d' $d/res/values/values.xml
  [ -d $d/res ] && res+=(-S $d/res)
done < aars.txt
aapt package -f -m --auto-add-overlay -I /usr/share/android-framework-res/framework-res.apk \
  -M src/main/AndroidManifest.xml "${res[@]}" --extra-packages ${pkgs%:} -J $t/gen -F $t/resources.ap_
javac -nowarn -d $t/classes $(find $t/gen -name R.java)
printf '%s\n' android_merged_manifest=$PWD/src/main/AndroidManifest.xml \
  android_resource_apk=$PWD/$t/resources.ap_ android_custom_package=com.example.staticipconfigurator \
  > $t/classes/com/android/tools/test_config.properties
