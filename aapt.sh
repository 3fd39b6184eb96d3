#!/bin/bash
# Called by Maven (exec-maven-plugin, generate-sources) after maven-dependency-plugin copied every AAR
# to target/aar/. Needs Debian's aapt + android-framework-res and unzip (.ci/run installs them).
#  - unpacks each AAR; its classes.jar (and libs/*.jar) go into target/classes
#  - aapt1 compiles app + AAR resources: target/resources.ap_ and the app's R.java
#  - writes an R class for every AAR package that has resources (AARs ship none)
#  - tells Robolectric where the manifest and resources.ap_ are (com/android/tools/test_config.properties)
set -euo pipefail
T=target
FW=/usr/share/android-framework-res/framework-res.apk
command -v aapt >/dev/null && [ -f $FW ] || { echo "aapt.sh: install aapt, android-framework-res and unzip first (see .ci/run)"; exit 1; }
APP=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' src/main/AndroidManifest.xml)

# aapt1 predates res/navigation/: compile navigation graphs as res/xml/ (R.navigation is added back below)
rm -rf $T/res && cp -r src/main/res $T/res
NAV=$(ls $T/res/navigation 2>/dev/null | sed 's/\.xml$//')
if [ -n "$NAV" ]; then
  mkdir -p $T/res/xml && mv $T/res/navigation/* $T/res/xml/ && rmdir $T/res/navigation
  grep -rl '@navigation/' $T/res | xargs -r sed -i 's#@navigation/#@xml/#g'
fi

DIRS=($T/res)
PKGS=()
for aar in $T/aar/*.aar; do
  d=${aar%.aar}
  rm -rf "$d" && unzip -qo "$aar" -d "$d"
  for j in "$d"/classes.jar "$d"/libs/*.jar; do
    if [ -f "$j" ]; then unzip -qo "$j" -d $T/classes; fi
  done
  if [ -s "$d/R.txt" ]; then PKGS+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")"); fi
  if [ -d "$d/res" ]; then
    DIRS+=("$d/res")
    # aapt1 knows neither the <id name=".."/> shorthand nor a format= on android: attrs in styleables
    find "$d/res" -path '*/values*/*.xml' -exec sed -i -e 's#<id name="\([^"]*\)" */>#<item type="id" name="\1"/>#g' \
      -e 's#<attr format="[^"]*" name="android:#<attr name="android:#g' {} +
  fi
done

# aapt1 rejects @id/x used before the @+id/x that defines it: declare every referenced id up front
{ echo '<resources>'
  grep -rhoE '@\+?id/[A-Za-z0-9_]+' "${DIRS[@]}" | sed 's#.*id/##' | sort -u | sed 's#.*#<item type="id" name="&"/>#'
  echo '</resources>'; } > $T/res/values/aapt1_ids.xml
RES=(); for r in "${DIRS[@]}"; do RES+=(-S "$r"); done

mkdir -p $T/generated-sources/r $T/classes/com/android/tools
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${RES[@]}" $([ -d src/main/assets ] && echo -A src/main/assets) \
  -I $FW -J $T/generated-sources/r -F $T/resources.ap_

R=$T/generated-sources/r/${APP//.//}/R.java
if [ -n "$NAV" ]; then
  sed -i '$d' $R   # drop the closing brace of class R
  { echo "    public static final class navigation {"
    for n in $NAV; do echo "        public static final int $n = xml.$n;"; done
    echo "    }"; echo "}"; } >> $R
fi
# R classes of the AAR packages: subclasses of the app's R classes, so they share its ids
# (the JVM resolves androidx.appcompat.R$attr.x in the superclass; javac compiles one big R, not 35)
sed -i 's/public static final class/public static class/' $R
for p in "${PKGS[@]}"; do
  mkdir -p $T/generated-sources/r/${p//.//}
  { echo "package $p;"; echo "public final class R {"
    sed -n "s/^    public static class \([a-z]*\) .*/    public static final class \1 extends $APP.R.\1 {}/p" $R
    echo "}"; } > $T/generated-sources/r/${p//.//}/R.java
done

cat > $T/classes/com/android/tools/test_config.properties <<EOT
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
EOT
