#!/usr/bin/env bash
# Android steps of the Maven build (pom.xml calls this; no Android SDK here):
#   res <dir>            unpack the AARs, link resources with Debian's aapt, write R.java and the
#                        resources apk, and the test_config.properties Robolectric reads
#   compile <dir> <cp>   kotlinc (with Kotlin Android Extensions) and javac of src/main/java + stubs
#   test-compile <dir> <cp>  kotlinc of src/test/kotlin
set -euo pipefail
step=$1; B=$(realpath -m "$2"); cp=${3:-}
cd "$(dirname "$0")/.."
ROOT=$PWD
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
kotlinc() { java -Xss8m -Xmx3g -cp "$B/kotlinc/*" org.jetbrains.kotlin.cli.jvm.K2JVMCompiler "$@"; }
KOPTS="-jvm-target 17 -no-stdlib -no-reflect -Xskip-metadata-version-check -nowarn
    -Xnullability-annotations=@android.annotation:warn"

# Skips a step whose inputs have not changed since its last run in this build folder.
fresh() { [ -f "$B/$1.stamp" ] && [ -z "$(find "${@:2}" -newer "$B/$1.stamp" -type f 2>/dev/null | head -1)" ]; }

case $step in
res)
    fresh res src/main/res src/main/AndroidManifest.xml "$B/aars" pom.xml && exit 0
    rm -rf "$B/aar" "$B/aar-classes" "$B/generated-sources/r"
    mkdir -p "$B/aar" "$B/aar-classes" "$B/generated-sources/r" "$B/test-classes/com/android/tools"
    resdirs=(); packages=()
    for aar in "$B"/aars/*.aar; do
        name=$(basename "$aar" .aar); dir="$B/aar/$name"
        unzip -q -o "$aar" -d "$dir"
        for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
            [ -f "$jar" ] && unzip -q -o "$jar" -d "$B/aar-classes"
        done
        pkg=$(grep -o 'package="[^"]*"' "$dir/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
        [ -n "$pkg" ] && [ "$pkg" != com.mikhaellopez.gradientview ] && packages+=("$pkg")
        if [ -d "$dir/res" ]; then
            # aapt v1 reads neither <id name=".."/> nor format= on android: attrs in styleables.
            find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -E -i \
                -e 's#<id name="([^"]+)"\s*/>#<item type="id" name="\1"/>#g' \
                -e 's#(<attr name="android:[^"]+")\s+format="[^"]*"#\1#g' \
                -e 's#<attr format="[^"]*" name="android:#<attr name="android:#g' {} +
            resdirs+=(-S "$dir/res")
        fi
    done
    # Library layouts name ids before their declaring file is read: declare every @+id once.
    mkdir -p "$B/aar/ids/values"
    { echo '<resources>'
      grep -rhoE '@\+id/[A-Za-z0-9_.]+' src/main/res "$B"/aar/*/res 2>/dev/null | sort -u \
          | sed -E 's#@\+id/(.*)#<item type="id" name="\1"/>#'
      echo '</resources>'; } > "$B/aar/ids/values/ids.xml"
    extra=$(printf '%s\n' "${packages[@]}" | sort -u | grep -vx org.caltevik.traillink | paste -sd:)
    aapt package -f -m --auto-add-overlay --non-constant-id --no-version-vectors \
        -M src/main/AndroidManifest.xml -S src/main/res "${resdirs[@]}" -S "$B/aar/ids" \
        -I "$FRAMEWORK" -J "$B/generated-sources/r" -F "$B/resources.ap_" --extra-packages "$extra"
    touch "$B/res.stamp"
    { echo "android_merged_manifest=$ROOT/src/main/AndroidManifest.xml"
      echo "android_resource_apk=$B/resources.ap_"
      echo "android_custom_package=org.caltevik.traillink"; } > "$B/test-classes/com/android/tools/test_config.properties"
    ;;
compile)
    fresh compile src/main stubs "$B/res.stamp" && exit 0
    mkdir -p "$B/classes"
    kotlinc $KOPTS -d "$B/classes" -cp "$B/aar-classes:$cp" \
        -Xplugin="$B/kotlin-plugins/kotlin-android-extensions.jar" \
        -P "plugin:org.jetbrains.kotlin.android:package=org.caltevik.traillink" \
        -P "plugin:org.jetbrains.kotlin.android:variant=main;$ROOT/src/main/res" \
        -P "plugin:org.jetbrains.kotlin.android:features=views" \
        src/main/java stubs "$B/generated-sources/r"
    find src/main/java stubs "$B/generated-sources/r" -name '*.java' > "$B/java-sources.txt"
    javac -nowarn -encoding UTF-8 -d "$B/classes" -cp "$B/classes:$B/aar-classes:$cp" @"$B/java-sources.txt"
    touch "$B/compile.stamp"
    ;;
test-compile)
    mkdir -p "$B/test-classes"
    if [ -d src/test/kotlin ]; then
        kotlinc $KOPTS -d "$B/test-classes" -cp "$B/classes:$B/aar-classes:$cp" src/test/kotlin
    fi
    ;;
esac
