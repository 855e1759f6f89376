#!/usr/bin/env bash
# Joins the unpacked AARs to the build: their classes go on the class path,
# their res/ is linked with the app's by Debian's aapt into R classes and the
# resource table that Robolectric reads (com/android/tools/test_config.properties).
set -euo pipefail
target=$1; framework=$2
base=$(cd "$target/.." && pwd)
aars=$target/aars
mkdir -p "$target/classes" "$target/test-classes/com/android/tools" "$target/generated-sources/r"
# Ids and dimens keep the values of com.selmevel.rainonleaves.R, which the code reads:
# each one that the app's resources define is pinned in a generated public.xml.
mkdir -p "$target/generated-res/values"
python3 - "$base" "$target/generated-res/values/public.xml" <<'PY'
import re, sys, glob
base, out = sys.argv[1:]
given = open(base + "/src/main/java/com/selmevel/rainonleaves/R.java").read()
values = {}
for kind, body in re.findall(r"static final class (\w+) \{(.*?)\}", given, re.S):
    values[kind] = dict(re.findall(r"int (\w+) = (\d+);", body))
defined = {"id": set(), "dimen": set()}
for path in glob.glob(base + "/src/main/res/**/*.xml", recursive=True):
    text = open(path, encoding="utf-8").read()
    defined["id"].update(re.findall(r'@\+id/(\w+)', text))
    defined["id"].update(re.findall(r'<item[^>]*type="id"[^>]*name="(\w+)"', text))
    defined["id"].update(re.findall(r'<item[^>]*name="(\w+)"[^>]*type="id"', text))
    defined["dimen"].update(re.findall(r'<dimen name="(\w+)"', text))
with open(out, "w") as f:
    f.write('<?xml version="1.0" encoding="utf-8"?>\n<resources>\n')
    for kind in ("dimen", "id"):
        for name in sorted(defined[kind] & values[kind].keys()):
            f.write('    <public type="%s" name="%s" id="0x%08x"/>\n' % (kind, name, int(values[kind][name])))
            if kind == "id":
                f.write('    <item type="id" name="%s"/>\n' % name)
    f.write('</resources>\n')
PY
res=(-S "$base/src/main/res" -S "$target/generated-res")
packages=()
for aar in "$aars"/*.aar; do
    name=$(basename "$aar" .aar)
    dir=$aars/$name/
    if [ "$aar" -nt "$dir" ]; then
        rm -rf "$dir" && unzip -qo "$aar" -d "$dir"
        # aapt 1 refuses a format on a framework attribute that a styleable only uses.
        find "$dir" -path '*/res/values*/*.xml' -exec sed -i 's/<attr format="[^"]*" name="android:/<attr name="android:/g' {} +
    fi
    for jar in "$dir"classes.jar "$dir"libs/*.jar; do
        # META-INF: only the Kotlin module files, which kotlinc needs for top-level functions.
        [ -f "$jar" ] && unzip -qo "$jar" -x 'META-INF/*' -d "$target/classes" 2>/dev/null
        [ -f "$jar" ] && { unzip -qo "$jar" 'META-INF/*.kotlin_module' -d "$target/classes" 2>/dev/null || true; }
    done
    [ -d "$dir"res ] && [ -n "$(ls -A "$dir"res)" ] && res+=(-S "$dir"res)
    package=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir"AndroidManifest.xml | head -1)
    [ -n "$package" ] && packages+=("$package")
done
extra=$(IFS=:; echo "${packages[*]}")
assets=$base/src/main/assets
[ -d "$assets" ] || { assets=$target/assets; mkdir -p "$assets"; }
aapt package -f -m --auto-add-overlay --no-version-vectors \
    -M "$base/src/main/AndroidManifest.xml" -I "$framework" "${res[@]}" \
    -A "$assets" \
    --extra-packages "$extra" -J "$target/generated-sources/r" -F "$target/resources.ap_"
cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$target/resources.ap_
android_merged_assets=$assets
android_custom_package=com.relaxsoul.oceansounds
PROPS
