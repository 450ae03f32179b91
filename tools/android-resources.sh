#!/usr/bin/env bash
# Unpacks the AAR dependencies, puts their classes on the class path (target/classes), fixes the few
# resource files Debian's aapt (v1) cannot read, and compiles the app's and the libraries' resources
# into R classes and a resource package that Robolectric reads.
# Usage: android-resources.sh <project dir> <build dir>
set -euo pipefail
base=$1
out=$2
framework=/usr/share/android-framework-res/framework-res.apk

unpack() { # <aar dir> <classes dir>
  mkdir -p "$2"
  for aar in "$1"/*.aar; do
    [ -e "$aar" ] || continue
    dir="$out/aar/$(basename "$aar" .aar)"
    [ -d "$dir" ] && continue
    mkdir -p "$dir"
    unzip -qo "$aar" -d "$dir"
    for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
      if [ -e "$jar" ]; then
        unzip -qqo "$jar" -d "$2" -x 'module-info.class' 'META-INF/versions/*' || [ $? -eq 11 ]
      fi
    done
    if [ -d "$dir/res" ]; then
      # aapt v1: <id name=".."/> is not read in values files
      find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i -E 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' {} +
      # aapt v1: no format on redefined android: attrs in a declare-styleable
      find "$dir/res" -path '*/values*' -name '*.xml' -exec sed -i -E 's#(<attr) format="[^"]*" (name="android:[^"]*")#\1 \2#g' {} +
      # aapt v1: ids must be declared before use in layouts
      find "$dir/res" -path '*/layout*' -name '*.xml' -exec sed -i 's#"@id/#"@+id/#g' {} +
      # aapt v1 cannot read inline <aapt:attr> drawables: plain replacements of the same name
      for f in "$dir"/res/drawable*/avd_show_password.xml "$dir"/res/drawable*/avd_hide_password.xml; do
        [ ! -e "$f" ] || printf '%s\n' '<?xml version="1.0" encoding="utf-8"?>' \
          '<shape xmlns:android="http://schemas.android.com/apk/res/android"><solid android:color="#FF757575"/><size android:width="24dp" android:height="24dp"/></shape>' > "$f"
      done
    fi
  done
}
unpack "$out/aars/main" "$out/classes"
unpack "$out/aars/test" "$out/aar-test-classes"

res=(-S "$base/src/main/res")
packages=()
for aar in "$out"/aars/main/*.aar; do
  dir="$out/aar/$(basename "$aar" .aar)"
  [ -d "$dir/res" ] && res+=(-S "$dir/res")
  pkg=$(sed -n -E 's/.*package="([^"]*)".*/\1/p' "$dir/AndroidManifest.xml" | head -n1)
  case "$pkg" in ""|androidx.drawerlayout|androidx.recyclerview) ;; *) packages+=("$pkg") ;; esac
done
extra=$(printf '%s\n' "${packages[@]}" | sort -u | paste -sd: -)

mkdir -p "$out/generated-sources/r" "$out/robolectric-config/com/android/tools"
aapt package -f --auto-add-overlay --no-version-vectors -M "$base/src/main/AndroidManifest.xml" \
  -I "$framework" "${res[@]}" -m -J "$out/generated-sources/r" -F "$out/resources.ap_" \
  --extra-packages "$extra"

cat > "$out/robolectric-config/com/android/tools/test_config.properties" <<PROPS
android_merged_manifest=$base/src/main/AndroidManifest.xml
android_resource_apk=$out/resources.ap_
android_custom_package=com.melvoto.blacklibraryaudio
PROPS
