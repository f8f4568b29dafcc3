#!/usr/bin/env bash
# Puts the AARs' classes on the class path and makes R and the resource package with aapt.
set -e
t=target
res=()
pkgs=()
for aar in "$t"/aars/*.aar; do
    d=${aar%.aar}
    rm -rf "$d"
    unzip -qo "$aar" -d "$d"
    out=$t/classes
    case ${aar##*/} in androidx.test*) out=$t/test-classes ;; esac
    mkdir -p "$out"
    for jar in "$d"/classes.jar "$d"/libs/*.jar; do
        if [ -f "$jar" ]; then unzip -qo "$jar" -d "$out"; fi
    done
    if [ "$out" = "$t/classes" ] && [ -d "$d/res" ]; then
        res+=(-S "$d/res")
        pkgs+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")")
    fi
done
mkdir -p "$t/generated-sources/r" "$t/test-classes/com/android/tools"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
    --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -I /usr/share/android-framework-res/framework-res.apk \
    -J "$t/generated-sources/r" -F "$t/resources.ap_"
cat > "$t/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$t/resources.ap_
android_custom_package=com.zalsarex
PROPS
