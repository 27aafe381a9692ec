#!/bin/bash
# Builds the plug-ins and the stand-in bundles, lays them out with Eclipse 4.37 as an install under
# target/eclipse, puts the stand-in programs of stubs/mpd on the PATH and starts the IDE.
# usage: ./ide.sh [--no-build] [WORKSPACE [more bundle folders or jars...]]   (IDE_INSTALL: where to lay it out)
set -e
cd "$(dirname "$0")"
ROOT=$PWD
if [ "$1" = --no-build ]; then shift; else mvn -B -q package -DskipTests; fi
WS=${1:-$ROOT/target/workspace}
shift || true
mkdir -p target
if [ ! -d target/eclipse-deps ] || [ pom.xml -nt target/eclipse-deps ]; then
  rm -rf target/eclipse-deps
  mvn -B -q -N org.apache.maven.plugins:maven-dependency-plugin:3.6.1:copy-dependencies \
    -DoutputDirectory=target/eclipse-deps -DincludeScope=provided
fi
INSTALL=${IDE_INSTALL:-$ROOT/target/eclipse}
rm -rf "$INSTALL"
python3 eclipse/layout.py target/eclipse-deps "$INSTALL" [0-9]*/target/*.jar stubs/*/target/*.jar "$@" > "$INSTALL.log"
export PATH=$ROOT/stubs/mpd/bin:$PATH
exec eclipse/launch.sh "$INSTALL" "$WS"
