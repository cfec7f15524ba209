#!/usr/bin/env bash
# Run by Maven in generate-sources (see pom.xml, aars-and-aapt). Needs: aapt, android-framework-res
# (Debian packages), and unzip (else the JDK's jar, slower).
#  1. unpacks each AAR listed in target/aar/main.txt and target/aar/test.txt (written by
#     dependency:build-classpath, in Maven's resolution order) to target/aar/{main,test}/<name>/
#  2. extracts each AAR's classes.jar (and libs/*.jar) into target/classes (main) or
#     target/test-classes (test-only AARs), so kotlinc, javac and surefire see them
#  3. patches three AAPT2-only forms in the AARs' values*.xml that aapt v1 rejects (see below)
#  4. aapt: app res + main AARs' res -> target/generated-sources/r/**/R.java for the app package and
#     every AAR package that has res/ or a non-empty R.txt; target/<package>.ap_ (manifest, resources.arsc, res, assets)
# Usage: android-res.sh BASEDIR BUILD_DIR APP_PACKAGE
set -euo pipefail
base=$1 build=$2 app_pkg=$3
framework=/usr/share/android-framework-res/framework-res.apk
command -v aapt >/dev/null && [ -f "$framework" ] || {
  echo "android-res.sh: needs aapt and $framework: apt-get install aapt android-framework-res" >&2; exit 1; }

extract() { # ZIP DEST
  mkdir -p "$2"
  if command -v unzip >/dev/null; then unzip -q -o "$1" -d "$2"; else (cd "$2" && jar xf "$1"); fi
}

unpack_aars() { # LIST-FILE AAR-DIR CLASSES-DIR
  local list=$1 dir=$2 classes=$3 aar name
  rm -rf "$dir"; mkdir -p "$dir" "$classes"
  : > "$dir.order"
  [ -s "$list" ] || return 0
  # (the list has no final newline: "|| [ -n ... ]" keeps its last entry)
  tr ':' '\n' < "$list" | while IFS= read -r aar || [ -n "$aar" ]; do
    [ -n "$aar" ] || continue
    name=$(basename "$aar" .aar)                       # artifactId-version
    extract "$aar" "$dir/$name"
    for jar in "$dir/$name/classes.jar" "$dir/$name"/libs/*.jar; do
      # all of it, META-INF too: kotlinc finds an AAR's top-level functions (core-ktx...) through
      # its META-INF/*.kotlin_module
      [ -f "$jar" ] && extract "$jar" "$classes"
    done
    echo "$name" >> "$dir.order"
  done
}

unpack_aars "$build/aar/main.txt" "$build/aar/main" "$build/classes"
unpack_aars "$build/aar/test.txt" "$build/aar/test" "$build/test-classes"

gen=$build/generated-sources/r
rm -rf "$gen"; mkdir -p "$gen"
res_args=(-S "$base/src/main/res")       # first -S wins: the app overrides its libraries
extra=()
while read -r name; do
  d=$build/aar/main/$name
  has_res=; [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ] && has_res=1
  if [ -n "$has_res" ]; then
    # aapt v1 reads AAPT2-era values.xml with two differences: it wants <item type="id"> for <id>,
    # and no format= on a framework attr named in a declare-styleable (constraintlayout does that)
    find "$d/res" -path '*/values*' -name '*.xml' -exec sed -i -E \
      -e 's#<id name="([^"]+)"[[:space:]]*/>#<item type="id" name="\1"/>#g' \
      -e 's#<attr format="[^"]*" name="(android:[^"]+)"#<attr name="\1"#g' \
      -e 's#<attr name="(android:[^"]+)" format="[^"]*"#<attr name="\1"#g' {} +
    # aapt v1 wants an id named before it is used in a layout: a forward @id/x becomes @+id/x
    find "$d/res" -path '*/layout*' -name '*.xml' -exec sed -i -e 's#"@id/#"@+id/#g' {} +
    res_args+=(-S "$d/res")
  fi
  # an R class for every AAR whose classes use one: it has res/ or a non-empty R.txt
  if [ -n "$has_res" ] || [ -s "$d/R.txt" ]; then
    extra+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done < "$build/aar/main.order"
# extra R packages: the app's own library packages whose code imports an R of their own
extra+=(com.obvatro.heromts)
extra+=(com.tnkfactory.ad)
extra+=(com.alnolia.dorvelix)
assets=()
[ -d "$base/src/main/assets" ] && assets=(-A "$base/src/main/assets")

IFS=:; extra_list="${extra[*]}"; unset IFS
aapt package -f -m --auto-add-overlay \
  -M "$base/src/main/AndroidManifest.xml" \
  "${res_args[@]}" "${assets[@]}" \
  -I "$framework" \
  -J "$gen" \
  --custom-package "$app_pkg" \
  --extra-packages "$extra_list" \
  --output-text-symbols "$build" \
  -F "$build/$app_pkg.ap_"
echo "android-res.sh: R.java for $app_pkg + ${#extra[@]} AAR packages; $build/$app_pkg.ap_"
