#!/usr/bin/env bash
# Runs in generate-sources (see pom.xml), from the project folder.
# For every AAR that Maven resolved (target/aars.txt, written by dependency:build-classpath):
#   - its classes.jar and libs/*.jar are unzipped into target/classes (so javac, kotlinc and the tests see them);
#   - its res/ folder is given to aapt as a resource overlay, its package to --extra-packages (so its R class exists).
# aapt then writes R.java files (target/generated-sources/r) and the resource APK (target/resources.ap_)
# that Robolectric loads (see src/test/resources/com/android/tools/test_config.properties).
# The app's own code uses two R classes: com.supervisorapp.agent.R (the manifest package) and com.obvalin.R
# (the namespace), given to --extra-packages so that both have the same final ids.
set -euo pipefail
shopt -s nullglob
T=target
FRAMEWORK_RES=${FRAMEWORK_RES:-/usr/share/android-framework-res/framework-res.apk}
rm -rf "$T/aar" "$T/generated-sources/r"
mkdir -p "$T/aar" "$T/classes" "$T/generated-sources/r"
res_args=(-S src/main/res)
packages=(com.obvalin)
for aar in $(tr ':' ' ' < "$T/aars.txt"); do
  d="$T/aar/$(basename "$aar" .aar)"
  unzip -qo "$aar" 'classes.jar' 'libs/*' 'res/*' 'AndroidManifest.xml' 'R.txt' -d "$d" 2>/dev/null || [ $? = 11 ]  # 11: some names absent
  for jar in "$d"/classes.jar "$d"/libs/*.jar; do
    # keeps META-INF/*.kotlin_module (Kotlin top-level functions) and META-INF/services
    unzip -qo "$jar" -x 'META-INF/MANIFEST.MF' 'META-INF/*.SF' 'META-INF/*.RSA' 'META-INF/*.DSA' 'META-INF/versions/*' \
      'module-info.class' -d "$T/classes" 2>/dev/null || [ $? = 11 ]
  done
  # aapt 1 rejects forward references (@id/x before @+id/x) and some libraries declare ids only in R.txt:
  # declare every id of the library's R.txt as a resource
  if grep -q '^int id ' "$d/R.txt" 2>/dev/null; then
    mkdir -p "$d/res/values"
    awk 'BEGIN { print "<resources>" } $2 == "id" { print "<item type=\"id\" name=\"" $3 "\"/>" } END { print "</resources>" }' \
      "$d/R.txt" > "$d/res/values/aapt1-ids.xml"
  fi
  if [ -d "$d/res" ]; then
    # aapt 1 rejects two aapt 2-era forms: <id name=".."/> and a format on an android: attr
    find "$d/res" -path '*/values*/*.xml' -exec sed -i \
      -e 's#<id name="\([^"]*\)"\s*/>#<item type="id" name="\1"/>#g' \
      -e 's#<attr format="[^"]*" name="android:#<attr name="android:#g' \
      -e 's#<attr name="\(android:[^"]*\)" format="[^"]*"#<attr name="\1"#g' {} +
    res_args+=(-S "$d/res")
  fi
  if [ -s "$d/R.txt" ]; then
    packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml" | head -1)")
  fi
done
assets=(); [ -d src/main/assets ] && assets=(-A src/main/assets)
aapt package -f -m --auto-add-overlay \
  -M src/main/AndroidManifest.xml "${res_args[@]}" "${assets[@]}" -I "$FRAMEWORK_RES" \
  -J "$T/generated-sources/r" --extra-packages "$(IFS=:; echo "${packages[*]}")" \
  -F "$T/resources.ap_"
echo "android-res: $(( ${#res_args[@]} / 2 )) res folders, R classes for ${#packages[@]} packages"
