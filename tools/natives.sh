#!/usr/bin/env bash
# Run by Maven in generate-sources (see pom.xml). Builds the C stand-ins of the missing native libraries:
# each folder stubs/native/<name>/ (its *.c files) becomes <out>/lib<name>.so, compiled by gcc against the
# JDK's JNI headers. Usage: natives.sh STUBS_DIR OUT_DIR
set -euo pipefail
stubs=$1 out=$2
mkdir -p "$out"
[ -d "$stubs/native" ] || exit 0
jdk=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")
for dir in "$stubs"/native/*/; do
  name=$(basename "$dir")
  so=$out/lib$name.so
  srcs=("$dir"*.c)
  [ -e "${srcs[0]}" ] || continue
  newer=$(find "$dir" -newer "$so" -name '*.[ch]' 2>/dev/null | head -1 || true)
  [ -f "$so" ] && [ -z "$newer" ] && continue
  gcc -shared -fPIC -O2 -I"$jdk/include" -I"$jdk/include/linux" -o "$so" "${srcs[@]}"
done
