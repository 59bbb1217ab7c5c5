#!/usr/bin/env bash
# Compiles src/main/res with the AARs' res into target/perjoda.ap_ and the R classes (Debian's aapt 1), puts each
# AAR's classes on the class path, and tells Robolectric where the resource package, manifest and assets are.
set -euo pipefail
cd "$(dirname "$0")/.."
T=target
rm -rf $T/aar $T/libres $T/generated-sources/r
mkdir -p $T/aar $T/libres $T/generated-sources/r $T/classes $T/test-classes/com/android/tools
res=(); pkgs=()
for file in $T/aars/*.aar; do
    name=$(basename "$file" .aar)
    aar=$T/aar/$name
    unzip -qo "$file" -d "$aar"
    if [ "$name" = monitor ]; then unzip -qo "$aar/classes.jar" -d $T/test-classes; continue; fi
    [ -f "$aar/classes.jar" ] && unzip -qo "$aar/classes.jar" -d $T/classes
    pkg=$(grep -o 'package="[^"]*"' "$aar/AndroidManifest.xml" | cut -d'"' -f2)
    [ "$pkg" != androidx.viewpager ] && pkgs+=("$pkg")
    [ -d "$aar/res" ] && cp -r "$aar/res" $T/libres/$name && res+=(-S $T/libres/$name)
done
# aapt 1 reads API 29's framework and an older resource syntax: rewrite the copies of the libraries' res
find $T/libres -mindepth 2 -maxdepth 2 -type d -regextype posix-extended -regex '.*-v(3[0-9]|[4-9][0-9])' -exec rm -rf {} +
find $T/libres -path '*/values*/*.xml' -exec perl -0pi -e '
    s/<id name="([^"]+)"\s*\/>/<item name="$1" type="id"\/>/g;
    s/<attr name="android:lStar"\s*\/>/<attr name="android_lStar" format="float"\/>/g;
    s/(<attr name="android:[^"]+")\s+format="[^"]*"/$1/g;
    s/<attr format="[^"]*" (name="android:[^"]+")/<attr $1/g;
    s/<dimen name="m3_fab_corner_size">30%<\/dimen>/<item name="m3_fab_corner_size" type="dimen" format="fraction">30%<\/item>/g;
' {} +
find $T/libres -path '*/layout*/*.xml' -exec perl -pi -e 's/"\@id\//"\@+id\//g' {} +
for lib in $T/libres/*; do
    files=$(grep -rl '<macro ' "$lib" || true)
    [ -z "$files" ] && continue
    perl -0 -e '
        my %m; for my $f (@ARGV) { open my $h, "<", $f; local $/; my $t = <$h>; $m{$1} = $2 while $t =~ /<macro name="([^"]+)">([^<]*)<\/macro>/g; }
        for my $f (split /\n/, `grep -rl "\@macro/" '"$lib"'`, -1) { next unless $f; open my $h, "<", $f; local $/; my $t = <$h>; close $h;
            $t =~ s/\@macro\/([A-Za-z0-9_.]+)/$m{$1}/g; open $h, ">", $f; print $h $t; }
        for my $f (@ARGV) { open my $h, "<", $f; local $/; my $t = <$h>; close $h; $t =~ s/\s*<macro name="[^"]+">[^<]*<\/macro>//g; open $h, ">", $f; print $h $t; }
    ' $files
done
assets=(); [ -d src/main/assets ] && assets=(-A src/main/assets)
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" "${assets[@]}" \
    -I /usr/share/android-framework-res/framework-res.apk -J $T/generated-sources/r -F $T/perjoda.ap_ \
    --extra-packages "$(printf '%s\n' "${pkgs[@]}" | sort -u | paste -sd:)"
# Classes compiled against other resource ids must be compiled again (javac inlines R's constants)
ids=$(cat $(find $T/generated-sources/r -name R.java | sort) | md5sum)
[ "$ids" = "$(cat $T/r.md5 2>/dev/null)" ] || rm -rf $T/classes/com/example $T/test-classes/com/example
echo "$ids" > $T/r.md5
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_resource_apk=$PWD/$T/perjoda.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
PROPS
