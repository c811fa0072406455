#!/usr/bin/env bash
# Build step (Maven's generate-sources): unpacks the AARs that maven-dependency-plugin copied
# to target/aar (and target/aar-test), puts their classes on the class path (target/classes,
# target/aar-test-classes) and makes R with
# Debian's aapt for this package, each AAR's package and the expansion downloader's.
set -euo pipefail
t=target
res=() pkgs=com.android.vending.expansion.downloader
unpack() { # aar-folder classes-folder
  for a in "$1"/*.aar; do
    [ -e "$a" ] || continue
    d=$1/x/$(basename "$a" .aar)
    rm -rf "$d" && mkdir -p "$d" "$2" && unzip -qo "$a" -d "$d"
    [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$2" -x 'META-INF/*'
    if [ -s "$d/R.txt" ]; then
      [ -d "$d/res" ] && res+=(-S "$d/res")
      pkgs+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
    fi
  done
}
unpack $t/aar $t/classes
unpack $t/aar-test $t/aar-test-classes
mkdir -p $t/generated-sources/r
aapt package -f -m --auto-add-overlay -J $t/generated-sources/r -M src/main/AndroidManifest.xml \
  -S src/main/res "${res[@]}" --extra-packages "$pkgs" \
  -I /usr/share/android-framework-res/framework-res.apk -F $t/resources.ap_
