#!/usr/bin/env bash
# Pakt de AAR's uit die maven-dependency-plugin in target/aar zette: hun classes.jar (en libs/*.jar)
# komt in target/classes, hun res/ gaat samen met die van de app door Debian's aapt. Dat maakt R voor
# de app en voor elke bibliotheek die er een nodig heeft, en target/resources.ap_ voor Robolectric.
set -euo pipefail
cd "$(dirname "$0")"
unpacked=target/aar-unpacked
gen=target/generated-sources/r
rm -rf "$unpacked" "$gen"
mkdir -p "$unpacked" "$gen" target/classes

res=(-S src/main/res)
packages=()
for aar in target/aar/*.aar; do
	dir=$unpacked/$(basename "$aar" .aar)
	unzip -q -o "$aar" -d "$dir"
	for jar in "$dir"/classes.jar "$dir"/libs/*.jar; do
		if [ -f "$jar" ]; then unzip -q -o "$jar" -d target/classes; fi
	done
	if [ -d "$dir/res" ]; then res+=(-S "$dir/res"); fi
	# androidx.cardview's R staat al in src/main/java
	if [ -s "$dir/R.txt" ]; then
		pkg=$(sed -n 's/.*package="\([^"]*\)".*/\1/p' "$dir/AndroidManifest.xml" | head -1)
		if [ "$pkg" != androidx.cardview ]; then packages+=("$pkg"); fi
	fi
done

# aapt v1 kent de tag <id name=…/> niet (lifecycle-runtime), en framework-res.apk (API 29) kent
# android:lStar niet (androidx.core): een eigen attr android_lStar houdt R.styleable.ColorStateListItem_android_lStar
find "$unpacked" -path '*/res/values*' -name '*.xml' -exec sed -i \
	-e 's/<id name=/<item type="id" name=/' \
	-e 's/<attr name="android:lStar"\/>/<attr format="float" name="android_lStar"\/>/' {} +

aapt package -f -m --auto-add-overlay \
	-M src/main/AndroidManifest.xml "${res[@]}" \
	-I /usr/share/android-framework-res/framework-res.apk \
	-J "$gen" -F target/resources.ap_ \
	--extra-packages "$(IFS=:; echo "${packages[*]}")"
