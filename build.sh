#!/bin/sh
# Unpacks the AARs that Maven listed in target/aars.txt (their classes go to target/classes),
# then runs Debian's aapt over the app's and the AARs' resources: R classes in target/r, the
# resources apk in target/resources.ap_, and Robolectric's test_config.properties pointing at it.
# Last, keytool makes the web stand-in's TLS key (target/standin.p12) and a trust store that holds
# its certificate (target/standin-trust.p12), once.
set -e
top=$(pwd)
rm -rf target/aar target/r
mkdir -p target/aar target/r target/classes target/test-classes/com/android/tools
res="-S src/main/res"
pkgs=""
n=0
for aar in $(tr ':' ' ' < target/aars.txt); do
  n=$((n + 1))
  dir=target/aar/$n
  mkdir -p "$dir"
  unzip -q -o "$aar" -d "$dir"
  [ -f "$dir/classes.jar" ] && unzip -q -o "$dir/classes.jar" -d target/classes -x 'META-INF/*'
  for jar in "$dir"/libs/*.jar; do
    [ -f "$jar" ] && unzip -q -o "$jar" -d target/classes -x 'META-INF/*'
  done
  if [ -d "$dir/res" ]; then
    res="$res -S $dir/res"
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
    pkgs="$pkgs${pkgs:+:}$pkg"
  fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk $res -A src/main/assets \
  --extra-packages "$pkgs" -J target/r -F target/resources.ap_
cat > target/test-classes/com/android/tools/test_config.properties <<EOF
android_resource_apk=$top/target/resources.ap_
android_merged_manifest=$top/src/main/AndroidManifest.xml
EOF
if [ ! -f target/standin-trust.p12 ]; then
  rm -f target/standin.p12 target/standin.crt
  keytool -genkeypair -alias standin -keyalg RSA -keysize 2048 -validity 3650 -dname CN=clck.ru \
    -ext SAN=dns:clck.ru -storetype PKCS12 -keystore target/standin.p12 -storepass standin
  keytool -exportcert -alias standin -keystore target/standin.p12 -storepass standin -file target/standin.crt
  keytool -importcert -noprompt -alias standin -file target/standin.crt -storetype PKCS12 \
    -keystore target/standin-trust.p12 -storepass standin
fi
