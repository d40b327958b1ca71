#!/usr/bin/env bash
# Unpacks the AAR dependencies (classes into target/classes, res/ to aapt), builds R and the
# resource table with aapt, and compiles the project's JNI libraries with gcc. $1 = java.home.
set -e
out=target/generated-sources/r; mkdir -p $out target/classes target/native
args=(); pkgs=()
for a in target/aar/*.aar; do
  d=${a%.aar}; rm -rf "$d"; mkdir -p "$d"; (cd "$d" && jar xf "../$(basename "$a")")
  [ -f "$d/classes.jar" ] && (cd target/classes && jar xf "../../$d/classes.jar")
  [ -d "$d/res" ] && args+=(-S "$d/res")
  p=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1); [ -n "$p" ] && pkgs+=("$p")
done
aapt package -f -m --auto-add-overlay -J $out -M src/main/AndroidManifest.xml -S src/main/res -A src/main/assets "${args[@]}" \
  --extra-packages "$(IFS=:; echo "${pkgs[*]}")" -I /usr/share/android-framework-res/framework-res.apk -F target/resources.ap_
# JNI: one library per folder under src/main/cpp (and stubs/cpp/<name> linked into the same library).
for d in src/main/cpp/*/; do
  [ -d "$d" ] || continue; n=$(basename "$d")
  gcc -shared -fPIC -O2 -I"$1/include" -I"$1/include/linux" -o target/native/lib$n.so "$d"*.c $(ls stubs/cpp/$n/*.c 2>/dev/null) -lm
done
