#!/bin/bash
# Android resources without Gradle/SDK: unpack the AARs that dependency:copy put in target/aar-files (main) and
# target/aar-test-files (test), put their classes on the class path dirs, compile app res + every AAR res with
# Debian's aapt (v1) against the API 29 framework-res.apk, write R.java for the app and every library package,
# javac them into CLASSES_DIR, and package the resource APK TARGET/resources.ap_ that Robolectric loads.
# rxlifecycle2's and SmartRefreshLayout's AARs are built on the old support library: their classes.jar is remapped to androidx names
# (what Jetifier does in a Gradle build) by tools/Jetify.java, found on JETIFY_CLASSPATH.
# usage: android-res.sh BASEDIR TARGETDIR CLASSES_DIR TEST_CLASSES_DIR JETIFY_CLASSPATH
# needs: aapt android-framework-res unzip perl (Debian), java and javac (JDK)
set -euo pipefail
B=$1; T=$2; CLS=$3; TCLS=$4; JCP=$5
FW=/usr/share/android-framework-res/framework-res.apk
MANIFEST="$B/src/main/AndroidManifest.xml"
rm -rf "$T/aar" "$T/app" "$T/r-src" "$T/resources.ap_"; mkdir -p "$T/aar" "$T/app" "$T/r-src" "$CLS" "$TCLS"

# 1. unpack AARs; classes (classes.jar + libs/*.jar, incl. META-INF/*.kotlin_module) go straight into the class dirs
S=(); PKGS=()
for f in "$T"/aar-files/*.aar "$T"/aar-test-files/*.aar; do
  [ -f "$f" ] || continue
  d="$T/aar/$(basename "$f" .aar)"; mkdir -p "$d"; unzip -qo "$f" -d "$d"
  out=$CLS; case "$f" in */aar-test-files/*) out=$TCLS;; esac
  case "$f" in */rxlifecycle-android-*|*/rxlifecycle-components-*|*/refresh-*)
    java -cp "$JCP" Jetify "$d/classes.jar" "$d/jetified.jar" >/dev/null; mv "$d/jetified.jar" "$d/classes.jar";; esac
  for j in "$d"/classes.jar "$d"/libs/*.jar; do [ -f "$j" ] && unzip -qo "$j" -d "$out"; done
  if [ -d "$d/res" ] && [ -n "$(ls -A "$d/res")" ]; then
    S+=(-S "$d/res")
    PKGS+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done

# 2. the app's own res, copied
cp -r "$B/src/main/res" "$T/app/res"

# 3. rewrite aapt2-isms that aapt v1 rejects (in the copies under target/ only)
ROOTS=("$T/aar" "$T/app")
find "${ROOTS[@]}" -path '*/res/values*' -name '*.xml' -print0 | xargs -0 -r sed -i -E \
  -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
  -e 's#<attr format="[^"]*" name="(android:[^"]*)"\s*/>#<attr name="\1"/>#g' \
  -e 's#<attr name="(android:[^"]*)" format="[^"]*"\s*/>#<attr name="\1"/>#g' \
  -e 's#<dimen name="([^"]*)">([0-9.]+%)</dimen>#<item name="\1" type="dimen" format="fraction">\2</item>#g' \
  -e 's#<attr name="android:lStar"\s*/>#<attr name="android_lStar" format="float"/>#g'
#    forward @id/ references (aapt2 collects ids first; aapt v1 needs @+id/)
find "${ROOTS[@]}" -path '*/res/*' ! -path '*/res/values*' -name '*.xml' -print0 | xargs -0 -r sed -i 's#="@id/#="@+id/#g'
#    resources for API > 29 use framework symbols that the API 29 framework-res.apk lacks: drop those qualifier dirs
find "${ROOTS[@]}" -path '*/res/*' -type d -regextype posix-extended -regex '.*-v(3[0-9]|[4-9][0-9])(-.*)?$' -prune -exec rm -rf {} +
#    aapt2 <macro> resources (material >= 1.8): inline them
for v in "$T"/aar/*/res/values/values.xml; do
  grep -q '<macro ' "$v" || continue
  perl -0777 -e '
    my ($vals, @files) = @ARGV; open my $fh, "<", $vals or die; my $x = <$fh>; close $fh;
    my %m; $m{$1} = $2 while $x =~ /<macro name="([^"]+)">([^<]*)<\/macro>/g;
    for my $f (@files) { open my $in, "<", $f or die; my $s = <$in>; close $in;
      my $n = $s; $n =~ s/\s*<macro name="[^"]+">[^<]*<\/macro>//g if $f eq $vals;
      1 while $n =~ s/\@macro\/(\w+)/exists $m{$1} ? $m{$1} : die "unknown macro $1\n"/ge;
      if ($n ne $s) { open my $out, ">", $f or die; print $out $n; close $out } }' \
    "$v" $(grep -rl '@macro/\|<macro ' "$(dirname "$(dirname "$v")")")
done

# 4. aapt: one resource table, R.java for the app package and (same ids) for every library package
EXTRA=$(IFS=:; echo "${PKGS[*]}")
aapt package -f -m --auto-add-overlay -M "$MANIFEST" -S "$T/app/res" "${S[@]}" -I "$FW" \
  -J "$T/r-src" --extra-packages "$EXTRA" -F "$T/resources.ap_" > "$T/aapt.log" 2>&1 \
  || { grep -v 'libpng warning' "$T/aapt.log" >&2; exit 1; }
find "$T/r-src" -name R.java > "$T/r-src.txt"
javac -nowarn -encoding UTF-8 -d "$CLS" @"$T/r-src.txt"
