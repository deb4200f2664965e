#!/bin/sh
# Usage: android-prep.sh <basedir> <builddir>. Run by Maven (exec-maven-plugin) in generate-sources,
# after maven-dependency-plugin copied every AAR to <builddir>/aars/<groupId>.<artifactId>.aar
set -eu
B=$1; T=$2; A=$T/aars
FW=/usr/share/android-framework-res/framework-res.apk
for t in aapt unzip; do command -v $t >/dev/null || { echo "need: apt-get install -y aapt android-framework-res unzip" >&2; exit 1; }; done
[ -f $FW ] || { echo "need: apt-get install -y android-framework-res" >&2; exit 1; }
mkdir -p "$T/classes" "$T/generated-sources/r"
RES=""; PKGS="com.dalratix.idplus.devicerisk.androidsdk"
for aar in "$A"/*.aar; do
  d=${aar%.aar}
  rm -rf "$d"; unzip -q -o "$aar" 'classes.jar' 'libs/*' 'res/*' 'AndroidManifest.xml' -d "$d" 2>/dev/null || true
  # 1) AAR classes (classes.jar + libs/*.jar) into target/classes: on compile + test class path
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    [ -f "$j" ] && unzip -q -o "$j" -d "$T/classes"
  done
  # 2) collect res dirs and their packages for aapt
  if [ -d "$d/res" ]; then
    # aapt2-only shorthand in AAR values: <id name="x"/> -> <item type="id" name="x"/>
    find "$d/res" -path '*/values*/*.xml' -exec sed -i -E 's#<id name=#<item type="id" name=#g' {} +
    # API 31 attr unknown to Debian's API-29 framework-res: turn it into a local attr with the
    # same generated field name (R.styleable.ColorStateListItem_android_lStar)
    find "$d/res" -path '*/values*/*.xml' -exec sed -i -E 's#<attr name="android:lStar"/>#<attr name="android_lStar" format="float"/>#g' {} +
    RES="$RES -S $d/res"
    PKGS="$PKGS:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n1)"
  fi
done
# 3) one aapt run: app res first (wins), AAR res as overlays; R.java for the manifest package,
#    com.example.b and every AAR package with resources; compiled resources in resources.ap_
set -x
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$B/src/main/AndroidManifest.xml" -S "$B/src/main/res" $RES \
  -I "$FW" --extra-packages "$PKGS" \
  -J "$T/generated-sources/r" -F "$T/resources.ap_"
