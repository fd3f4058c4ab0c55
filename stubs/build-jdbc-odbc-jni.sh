#!/usr/bin/env bash
# Builds the stand-in for the native library jdbc_odbc_jni (stubs/jdbc_odbc_jni) against
# unixODBC (Debian: unixodbc-dev) into target/native/libjdbc_odbc_jni.so; run Java with
# -Djava.library.path=target/native to load it.
set -euo pipefail
cd "$(dirname "$0")/.."

JAVA_HOME="${JAVA_HOME:-$(dirname "$(dirname "$(readlink -f "$(command -v javac)")")")}"
mkdir -p target/native
gcc -shared -fPIC -O2 -Wall \
  -I"$JAVA_HOME/include" -I"$JAVA_HOME/include/linux" \
  stubs/jdbc_odbc_jni/jdbc_odbc_jni.c \
  -o target/native/libjdbc_odbc_jni.so -lodbc
echo "built target/native/libjdbc_odbc_jni.so"
