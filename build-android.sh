#!/usr/bin/env bash
# Run by pom.xml before compiling (argument: the Ivy jar). Maven can't use the AndroidX libraries,
# so Ivy fetches them (ivy.xml), their classes are unpacked into target/classes, and aapt makes the
# resource table (target/resources.ap_) and the R classes that Robolectric and Compose read.
set -euo pipefail
t=target
java -jar "$1" -ivy ivy.xml -types '*' -retrieve "$t/lib/[organisation]-[artifact]-[revision].[ext]" -warn
rm -rf $t/classes/META-INF/services && mkdir -p $t/classes/META-INF/services $t/classes/com/android/tools $t/gen $t/aar
res=() packages=()
for lib in $t/lib/*; do
  jar=$lib
  if [[ $lib == *.aar ]]; then
    dir=$t/aar/$(basename "$lib" .aar) jar=$dir/classes.jar
    rm -rf "$dir" && unzip -qo "$lib" -d "$dir"
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml")")
    if [[ -d $dir/res ]]; then
      # aapt 1 reads <id> only as <item type="id">, and its framework (API 29) lacks android:lStar.
      find "$dir/res" -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/; /android:lStar/d' {} +
      res+=(-S "$dir/res")
    fi
  fi
  [[ -f $jar ]] || continue
  unzip -qo "$jar" -x 'META-INF/services/*' -d $t/classes 2>/dev/null
  # Service files are joined, not overwritten: kotlinx-coroutines finds its dispatchers through them.
  rm -rf $t/services && unzip -qo "$jar" 'META-INF/services/*' -d $t/services 2>/dev/null || continue
  for f in $t/services/META-INF/services/*; do cat "$f" >> "$t/classes/META-INF/services/${f##*/}"; done
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" \
  --extra-packages "$(IFS=:; echo "${packages[*]}")" -I /usr/share/android-framework-res/framework-res.apk -J $t/gen -F $t/resources.ap_
javac -nowarn -d $t/classes $(find $t/gen -name R.java)
printf '%s\n' android_merged_manifest=src/main/AndroidManifest.xml android_resource_apk=$t/resources.ap_ \
  android_custom_package=com.example.temicontrol > $t/classes/com/android/tools/test_config.properties
