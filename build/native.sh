#!/usr/bin/env bash
# Builds MyNActivity's native library (src/main/cpp) for this machine with gcc against Debian's
# NDK headers, linked against the libandroid stand-in from stubs/native, into target/native.
# Usage: build/native.sh <java.home>
set -euo pipefail
cd "$(dirname "$0")/.."
java_home="$1"
out=target/native
mkdir -p "$out"
flags=(-shared -fPIC -O2 -Wall -D_GNU_SOURCE -I"$java_home/include" -I"$java_home/include/linux"
       -Istubs/include -I/usr/include/android)
gcc "${flags[@]}" -Wl,-soname,libandroid.so -o "$out/libandroid.so" stubs/native/android.c -lpthread -ldl
gcc "${flags[@]}" -o "$out/libmain.so" src/main/cpp/main.c -L"$out" -landroid -lpthread -Wl,--no-undefined
