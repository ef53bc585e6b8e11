#!/bin/bash
# Puts the classes of each AAR beside the app's, links the app's resources with the libraries' resources and makes
# R classes for every library package. The app's own R.java is kept in src/main/java (res/values/public.xml pins its
# ids), so the one that aapt writes for dev.calvelor.nzb720 is dropped.
set -eu
cd "$(dirname "$0")/target"
rm -rf aar/x generated-sources/r && mkdir -p generated-sources/r classes test-classes aar/x
args=() pkgs=()
for f in aar/main/*.aar; do
  d=aar/x/$(basename "$f" .aar); mkdir -p "$d"; unzip -qo "$f" -d "$d"
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d classes
  if [ -d "$d/res" ]; then
    sed -i '/android:lStar/d; s|<id name=\("[^"]*"\) */>|<item type="id" name=\1/>|g' "$d"/res/values*/*.xml 2>/dev/null || true
    args+=(-S "$d/res")
  fi
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  [ -n "$p" ] && [ -s "$d/R.txt" ] && pkgs+=("$p")
done
for f in aar/test/*.aar; do
  [ -f "aar/main/$(basename "$f")" ] && continue
  unzip -p "$f" classes.jar > aar/x/t.jar && unzip -qo aar/x/t.jar -d test-classes
done
aapt package -f -m --auto-add-overlay --non-constant-id -M ../src/main/AndroidManifest.xml -S ../src/main/res "${args[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J generated-sources/r -F resources.ap_ \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
rm -f generated-sources/r/dev/calvelor/nzb720/R.java
