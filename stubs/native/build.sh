#!/bin/sh
# Builds the native stand-ins (see each .c file's top) into target/native, where the tests'
# java.library.path points; aapt.sh then puts libcsfun.so into the assets.
set -e
[ -n "$JAVA_HOME" ] || JAVA_HOME=$(dirname "$(dirname "$(readlink -f "$(which javac)")")")
mkdir -p target/native
for name in RtrmDump kasscreenrecordclient csfun; do
  gcc -shared -fPIC -O2 -I"$JAVA_HOME/include" -I"$JAVA_HOME/include/linux" \
      -o target/native/lib$name.so stubs/native/$name.c -lpthread
done
