#!/bin/sh
# Starts the solar server in this installation folder: the platform with the newest version of
# every plugin on the class path.
cd "$(dirname "$0")"
CP=startup.jar
for id in $(ls plugins | sed 's/_[0-9.]*$//' | sort -u); do
    dir=$(ls -d plugins/${id}_* | sort -V | tail -n 1)
    CP=$CP:$dir/$id.jar
done
exec java --add-opens java.base/java.lang=ALL-UNNAMED -cp "$CP" de.bramezo.trizia.Trizia "$@"
