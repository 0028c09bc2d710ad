#!/bin/sh
# Runs Maven 3.9.11 (Tycho 4 needs 3.9 or newer), unpacked once from Maven Central into .mvn/.
d=$(cd "$(dirname "$0")" && pwd)/.mvn
[ -d "$d/apache-maven-3.9.11" ] || (mkdir -p "$d" && cd "$d" && mvn -q dependency:unpack -DoutputDirectory=. \
	-Dartifact=org.apache.maven:apache-maven:3.9.11:zip:bin) || exit 1
exec sh "$d/apache-maven-3.9.11/bin/mvn" "$@"
