#!/usr/bin/env bash
# android-res.sh: unpacks AAR classes onto the class paths, links app + AAR resources with aapt (ids fixed by R.java), writes library R classes and test_config.properties.
# Maven runs this in generate-sources (cwd = project dir), after maven-dependency-plugin wrote
# target/aars-main.txt and target/aars-test.txt.  Arg 1: the android-all jar (for API 30+ attr ids).
# Needs Debian packages: aapt android-framework-res unzip.  Produces:
#   target/classes, target/test-classes  <- classes.jar (+ libs/*.jar) of every main / test-only AAR
#   target/resources.ap_                 <- app + all AAR resources, app ids fixed by the checked-in R.java
#   target/classes/**/R*.class           <- R classes of every AAR package (ids match resources.ap_)
#   target/test-classes/com/android/tools/test_config.properties  <- tells Robolectric where all this is
set -euo pipefail
ANDROID_ALL=$1
APP_R=src/main/java/com/example/R.java
FW=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}   # Debian package android-framework-res (API 29); aapt 10 cannot read newer tables
T=target; W=$T/aapt
rm -rf "$W" "$T/generated-sources/r"
# 0. The sources kotlinc compiles: src/main/java + stubs/ (into target/src) and src/test/java (into target/test-src),
#    less the files named in build-exclude.txt.
rm -rf $T/src $T/test-src; mkdir -p $W
sed -E 's/[[:space:]]*#.*//;/^$/d' ${BUILD_EXCLUDE:-build-exclude.txt} | sort > $W/exclude.txt
find src/main/java src/test/java $(ls -d stubs 2>/dev/null) -type f \( -name '*.kt' -o -name '*.java' \) | sort | comm -23 - $W/exclude.txt |
  while read -r f; do d=$T/src; [[ $f == src/test/* ]] && d=$T/test-src; mkdir -p "$d/$(dirname "$f")"; ln -s "$PWD/$f" "$d/$f"; done
mkdir -p "$W/aar" "$W/public/values" "$W/extra/res/values" "$W/assets" "$T/generated-sources/r" \
         "$T/classes" "$T/test-classes/com/android/tools"

# 1. Unpack AARs: classes onto the class paths, res/ + package names for aapt.
tr ':' '\n' < $T/aars-main.txt > "$W/main.lst"   # (no 'tr | grep -q' pipe: with pipefail, SIGPIPE made it flaky)
S=(); P=(); i=0
for aar in $(tr ':' ' ' < $T/aars-test.txt); do
  d=$W/aar/$((i++))-$(basename "$aar" .aar)
  unzip -qo "$aar" -d "$d"
  out=$T/test-classes; grep -qxF "$aar" "$W/main.lst" && out=$T/classes
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$out"; done
  if [ -d "$d/res" ]; then
    # aapt 10 does not know aapt2's <id name="x"/> shorthand
    find "$d/res" -path '*/values*/*.xml' -exec sed -i -E 's#<id name="([^"]+)"\s*/>#<item name="\1" type="id"/>#g' {} +
    S+=(-S "$d/res")
  fi
  [ -d "$d/assets" ] && cp -r "$d/assets/." "$W/assets/"
  P+=("$(sed -n '/package="/{s/.*package="\([^"]*\)".*/\1/p;q}' "$d/AndroidManifest.xml")")
done
[ -d src/main/assets ] && cp -r src/main/assets/. "$W/assets/"
# OcrHelper's assets/tessdata/fas.traineddata: Debian's tesseract-ocr-fas (not downloaded)
for f in /usr/share/tesseract-ocr/*/tessdata/fas.traineddata; do
  if [ -f "$f" ]; then mkdir -p "$W/assets/tessdata"; cp "$f" "$W/assets/tessdata/"; fi
done

# 2. Stub 'android' package holding the attrs added after API 29 (android:lStar, ...) with their
#    real API 35 ids, read from android.R$attr in android-all; linked as a second -I.
javap -constants -cp "$ANDROID_ALL" 'android.R$attr' |
  awk '/public static final int .* = [0-9]+;/ { v = $7; sub(";", "", v)
       if (v + 0 > 16844294) printf "  <attr name=\"%s\"/><public type=\"attr\" name=\"%s\" id=\"0x%08x\"/>\n", $5, $5, v }' \
  > "$W/extra/attrs.txt"   # 16844294 = 0x01010606, last attr of API 29
{ echo '<resources>'; cat "$W/extra/attrs.txt"; echo '</resources>'; } > "$W/extra/res/values/attrs.xml"
echo '<manifest package="android"/>' > "$W/extra/AndroidManifest.xml"
aapt package -f -x -M "$W/extra/AndroidManifest.xml" -S "$W/extra/res" -F "$W/android-extra.apk"

# 3. public.xml from the checked-in R.java, so the table gets exactly those ids.
{ grep -rhoE ' name="[^"]+"' src/main/res/values*/ || true; } | sed -E 's/ name="([^"]+)"/\1/' | sort -u > "$W/names.txt"
awk -f gen-public.awk "$W/names.txt" "$APP_R" > "$W/public/values/public.xml"

# 4. Link. First -S wins; AAR res are overlays (--auto-add-overlay). One R.java per AAR package.
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res -S "$W/public" "${S[@]}" \
  -A "$W/assets" -I "$FW" -I "$W/android-extra.apk" \
  --extra-packages "$(printf '%s\n' "${P[@]}" | sort -u | paste -sd:)" \
  -J "$T/generated-sources/r" -F "$T/resources.ap_" 2> "$W/aapt.log" || { grep -v 'ResourceType W' "$W/aapt.log"; exit 1; }

# 5. Check the generated com.example.R against the checked-in one, then drop it (no second com.example.R).
GEN=$T/generated-sources/r/com/example/R.java
norm() { awk '/static final class [a-z]+/ { match($0, /class [a-z]+/); t = substr($0, RSTART + 6, RLENGTH - 6) }
              /int [A-Za-z0-9_]+ *= *0x/ { gsub(/[ ;]/, ""); sub(/^.*static(final)?int/, ""); print t "." $0 }' "$1" | sort; }
bad=$(comm -23 <(norm "$APP_R") <(norm "$GEN")) || true
[ -z "$bad" ] || { echo "ids differ from $APP_R:"; echo "$bad"; exit 1; }
rm "$GEN"
javac -nowarn -encoding UTF-8 --release 17 -d "$T/classes" $(find "$T/generated-sources/r" -name R.java)

# 6. Robolectric reads this from the test class path (binary resources mode).
cat > "$T/test-classes/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$PWD/$T/resources.ap_
android_merged_assets=$PWD/$W/assets
android_custom_package=com.example
EOF
echo "android-res: $i AARs, ${#S[@]} -S args, $(find "$T/generated-sources/r" -name R.java | wc -l) R classes"
