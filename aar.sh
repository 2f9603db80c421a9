#!/usr/bin/env bash
# Build step run by Maven (generate-sources): unpacks the AARs that Maven copied into target/aar
# (their classes into target/classes, or target/test-classes for test-scope ones) and compiles the
# app's resources with Debian's aapt into R.java and target/resources.ap_, which Robolectric loads.
set -e
cd "$(dirname "$0")"
t=target
mkdir -p $t/classes $t/test-classes $t/generated-sources/aapt
res=()
pkgs=()
for scope in main test; do
  out=$t/classes
  [ $scope = test ] && out=$t/test-classes
  for aar in $t/aar/$scope/*.aar; do
    [ -e "$aar" ] || continue
    d=$t/aar/unpacked/$(basename "$aar" .aar)
    if [ ! -d "$d" ]; then
      mkdir -p "$d"
      unzip -q -o "$aar" -d "$d"
      # aapt v1 does not read the aapt2 shorthand <id name="x"/>.
      [ -d "$d/res" ] && find "$d/res" -name '*.xml' -exec sed -i 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' {} +
    fi
    [ -f "$d/classes.jar" ] && unzip -q -o "$d/classes.jar" -d "$out"
    if [ $scope = main ]; then
      [ -d "$d/res" ] && res+=(-S "$d/res")
      [ -s "$d/R.txt" ] && pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
    fi
  done
done
extra=$(IFS=:; echo "${pkgs[*]}")
aapt package -f -m --auto-add-overlay --no-crunch -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -J $t/generated-sources/aapt \
  -F $t/resources.ap_ -S src/main/res "${res[@]}" ${extra:+--extra-packages "$extra"}
