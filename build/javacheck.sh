#!/usr/bin/env bash
# Developer aid: javac over some Java files of the filtered tree while Kotlin still fails to compile.
# Usage: build/javacheck.sh BUILD_DIR file.java...   (paths relative to src/main/java)
# Errors on symbols that Kotlin files define are expected until kotlinc passes.
set -u
root=$(cd "$(dirname "$0")/.." && pwd)
b=$1; shift
[ -f "$b/cp.txt" ] || (cd "$root" && mvn -B -q -o -Dbuild.dir="$b" dependency:build-classpath -Dmdep.outputFile="$b/cp.txt" >/dev/null)
cp=$(tr ':' '\n' < "$b/cp.txt" | grep -v '\.aar$' | paste -sd: -)
mkdir -p "$b/javacheck"
files=(); for f in "$@"; do files+=("$b/filtered-src/$f"); done
javac -proc:none -Xmaxerrs 2000 -nowarn -d "$b/javacheck" -cp "$cp:$b/classes" \
  -sourcepath "$b/filtered-src:$root/stubs:$b/generated-sources/r" "${files[@]}" 2>&1 | grep -E "error:" | sed "s#$b/filtered-src/##"
