#!/usr/bin/env bash
# Android glue for the Maven build, run by exec-maven-plugin at generate-sources
# (after maven-dependency-plugin has copied the AAR dependencies to target/aar):
#   1. puts each AAR's classes.jar (and libs/*.jar) into target/classes
#      (test-scope AARs into target/test-classes), where compilers and
#      Surefire see them;
#   2. runs aapt over the app's res/ and every main AAR's res/ to make R.java
#      (app package + --extra-packages copies) and the resource APK;
#   3. writes com/android/tools/test_config.properties for Robolectric.
# Usage: android-res.sh BASEDIR BUILDDIR RPACKAGE EXTRA_PACKAGES(colon-separated)
set -euo pipefail
base=$1 build=$2 rpkg=$3 extra=${4:-}

FRAMEWORK_RES=/usr/share/android-framework-res/framework-res.apk
if ! command -v aapt >/dev/null 2>&1 || [ ! -f "$FRAMEWORK_RES" ]; then
  if [ "$(id -u)" = 0 ]; then
    echo "android-res.sh: installing aapt and android-framework-res (Debian)" >&2
    export DEBIAN_FRONTEND=noninteractive
    apt-get install -y -q aapt android-framework-res >&2 \
      || { apt-get update -q >&2 && apt-get install -y -q aapt android-framework-res >&2; }
  else
    echo "android-res.sh: need 'aapt' and $FRAMEWORK_RES: apt-get install aapt android-framework-res" >&2
    exit 1
  fi
fi

aar=$build/aar
gen=$build/generated-sources/aapt
out=$build/android
rm -rf "$gen" "$out"
mkdir -p "$gen" "$out" "$build/classes" "$build/test-classes/com/android/tools"

# 1. classes of the AARs
unjar() { # unjar DEST JAR...
  local dest=$1; shift
  for j in "$@"; do [ -f "$j" ] && (cd "$dest" && jar xf "$j"); done
  return 0
}
res_args=() pkgs=()
# explode each copied .aar (a zip) into a folder of the same name;
# test/ holds all scopes: keep there only the test-only AARs
for f in "$aar"/test/*.aar; do
  if [ -f "$aar/main/${f##*/}" ]; then rm -f "$f"; fi
done
for f in "$aar"/main/*.aar "$aar"/test/*.aar; do
  [ -f "$f" ] || continue
  rm -rf "${f%.aar}"; mkdir -p "${f%.aar}"
  (cd "${f%.aar}" && jar xf "$f")
done
# aapt (v1) does not know aapt2's short <id name="x"/>: write it the long way
for v in "$aar"/main/*/res/values*/*.xml; do
  [ -f "$v" ] && sed -i -E 's#<id name="([^"]*)"[[:space:]]*/>#<item type="id" name="\1"/>#g' "$v"
done
for d in "$aar"/main/*/; do
  d=${d%/}
  unjar "$build/classes" "$d/classes.jar" "$d"/libs/*.jar
  if [ -d "$d/res" ]; then res_args+=(-S "$d/res"); fi
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -n1)
  if [ -n "$p" ] && [ "$p" != "$rpkg" ]; then pkgs+=("$p"); fi
done
for d in "$aar"/test/*/; do
  [ -d "$d" ] && unjar "$build/test-classes" "${d%/}/classes.jar" "${d%/}"/libs/*.jar
done
rm -f "$build/classes/META-INF/MANIFEST.MF" "$build/test-classes/META-INF/MANIFEST.MF"

# 2. R.java + resource APK (app res first: the first -S wins)
extra_all=$(printf '%s\n' ${extra//:/ } "${pkgs[@]}" | sort -u | paste -sd:)
assets=()
[ -d "$base/src/main/assets" ] && assets=(-A "$base/src/main/assets")
aapt package -f -m --auto-add-overlay --no-crunch \
  -M "$base/src/main/AndroidManifest.xml" \
  -S "$base/src/main/res" "${res_args[@]}" "${assets[@]}" \
  -I "$FRAMEWORK_RES" \
  --custom-package "$rpkg" --extra-packages "$extra_all" \
  -J "$gen" -F "$out/resources.ap_"

# 3. Robolectric's build-system config (read by DefaultManifestFactory)
cat > "$build/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$out/resources.ap_
android_custom_package=$rpkg
PROPS
