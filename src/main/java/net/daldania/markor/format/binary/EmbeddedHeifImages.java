/*
 * Marks HEIC, HEIF and AVIF images in rendered HTML and maps them back to local files. candidate
 * judges a source by its data-URL form or its path extension, and prepareHtml uses it to tag img
 * elements. renderUrl wraps a source as one encoded path segment under a fixed prefix, and resolve
 * reverses that, accepting only a readable local file URL within the size limit.
 */
package net.daldania.markor.format.binary;

import java.net.URLDecoder;
import java.net.URLEncoder;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Locale;

import net.daldania.markor.opener.RelativeAssetResolver;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;

public final class EmbeddedHeifImages {
    /**
     * Whole-string, case-insensitive match: a data URL of one of the three types whose payload
     * holds only base64 characters.
     */
    private static final String DATA_CANDIDATE_PATTERN = "(?i)^data:image/(?:heic|heif|avif);base64,[a-z0-9+/=]+$";
    private static final long MAX_EMBEDDED_IMAGE_BYTES = 20L * 1024L * 1024L;
    private static final String RENDER_URL_PREFIX = "https://appassets.androidplatform.net/mdviewer-embedded-heif/";

    public static boolean candidate(final String source) {
        if (source == null) {
            return false;
        }
        if (source.matches(DATA_CANDIDATE_PATTERN)) {
            return true;
        }
        try {
            // Only the part before the first ? or # counts, decoded and then lowercased, so
            // "a%2EHEIC?v=2" gives "a.heic" and matches; a malformed escape throws and yields
            // false.
            final String pathPart = URLDecoder.decode(source.split("[?#]", 2)[0], "UTF-8")
                    .toLowerCase(java.util.Locale.ROOT);
            return pathPart.endsWith(".heic") || pathPart.endsWith(".heif") || pathPart.endsWith(".avif");
        } catch (final Exception ignored) {
            return false;
        }
    }

    public static String prepareHtml(final String html) {
        if (html == null || !html.contains("<img")) {
            return html;
        }
        final Document document = Jsoup.parseBodyFragment(html);
        document.outputSettings().prettyPrint(false);
        for (final Element image : document.select("img")) {
            // Markers already in the input are removed first, so only images this pass judges as
            // candidates carry data-mdviewer-heif.
            image.removeAttr("data-mdviewer-heif");
            image.removeAttr("data-mdviewer-animation");
            image.removeAttr("data-mdviewer-original-src");
            if (candidate(image.attr("src"))) {
                image.attr("data-mdviewer-heif", "true");
            }
        }
        return document.body().html();
    }

    public static String head() {
        return "<script src='file:///android_asset/heif/worker-source.js'></script>"
                + "<script src='file:///android_asset/heif/embedded-decoder.js'></script>";
    }

    public static boolean owns(final String url) {
        return url != null && url.startsWith(RENDER_URL_PREFIX);
    }

    public static String renderUrl(final String source) {
        try {
            // URLEncoder also escapes /, ? and #, so the whole source becomes the single segment
            // that resolve requires.
            return RENDER_URL_PREFIX + URLEncoder.encode(source, "UTF-8");
        } catch (final Exception error) {
            throw new IllegalStateException(error);
        }
    }

    public static File resolve(final File rootFolder, final File currentFolder, final String url) {
        if (!owns(url)) {
            return null;
        }
        try {
            // Accept only a single encoded segment that decodes to a local HEIF/AVIF file URL
            final String encoded = url.substring(RENDER_URL_PREFIX.length());
            // A raw /, ? or # means the rest is not one encoded segment, so it is refused.
            if (encoded.isEmpty() || encoded.contains("?") || encoded.contains("#") || encoded.contains("/")) {
                return null;
            }
            final String decoded = URLDecoder.decode(encoded, StandardCharsets.UTF_8.name());
            if (!decoded.startsWith("file://") || !candidate(decoded) || decoded.indexOf(0) >= 0) {
                return null;
            }
            final File file = RelativeAssetResolver.resolve(rootFolder, currentFolder, decoded);
            // Accepts only a readable regular file of 1 byte up to 20 MiB (20 × 1024 × 1024 =
            // 20,971,520 bytes).
            if (file == null || !file.isFile() || !file.canRead() || file.length() <= 0L
                    || file.length() > MAX_EMBEDDED_IMAGE_BYTES) {
                return null;
            }
            return file;
        } catch (final Exception ignored) {
            return null;
        }
    }
}
