/*
 * Lets the formatted view load images stored next to a document. prepareHtml rewrites each
 * relative image source into the same https prefix that ReaderFormattedDocument uses, with the
 * source URL-encoded. owns tells whether a requested URL has that form, and resolve decodes it and
 * maps it to a local file through RelativeAssetResolver, returning it only if it is readable,
 * small enough and has an image type from mimeType. Every failure in resolve gives null rather
 * than an exception.
 */
package net.daldania.markor.activity;

import java.net.URLDecoder;
import java.net.URLEncoder;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.util.Locale;

import net.daldania.markor.format.markdown.HtmlToMarkdownConverter;
import net.daldania.markor.opener.RelativeAssetResolver;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

abstract class ReaderFormattedImageResources {
    private static final String RELATIVE_ASSET_PREFIX = "https://appassets.androidplatform.net/__mdviewer_relative__?value=";

    static String prepareHtml(String html) {
        Document document = Jsoup.parseBodyFragment(html != null ? html : "");
        document.outputSettings().prettyPrint(false);
        for (Element image : document.select("img[src]")) {
            String source = image.attr("src").trim();
            // relative means the source passes isSafeImageSource and does not start with https, so
            // http sources are wrapped too.
            if (!relative(source)) {
                continue;
            }
            try {
                image.attr("src", RELATIVE_ASSET_PREFIX +
                        URLEncoder.encode(source, "UTF-8"));
            } catch (UnsupportedEncodingException exception) {
                throw new IllegalStateException(exception);
            }
        }
        return document.body().html();
    }

    static boolean owns(String url) {
        return url != null && url.startsWith(RELATIVE_ASSET_PREFIX);
    }

    static File resolve(File documentFile, File sourceRoot, String url) {
        if (!owns(url)) {
            return null;
        }
        String encoded = url.substring(RELATIVE_ASSET_PREFIX.length());
        // Rejecting '&' and '#' means only a single value with nothing after it is accepted.
        if (encoded.isEmpty() || encoded.indexOf('&') >= 0 || encoded.indexOf('#') >= 0) {
            return null;
        }
        try {
            String source = URLDecoder.decode(encoded, "UTF-8");
            // The decoded value is checked again, so a prefix that wraps an https or unsafe source
            // is refused.
            if (!relative(source)) {
                return null;
            }
            File file = RelativeAssetResolver.resolve(documentFile, sourceRoot, source);
            // The file must be a readable regular file of at most 20 MiB (20,971,520 bytes) with a
            // known image extension.
            return file != null && file.isFile() && file.canRead() &&
                    file.length() <= 20L * 1024L * 1024L && mimeType(file) != null
                    ? file : null;
        } catch (IllegalArgumentException | UnsupportedEncodingException ignored) {
            return null;
        }
    }

    static String mimeType(File file) {
        if (file == null) {
            return null;
        }
        // Uses the lowercased text after the last dot; e.g. "photo.JPG" gives "jpg" and so
        // image/jpeg, while "a.tar.gz", "file." and names without a dot give null.
        String name = file.getName().toLowerCase(Locale.ROOT);
        int extensionPosition = name.lastIndexOf('.');
        if (extensionPosition < 0) {
            return null;
        }
        switch (name.substring(extensionPosition + 1)) {
            case "png": return "image/png";
            case "jpg": case "jpeg": return "image/jpeg";
            case "gif": return "image/gif";
            case "webp": return "image/webp";
            case "bmp": return "image/bmp";
            case "ico": return "image/x-icon";
            case "avif": return "image/avif";
            case "heic": return "image/heic";
            case "heif": return "image/heif";
            case "tif": case "tiff": return "image/tiff";
            case "svg": return "image/svg+xml";
            default: return null;
        }
    }

    private static boolean relative(String source) {
        return HtmlToMarkdownConverter.isSafeImageSource(source) &&
                !source.toLowerCase(Locale.ROOT).startsWith("https://");
    }
}
