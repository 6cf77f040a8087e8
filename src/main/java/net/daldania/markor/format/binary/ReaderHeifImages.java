/*
 * Serves HEIC, HEIF and AVIF bytes as WebView resource responses. response answers for the open
 * document, matched through HeifImageRequestPolicy against its content URI or file URI.
 * embeddedResponse answers for images embedded in a page, resolved through EmbeddedHeifImages.
 * Both return null for URLs they do not own and an empty 404 when the source cannot be read.
 */
package net.daldania.markor.format.binary;

import android.content.Context;
import android.net.Uri;
import android.webkit.WebResourceResponse;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.HashMap;
import java.util.Map;

import net.daldania.markor.model.Document;

public final class ReaderHeifImages {
    public static boolean owns(final Document document, final String url) {
        if (document == null || url == null) {
            return false;
        }
        // The content URI wins and the file URI is only a fallback; with neither, the policy gets
        // null and refuses.
        String imageUrl = document.source.getContentUri();
        if (imageUrl == null && document.file != null) {
            imageUrl = Uri.fromFile(document.file).toString();
        }
        return HeifImageRequestPolicy.owns(document.extension, imageUrl, url);
    }

    public static WebResourceResponse embeddedResponse(final File rootFolder, final File currentFolder, final String url) {
        if (!EmbeddedHeifImages.owns(url)) {
            return null;
        }
        final File file = EmbeddedHeifImages.resolve(rootFolder, currentFolder, url);
        try {
            if (file == null) {
                // Throwing sends an unresolved file down the same path as a failed open, giving an
                // empty 404.
                throw new IOException("Image source is outside the current reader root");
            }
            final Map<String, String> headers = new HashMap<>();
            headers.put("Cache-Control", "no-store");
            // no-store keeps the bytes out of caches, and the wildcard origin lets page scripts
            // read the response across origins.
            headers.put("Access-Control-Allow-Origin", "*");
            return new WebResourceResponse("application/octet-stream", null, 200, "OK", headers,
                    new FileInputStream(file));
        } catch (final IOException | RuntimeException ignored) {
            return new WebResourceResponse("application/octet-stream", null, 404, "Not Found", null,
                    new ByteArrayInputStream(new byte[0]));
        }
    }

    public static WebResourceResponse response(final Context context, final Document document, final String url) {
        if (!owns(document, url)) {
            return null;
        }
        try {
            if (!document.source.isReadable()) {
                throw new IOException("Image source is unreadable");
            }
            final InputStream input = document.source.openInputStream(context);
            final Map<String, String> headers = new HashMap<>();
            headers.put("Cache-Control", "no-store");
            headers.put("Access-Control-Allow-Origin", "*");
            // Only .avif gets image/avif; .heic and .heif both go out as image/heif.
            final String mime = ".avif".equalsIgnoreCase(document.extension)
                    ? "image/avif" : "image/heif";
            return new WebResourceResponse(mime, null, 200, "OK", headers, input);
        } catch (final IOException | RuntimeException ignored) {
            return new WebResourceResponse("image/png", null, 404, "Not Found", null,
                    new ByteArrayInputStream(new byte[0]));
        }
    }
}
