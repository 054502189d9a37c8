#!/usr/bin/env bash
# Build step run by Maven (generate-sources): compiles the native face SDK stand-in in
# stubs/native (libmegvii and its JNI library libmegviijni) with the machine's C compiler into
# target/native, where the tests load it through java.library.path. $1 is the JDK (its JNI headers).
set -euo pipefail
root=$(cd "$(dirname "$0")/.." && pwd)
jdk=$1
src=$root/stubs/native
out=$root/target/native
mkdir -p "$out"
cc=${CC:-gcc}
"$cc" -shared -fPIC -O2 -Wall -Wl,-soname,libmegvii.so -o "$out/libmegvii.so" "$src/megvii.c"
"$cc" -shared -fPIC -O2 -Wall -I"$jdk/include" -I"$jdk/include/linux" -o "$out/libmegviijni.so" \
  "$src/megviijni.c" -L"$out" -lmegvii -Wl,-rpath,'$ORIGIN'
