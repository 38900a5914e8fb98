#!/bin/bash
# Run by Maven in target/: unzips each AAR that the build copied into aars/, puts its classes in
# classes/, and links its resources with the app's into generated-sources/r and app.ap_.
set -e
rm -rf aar-res generated-sources/r; mkdir -p aar-res classes generated-sources/r
res=(); pkgs=()
for aar in aars/*.aar; do
    d=aar-res/$(basename "$aar" .aar); unzip -qo "$aar" -d "$d"
    [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d classes -x 'META-INF/*'
    # aapt (v1) takes no <id name=".."/> in values; <item type="id"> says the same.
    [ -f "$d/res/values/values.xml" ] && sed -i 's|<id name=\("[^"]*"\)/>|<item type="id" name=\1/>|g' "$d/res/values/values.xml"
    if [ -d "$d/res" ]; then
        res+=(-S "$d/res"); pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
    fi
done
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml \
    -I /usr/share/android-framework-res/framework-res.apk -F app.ap_ -J generated-sources/r \
    -S ../src/main/res "${res[@]}" --extra-packages "$(IFS=:; echo "${pkgs[*]}")"
# The project's own R.java is the one compiled.
rm generated-sources/r/com/example/autommssender/R.java
