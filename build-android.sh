#!/usr/bin/env bash
# Fetches the AARs, puts their classes on the class paths and compiles all resources with Debian's aapt into R.java.
set -euo pipefail
aars="androidx.activity:activity:1.2.4 androidx.annotation:annotation-experimental:1.1.0 androidx.appcompat:appcompat:1.3.1
androidx.appcompat:appcompat-resources:1.3.1 androidx.arch.core:core-runtime:2.1.0 androidx.cardview:cardview:1.0.0
androidx.constraintlayout:constraintlayout:2.0.1 androidx.coordinatorlayout:coordinatorlayout:1.1.0 androidx.core:core:1.6.0
androidx.cursoradapter:cursoradapter:1.0.0 androidx.customview:customview:1.1.0 androidx.documentfile:documentfile:1.0.0
androidx.drawerlayout:drawerlayout:1.1.1 androidx.dynamicanimation:dynamicanimation:1.0.0 androidx.fragment:fragment:1.3.6
androidx.interpolator:interpolator:1.0.0 androidx.legacy:legacy-support-core-utils:1.0.0 androidx.lifecycle:lifecycle-livedata:2.0.0
androidx.lifecycle:lifecycle-livedata-core:2.3.1 androidx.lifecycle:lifecycle-runtime:2.3.1 androidx.lifecycle:lifecycle-viewmodel:2.3.1
androidx.lifecycle:lifecycle-viewmodel-savedstate:2.3.1 androidx.loader:loader:1.0.0 androidx.localbroadcastmanager:localbroadcastmanager:1.0.0
androidx.print:print:1.0.0 androidx.recyclerview:recyclerview:1.2.1 androidx.savedstate:savedstate:1.1.0 androidx.tracing:tracing:1.0.0
androidx.transition:transition:1.2.0 androidx.vectordrawable:vectordrawable:1.1.0 androidx.vectordrawable:vectordrawable-animated:1.1.0
androidx.versionedparcelable:versionedparcelable:1.1.1 androidx.viewpager:viewpager:1.0.0 androidx.viewpager2:viewpager2:1.0.0
com.google.android.material:material:1.6.0 no.nordicsemi.android:dfu:1.12.0
androidx.test:monitor:1.8.0 androidx.test.espresso:espresso-idling-resource:3.7.0"
jars="androidx.annotation:annotation:1.2.0 androidx.arch.core:core-common:2.1.0 androidx.collection:collection:1.1.0
androidx.constraintlayout:constraintlayout-solver:2.0.1 androidx.lifecycle:lifecycle-common:2.3.1 com.google.code.gson:gson:2.8.8"
t=target/aars
rm -rf $t target/generated-sources/r && mkdir -p $t target/classes target/test-classes/com/android/tools target/generated-sources/r
dep() { IFS=: read -r g a v <<<"$1"; echo "<dependency><groupId>$g</groupId><artifactId>$a</artifactId><version>$v</version><type>$2</type><exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>"; }
{ echo '<project><modelVersion>4.0.0</modelVersion><groupId>x</groupId><artifactId>aars</artifactId><version>1</version><dependencies>'
  for d in $aars; do dep "$d" aar; done; for d in $jars; do dep "$d" jar; done; echo '</dependencies></project>'; } > $t/pom.xml
mvn -q -B -f $t/pom.xml dependency:copy-dependencies -DoutputDirectory=lib -Dmdep.prependGroupId=true
for f in $t/lib/*.jar; do unzip -qqo "$f" -d target/classes; done
res=(); pkgs=com.example.myapplication
for f in $t/lib/*.aar; do
  n=$(basename "$f" .aar); d=$t/$n; unzip -qqo "$f" -d "$d"
  out=target/classes; case $n in androidx.test*) out=target/test-classes;; esac
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qqo "$j" -d $out; done
  [ -d "$d/res" ] || continue
  rm -rf "$d"/res/*-v3?
  find "$d/res" -name '*.xml' -path '*/values*' -exec sed -i -E 's#<id name="([^"]*)"( format="[^"]*")? ?/>#<item type="id" name="\1"/>#g; s#(<attr name="android:[^"]*") format="[^"]*"#\1#g; s#<attr format="[^"]*" (name="android:)#<attr \1#g; s#<dimen name="([^"]*)">([0-9.]+%)</dimen>#<item name="\1" type="dimen" format="fraction">\2</item>#g' {} +
  find "$d/res" -name '*.xml' ! -path '*/values*' -exec sed -i 's#"@id/#"@+id/#g' {} +
  res+=(-S "$d/res"); pkgs+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I /usr/share/android-framework-res/framework-res.apk \
  -S src/main/res "${res[@]}" --extra-packages "$pkgs" -J target/generated-sources/r -F target/app-resources.ap_
printf 'android_merged_manifest=%s\nandroid_resource_apk=%s\nandroid_custom_package=com.example.myapplication\n' \
  "$PWD/src/main/AndroidManifest.xml" "$PWD/target/app-resources.ap_" > target/test-classes/com/android/tools/test_config.properties
