#!/usr/bin/env bash
# Maven não põe AAR no class path: este passo (fase generate-sources do pom.xml) abre cada AAR
# copiado pelo maven-dependency-plugin, põe suas classes em target/classes (ou target/test-classes,
# para os AARs só de teste), gera com o aapt o R do app e de cada AAR com recursos, o pacote de
# recursos target/iptv.ap_ e a configuração com que o Robolectric o encontra.
set -euo pipefail
cd "$(dirname "$0")/.."
t=target
rm -rf "$t/aar/x" "$t/generated-sources/r"
mkdir -p "$t/aar/x" "$t/classes" "$t/test-classes/com/android/tools" "$t/generated-sources/r"
res=(-S src/main/res)
pacotes=()
for aar in "$t"/aar/todos/*.aar; do
  nome=$(basename "$aar" .aar)
  dir="$t/aar/x/$nome"
  unzip -qo "$aar" -d "$dir"
  destino="$t/test-classes"
  [ -f "$t/aar/main/$nome.aar" ] && destino="$t/classes"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d "$destino"
  done
  [ "$destino" = "$t/classes" ] || continue
  if [ -d "$dir/res" ]; then
    # Formas que o aapt do Debian não lê: <id name=…/> em values e o atributo android:lStar (API 31).
    find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i \
      -e 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g' \
      -e 's|<attr name="android:lStar"\s*/>|<attr name="android_lStar" format="float"/>|g' {} +
    res+=(-S "$dir/res")
  fi
  if [ -s "$dir/R.txt" ]; then
    pacotes+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)")
  fi
done
aapt package -f -m --auto-add-overlay --no-version-vectors -M src/main/AndroidManifest.xml "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J "$t/generated-sources/r" \
  --extra-packages "$(IFS=:; echo "${pacotes[*]}")" -F "$t/iptv.ap_"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<FIM
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/iptv.ap_
android_custom_package=br.com.melvolin.iptv
FIM
