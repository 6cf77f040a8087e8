/*
 * Makes HTML self-contained by swapping each img src that points at a local file for a base64 data
 * URI. inlineLocalImages walks the img tags and keeps a running byte total. For each tag,
 * loadInlineImage resolves the reference against the document file, applies the size caps and an
 * extension-based type check, then reads and encodes the file. A reference that fails any check,
 * or whose read throws, is written back unchanged, so the output differs from the input only in
 * inlined src values.
 */
package net.daldania.markor.activity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.daldania.markor.opener.RelativeAssetResolver;

abstract class ReaderPdfHtmlPreparer {

    /**
     * The caps count raw file bytes, not encoded length; the base64 text is about 4/3 larger.
     */
    private static final long MAX_TOTAL_INLINE_IMAGE_BYTES = 24L * 1024L * 1024L;
    private static final long MAX_SINGLE_INLINE_IMAGE_BYTES = 8L * 1024L * 1024L;
    /**
     * Group 1 is everything up to the opening quote, group 2 is that quote, group 3 is the lazily
     * matched value and group 4 is the matching closing quote via back-reference; DOTALL lets a
     * tag span lines.
     */
    private static final Pattern IMG_SRC_PATTERN = Pattern.compile(
            "(?i)(<img\\b[^>]*?\\bsrc\\s*=\\s*)([\"'])(.*?)(\\2)",
            Pattern.DOTALL
    );
    private static final char[] BASE64_ALPHABET =
            "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".toCharArray();

    static String inlineLocalImages(final String html, final File documentFile) {
        if (html == null || html.length() == 0 || documentFile == null) {
            return html;
        }
        Matcher matcher = IMG_SRC_PATTERN.matcher(html);
        // Matcher.appendReplacement writes into this buffer, copying the text between matches
        // along with each replacement.
        StringBuffer output = new StringBuffer(html.length());
        long totalInlineBytes = 0L;
        while (matcher.find()) {
            InlineImage inlineImage = loadInlineImage(documentFile, matcher.group(3), totalInlineBytes);
            if (inlineImage != null) {
                totalInlineBytes += inlineImage.byteCount;
                String replacement = matcher.group(1)
                        + matcher.group(2)
                        + "data:" + inlineImage.mimeType + ";base64," + inlineImage.base64
                        + matcher.group(4);
                // quoteReplacement stops $ and backslashes in the tag prefix or data from being
                // read as group references.
                matcher.appendReplacement(output, Matcher.quoteReplacement(replacement));
            } else {
                // Rejected images are copied through verbatim.
                matcher.appendReplacement(output, Matcher.quoteReplacement(matcher.group(0)));
            }
        }
        matcher.appendTail(output);
        return output.toString();
    }

    private static InlineImage loadInlineImage(
            final File documentFile,
            final String src,
            final long currentTotalInlineBytes
    ) {
        if (src == null) {
            return null;
        }
        String reference = src.trim();
        // Remote, data, bundled-asset, blob, script and mail references are left as written.
        if (reference.length() == 0 || shouldKeepExternalReference(reference)) {
            return null;
        }
        File imageFile = RelativeAssetResolver.resolveExisting(documentFile, reference);
        if (imageFile == null || !imageFile.isFile()) {
            return null;
        }
        long fileSize = imageFile.length();
        // A skipped image leaves the total unchanged: with 20 MiB already used, a 5 MiB file is
        // skipped (25 > 24), yet a later 3 MiB file still fits.
        if (fileSize <= 0L
                || fileSize > MAX_SINGLE_INLINE_IMAGE_BYTES
                || currentTotalInlineBytes + fileSize > MAX_TOTAL_INLINE_IMAGE_BYTES) {
            return null;
        }
        // The type comes from the file extension alone; files with other extensions are not
        // inlined.
        String mimeType = getSupportedImageMimeType(imageFile);
        if (mimeType == null) {
            return null;
        }
        try {
            return new InlineImage(mimeType, fileSize, encodeBase64(readFully(imageFile)));
        } catch (IOException ignored) {
            return null;
        }
    }

    private static boolean shouldKeepExternalReference(final String reference) {
        String normalized = reference.toLowerCase(Locale.ROOT);
        return normalized.startsWith("http://")
                || normalized.startsWith("https://")
                || normalized.startsWith("data:")
                || normalized.startsWith("file:///android_asset/")
                || normalized.startsWith("blob:")
                || normalized.startsWith("javascript:")
                || normalized.startsWith("mailto:");
    }

    private static String getSupportedImageMimeType(final File imageFile) {
        String fileName = imageFile.getName().toLowerCase(Locale.ROOT);
        if (fileName.endsWith(".png")) {
            return "image/png";
        }
        if (fileName.endsWith(".jpg") || fileName.endsWith(".jpeg")) {
            return "image/jpeg";
        }
        if (fileName.endsWith(".webp")) {
            return "image/webp";
        }
        if (fileName.endsWith(".gif")) {
            return "image/gif";
        }
        if (fileName.endsWith(".svg")) {
            return "image/svg+xml";
        }
        return null;
    }

    private static byte[] readFully(final File file) throws IOException {
        // The file length only sizes the initial buffer; reading continues until end of stream
        // whatever the file holds.
        ByteArrayOutputStream output = new ByteArrayOutputStream((int) file.length());
        byte[] buffer = new byte[8192];
        try (FileInputStream input = new FileInputStream(file)) {
            int read;
            while ((read = input.read(buffer)) >= 0) {
                output.write(buffer, 0, read);
            }
        }
        return output.toByteArray();
    }

    private static String encodeBase64(final byte[] data) {
        // Every 3 input bytes become 4 characters, so 5 bytes give 8.
        StringBuilder output = new StringBuilder(((data.length + 2) / 3) * 4);
        for (int i = 0; i < data.length; i += 3) {
            int b0 = data[i] & 0xff;
            int b1 = i + 1 < data.length ? data[i + 1] & 0xff : 0;
            int b2 = i + 2 < data.length ? data[i + 2] & 0xff : 0;
            output.append(BASE64_ALPHABET[b0 >>> 2]);
            output.append(BASE64_ALPHABET[((b0 & 0x03) << 4) | (b1 >>> 4)]);
            // Missing trailing bytes are zero-filled and their output positions become '=', so the
            // single byte 0x4D encodes as TQ==.
            output.append(i + 1 < data.length ? BASE64_ALPHABET[((b1 & 0x0f) << 2) | (b2 >>> 6)] : '=');
            output.append(i + 2 < data.length ? BASE64_ALPHABET[b2 & 0x3f] : '=');
        }
        return output.toString();
    }

    private static final class InlineImage {
        final String mimeType;
        /**
         * The raw file size, which inlineLocalImages adds to its running total.
         */
        final long byteCount;
        final String base64;

        InlineImage(final String mimeType, final long byteCount, final String base64) {
            this.mimeType = mimeType;
            this.byteCount = byteCount;
            this.base64 = base64;
        }
    }
}
