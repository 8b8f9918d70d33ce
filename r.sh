#!/bin/bash
# Makes R for the app and its AARs: unpacks each AAR that Maven resolved (copied to target/aar), puts its classes
# on the class path (target/classes), runs aapt over its res and the app's, and compiles the R.java files.
set -e
cd target
res= pkgs=
for a in aar/*.aar; do
  d=${a%.aar}
  rm -rf "$d" && unzip -qo "$a" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d classes -x 'META-INF/*'
  [ -d "$d/res" ] || continue
  # aapt v1 takes no <id> tag in a values file.
  find "$d/res" -name '*.xml' -path '*values*' -exec sed -i 's/<id name=/<item type="id" name=/' {} +
  res="$res -S $d/res"
  pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")"
done
rm -rf gen && mkdir -p gen
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -S ../src/main/res $res \
  --extra-packages "${pkgs#:}" -J gen -F resources.ap_
javac -nowarn -d classes $(find gen -name R.java)
