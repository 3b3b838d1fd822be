#!/usr/bin/env bash
# Makes what the Android build tools would: puts the classes of the AARs that Maven copied to
# target/aar (target/aar-test for the tests) on the class paths, links the app's manifest and
# assets with the AARs' resources into target/resources.ap_ with Debian's aapt, compiles the R
# classes, and tells Robolectric where the apk, manifest and assets are.
set -euo pipefail
target=$PWD/target
framework=/usr/share/android-framework-res/framework-res.apk
rm -rf "$target/res" "$target/r"
mkdir -p "$target/classes" "$target/test-classes/com/android/tools" "$target/res" "$target/r"

unpack() {
	unzip -p "$1" classes.jar > "$target/res/classes.jar"
	unzip -qo "$target/res/classes.jar" -d "$2"
}

args=() packages=()
for aar in "$target"/aar/*.aar; do
	name=$(basename "$aar" .aar)
	unpack "$aar" "$target/classes"
	if unzip -l "$aar" 'res/*' >/dev/null 2>&1; then
		unzip -qo "$aar" 'res/*' -d "$target/res/$name"
		# aapt 10 knows <id name=…/> only by its older spelling
		find "$target/res/$name/res" -name '*.xml' -exec sed -i 's#<id name=#<item type="id" name=#g' {} +
		args+=(-S "$target/res/$name/res")
	fi
	if [ -n "$(unzip -p "$aar" R.txt 2>/dev/null)" ]; then
		packages+=("$(unzip -p "$aar" AndroidManifest.xml | sed -n 's/.*package="\([^"]*\)".*/\1/p')")
	fi
done
for aar in "$target"/aar-test/*.aar; do
	unpack "$aar" "$target/test-classes"
done

aapt package -f -m --auto-add-overlay -M src/main/AndroidManifest.xml -I "$framework" -A src/main/assets \
	"${args[@]}" --extra-packages "$(IFS=:; echo "${packages[*]}")" -J "$target/r" -F "$target/resources.ap_"
javac -nowarn -d "$target/classes" $(find "$target/r" -name R.java)

cat > "$target/test-classes/com/android/tools/test_config.properties" <<PROPERTIES
android_resource_apk=$target/resources.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
android_merged_assets=$PWD/src/main/assets
PROPERTIES
