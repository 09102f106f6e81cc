#!/usr/bin/env bash
# Stand-in content for stubs/www, made at run time: the built APK (target/midavo.apk, so build
# first) as midavo-adhan.apk, midavo-version.json beside it with its real sha256 and size, and
# silent mp3 files over 100000 bytes under quran/ for the Quran downloads.
set -e
cd "$(dirname "$0")/www"
cp ../../target/midavo.apk midavo-adhan.apk
sha=$(sha256sum midavo-adhan.apk | cut -d' ' -f1)
printf '{"versionCode":2,"versionName":"1.1","apk":"midavo-adhan.apk","sha256":"%s","size":%s}\n' \
  "$sha" "$(stat -c %s midavo-adhan.apk)" > midavo-version.json
mkdir -p quran
# One silent MPEG-1 Layer III frame (128 kbit/s, 44.1 kHz) is 417 bytes; 300 of them make 125 KB.
{ printf '\xff\xfb\x90\x00'; head -c 413 /dev/zero; } > quran/frame
for s in 1 2 3; do for i in $(seq 300); do cat quran/frame; done > quran/$s.mp3; done
rm quran/frame
