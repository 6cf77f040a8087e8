/*
 * Decides whether a request belongs to a HEIC, HEIF or AVIF document being viewed, and builds
 * preview markup for it. renderUrl turns the image URL into a stable hashed address under a fixed
 * prefix. metadataPreview places that address in an img tag, and owns later accepts either it or
 * the raw image URL.
 */
package net.daldania.markor.format.binary;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Locale;

public final class HeifImageRequestPolicy {
    private static final String RENDER_URL_PREFIX = "https://appassets.androidplatform.net/mdviewer-heif/";

    /**
     * Expects the leading dot, as in ".HEIC", and ignores case.
     */
    public static boolean supported(final String extension) {
        if (extension == null) {
            return false;
        }
        final String normalized = extension.toLowerCase(Locale.ROOT);
        return ".heic".equals(normalized) || ".heif".equals(normalized) || ".avif".equals(normalized);
    }

    public static boolean isRenderUrl(final String url) {
        return url != null && url.startsWith(RENDER_URL_PREFIX);
    }

    public static String renderUrl(final String imageUrl) {
        try {
            // The SHA-256 digest is 32 bytes, so the address ends in 64 hex characters and shows
            // nothing of the image URL; & 0xff turns a byte such as -1 into 255 so it prints as ff
            // rather than a sign-extended value.
            final byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest(imageUrl.getBytes(StandardCharsets.UTF_8));
            final StringBuilder builder = new StringBuilder(RENDER_URL_PREFIX);
            for (final byte value : digest) {
                builder.append(String.format(Locale.ROOT, "%02x", value & 0xff));
            }
            return builder.toString();
        } catch (final NoSuchAlgorithmException error) {
            throw new IllegalStateException(error);
        }
    }

    public static String metadataPreview(final String extension, final String imageUrl) {
        if (!supported(extension) || imageUrl == null || imageUrl.isEmpty()) {
            return null;
        }
        return "<img src='" + renderUrl(imageUrl)
                + "' data-mdviewer-static-preview='true' alt='Preview' style='max-height:85vh;max-width:100%;' />";
    }

    public static boolean owns(final String extension, final String imageUrl, final String requestUrl) {
        if (extension == null || imageUrl == null || requestUrl == null || !supported(extension)) {
            return false;
        }
        return imageUrl.equals(requestUrl) || renderUrl(imageUrl).equals(requestUrl);
    }
}
