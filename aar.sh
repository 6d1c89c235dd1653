# Unpacks the AARs: classes to target/classes, res to aapt for R and app.ap_.
mkdir -p aar gen classes; S=; P=
for a; do
  d=$PWD/aar/$(basename $a .aar); unzip -qo $a -d $d
  for j in $d/classes.jar $d/libs/*.jar; do [ ! -f $j ] || unzip -qo $j -d classes; done
  [ ! -d $d/res ] || S="$S -S $d/res"
  P=$P:$(grep -o 'package="[^"]*' $d/AndroidManifest.xml | cut -c10-)
done
find aar -path '*/values/*.xml' -exec sed -i 's/<id name=/<item type="id" name=/' {} +
aapt package -f -m --auto-add-overlay -M ../src/main/AndroidManifest.xml -I /usr/share/android-framework-res/framework-res.apk \
  -S ../src/main/res $S -J gen -F app.ap_ --extra-packages ${P#:}
javac -nowarn -d classes $(find gen -name R.java)
