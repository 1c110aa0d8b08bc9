#!/usr/bin/env bash
# Android resource/AAR step for a Maven build (run by exec-maven-plugin in generate-sources).
#   build-android.sh <basedir> <builddir>
# Needs Debian packages: aapt, android-framework-res, unzip.
# In : <builddir>/aars/main/*.aar, <builddir>/aars/test/*.aar (maven-dependency-plugin copy-dependencies)
# Out: <builddir>/classes/                 classes.jar (+ libs/*.jar) of every main AAR, unpacked
#      <builddir>/test-classes/            the same for test-only AARs (androidx.test:monitor, ...)
#      <builddir>/generated-sources/aapt/  R.java for the app package and for every AAR package
#      <builddir>/aapt/resources.ap_       compiled resources + binary manifest (+ assets) for Robolectric
set -euo pipefail

BASE=$1
OUT=$2
FRAMEWORK_RES=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
AAPT=${AAPT:-aapt}
MANIFEST=$BASE/src/main/AndroidManifest.xml
APP_RES=$BASE/src/main/res
STUB_RES=$BASE/stubs/res
APP_ASSETS=$BASE/src/main/assets
W=$OUT/aapt
GEN=$OUT/generated-sources/aapt

command -v "$AAPT" >/dev/null || { echo "aapt not found: apt-get install aapt android-framework-res" >&2; exit 1; }
[ -f "$FRAMEWORK_RES" ] || { echo "$FRAMEWORK_RES missing: apt-get install android-framework-res" >&2; exit 1; }

rm -rf "$W" "$GEN"
mkdir -p "$W/aar" "$W/res" "$GEN" "$OUT/classes" "$OUT/test-classes"

res_args=()
asset_args=()
[ -d "$APP_ASSETS" ] && asset_args=(-A "$APP_ASSETS")
packages=()

# unpack <aar> <where its classes go>
unpack() {
  local aar=$1 dest=$2 name dir
  name=$(basename "$aar" .aar)
  dir=$W/aar/$name
  mkdir -p "$dir"
  unzip -q -o "$aar" -d "$dir"
  if [ -f "$dir/classes.jar" ]; then unzip -q -o "$dir/classes.jar" -d "$dest"; fi
  if [ -d "$dir/libs" ]; then
    for j in "$dir"/libs/*.jar; do unzip -q -o "$j" -d "$dest"; done
  fi
}

# filter_res <lib name>: copy the AAR's res/ into $W/res/<lib>, minus what API-29 aapt can't link
filter_res() {
  local name=$1 src=$W/aar/$1/res dst=$W/res/$1 q qn
  mkdir -p "$dst"
  for q in "$src"/*/; do
    qn=$(basename "$q")
    # framework-res.apk is Android 10 (API 29): drop every -v30+ folder (values-v31 system_accent*,
    # android:windowSplashScreen*, color-v31 with android:lStar, ...). Robolectric then uses the
    # lower-API variants of those resources.
    if [[ $qn =~ -v([0-9]+)$ ]] && (( BASH_REMATCH[1] >= 30 )); then continue; fi
    cp -r "$q" "$dst/"
  done
  # Rewrite what only aapt2 understands, or what API-29 framework-res lacks, in one sed pass:
  #  - <id name="x"/> (aapt2 shorthand)              -> <item type="id" name="x"/>
  #  - <attr name="android:x" format=".."/> in styleables (constraintlayout) -> no format
  #    (aapt v1: 'Attribute "android:translationX" has already been defined')
  #  - <attr name="android:lStar"/> (API 31, androidx.core ColorStateListItem) -> local attr
  #    "android_lStar": keeps the field R.styleable.ColorStateListItem_android_lStar that
  #    core's bytecode reads, aapt just does not map it to the framework attribute
  #  - <dimen name="x">30%</dimen> (aapt v1: 'Fraction types not allowed') -> <item type="dimen">
  #  - <macro name="m">v</macro> (aapt2 macros, material >= 1.9): drop, and inline @macro/m
  local sedf=$W/$name.sed
  cat > "$sedf" <<'SED'
s|<id name="\([^"]*\)"/>|<item type="id" name="\1"/>|g
s|<attr format="[^"]*" name="\(android:[^"]*\)"|<attr name="\1"|g
s|<attr name="\(android:[^"]*\)" format="[^"]*"|<attr name="\1"|g
s|<attr name="android:lStar"/>|<attr name="android_lStar" format="float"/>|g
s|<dimen name="\([^"]*\)">\([^<]*%\)</dimen>|<item name="\1" type="dimen">\2</item>|g
/<macro name=/d
SED
  grep -h '<macro name=' "$dst"/values*/*.xml 2>/dev/null \
    | sed -n 's|.*<macro name="\([^"]*\)">\([^<|]*\)</macro>.*|s\|@macro/\1\\b\|\2\|g|p' >> "$sedf" || true
  find "$dst" -name '*.xml' -exec sed -i -f "$sedf" {} +
  #  - layouts that reference an id declared further down (aapt2 allows it, aapt v1 does not):
  #    "@id/x" -> "@+id/x" in every non-values XML file
  find "$dst" -path '*/values*' -prune -o -name '*.xml' -exec sed -i 's|"@id/|"@+id/|g' {} +
}

for aar in "$OUT"/aars/main/*.aar; do
  unpack "$aar" "$OUT/classes"
  name=$(basename "$aar" .aar)
  if [ -d "$W/aar/$name/res" ] && [ -n "$(ls -A "$W/aar/$name/res")" ]; then
    filter_res "$name"
    res_args+=(-S "$W/res/$name")
  fi
  if [ -d "$W/aar/$name/assets" ] && [ -n "$(ls -A "$W/aar/$name/assets")" ]; then
    asset_args+=(-A "$W/aar/$name/assets")
  fi
  # an R class is needed for every library that has resources (R.txt not empty)
  if [ -s "$W/aar/$name/R.txt" ]; then
    pkg=$(sed -n '/package="/{s/.*package="\([^"]*\)".*/\1/p;q}' "$W/aar/$name/AndroidManifest.xml")
    [ -n "$pkg" ] && packages+=("$pkg")
  fi
done

# test-only AARs (aars/test: copy-dependencies with excludeScope=runtime): classes only
for aar in "$OUT"/aars/test/*.aar; do
  [ -e "$OUT/aars/main/$(basename "$aar")" ] && continue
  unpack "$aar" "$OUT/test-classes"
done

extra=$(IFS=:; echo "${packages[*]}")

# -S order: on a name clash the first -S wins (checked: an app string overrides appcompat's), so
# the app's res (and the stand-in's generated string) come first; the AARs' res are overlays (--auto-add-overlay adds what is new in them).
# Same-name <declare-styleable>s (SearchView in appcompat and material) are merged, not replaced.
set -x
"$AAPT" package -f -m --auto-add-overlay \
  -M "$MANIFEST" \
  -I "$FRAMEWORK_RES" \
  -S "$APP_RES" -S "$STUB_RES" "${res_args[@]}" \
  "${asset_args[@]}" \
  --extra-packages "$extra" \
  -J "$GEN" \
  -F "$W/resources.ap_"
