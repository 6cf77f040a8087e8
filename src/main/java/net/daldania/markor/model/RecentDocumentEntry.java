/*
 * Describes one recent-documents list item, either a local file path or a content URI with its
 * name, MIME type and access flags, and converts it to and from a single text line and to and from
 * a DocumentSource. A FILE entry serializes as its bare path; a URI entry serializes as "uri-v1:"
 * followed by unpadded URL-safe Base64 of a JSON object. parse never throws: any line it cannot
 * decode as a URI record becomes a FILE entry for the whole line. Two entries are equal when kind
 * and location match, so one document listed with different metadata counts as a duplicate.
 */
package net.daldania.markor.model;

import java.util.Objects;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;

import org.json.JSONObject;

public final class RecentDocumentEntry {
    public enum Kind {
        FILE,
        URI
    }

    /**
     * Index in this array is the 6-bit value; decodeBase64UrlChar must map each character back to
     * the same index.
     */
    private static final char[] BASE64_URL =
            "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-_".toCharArray();

    private final Kind kind;
    private final String location;
    private final String displayName;
    private final String mimeType;
    private final boolean readable;
    private final boolean writable;

    private RecentDocumentEntry(
            final Kind kind,
            final String location,
            final String displayName,
            final String mimeType,
            final boolean readable,
            final boolean writable
    ) {
        this.kind = kind;
        this.location = location;
        this.displayName = displayName;
        this.mimeType = mimeType;
        this.readable = readable;
        this.writable = writable;
    }

    /**
     * FILE entries are always marked readable and writable with a null MIME type; the display name
     * is the last path segment, e.g. "/sdcard/notes/a.md" gives "a.md".
     */
    public static RecentDocumentEntry file(final String canonicalPath) {
        return new RecentDocumentEntry(
                Kind.FILE,
                canonicalPath,
                new File(canonicalPath).getName(),
                null,
                true,
                true
        );
    }

    public static RecentDocumentEntry uri(
            final String uri,
            final String displayName,
            final String mimeType,
            final boolean readable,
            final boolean writable
    ) {
        return new RecentDocumentEntry(
                Kind.URI,
                uri,
                displayName,
                mimeType,
                readable,
                writable
        );
    }

    public static RecentDocumentEntry fromDocumentSource(final DocumentSource source) {
        final File file = source.asFile();
        if (file != null) {
            return file(canonicalPath(file));
        }
        return uri(
                source.getStableId().startsWith("uri:")
                        ? source.getStableId().substring("uri:".length())
                        : source.getStableId(),
                source.getDisplayName(),
                source.getMimeType(),
                source.isReadable(),
                source.isWritable()
        );
    }

    /**
     * Canonical paths make different spellings of one file compare equal in equals; if resolution
     * fails, the absolute path is used instead.
     */
    private static String canonicalPath(final File file) {
        try {
            return file.getCanonicalPath();
        } catch (final IOException e) {
            return file.getAbsolutePath();
        }
    }

    /**
     * A null line gives a FILE entry with an empty path. If any of the five keys is missing, or
     * decoding, JSON parsing or a typed getter throws, the whole line, prefix included, is kept as
     * a FILE path.
     */
    public static RecentDocumentEntry parse(final String line) {
        if (line == null || !line.startsWith("uri-v1:")) {
            return file(line == null ? "" : line);
        }
        try {
            final String encoded = line.substring("uri-v1:".length());
            final String json = new String(decodeBase64Url(encoded), StandardCharsets.UTF_8);
            final JSONObject object = new JSONObject(json);
            if (!object.has("uri")
                    || !object.has("name")
                    || !object.has("mime")
                    || !object.has("readable")
                    || !object.has("writable")) {
                return file(line);
            }
            return uri(
                    object.getString("uri"),
                    object.getString("name"),
                    object.getString("mime"),
                    object.getBoolean("readable"),
                    object.getBoolean("writable")
            );
        } catch (final Exception ignored) {
            return file(line);
        }
    }

    public String serialize() {
        if (kind == Kind.FILE) {
            return location;
        }
        try {
            final JSONObject object = new JSONObject();
            object.put("uri", location);
            // Null name and MIME type are stored as empty strings, so after a round trip through
            // parse they come back as "" rather than null.
            object.put("name", displayName == null ? "" : displayName);
            object.put("mime", mimeType != null ? mimeType : "");
            object.put("readable", readable);
            object.put("writable", writable);
            return "uri-v1:" + encodeBase64Url(object.toString().getBytes(StandardCharsets.UTF_8));
        } catch (final Exception ignored) {
            // Here the bare URI is returned, and parse will read that line back as a FILE entry.
            return location;
        }
    }

    public Kind getKind() {
        return kind;
    }

    public String getLocation() {
        return location;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getMimeType() {
        return mimeType;
    }

    public boolean isReadable() {
        return readable;
    }

    public boolean isWritable() {
        return writable;
    }

    public DocumentSource toDocumentSource() {
        if (kind == Kind.FILE) {
            return new FileDocumentSource(new File(location));
        }
        return new UriDocumentSource(location, displayName, mimeType, readable, writable);
    }

    @Override
    public boolean equals(final Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof RecentDocumentEntry)) {
            return false;
        }
        final RecentDocumentEntry that = (RecentDocumentEntry) other;
        // Display name, MIME type and flags are ignored, matching hashCode.
        return kind == that.kind && Objects.equals(location, that.location);
    }

    @Override
    public int hashCode() {
        return Objects.hash(kind, location);
    }

    /**
     * Each 3 input bytes become 4 characters and no '=' padding is added: a trailing single byte
     * gives 2 characters and a trailing pair gives 3. The capacity (n*4+2)/3 equals that exact
     * length, e.g. 1 byte gives 2, 2 bytes give 3, 3 bytes give 4.
     */
    private static String encodeBase64Url(final byte[] bytes) {
        final StringBuilder out = new StringBuilder((bytes.length * 4 + 2) / 3);
        for (int i = 0; i < bytes.length; i += 3) {
            // Missing trailing bytes are treated as zero; their output characters are skipped
            // below.
            final int chunk = ((bytes[i] & 0xff) << 16)
                    | (i + 1 < bytes.length ? (bytes[i + 1] & 0xff) << 8 : 0)
                    | (i + 2 < bytes.length ? bytes[i + 2] & 0xff : 0);
            out.append(BASE64_URL[(chunk >>> 18) & 63]);
            out.append(BASE64_URL[(chunk >>> 12) & 63]);
            if (i + 1 < bytes.length) {
                out.append(BASE64_URL[(chunk >>> 6) & 63]);
            }
            if (i + 2 < bytes.length) {
                out.append(BASE64_URL[chunk & 63]);
            }
        }
        return out.toString();
    }

    /**
     * A length of 4k+1 leaves only 6 bits after the last full group, too few for a byte, and the
     * encoder never produces it. Padding '=' is rejected as an invalid character.
     */
    private static byte[] decodeBase64Url(final String value) {
        if (value.length() % 4 == 1) {
            throw new IllegalArgumentException("Invalid Base64 length");
        }
        final ByteArrayOutputStream out = new ByteArrayOutputStream(value.length() * 3 / 4);
        int buffer = 0;
        int bits = 0;
        for (int i = 0; i < value.length(); i++) {
            final int digit = decodeBase64UrlChar(value.charAt(i));
            if (digit < 0) {
                throw new IllegalArgumentException("Invalid Base64 character");
            }
            // Bits accumulate six at a time and a byte is written once eight are available. Older
            // bits shift out of the int, which is harmless because only the low bits are read.
            // Example "QQ": 16, then 16<<6|16 = 1040 with 12 bits, leaving 4, so (1040>>>4)&0xff =
            // 65 is written and the 4 leftover bits are dropped.
            buffer = (buffer << 6) | digit;
            bits += 6;
            if (bits >= 8) {
                bits -= 8;
                out.write((buffer >>> bits) & 0xff);
            }
        }
        return out.toByteArray();
    }

    private static int decodeBase64UrlChar(final char value) {
        if (value >= 'A' && value <= 'Z') {
            return value - 'A';
        }
        if (value >= 'a' && value <= 'z') {
            return value - 'a' + 26;
        }
        if (value >= '0' && value <= '9') {
            return value - '0' + 52;
        }
        if (value == '-') {
            return 62;
        }
        if (value == '_') {
            return 63;
        }
        return -1;
    }
}
