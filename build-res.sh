#!/usr/bin/env bash
# Build step run by Maven in generate-sources: unpacks the AAR libraries, writes R.java for the app's and
# the libraries' packages with Debian's aapt, the resource APK that Robolectric reads, and its test config.
set -euo pipefail
cd "$(dirname "$0")"
T=target
FRAMEWORK=/usr/share/android-framework-res/framework-res.apk
mkdir -p $T/classes $T/test-classes/com/android/tools $T/generated-sources/r
res=(-S src/main/res)
packages=com.dalvera.poikilia:com.handmark.pulltorefresh.library
for aar in $T/aars/*.aar; do
	dir=${aar%.aar}
	rm -rf "$dir" && mkdir -p "$dir" && unzip -qo "$aar" -d "$dir"
	[ -f "$dir/classes.jar" ] && unzip -qo "$dir/classes.jar" -d $T/classes
	if [ -d "$dir/res" ] && [ -n "$(ls -A "$dir/res")" ]; then
		res+=(-S "$dir/res")
		packages+=:$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
	fi
done
for aar in $T/test-aars/*.aar; do
	unzip -p "$aar" classes.jar > $T/test-aars/classes.jar
	unzip -qo $T/test-aars/classes.jar -d $T/test-classes
done
rm -rf $T/pulltorefresh && unzip -qo $T/apklib/*.apklib -d $T/pulltorefresh
res+=(-S $T/pulltorefresh/res)
aapt package -f -m --auto-add-overlay --extra-packages "$packages" -J $T/generated-sources/r \
	-M src/main/AndroidManifest.xml -A src/main/assets "${res[@]}" -I $FRAMEWORK -F $T/app.ap_
cat > $T/test-classes/com/android/tools/test_config.properties <<PROPS
android_resource_apk=$PWD/$T/app.ap_
android_merged_manifest=$PWD/src/main/AndroidManifest.xml
PROPS
