#!/usr/bin/env bash
# Étape des ressources, lancée par Maven avant kotlinc : déballe les AAR copiés dans target/aar
# (classes dans target/classes), lie les ressources avec l'aapt de Debian, compile les R des
# bibliothèques et dit à Robolectric où trouver l'.ap_ et le manifeste.
set -euo pipefail
cd "$(dirname "$0")"
T=$PWD/target
rm -rf "$T/aar-x" "$T/gen"
mkdir -p "$T/aar-x" "$T/gen" "$T/classes" "$T/test-classes/com/android/tools"
res=()
paquets=()
for a in "$T"/aar/*.aar; do
  d=$T/aar-x/$(basename "$a" .aar)
  unzip -qo "$a" -d "$d"
  if [ -f "$d/classes.jar" ]; then unzip -qo "$d/classes.jar" -d "$T/classes"; fi
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    # aapt 1 ne connaît que <item type="id" name="x"/>.
    find "$d/res" -path '*/values*/*.xml' -exec sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' {} +
    res+=(-S "$d/res")
    paquets+=("$(sed -nE 's/.*package="([^"]+)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)")
  fi
done
aapt package -f -m -J "$T/gen" -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  --auto-add-overlay --extra-packages "$(IFS=:; echo "${paquets[*]}")" \
  -I /usr/share/android-framework-res/framework-res.apk -F "$T/kidsguard.ap_"
# Le R.java de l'appli est celui du dépôt.
rm "$T/gen/fr/quavorix/kidsguard/R.java"
javac -nowarn -d "$T/classes" $(find "$T/gen" -name R.java)
cat > "$T/test-classes/com/android/tools/test_config.properties" <<FIN
android_resource_apk=$T/kidsguard.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_custom_package=fr.quavorix.kidsguard
FIN
