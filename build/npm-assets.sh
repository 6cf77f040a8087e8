#!/bin/bash
# Stages the app's assets for aapt: src/main/assets plus the JavaScript libraries its pages load, which come
# from the npm registry (npm pack) and are not kept in git. The result, target/assets, is the one asset
# folder that aapt packs into the resource file the app and Robolectric read.
set -e
packs=target/npm; out=target/assets
# package@version, file or folder in the package, asset path
LIBS="mermaid@11.12.2 dist/mermaid.min.js mermaid/mermaid.min.js
katex@0.16.22 dist/katex.min.js katex/katex.min.js
katex@0.16.22 dist/katex.min.css katex/katex.min.css
katex@0.16.22 dist/contrib/auto-render.min.js katex/contrib/auto-render.min.js
katex@0.16.22 dist/fonts katex/fonts
mammoth@1.13.0 mammoth.browser.min.js word/mammoth.browser.min.js
utif@3.1.0 UTIF.js tiff/utif.js
pako@1.0.11 dist/pako_inflate.min.js tiff/pako_inflate.min.js
libheif-js@1.19.8 libheif-wasm/libheif-bundle.js heif/libheif-bundle.js"

rm -rf "$out"; mkdir -p "$packs" "$out"
cp -r src/main/assets/. "$out"
while read -r package file asset; do
  name=${package%@*}; version=${package##*@}; dir="$packs/$name-$version"
  if [ ! -d "$dir/package" ]; then
    tgz=$(cd "$packs" && npm pack --prefer-offline --silent "$package" | tail -1)
    mkdir -p "$dir"; tar xzf "$packs/$tgz" -C "$dir"; rm "$packs/$tgz"
  fi
  mkdir -p "$(dirname "$out/$asset")"
  cp -r "$dir/package/$file" "$out/$asset"
done <<< "$LIBS"
# KaTeX's stylesheet names woff2 first, which every WebView reads; the older font formats stay out.
find "$out/katex/fonts" -type f ! -name '*.woff2' -delete
# The HEIF decoder runs in a worker made from this text, since a page can start a worker only from a
# script it holds as text.
node -e 'const fs = require("fs");
fs.writeFileSync(process.argv[2], "self.MDViewerHeifWorkerSource = "
  + JSON.stringify(fs.readFileSync(process.argv[1], "utf8")) + ";\n");' \
  "$out/heif/libheif-bundle.js" "$out/heif/worker-source.js"
rm "$out/heif/libheif-bundle.js"
