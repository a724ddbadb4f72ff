#!/usr/bin/env bash
# Run by Maven (generate-sources): unpacks the AARs that maven-dependency-plugin copied into target/,
# compiles the app's and the AARs' resources with Debian's aapt into target/resources.ap_ (the package
# Robolectric loads, see src/test/resources/com/android/tools/test_config.properties) and writes the
# libraries' R classes. Every resource that the committed R classes name gets the id they give it.
set -euo pipefail
T=target
FW=/usr/share/android-framework-res/framework-res.apk
rm -rf $T/aar $T/res $T/sym $T/generated-sources/r
mkdir -p $T/aar $T/sym $T/generated-sources/r $T/classes $T/test-classes
for aar in $T/test-aars/*.aar; do
  unzip -qo "$aar" classes.jar -d $T/aar/test && unzip -qo $T/aar/test/classes.jar -d $T/test-classes
done
libs=() pkgs=()
for aar in $T/aars/*.aar; do
  d=$T/aar/$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$d"
  unzip -qo "$d/classes.jar" -d $T/classes
  [ -d "$d/res" ] || continue
  # aapt v1 refuses <id name=…> inside <resources>.
  find "$d/res" -name '*.xml' -exec sed -i 's/<id name=/<item type="id" name=/g' {} +
  libs+=(-S "$d/res")
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")
  [ "$pkg" = androidx.fragment ] || pkgs+=("$pkg")
done
cp -r src/main/res $T/res
aapt_package() { aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I $FW -S $T/res "${libs[@]}" "$@"; }
# First pass: the symbols defined; then a <public> entry for each of them that the committed R classes pin
# (aapt v1 can't pin attr and anim; styleable is no resource).
aapt_package -J $T/sym --output-text-symbols $T/sym
awk 'FNR == NR { defined[$2 "/" $3]; next }
     /static final class/ { type = $5 }
     /public static int [A-Za-z0-9_]+ = [0-9]+;/ {
       name = $4; key = type "/" name
       if (type !~ /^(attr|anim|styleable)$/ && (key in defined) && !(key in seen)) {
         seen[key]; if (type == "style") gsub(/_/, ".", name)
         printf "    <public type=\"%s\" name=\"%s\" id=\"0x%08x\"/>\n", type, name, $6
         # For aapt v1, an id that only a layout gives (@+id) is not defined.
         if (type == "id") printf "    <item type=\"id\" name=\"%s\"/>\n", name
       }
     }' $T/sym/R.txt src/main/java/com/syvera/admin/R.java src/main/java/androidx/fragment/R.java \
  | { echo '<resources>'; cat; echo '</resources>'; } > $T/res/values/public.xml
aapt_package -F $T/resources.ap_ -J $T/generated-sources/r --extra-packages "$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd:)"
# The committed com/syvera/admin/R.java is the app's R class.
rm $T/generated-sources/r/com/syvera/admin/R.java
