#!/usr/bin/env bash
# Run by Maven before compiling (argument: the local repository). Maven puts no AAR on a
# class path, so this fetches the libraries of android-deps.txt without their transitive ones,
# unpacks their classes into target/classes (test ones into target/test-classes), and runs
# Debian's aapt on the app's and the libraries' resources: R classes, and the resource package
# that Robolectric reads through com/android/tools/test_config.properties.
set -euo pipefail
cd "$(dirname "$0")"
T=$PWD/target
mkdir -p "$T/classes" "$T/test-classes/com/android/tools"
if [ ! "$T/deps/.done" -nt android-deps.txt ]; then
  {
    echo '<project><modelVersion>4.0.0</modelVersion><groupId>local</groupId><artifactId>deps</artifactId><version>1</version><dependencies>'
    grep -v '^#' android-deps.txt | while read -r coordinate scope; do
      IFS=: read -r g a v type <<<"$coordinate"
      echo "<dependency><groupId>$g</groupId><artifactId>$a</artifactId><version>$v</version><type>${type:-jar}</type><scope>${scope:-compile}</scope><exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>"
    done
    echo '</dependencies></project>'
  } > "$T/deps-pom.xml"
  mvn -q -B -Dmaven.repo.local="$1" -f "$T/deps-pom.xml" dependency:copy-dependencies \
    -Dmdep.useSubDirectoryPerScope=true -DoutputDirectory="$T/deps"
  for scope in compile test; do
    out=$T/classes; [ $scope = test ] && out=$T/test-classes
    for f in "$T"/deps/$scope/*; do
      jars=$f
      if [[ $f == *.aar ]]; then
        d=$T/aar/$scope/$(basename "$f" .aar)
        mkdir -p "$d" && unzip -qo "$f" -d "$d"
        jars=$(ls "$d"/classes.jar "$d"/libs/*.jar 2>/dev/null || true)
      fi
      for j in $jars; do
        unzip -qqo "$j" -d "$out" -x 'module-info.class' 'META-INF/versions/*' 'META-INF/*.SF' 'META-INF/*.RSA' 'META-INF/*.DSA'
      done
    done
  done
  touch "$T/deps/.done"
fi

# Debian's aapt reads neither <id name=".."/> nor android:lStar (API 31) in the libraries' values.
res=() packages=()
for d in "$T"/aar/*/*/; do
  packages+=("$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$d/AndroidManifest.xml")")
  [ -d "$d/res" ] || continue
  find "$d/res" -path '*/values*/*.xml' -exec sed -i -e 's/<id name=/<item type="id" name=/g' -e '/android:lStar/d' {} +
  res+=(-S "$d/res")
done
rm -rf "$T/r" && mkdir -p "$T/r"
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" \
  -I /usr/share/android-framework-res/framework-res.apk --extra-packages "$(IFS=:; echo "${packages[*]}")" \
  -J "$T/r" -F "$T/resources.ap_"
find "$T/r" -name R.java -exec javac -nowarn -d "$T/classes" {} +
cat > "$T/test-classes/com/android/tools/test_config.properties" <<END
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_resource_apk=$T/resources.ap_
android_custom_package=com.ralmetor.findapps
END
