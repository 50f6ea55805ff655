#!/bin/sh
# Puts the AARs that Maven copied into target/aar onto the class paths, and makes R and the
# resource package with Debian's aapt: the app's res first, then each library's.
set -e
cd "$(dirname "$0")/.."
T=target
rm -rf $T/aarx && mkdir -p $T/aarx $T/classes $T/test-classes $T/generated-sources/aapt
res="" pkgs=""
for aar in $(find $T/aar -name '*.aar' | sort); do
  d=$T/aarx/$(echo "${aar#$T/aar/}" | tr / _)
  unzip -q -o "$aar" -d "$d"
  case "$aar" in
    */androidx/test/*) out=$T/test-classes ;;
    *) out=$T/classes
       [ -d "$d/res" ] && res="$res -S $d/res"
       p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n 1)
       pkgs="$pkgs${pkgs:+:}$p" ;;
  esac
  # exit 11: a classes.jar that holds nothing but META-INF
  [ -f "$d/classes.jar" ] && { unzip -qq -o "$d/classes.jar" -x 'META-INF/*' -d $out 2>/dev/null || [ $? = 11 ]; }
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
  -I /usr/share/android-framework-res/framework-res.apk -S src/main/res $res \
  --extra-packages "$pkgs" -J $T/generated-sources/aapt -F $T/resources.ap_
mkdir -p $T/test-classes/com/android/tools
cat > $T/test-classes/com/android/tools/test_config.properties <<P
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_custom_package=com.sellavel.cpamibe
P
