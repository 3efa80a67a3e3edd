#!/usr/bin/env bash
# Builds the native stand-ins in stubs/ (native-lib, trackerCSRT) for this machine into target/native,
# the folder surefire puts on java.library.path.
set -euo pipefail
javaHome=$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")
out=target/native
mkdir -p "$out"
for lib in native-lib trackerCSRT; do
  gcc -shared -fPIC -O2 -I"$javaHome/include" -I"$javaHome/include/linux" \
    "stubs/$lib/$lib.c" -o "$out/lib$lib.so" -lm
done
