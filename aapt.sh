#!/usr/bin/env bash
# Run by Maven: unpacks the aars' classes, links all resources into target/app.ap_ and compiles the aars' R.
set -eu
cd "$(dirname "$0")"
t=target
res=() pkgs=()
for f in $t/dependency/*.aar; do
	a=${f%.aar}
	rm -rf $a && unzip -qo $f -d $a
	for j in $a/classes.jar $a/libs/*.jar; do [ -f $j ] && unzip -qo $j -d $t/classes; done
	[ -d $a/res ] || continue
	find $a/res -name '*.xml' -exec sed -i 's|<id name="\([^"]*\)"\s*/>|<item type="id" name="\1"/>|g' {} +
	res+=(-S $a/res)
	pkgs+=($(sed -n 's/.*package="\([^"]*\)".*/\1/p' $a/AndroidManifest.xml))
done
rm -rf $t/r && mkdir -p $t/r
aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -S src/main/res "${res[@]}" -A src/main/assets \
	-I $t/dependency/android-all-14.jar --extra-packages $(IFS=:; echo "${pkgs[*]}") -J $t/r -F $t/app.ap_
rm $t/r/com/velralio/mdm/cm/mobile/android/R.java
javac -nowarn --release 8 -d $t/classes $(find $t/r -name '*.java')
