#!/bin/bash
# The resource step: links src/main/res with the unpacked AARs' res/ through Debian's aapt (version 1),
# writing R.java for the app's package, com.sydera.emmsdk and each AAR's package, and the resource APK
# that Robolectric reads (binary mode) through com/android/tools/test_config.properties.
set -e
base=$1; target=$2; framework=$3
aars=$target/aars
classes=$target/classes
# unpack each AAR (classes.jar, res/, manifest) and put its classes in this module's jar
for aar in "$aars"/*.aar; do
  dir=${aar%.aar}
  [ "$dir/.unpacked" -nt "$aar" ] && [ -d "$classes" ] && continue
  rm -rf "$dir"; mkdir -p "$dir" "$classes"
  python3 - "$aar" "$dir" "$classes" <<'PY'
import sys, zipfile, io
aar, out, classes = sys.argv[1:]
with zipfile.ZipFile(aar) as z:
    for n in z.namelist():
        if n == 'AndroidManifest.xml' or n.startswith('res/'):
            z.extract(n, out)
    if 'classes.jar' in z.namelist():
        with zipfile.ZipFile(io.BytesIO(z.read('classes.jar'))) as c:
            c.extractall(classes, [m for m in c.namelist() if not m.startswith('META-INF/')])
PY
  touch "$dir/.unpacked"
done
gen=$target/generated-sources/r
fixed=$target/aar-res
rm -rf "$gen" "$fixed"; mkdir -p "$gen" "$fixed" "$target/generated-resources/com/android/tools"
args=(); packages=com.sydera.emmsdk
for dir in "$aars"/*/; do
  name=$(basename "$dir")
  pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" 2>/dev/null | head -1)
  [ -n "$pkg" ] && packages="$packages:$pkg"
  [ -d "$dir/res" ] || continue
  # aapt 1 refuses three things in recent AARs: rewrite the unpacked copies
  cp -r "$dir/res" "$fixed/$name"
  find "$fixed/$name" -path '*/values*' -name '*.xml' -exec sed -i -E \
    -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
    -e 's#(<attr name="android:[^"]*")\s+format="[^"]*"#\1#g' \
    -e 's#<attr format="[^"]*" (name="android:[^"]*")#<attr \1#g' {} +
  find "$fixed/$name" -path '*/layout*' -name '*.xml' -exec sed -i -e 's#"@id/#"@+id/#g' {} +
  args+=(-S "$fixed/$name")
done
apk=$target/resources.ap_
aapt package -f -m --auto-add-overlay --no-version-vectors \
  -M "$base/src/main/AndroidManifest.xml" -S "$base/src/main/res" "${args[@]}" \
  -I "$framework" -J "$gen" -F "$apk" --extra-packages "$packages"
cat > "$target/generated-resources/com/android/tools/test_config.properties" <<PROPS
android_resource_apk=$apk
android_custom_package=com.sydera.multilineforintune
android_merged_manifest=$base/src/main/AndroidManifest.xml
PROPS
