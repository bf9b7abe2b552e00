#!/usr/bin/env bash
# Build steps Maven has no plugin for (called by pom.xml):
#   resources TARGET        unpack the support-library AARs and run aapt (R classes + resource APK)
#   engine TARGET JAVA_HOME compile the engine stand-in stubs/engine/aft_engine.c into libAft.so
set -e
step=$1; target=$2
base=$(cd "$(dirname "$0")/.." && pwd)

unpack() { # $1 folder of AARs, $2 classes folder
  mkdir -p "$2"
  for aar in "$1"/*.aar; do
    [ -e "$aar" ] || continue
    out="$target/aar/x/$(basename "$aar" .aar)"
    if [ ! -d "$out" ]; then mkdir -p "$out"; unzip -q -o "$aar" -d "$out"; fi
    for jar in "$out/classes.jar" "$out"/libs/*.jar; do
      [ -e "$jar" ] || continue
      unzip -q -o "$jar" -x 'META-INF/*' -d "$2" || [ $? -eq 11 ]
    done
  done
}

case "$step" in
resources)
  unpack "$target/aar/main" "$target/classes"
  unpack "$target/aar/test" "$target/test-classes"
  res=(-S "$base/src/main/res")
  pkgs=com.dorrovo.v3x
  # appcompat's resources come before those of its dependencies
  for dir in $(ls -d "$target"/aar/x/com.android.support.appcompat-v7 "$target"/aar/x/*/ 2>/dev/null | sed 's:/$::' | awk '!seen[$0]++'); do
    case "$(basename "$dir")" in androidx.test*) continue;; esac
    [ -d "$dir/res" ] && res+=(-S "$dir/res")
    pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
    case ":$pkgs:" in *":$pkg:"*) ;; *) pkgs="$pkgs:$pkg";; esac
  done
  mkdir -p "$target/generated-sources/r"
  # -0 json: stored, not compressed, so AssetManager.openFd (GraphicsMovieView) can open the asset
  aapt package -f -m --auto-add-overlay -M "$base/src/main/AndroidManifest.xml" "${res[@]}" \
    -A "$base/src/main/assets" -0 json -I /usr/share/android-framework-res/framework-res.apk \
    -J "$target/generated-sources/r" --extra-packages "$pkgs" -F "$target/aft.apk"
  ;;
engine)
  mkdir -p "$target/native"
  gcc -shared -fPIC -I"$3/include" -I"$3/include/linux" -o "$target/native/libAft.so" "$base/stubs/engine/aft_engine.c"
  ;;
esac
