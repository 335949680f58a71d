# Fetches the AARs of src/build/aars.txt, puts their classes into target/classes, links the app's and
# the libraries' resources with Debian's aapt into target/res.apk and compiles the libraries' R classes.
set -e
mkdir -p target && cd target
mkdir -p classes gen aars
# Each AAR alone: their POMs name AARs without a type, so Maven can't follow them transitively.
{
  echo '<project><modelVersion>4.0.0</modelVersion><groupId>aars</groupId><artifactId>aars</artifactId><version>1</version><dependencies>'
  sed 's|\(.*\):\(.*\):\(.*\)|<dependency><groupId>\1</groupId><artifactId>\2</artifactId><version>\3</version><type>aar</type><exclusions><exclusion><groupId>*</groupId><artifactId>*</artifactId></exclusion></exclusions></dependency>|' ../src/build/aars.txt
  echo '</dependencies></project>'
} > aars.xml
mvn -q -B -f aars.xml org.apache.maven.plugins:maven-dependency-plugin:3.8.1:copy-dependencies -DoutputDirectory=aar
res= packages=
for aar in aar/*.aar; do
  dir=aars/$(basename "$aar" .aar)
  rm -rf "$dir" && unzip -qo "$aar" -d "$dir"
  [ ! -f "$dir/classes.jar" ] || unzip -qo "$dir/classes.jar" -d classes
  # This old aapt knows no <id name=> and the framework it links against (API 29) no android:lStar.
  [ ! -f "$dir/res/values/values.xml" ] || sed -i 's/<id name=/<item type="id" name=/g; s/"android:lStar"/"android_lStar" format="float"/g' "$dir/res/values/values.xml"
  [ ! -d "$dir/res" ] || res="$res -S $dir/res"
  packages="$packages:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -n 1)"
done
aapt package -f -m --auto-add-overlay -I /usr/share/android-framework-res/framework-res.apk \
  -M ../src/main/AndroidManifest.xml -S ../src/main/res $res -F res.apk -J gen --extra-packages "${packages#:}"
# The app's own R.java is hand-written in src/main/java (its ids are pinned by res/values/public.xml).
rm gen/com/branoza/phonebreak/R.java
javac -nowarn -d classes $(find gen -name R.java)
