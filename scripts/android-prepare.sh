#!/bin/sh
# Makes AAR dependencies usable by a plain Maven + Robolectric build (no Gradle, no Android SDK).
#  - classes.jar (+ libs/*.jar) of every main-scope AAR -> unpacked into target/classes
#  - classes of test-only AARs (androidx.test:monitor, ...) -> target/test-classes
#  - Debian's aapt (v1) links the app's res (+ src/main/assets) and every main-scope AAR's res
#    against Android 10's framework-res.apk:
#      target/resources.ap_  binary resources + compiled manifest + assets, loaded by Robolectric
#      target/generated-sources/aapt/<app package>/R.java, plus a small R.java per AAR package
#      whose R$<type> classes extend the app's (same ids as resources.ap_)
# Usage: android-prepare.sh <basedir> <builddir>
# Needs <builddir>/aars-main.txt and <builddir>/aars-test.txt (maven-dependency-plugin build-classpath).
# Optional environment:
#   AAPT, ANDROID_FRAMEWORK_RES  tools (default: aapt on PATH, Debian's framework-res.apk)
#   DROP_RES_FROM_API=30         delete library res dirs qualified -v30 and higher (material >= 1.6)
#   LSTAR_HACK=1                 let androidx.core >= 1.7 link (android:lStar is API 31)
set -eu
BASE=$1
OUT=$2
AAPT=${AAPT:-aapt}
FRAMEWORK=${ANDROID_FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
AARS=$OUT/aars
GEN=$OUT/generated-sources/aapt
rm -rf "$AARS" "$GEN"
mkdir -p "$AARS" "$GEN" "$OUT/classes" "$OUT/test-classes"

main_list=$(tr ':' '\n' < "$OUT/aars-main.txt" | grep '\.aar$' || true)
all_list=$(tr ':' '\n' < "$OUT/aars-test.txt" | grep '\.aar$' || true)

res_args=""
pkgs=""
for aar in $all_list; do
  name=$(basename "$aar" .aar)
  dir=$AARS/$name
  mkdir -p "$dir"
  unzip -qo "$aar" -d "$dir"
  if printf '%s\n' "$main_list" | grep -qxF "$aar"; then dest=$OUT/classes; else dest=$OUT/test-classes; fi
  for jar in "$dir/classes.jar" "$dir"/libs/*.jar; do
    if [ -f "$jar" ]; then unzip -qo "$jar" -d "$dest"; fi
  done
  rm -f "$dest/META-INF/MANIFEST.MF"
  # only main-scope libraries take part in resource linking
  if [ "$dest" = "$OUT/classes" ] && [ -d "$dir/res" ]; then
    # AAR resources are written for aapt2. aapt v1 wants <item type="id"> instead of <id>, no format= on
    # android: attrs inside declare-styleable, and fractions in <item format="fraction"> not <dimen>
    find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
      -e 's#<attr format="[^"]*" name="(android:[^"]*)"#<attr name="\1"#g' \
      -e 's#<attr name="(android:[^"]*)" format="[^"]*"#<attr name="\1"#g' \
      -e 's#<dimen name="([^"]*)">([-0-9.]+%p?)</dimen>#<item name="\1" type="dimen" format="fraction">\2</item>#g' {} +
    # aapt v1 wants an id to exist before "@id/x" refers to it: "@+id/x" creates it on the spot
    find "$dir/res" -name '*.xml' ! -path '*/values*' -exec sed -i -e 's#"@id/#"@+id/#g' {} +
    if [ -n "${LSTAR_HACK:-}" ]; then
      find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i -e 's#<attr name="android:lStar"/>##g' {} +
    fi
    if [ -n "${DROP_RES_FROM_API:-}" ]; then
      for d in "$dir"/res/*-v[0-9]*; do
        api=$(printf '%s' "${d##*-v}" | tr -cd '0-9')
        if [ -n "$api" ] && [ "$api" -ge "$DROP_RES_FROM_API" ]; then rm -rf "$d"; fi
      done
    fi
    res_args="$res_args -S $dir/res"
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)
    pkgs="${pkgs:+$pkgs:}$pkg"
  fi
done

assets=""
if [ -d "$BASE/src/main/assets" ]; then assets="-A $BASE/src/main/assets"; fi
# The first -S wins on a clash, so the app's res overrides the libraries'.
# shellcheck disable=SC2086
"$AAPT" package -f -m --auto-add-overlay \
  -M "$BASE/src/main/AndroidManifest.xml" \
  -I "$FRAMEWORK" \
  -S "$BASE/src/main/res" $res_args $assets \
  -J "$GEN" \
  -F "$OUT/resources.ap_"

# Library code reads its ids from <library package>.R$<type> with getstatic. Rather than a full copy of
# R.java per library (aapt --extra-packages: ~2 MB of source each), each library R$<type> extends the
# app's R$<type>: the JVM resolves a static field through the superclass, so every package sees the
# ids that target/resources.ap_ holds.
app_pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$BASE/src/main/AndroidManifest.xml" | head -n 1)
app_r=$GEN/$(printf '%s' "$app_pkg" | tr . /)/R.java
sed -i 's/^    public static final class \([A-Za-z_]*\) {/    public static class \1 {/' "$app_r"
if [ -n "${LSTAR_HACK:-}" ]; then
  # androidx.core reads R.styleable.ColorStateListItem_android_lStar: point it at the app:lStar slot
  idx=$(sed -n 's/^ *public static final int ColorStateListItem_lStar *= *\([0-9]*\);.*/\1/p' "$app_r" | head -n 1)
  if [ -n "$idx" ]; then
    sed -i "s/^    public static class styleable {/&\n        public static final int ColorStateListItem_android_lStar = $idx;/" "$app_r"
  fi
fi
types=$(sed -n 's/^    public static class \([A-Za-z_]*\) {.*/\1/p' "$app_r")
for pkg in $(printf '%s' "$pkgs" | tr ':' ' '); do
  [ "$pkg" = "$app_pkg" ] && continue
  d=$GEN/$(printf '%s' "$pkg" | tr . /)
  mkdir -p "$d"
  {
    echo "package $pkg;"
    echo "public final class R {"
    for t in $types; do echo "  public static final class $t extends $app_pkg.R.$t {}"; done
    echo "}"
  } > "$d/R.java"
done
