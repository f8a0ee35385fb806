#!/usr/bin/env bash
# Run by Maven in generate-sources: unpacks the AARs that copy-dependencies put in target/aars
# (classes into target/classes, test-only ones into target/test-classes), compiles the app's and
# the libraries' resources with Debian's aapt into target/resources.ap_ and R classes, and makes the
# trust store that lets the JVM under Robolectric reach the stand-ins of stubs/.
set -euo pipefail
cd "$(dirname "$0")/.."
t=target gen=target/generated-sources/r
rm -rf $t/aar $gen $t/filmo-trust.p12
mkdir -p $t/aar $gen $t/classes $t/test-classes src/main/assets
res=(-S src/main/res) packages=()
for aar in $t/aars/main/*.aar $t/aars/test/*.aar; do
  name=$(basename "$aar" .aar) dest=$t/classes
  [[ $aar == $t/aars/test/* ]] && dest=$t/test-classes
  [ -e $t/aar/$name ] && continue
  unzip -qo "$aar" -d $t/aar/$name
  for jar in $t/aar/$name/classes.jar $t/aar/$name/libs/*.jar; do
    [ -f "$jar" ] && unzip -qo "$jar" -d $dest
  done
  [ $dest = $t/classes ] || continue
  if [ -d $t/aar/$name/res ]; then
    # aapt 1 refuses <id name="x"/> in values files and the API 31 attribute android:lStar.
    find $t/aar/$name/res -path '*/values*' -name '*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' -e '/<attr name="android:lStar"/d' {} +
    res+=(-S $t/aar/$name/res)
  fi
  if [ -s $t/aar/$name/R.txt ]; then
    packages+=($(sed -n -E 's/.*package="([^"]+)".*/\1/p' $t/aar/$name/AndroidManifest.xml | head -1))
  fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml "${res[@]}" -A src/main/assets \
  -I /usr/share/android-framework-res/framework-res.apk \
  --extra-packages "$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd:)" -J $gen -F $t/resources.ap_
# The app's own R.java is hand-written, with the ids that res/values/public.xml pins.
rm $gen/gr/fenvenex/filmo/R.java
for ca in filmo_playback_ca filmo_updates_ca; do
  keytool -importcert -noprompt -alias $ca -file src/main/res/raw/$ca.pem -keystore $t/filmo-trust.p12 \
    -storetype PKCS12 -storepass filmo-trust >/dev/null
done
