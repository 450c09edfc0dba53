#!/usr/bin/env bash
# Maven runs this in generate-sources: it unpacks each AndroidX AAR that the build copied to
# target/aars, puts its classes in target/classes, and links the app's resources with theirs by
# Debian's aapt into target/resources.ap_ and R sources under target/generated-sources/aapt.
# The committed src/main/java/com/ralvinix/R.java stays the app's R (public.xml pins its ids).
set -euo pipefail
cd "$(dirname "$0")"
t=target
rm -rf "$t/aar" "$t/generated-sources/aapt"
mkdir -p "$t/aar" "$t/classes" "$t/generated-sources/aapt"
res=()
pkgs=()
for aar in "$t"/aars/*.aar; do
    d="$t/aar/$(basename "$aar" .aar)"
    unzip -qo "$aar" -d "$d"
    [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d "$t/classes"
    [ -n "$(ls -A "$d/res" 2>/dev/null)" ] || continue
    # aapt 1 takes ids only as <item type="id"/>, and its API 29 framework lacks android:lStar.
    v="$d/res/values/values.xml"
    [ -f "$v" ] && sed -i -e 's|<id name="\([^"]*\)"/>|<item type="id" name="\1"/>|g' \
        -e '/<attr name="android:lStar"\/>/d' "$v"
    res+=(-S "$d/res")
    pkgs+=("$(grep -o -m1 'package="[^"]*"' "$d/AndroidManifest.xml" | cut -d'"' -f2)")
done
aapt package -f -m --auto-add-overlay --non-constant-id \
    -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    --extra-packages "$(IFS=:; echo "${pkgs[*]}")" \
    -I /usr/share/android-framework-res/framework-res.apk \
    -A src/main/assets -J "$t/generated-sources/aapt" -F "$t/resources.ap_"
rm "$t/generated-sources/aapt/com/ralvinix/R.java"
