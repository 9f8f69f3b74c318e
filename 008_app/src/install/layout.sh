#!/bin/bash
# Lays out the solar server installation in $1 from the jars in $2 (Maven's copy-dependencies)
# and the program's jar $3 of version $4: startup.jar (the platform), plugins/<id>_<version>/ with
# <id>.jar and plugin.xml, the files of src/install/root, and the compiled web app $5 as webapp/war.
set -e
here=$(cd "$(dirname "$0")" && pwd)
out=$1
rm -rf "$out"
mkdir -p "$out/plugins"
place()
{
    local jar=$1 id=$2 version=$3
    if [ "$id" = de.bramezo.trizia ]; then
        cp "$jar" "$out/startup.jar"
        return
    fi
    local dir="$out/plugins/${id}_$version"
    mkdir -p "$dir"
    cp "$jar" "$dir/$id.jar"
    if [ -f "$here/plugins/$id.xml" ]; then
        cp "$here/plugins/$id.xml" "$dir/plugin.xml"
    else
        printf '<plugin id="%s" version="%s">\n  <classpath><pathelement value="%s.jar"/></classpath>\n</plugin>\n' "$id" "$version" "$id" > "$dir/plugin.xml"
    fi
}
for jar in "$2"/*.jar; do
    name=$(basename "$jar" .jar)
    place "$jar" "${name%-*}" "${name##*-}"
done
place "$3" "$(basename "$3" .jar)" "$4"
cp -r "$here/root/." "$out/"
mkdir -p "$out/webapp"
cp -r "$5" "$out/webapp/war"
