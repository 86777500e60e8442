#!/usr/bin/env bash
# Turns the AARs that maven-dependency-plugin copied into target/aars/{main,test}
# into something javac/kotlinc/surefire/aapt can use:
#   1. jetifies pre-androidx AARs (android.support.* -> androidx.*)
#   2. unpacks classes.jar + libs/*.jar of main AARs into target/classes,
#      of test-only AARs into target/test-classes
#   3. runs aapt over src/main/res + every AAR's res/ -> R.java (app + library packages)
#      and target/app.ap_ (resources.arsc + compiled xml + binary manifest)
#   4. writes com/android/tools/test_config.properties for Robolectric
# Usage: build-aars.sh <basedir> <build-dir>; env JETIFIER_CP = classpath of jetifier-processor
set -euo pipefail
BASEDIR=$(cd "$1" && pwd)
TARGET=$2
mkdir -p "$TARGET"; TARGET=$(cd "$TARGET" && pwd)
FRAMEWORK_RES=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
AAPT=${AAPT:-aapt}
MANIFEST=$BASEDIR/src/main/AndroidManifest.xml
APP_RES=$BASEDIR/src/main/res
APP_ASSETS=$BASEDIR/src/main/assets
WORK=$TARGET/aar-work
GEN=$TARGET/generated-sources/r
APK=$TARGET/app.ap_

command -v "$AAPT" >/dev/null || { echo "aapt not found: apt-get install -y aapt android-framework-res" >&2; exit 1; }
[ -f "$FRAMEWORK_RES" ] || { echo "missing $FRAMEWORK_RES: apt-get install -y android-framework-res" >&2; exit 1; }

# --- 0. up-to-date check: same inputs and the outputs still there -> nothing to do
#     (keeps R.java timestamps, so javac can skip on a second run). The AARs are re-copied
#     on every build (clean-aars), so they count by name and size, not by time.
stamp=$( { cd "$BASEDIR" && find src/main/res src/main/AndroidManifest.xml android/build-aars.sh android/Jetify.java $( [ -d src/main/assets ] && echo src/main/assets ) -type f -printf '%p %s %T@\n';
           find "$TARGET/aars" -type f -printf '%p %s\n' 2>/dev/null; } | sort | md5sum | cut -d' ' -f1)
CFG=$TARGET/test-classes/com/android/tools/test_config.properties
if [ -f "$APK" ] && [ -d "$GEN" ] && [ -f "$CFG" ] &&
   [ "$(cat "$TARGET/classes/META-INF/aar-deps.stamp" 2>/dev/null)" = "$stamp" ] &&
   [ "$(cat "$TARGET/test-classes/META-INF/aar-deps.stamp" 2>/dev/null)" = "$stamp" ]; then
  echo "build-aars: up to date"
  exit 0
fi

# Something changed: start over. target/classes and target/test-classes go too, so that classes of an
# AAR dropped from the POM do not linger there (this runs in generate-sources, before resources and compilers)
rm -rf "$WORK" "$GEN" "$TARGET/classes" "$TARGET/test-classes"
mkdir -p "$WORK/jetified" "$GEN" "$TARGET/classes/META-INF" "$TARGET/test-classes/META-INF"

# --- 1. jetify pre-androidx AARs (file names carry the groupId: copy-dependencies prependGroupId=true)
jet_args=()
for aar in "$TARGET"/aars/main/*.aar; do
  name=$(basename "$aar")
  case "$name" in
    androidx.*|com.google.android.material.*) ;;
    *) jet_args+=("$aar" "$WORK/jetified/$name") ;;
  esac
done
if [ ${#jet_args[@]} -gt 0 ]; then
  : "${JETIFIER_CP:?JETIFIER_CP must be set}"
  java -cp "$JETIFIER_CP" "$BASEDIR/android/Jetify.java" "${jet_args[@]}"
fi

# --- 2. unpack
res_args=()
packages=()
unpack() { # $1 = aar, $2 = classes dir
  local aar=$1 dest=$2 name dir
  name=$(basename "$aar" .aar)
  [ -f "$WORK/jetified/$name.aar" ] && aar=$WORK/jetified/$name.aar
  dir=$WORK/$name
  mkdir -p "$dir"
  unzip -q -o "$aar" -d "$dir"
  for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
    [ -f "$jar" ] || continue
    unzip -q -o "$jar" -d "$dest"
  done
  rm -f "$dest"/META-INF/MANIFEST.MF "$dest"/META-INF/*.SF "$dest"/META-INF/*.RSA "$dest"/META-INF/*.DSA "$dest"/module-info.class
  if [ -d "$dir/res" ] && [ -n "$(find "$dir/res" -type f | head -1)" ]; then
    # aapt1 knows no <id name="x"/> shorthand (newer AARs use it): spell it <item type="id" .../>
    find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i -E 's#<id name="([^"]*)"( */>|></id>)#<item type="id" name="\1"/>#g' {} +
    res_args+=(-S "$dir/res")
  fi
  # an AAR's classes use <its package>.R for its own and its dependencies' resources,
  # even when it has no res/ of its own: give every AAR with a non-empty R.txt an R class
  if [ -s "$dir/R.txt" ]; then
    local pkg
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
    [ -n "$pkg" ] && packages+=("$pkg")
  fi
}
for aar in "$TARGET"/aars/main/*.aar; do unpack "$aar" "$TARGET/classes"; done
for aar in "$TARGET"/aars/test/*.aar; do [ -f "$aar" ] && unpack "$aar" "$TARGET/test-classes"; done

# --- 2b. UMeng's jar was made for dex: its Java 7 class files lack the stack map frames the JVM's
#     verifier requires. Marked as Java 6 class files (which need none), they verify by type inference.
for jar in "$TARGET"/aars/frameless/*.jar; do
  [ -f "$jar" ] || continue
  dir=$WORK/frameless/$(basename "$jar" .jar)
  mkdir -p "$dir"
  unzip -q -o "$jar" -d "$dir"
  find "$dir" -name '*.class' | while read -r class; do
    if [ "$(od -An -tu1 -j7 -N1 "$class" | tr -d ' ')" = 51 ]; then
      printf '\062' | dd of="$class" bs=1 seek=7 count=1 conv=notrunc status=none
    fi
  done
  rm -rf "$dir/META-INF"
  cp -r "$dir"/. "$TARGET/classes/"
done

# --- 3. aapt: R.java for the app + every library package with resources, and the resource apk
# R classes the code names for libraries that no registry serves (their stand-ins are in stubs/)
packages+=(androidx.emoji com.wang.avi)
extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd: -)
asset_args=()
[ -d "$APP_ASSETS" ] && asset_args=(-A "$APP_ASSETS")
for d in "$WORK"/*/assets; do [ -d "$d" ] && asset_args+=(-A "$d"); done
"$AAPT" package -f -m --auto-add-overlay --no-version-vectors \
  -M "$MANIFEST" \
  -S "$APP_RES" "${res_args[@]}" \
  "${asset_args[@]}" \
  -I "$FRAMEWORK_RES" \
  -J "$GEN" \
  --extra-packages "$extra" \
  -F "$APK"
# the first commit holds its own com.obroro.fendebex.Manifest class
rm -f "$GEN/com/obroro/fendebex/Manifest.java"

# --- 4. Robolectric build-system API config (read from the test class path)
mkdir -p "$(dirname "$CFG")"
{
  echo "android_merged_manifest=$MANIFEST"
  echo "android_resource_apk=$APK"
  echo "android_custom_package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$MANIFEST" | head -1)"
} > "$CFG"
echo "$stamp" > "$TARGET/classes/META-INF/aar-deps.stamp"
echo "$stamp" > "$TARGET/test-classes/META-INF/aar-deps.stamp"
echo "build-aars: R.java for the app + ${#packages[@]} library packages in $GEN; resources in $APK"
