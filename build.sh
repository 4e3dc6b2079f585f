#!/usr/bin/env bash
# Builds LeadPulse with Maven. Android libraries come as AARs, which Maven can't use as they are, so
# before Maven runs this script:
#  1. resolves the dependencies; where a POM names an AAR-only artifact as a jar, it fetches the AAR
#     and puts its classes.jar into the local repository as that jar, until resolution passes;
#  2. unzips the classes of the dependencies that reach Maven as .aar files into target/classes;
#  3. packages src/main/res and every AAR's res/ with Debian's aapt: R.java for the app and for each
#     library package, the resource APK, and the test config that Robolectric reads.
# Then it runs `mvn` with the given arguments, e.g. `./build.sh test`.
set -euo pipefail
cd "$(dirname "$0")"

MVN=(mvn -B -q -Dstyle.color=never)
FRAMEWORK_RES=/usr/share/android-framework-res/framework-res.apk
OUT=target/android
evaluate() { "${MVN[@]}" help:evaluate -Dexpression="$1" -DforceStdout | sed 's/\x1b\[[0-9;]*m//g'; }
REPO=$(evaluate settings.localRepository)
mkdir -p "$OUT" target/classes

# 1. Resolve, installing each missing AAR-only artifact as a jar.
for attempt in $(seq 1 40); do
    if "${MVN[@]}" dependency:list -DincludeScope=test -DoutputAbsoluteArtifactFilename=true \
        -DoutputFile="$OUT/deps.txt" >"$OUT/resolve.log" 2>&1; then
        break
    fi
    missing=$(grep -E 'Could not find artifact|Failure to find|could not be resolved' "$OUT/resolve.log" \
        | grep -oE '[A-Za-z0-9_.-]+:[A-Za-z0-9_.-]+:jar:[A-Za-z0-9_.-]+' | grep -v '^ke\.co\.twinfusion:' | sort -u || true)
    if [ -z "$missing" ] || [ "$attempt" = 40 ]; then
        cat "$OUT/resolve.log"; exit 1
    fi
    for coord in $missing; do
        IFS=: read -r group artifact _ version <<<"$coord"
        dir="$REPO/${group//.//}/$artifact/$version"
        echo "build.sh: $group:$artifact:$version is an AAR; installing its classes as the jar"
        "${MVN[@]}" dependency:get -Dartifact="$group:$artifact:$version:aar" -Dtransitive=false >/dev/null 2>&1
        unzip -p "$dir/$artifact-$version.aar" classes.jar >"$dir/$artifact-$version.jar" || true
        rm -f "$dir/$artifact-$version.jar.lastUpdated"
        echo "$artifact-$version.jar>=" >>"$dir/_remote.repositories"
    done
done

# 2. Unpack every AAR among the dependencies: res/ and the manifest for aapt, classes where Maven
#    would put the .aar itself on the class path.
rm -rf "$OUT/aar" && mkdir -p "$OUT/aar"
aars=()
while read -r line; do
    spec=${line%% -- *}
    path=${spec##*:}
    coord=${spec%:*}
    IFS=: read -r group artifact type _ <<<"$coord"
    [ -f "$path" ] || continue
    base=$(dirname "$path")
    version=$(basename "$base")
    aar="$base/$artifact-$version.aar"
    [ -f "$aar" ] || continue
    dest="$OUT/aar/$group.$artifact"
    mkdir -p "$dest"
    unzip -q -o "$aar" 'res/*' AndroidManifest.xml -d "$dest" 2>/dev/null || true
    if [ "$type" = aar ]; then
        if unzip -l "$aar" classes.jar >/dev/null 2>&1; then
            unzip -p "$aar" classes.jar >"$dest/classes.jar"
            unzip -q -o -d target/classes "$dest/classes.jar"
        fi
    fi
    aars+=("$dest")
done < <(grep -E '^ +[A-Za-z0-9_.-]+:' "$OUT/deps.txt" | sed 's/^ *//')

# aapt 1 can't parse two things in current AARs: <id name="x"/> and the android:lStar attribute.
find "$OUT/aar" -path '*/res/values*' -name '*.xml' -exec sed -i -E \
    -e 's#<id name="([^"]*)"[^/>]*/>#<item type="id" name="\1"/>#g' \
    -e '/<attr name="android:lStar"\/>/d' {} +

# 3. aapt: R for the app and every library package, and the resource APK. No manifest merger runs
#    here, so the app's manifest stands as the merged one: its placeholders are filled and the
#    nodes that it removes from the libraries' manifests are dropped.
manifest="$OUT/AndroidManifest.xml"
sed -e 's/${applicationId}/ke.co.twinfusion.leadpulse/g' -e '/tools:node="remove"/d' \
    src/main/AndroidManifest.xml >"$manifest"
res_args=(-S src/main/res)
packages=()
for dest in "${aars[@]}"; do
    [ -d "$dest/res" ] && res_args+=(-S "$dest/res")
    pkg=$(grep -oE 'package="[^"]+"' "$dest/AndroidManifest.xml" | head -1 | cut -d'"' -f2)
    [ -n "$pkg" ] && packages+=("$pkg")
done
extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd: -)
rm -rf target/generated-sources/r && mkdir -p target/generated-sources/r
version=$(evaluate project.version)
code=$(evaluate app.versionCode)
aapt package -f -m --auto-add-overlay --non-constant-id \
    -M "$manifest" "${res_args[@]}" -I "$FRAMEWORK_RES" \
    --extra-packages "$extra" --version-name "$version" --version-code "$code" \
    -J target/generated-sources/r -F "$OUT/resources.ap_"

mkdir -p "$OUT/test-config/com/android/tools"
cat >"$OUT/test-config/com/android/tools/test_config.properties" <<EOF
android_merged_manifest=$PWD/$manifest
android_resource_apk=$PWD/$OUT/resources.ap_
android_custom_package=ke.co.twinfusion.leadpulse
EOF

exec mvn -B "$@"
