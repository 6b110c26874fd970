#!/usr/bin/env bash
# Run by Maven (generate-sources) from the project root; safe and quick to run again.
# Maven puts no AAR on a class path, so this unpacks each AAR's classes.jar (androidx.test
# ones into test-classes), packs the app's resources with the AARs' ones by Debian's aapt
# (R classes into target/generated-sources/r), tells Robolectric where the packed
# resources are, and makes the certificate of the tests' HTTPS stand-in server.
set -euo pipefail
T=target A=target/aar X=target/aar-x GEN=target/generated-sources/r AP=target/resources.ap_
FW=/usr/share/android-framework-res/framework-res.apk
command -v aapt >/dev/null && [ -f $FW ] || {
  echo "prepare.sh: needs Debian's aapt: apt-get install -y aapt android-framework-res" >&2; exit 1; }
mkdir -p $X $GEN $T/classes $T/test-classes/com/android/tools

res=() pkgs=()
for a in $A/*.aar; do
  n=$(basename "$a" .aar) d=$X/$n
  case $n in androidx.test*) out=$T/test-classes ;; *) out=$T/classes ;; esac
  if [ ! -f $d/.done ] || [ "$a" -nt $d/.done ]; then
    rm -rf $d && mkdir -p $d && unzip -qo "$a" -d $d
    [ ! -f $d/classes.jar ] || unzip -qo $d/classes.jar -d $out
    # Debian's aapt reads no bare <id/> and its API 29 framework has no android:lStar.
    [ ! -d $d/res ] || find $d/res -name '*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]*)"[[:space:]]*/>#<item name="\1" type="id"/>#g' \
      -e 's#<attr name="android:lStar"[[:space:]]*/>##g' {} +
    touch $d/.done
  fi
  [ $out = $T/classes ] || continue
  [ ! -d $d/res ] || res+=(-S $d/res)
  [ ! -s $d/R.txt ] || pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' $d/AndroidManifest.xml | head -1)")
done

if [ ! -f $AP ] || [ ! -f $GEN/app/ximei/rent/R.java ] ||
   [ -n "$(find src/main/AndroidManifest.xml src/main/res src/main/assets $X -newer $AP 2>/dev/null | head -1)" ]; then
  assets=(); [ ! -d src/main/assets ] || assets=(-A src/main/assets)
  extra=$(IFS=:; echo "${pkgs[*]}")
  aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    "${assets[@]}" -I $FW -J $GEN -F $AP --extra-packages "$extra" >/dev/null
fi

printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_custom_package=app.ximei.rent\n' \
  "$PWD/$AP" "$PWD/src/main/AndroidManifest.xml" > $T/test-classes/com/android/tools/test_config.properties

[ -f $T/stub.p12 ] || keytool -genkeypair -alias stub -keyalg RSA -keysize 2048 -validity 3650 \
  -dname CN=localhost -ext SAN=ip:127.0.0.1,dns:localhost -keystore $T/stub.p12 \
  -storetype PKCS12 -storepass changeit -keypass changeit -noprompt 2>/dev/null ||
  { echo "prepare.sh: keytool failed" >&2; exit 1; }
