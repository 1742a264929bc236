#!/usr/bin/env bash
# Developer aid: compiles the app sources (src/main/java, stubs/android, generated R) and the
# replacement server (stubs/server/java) into a temporary folder, without Maven, and prints javac's
# errors. Needs one `mvn -q -DskipTests process-test-resources` run first (class path file, AAR classes, R).
# Usage: tools/javac-check.sh [grep-pattern-for-files]
cd "$(dirname "$0")/.." || exit 2
out=$(mktemp -d)
find src/main/java stubs/android target/generated-sources/r -name '*.java' 2>/dev/null > "$out/files"
javac -nowarn -encoding UTF-8 --release 8 -Xmaxerrs 5000 -d "$out/classes" \
  -cp "target/classes:$(cat target/classpath.txt)" @"$out/files" > "$out/log" 2>&1
if [ -d stubs/server/java ]; then
  find stubs/server/java -name '*.java' > "$out/sfiles"
  javac -nowarn -encoding UTF-8 -Xmaxerrs 500 -d "$out/server" -cp "$(cat target/classpath.txt)" @"$out/sfiles" >> "$out/log" 2>&1
fi
if [ -n "${1:-}" ]; then grep -A3 -E "$1" "$out/log"; else cat "$out/log"; fi
echo "errors (all files): $(grep -c ': error:' "$out/log")"
rm -rf "$out"
