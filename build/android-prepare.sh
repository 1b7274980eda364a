#!/bin/sh
# Plain-Maven Android build helper (run by exec-maven-plugin in generate-sources).
#  in : $T/aar/*.aar  (every AAR, copied there by maven-dependency-plugin)
#  out: $T/classes             <- classes.jar + libs/*.jar of every AAR
#       $T/generated-sources/r <- R.java for the app and every library package
#       $T/resources.ap_       <- compiled resources + manifest + assets, for Robolectric
#       $T/net                 <- hosts file and certificate that point the forum's names at the stand-in
set -eu
T=${1:-target}
FRAMEWORK=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
X=$T/aar-exploded
GEN=$T/generated-sources/r
rm -rf "$X" "$GEN"
mkdir -p "$X" "$GEN" "$T/classes" "$T/net"

N=$T/net
printf '127.0.0.1 localhost www.yaplakal.com api.yaplakal.com yaplakal.com\n::1 localhost\n' > "$N/hosts"
if [ ! -f "$N/truststore.p12" ]; then
  keytool -genkeypair -alias yap -keyalg RSA -keysize 2048 -validity 3650 -dname "CN=www.yaplakal.com" \
    -ext "SAN=dns:www.yaplakal.com,dns:api.yaplakal.com,dns:yaplakal.com" \
    -storetype PKCS12 -keystore "$N/server.p12" -storepass changeit -keypass changeit
  keytool -exportcert -rfc -alias yap -keystore "$N/server.p12" -storepass changeit -file "$N/yap.crt"
  keytool -importcert -noprompt -alias yap -file "$N/yap.crt" -storetype PKCS12 -keystore "$N/truststore.p12" -storepass changeit
fi

set --
pkgs=
for aar in "$T"/aar/*.aar; do
  [ -f "$aar" ] || continue
  d=$X/$(basename "$aar" .aar)
  unzip -q -o "$aar" -d "$d"
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -q -o "$jar" -d "$T/classes"; fi
  done
  if [ -s "$d/R.txt" ]; then
    pkgs="$pkgs:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)"
  fi
  if [ -n "$(find "$d/res" -type f 2>/dev/null | head -n 1)" ]; then set -- "$@" -S "$d/res"; fi
  if [ -n "$(find "$d/assets" -type f 2>/dev/null | head -n 1)" ]; then set -- "$@" -A "$d/assets"; fi
done
if [ -n "$pkgs" ]; then set -- "$@" --extra-packages "${pkgs#:}"; fi
if [ -d src/main/assets ]; then set -- -A src/main/assets "$@"; fi
rm -rf "$T/aar"

exec aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml \
  -I "$FRAMEWORK" \
  -S src/main/res "$@" \
  -J "$GEN" \
  -F "$T/resources.ap_"
