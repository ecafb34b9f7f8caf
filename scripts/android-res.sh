#!/usr/bin/env bash
# Android part of the Maven build (called by maven-antrun-plugin in generate-sources):
# unpacks the AARs that maven-dependency-plugin copied, expands their classes onto the class path,
# makes their aapt2-era resources readable by Debian's aapt v1, and compiles the app's resources
# into R classes and the resources APK that Robolectric loads.
set -euo pipefail
T=$1
cd "$(dirname "$0")/.."
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
U=$T/aar-unpacked

# Unpacking and fixing up the AARs is redone only when the set of AARs changes.
stamp=$(cd "$T/aars" && find main test -name '*.aar' -printf '%p %s\n' | sort | md5sum)
if [ "$(cat "$U/.stamp" 2>/dev/null)" != "$stamp" ] || [ ! -d "$T/classes/androidx" ] || [ ! -d "$T/test-classes/androidx" ]; then
rm -rf "$U"

for scope in main test; do
  classes=$T/classes; [ $scope = test ] && classes=$T/test-classes
  mkdir -p "$U/$scope"
  mkdir -p "$classes"
  for aar in "$T"/aars/$scope/*.aar; do
    [ -e "$aar" ] || continue
    d=$U/$scope/$(basename "${aar%.aar}")
    unzip -q -o "$aar" -d "$d"
    for jar in "$d"/classes.jar "$d"/libs/*.jar; do
      [ -e "$jar" ] && unzip -q -o "$jar" -d "$classes" -x 'META-INF/*.SF' 'META-INF/*.RSA' 'META-INF/MANIFEST.MF'
    done
  done
done

# Fix-ups for aapt v1 on today's AAR resources.
for res in "$U"/main/*/res; do
  find "$res" -maxdepth 1 -type d -name '*-v3?' -exec rm -rf {} +
  find "$res" -path '*/values*' -name '*.xml' -exec sed -i \
    -e 's/<id name=/<item type="id" name=/g' \
    -e 's/<attr format="[^"]*" name="android:/<attr name="android:/g' \
    -e 's|<dimen name="\([^"]*\)">\(-\{0,1\}[0-9.]*%\)</dimen>|<item name="\1" type="dimen" format="fraction">\2</item>|g' {} +
  find "$res" -name '*.xml' ! -path '*/values*' -exec sed -i 's/="@id\//="@+id\//g' {} +
  values=$res/values/values.xml
  if [ -f "$values" ] && grep -q '<macro name=' "$values"; then
    script=$(mktemp)
    grep -o '<macro name="[^"]*">[^<]*</macro>' "$values" \
      | sed -E 's|<macro name="([^"]*)">([^<]*)</macro>|s#@macro/\1(["<])#\2\\1#g|' > "$script"
    for _ in 1 2 3; do find "$res" -name '*.xml' -exec sed -E -i -f "$script" {} +; done
    sed -i '/<macro /d' "$values"
    rm -f "$script"
    if grep -rq '@macro/' "$res"; then echo "unexpanded @macro in $res" >&2; exit 1; fi
  fi
done

echo "$stamp" > "$U/.stamp"
fi

# android:lStar (API 31) is missing from Debian's framework-res (API 29): a second include adds it with its real id.
ext=$T/framework-ext
mkdir -p "$ext/res/values"
echo '<manifest xmlns:android="http://schemas.android.com/apk/res/android" package="android"/>' > "$ext/AndroidManifest.xml"
cat > "$ext/res/values/attrs.xml" <<'XML'
<resources>
  <attr name="lStar" format="float"/>
  <public type="attr" name="lStar" id="0x01010647"/>
</resources>
XML
aapt package -f -x -M "$ext/AndroidManifest.xml" -S "$ext/res" -F "$T/framework-ext.apk" > "$T/aapt-ext.log" 2>&1

# Library packages with resources get their own R class.
packages=im.crisp.client
sources=(-S src/main/res)
for d in "$U"/main/*/; do
  [ -d "$d/res" ] && sources+=(-S "$d/res")
  if [ -s "$d/R.txt" ]; then
    packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)
  fi
done

rm -rf "$T/generated-sources/r"
mkdir -p "$T/generated-sources/r"
if ! aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml \
    -I "$FRAMEWORK" -I "$T/framework-ext.apk" "${sources[@]}" \
    --extra-packages "$packages" -J "$T/generated-sources/r" -F "$T/resources.ap_" > "$T/aapt.log" 2>&1; then
  grep -v 'ResourceType W' "$T/aapt.log" >&2
  exit 1
fi
