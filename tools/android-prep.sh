#!/usr/bin/env bash
# The Android build steps that plain Maven lacks. Run by exec-maven-plugin in generate-sources,
# after maven-dependency-plugin:build-classpath has listed the resolved AAR files:
#   target/aars-main.txt  AARs of scope compile           (path-separator separated)
#   target/aars-all.txt   AARs of scopes compile + test
#
#   1. unpack every AAR to target/aars/<name>/ and put its classes.jar (+ libs/*.jar) contents
#      into target/classes (main AARs) or target/test-classes (test-only AARs);
#   2. compile the app's res/ together with the AARs' res/ with Debian's aapt against
#      framework-res.apk into target/android/resources.ap_ (resources.arsc + binary manifest),
#      and generate R.java for com.norrorix.app and for every AAR package that ships an R.txt,
#      all with the ids of that single resource table (aapt --extra-packages);
#   3. add stub fields for R.txt entries that the merged table lacks (see below).
# The APK's manifest is src/main/AndroidManifest.xml plus src/test/android-manifest-additions.xml.
#
# usage: android-prep.sh <basedir> <build dir> <framework-res.apk>
set -euo pipefail
BASE=$1; OUT=$2; FRAMEWORK=$3
AARS=$OUT/aars                    # unpacked AARs
WORK=$OUT/android                 # aapt work dir and outputs
GEN=$OUT/generated-sources/aapt   # R.java files (added as a source root by build-helper)

command -v aapt >/dev/null || { echo "android-prep: aapt not found (apt-get install aapt android-framework-res)" >&2; exit 1; }
[ -f "$FRAMEWORK" ] || { echo "android-prep: $FRAMEWORK not found (apt-get install android-framework-res)" >&2; exit 1; }

unz() { # unz <zip> <dest dir>
  mkdir -p "$2"
  if command -v unzip >/dev/null; then unzip -qq -o "$1" -d "$2"
  else (cd "$2" && jar xf "$1"); fi
}
name_of() { # .../repository/androidx/core/core/1.15.0/core-1.15.0.aar -> core.core-1.15.0
  local v a g
  v=$(dirname "$1"); a=$(dirname "$v"); g=$(dirname "$a")
  echo "$(basename "$g").$(basename "$a")-$(basename "$v")"
}
split() { { tr ':' '\n' < "$1"; echo; } | sed '/^$/d'; }   # the last entry has no newline

# ---- 1. AARs -> classes ---------------------------------------------------------------------
mkdir -p "$AARS"
split "$OUT/aars-main.txt" > "$AARS/main.list"
split "$OUT/aars-all.txt" | grep -vxF -f "$AARS/main.list" > "$AARS/test.list" || true
declare -A KEEP=()
for scope in main test; do
  classes=$OUT/classes; [ $scope = test ] && classes=$OUT/test-classes
  mkdir -p "$classes"
  while read -r aar; do
    name=$(name_of "$aar"); dir=$AARS/$name; KEEP[$name]=1
    if [ ! -f "$dir/.unpacked" ] || [ "$aar" -nt "$dir/.unpacked" ]; then
      rm -rf "$dir"; unz "$aar" "$dir"; echo "$scope" > "$dir/.unpacked"
    fi
    if [ ! -f "$classes/.aar-$name" ]; then   # once per clean class dir
      [ -f "$dir/classes.jar" ] && unz "$dir/classes.jar" "$classes"
      for j in "$dir"/libs/*.jar; do [ -e "$j" ] && unz "$j" "$classes"; done
      touch "$classes/.aar-$name"
    fi
  done < "$AARS/$scope.list"
done
for dir in "$AARS"/*/; do   # forget AARs that are no longer dependencies
  [ -n "${KEEP[$(basename "$dir")]:-}" ] || rm -rf "$dir"
done

# ---- 2. resources -----------------------------------------------------------------------------
rm -rf "$WORK" "$GEN"; mkdir -p "$WORK/res" "$GEN"
# framework attributes known to this framework-res.apk (Debian's is Android 10, API 29)
aapt dump resources "$FRAMEWORK" | grep -oE 'android:attr/[A-Za-z0-9_]+' | sed 's|android:attr/||' | sort -u > "$WORK/framework-attrs.txt"

RES_ARGS=(-S "$BASE/src/main/res")   # first -S wins on conflicts: the app's own res
PKGS=()                             # AAR packages that get an R class
while read -r aar; do
  name=$(name_of "$aar"); dir=$AARS/$name
  if [ -s "$dir/R.txt" ]; then
    PKGS+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)")
  fi
  [ -d "$dir/res" ] || continue
  # skip res/ folders that hold only empty <resources/> files
  if [ -z "$(find "$dir/res" -type f ! -path '*/values*/*' | head -1)" ] &&
     ! grep -rqE '<(string|item|id|attr|style|declare-styleable|dimen|color|bool|integer|plurals|array|string-array|integer-array|public|drawable|fraction)[ >/]' "$dir/res"; then
    continue
  fi
  cp -r "$dir/res" "$WORK/res/$name"
  # make AAR resources (written for aapt2 and a newer framework) digestible for aapt 1 + API 29:
  #  - <id name="x"/>  ->  <item type="id" name="x"/>   (aapt 1: "Found tag id where item is expected")
  #  - drop <attr name="android:X"/> and <item name="android:X">..</item> when framework-res lacks X
  #    (core: android:lStar; core-splashscreen values-v31: android:windowSplashScreen*)
  find "$WORK/res/$name" -path '*/values*/*.xml' -print0 | xargs -0 -r perl -0777 -i -pe '
    BEGIN { open(F, "<", "'"$WORK"'/framework-attrs.txt") or die; %fw = map { ($_, 1) } split /\n/, join("", <F>); close F; }
    s{<id\s+name="([^"]+)"\s*/>}{<item type="id" name="$1"/>}g;
    s{\s*<attr\s+name="android:(\w+)"\s*/>}{ $fw{$1} ? $& : "" }ge;
    s{\s*<item\s+name="android:(\w+)"\s*>.*?</item>}{ $fw{$1} ? $& : "" }gse;'
  RES_ARGS+=(-S "$WORK/res/$name")
done < <(cat "$AARS/main.list" "$AARS/test.list")

# the manifest of the test APK: src/main/AndroidManifest.xml + src/test/android-manifest-additions.xml
# inside <application> (aapt 1 merges no manifests; the test_config.properties points Robolectric here too)
ADDITIONS=$BASE/src/test/android-manifest-additions.xml
if [ -f "$ADDITIONS" ]; then
  ADD="$ADDITIONS" perl -0777 -pe 'BEGIN { local $/; open A, "<", $ENV{ADD} or die; $a = <A>; $a =~ s/<!--.*?-->//gs; }
                                  s{</application>}{$a    </application>}' "$BASE/src/main/AndroidManifest.xml" > "$WORK/AndroidManifest.xml"
else
  cp "$BASE/src/main/AndroidManifest.xml" "$WORK/AndroidManifest.xml"
fi

# the manifest placeholder that Android's manifest merger fills in
APP_PKG=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$BASE/src/main/AndroidManifest.xml" | head -1)
sed -i "s/\${applicationId}/$APP_PKG/g" "$WORK/AndroidManifest.xml"

# BuildConfig, as Android's build writes it, from the manifest's versionName
VERSION_NAME=$(sed -n 's/.*android:versionName="\([^"]*\)".*/\1/p' "$BASE/src/main/AndroidManifest.xml" | head -1)
mkdir -p "$GEN/${APP_PKG//.//}"
cat > "$GEN/${APP_PKG//.//}/BuildConfig.java" <<JAVA
package $APP_PKG;

public final class BuildConfig {
    public static final String APPLICATION_ID = "$APP_PKG";
    public static final String VERSION_NAME = "$VERSION_NAME";
}
JAVA

ASSETS=; [ -d "$BASE/src/main/assets" ] && ASSETS=$BASE/src/main/assets
EXTRA=$(IFS=:; echo "${PKGS[*]}")
CMD=(aapt package -f -m --auto-add-overlay
  -M "$WORK/AndroidManifest.xml"
  "${RES_ARGS[@]}"
  ${ASSETS:+-A "$ASSETS"}
  -I "$FRAMEWORK"
  -J "$GEN"
  --extra-packages "$EXTRA"
  --output-text-symbols "$WORK"
  -F "$WORK/resources.ap_")
echo "android-prep: ${CMD[*]}" > "$WORK/aapt-command.txt"
"${CMD[@]}"

# ---- 3. R fields that a library expects but the merged table lacks ------------------------------
# (resources dropped above, e.g. core's ColorStateListItem_android_lStar, and autofill 1.0.0's
# stale transitive entries). They become stubs so that no library class can hit NoSuchFieldError:
# a styleable index S_android_X gets the index of S_X when that exists, the rest 0 / empty arrays.
while read -r aar; do
  dir=$AARS/$(name_of "$aar")
  [ -s "$dir/R.txt" ] || continue
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
  perl -i -e '
    my ($libR, $finalR) = @ARGV[0,1]; @ARGV = ($ARGV[2]);
    my (%have, %val, %add);
    open F, "<", $finalR or die; while (<F>) { my @f = split; $have{"$f[1] $f[2]"} = 1; $val{"$f[1] $f[2]"} = $f[3] if $f[0] eq "int"; } close F;
    open F, "<", $libR or die;
    while (<F>) {
      my ($t, $type, $name) = split; next if $have{"$type $name"};
      my $v = $t eq "int[]" ? "{ }" : "0";
      $v = $val{"styleable $1_$2"} if $type eq "styleable" && $t eq "int" && $name =~ /^(\w+?)_android_(\w+)$/ && defined $val{"styleable $1_$2"};
      push @{$add{$type}}, "        public static final $t $name = $v; // stub: not in the merged resource table\n";
    }
    close F;
    local $/; my $src = <>;
    for my $type (sort keys %add) {
      my $fields = join "", @{$add{$type}};
      $src =~ s/(public static final class $type \{\n)/$1$fields/ or $src =~ s/\}\s*\z/    public static final class $type {\n$fields    }\n}\n/;
    }
    print $src;' "$dir/R.txt" "$WORK/R.txt" "$GEN/${pkg//.//}/R.java"
done < <(cat "$AARS/main.list" "$AARS/test.list")

echo "android-prep: $(wc -l < "$AARS/main.list") main + $(wc -l < "$AARS/test.list") test AARs, ${#PKGS[@]} library R classes," \
     "$(grep -c . "$WORK/R.txt") resource symbols, $(grep -rh 'stub: not in the merged' "$GEN" | wc -l) stub fields -> $WORK/resources.ap_"
