#!/usr/bin/env bash
# Run by the pom: unpacks the AARs' classes, gives each AAR an R class with app-range ids, and packs
# the manifest and res into target/app.apk for Robolectric.
set -euo pipefail
cd "$(dirname "$0")"
gen=target/generated-r
rm -rf "$gen" && mkdir -p "$gen" target/classes
for aar in $(sed -n 's/^[^=]*:aar=//p' target/deps.properties); do
    unzip -qo "$aar" classes.jar -d target/aar && unzip -qo target/aar/classes.jar -d target/classes
    pkg=$(unzip -p "$aar" AndroidManifest.xml | sed -n 's/.*package="\([^"]*\)".*/\1/p')
    mkdir -p "$gen/$pkg" && { unzip -p "$aar" R.txt || true; } >"$gen/$pkg/R.txt"
done
# Styleable indices keep their values; any other name gets one id, the same in every R class.
awk -v next_id=$((0x7f100000)) '
    function close_class() { if (out) { print (type ? "}" : "") "}" >out; close(out) } }
    FNR == 1 {
        close_class(); out = FILENAME; sub(/R\.txt$/, "R.java", out)
        pkg = FILENAME; sub(/\/R\.txt$/, "", pkg); sub(/.*\//, "", pkg)
        print "package " pkg "; public final class R {" >out; type = ""
    }
    $2 != type { print (type ? "}" : "") "public static final class " $2 " {" >out; type = $2 }
    $1 == "int[]" { print "public static final int[] " $3 " = " substr($0, index($0, "{")) ";" >out; next }
    {
        if ($2 != "styleable" && !(($2, $3) in id)) id[$2, $3] = next_id++
        print "public static final int " $3 " = " ($2 == "styleable" ? $4 : id[$2, $3]) ";" >out
    }
    END { close_class() }
' $(find "$gen" -name R.txt)
aapt package -f -M src/main/AndroidManifest.xml -S src/main/res -J "$gen" -F target/app.apk \
    -I /usr/share/android-framework-res/framework-res.apk
javac -nowarn -d target/classes $(find "$gen" -name R.java)
