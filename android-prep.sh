#!/usr/bin/env bash
# Puts the classes of the AARs that Maven copied to target/aars on the class paths, then has
# Debian's aapt make R (app and libraries) and the resource apk that Robolectric reads.
set -e
t=target
rm -rf "$t/aar-res" "$t/generated-sources/r" && mkdir -p "$t/aar-res" "$t/generated-sources/r" "$t/classes" "$t/test-classes"
res=()
for aar in "$t"/aars/*/*.aar; do
  name=$(basename "$aar" .aar) scope=$(basename "$(dirname "$aar")") tmp="$t/aar-res/$name"
  dest="$t/classes"; [ "$scope" = test ] && dest="$t/test-classes"
  mkdir -p "$tmp" && unzip -qo "$aar" -d "$tmp"
  for jar in "$tmp"/classes.jar "$tmp"/libs/*.jar; do
    [ -f "$jar" ] || continue
    unzip -qqo "$jar" -x 'META-INF/*.kotlin_module' -d "$dest" 2>/dev/null
    mkdir -p "$dest/META-INF"
    for m in $(unzip -Z1 "$jar" 'META-INF/*.kotlin_module' 2>/dev/null); do
      unzip -p "$jar" "$m" > "$dest/META-INF/${name}_$(basename "$m")"
    done
  done
  # aapt 1 can't read Amplify's navigation resources, and the app needs none of them.
  if [ "$scope" != test ] && [ -d "$tmp/res" ] && [[ "$name" != core-1.37* ]]; then
    sed -i -E -e 's#<id name="([^"]*)"\s*/>#<item type="id" name="\1"/>#g' \
      -e 's#<attr format="[^"]*" name="android:#<attr name="android:#g' \
      -e 's#<attr name="android:lStar"\s*/>#<attr format="float" name="android_lStar"/>#g' "$tmp"/res/values*/*.xml 2>/dev/null || true
    res+=(-S "$tmp/res")
  fi
done
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk -J "$t/generated-sources/r" -F "$t/resources.ap_" \
  --extra-packages androidx.activity:androidx.appcompat:androidx.appcompat.resources:androidx.cardview:androidx.constraintlayout.widget:androidx.core:androidx.fragment:androidx.lifecycle.runtime:androidx.lifecycle.viewmodel:androidx.savedstate:androidx.startup:com.bumptech.glide
