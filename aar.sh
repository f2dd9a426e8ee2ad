#!/usr/bin/env bash
# Build step run by Maven before the compilers: puts the classes of the served .aar files into
# target/classes, with an R class for each made from its R.txt (aars hold none), and packages
# the app's resources with Debian's aapt into the apk that Robolectric loads.
set -e
cd "$(dirname "$0")"
t=target
mkdir -p $t/classes $t/test-classes/com/android/tools
rm -rf $t/aar-x
for aar in $t/aar/*.aar; do
  d=$t/aar-x/$(basename "$aar" .aar)
  mkdir -p "$d"
  unzip -qo "$aar" classes.jar R.txt AndroidManifest.xml -d "$d" 2>/dev/null || true
  [ -f "$d/classes.jar" ] && unzip -qo "$d/classes.jar" -d $t/classes
  [ -s "$d/R.txt" ] || continue
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  sort -s -k2,2 "$d/R.txt" | awk -v p="$pkg" '
    BEGIN { print "package " p ";\npublic final class R {" }
    $2 != type { if (type) print "}"; type = $2; print "public static final class " type " {" }
    { v = $4; for (i = 5; i <= NF; i++) v = v " " $i; sub(/^\{/, "new int[] {", v)
      print "public static " $1 " " $3 " = " v ";" }
    END { if (type) print "}"; print "}" }' > "$d/R.java"
done
javac -nowarn -d $t/classes $t/aar-x/*/R.java
aapt package -f -M src/main/AndroidManifest.xml -S src/main/res \
  -I /usr/share/android-framework-res/framework-res.apk -F $t/app.apk
printf 'android_resource_apk=%s\nandroid_merged_manifest=%s\nandroid_custom_package=com.talmelio.deliveryk\n' \
  "$PWD/$t/app.apk" "$PWD/src/main/AndroidManifest.xml" > $t/test-classes/com/android/tools/test_config.properties
