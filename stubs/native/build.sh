#!/bin/sh
# Builds the stand-in native library libffmpegutils.so (ffmpegutils.c) into OUTDIR for this machine.
# Needs gcc, a JDK, and the Debian packages libmpg123-dev and libopencore-amrnb-dev.
# usage: stubs/native/build.sh OUTDIR
set -e
[ -n "$1" ] || { echo "usage: $0 OUTDIR" >&2; exit 2; }
dir=$(cd "$(dirname "$0")" && pwd)
jdk=$(dirname "$(dirname "$(readlink -f "$(which javac)")")")
mkdir -p "$1"
gcc -shared -fPIC -O2 -Wall -I"$jdk/include" -I"$jdk/include/linux" \
    -o "$1/libffmpegutils.so" "$dir/ffmpegutils.c" -lmpg123 -lopencore-amrnb
