/*
 * Maps image content types and file names onto one fixed set of image MIME types and their file
 * extensions. Both normalizeMime and mimeFromName return only types that extension recognises, so
 * extension acts as the shared allow-list.
 */
package net.daldania.markor.activity;

import java.util.Locale;

abstract class ReaderImageTypePolicy {
    static String normalizeMime(String contentType) {
        if (contentType == null) {
            return null;
        }
        // Drops any parameters after the first semicolon, trims and lower-cases the type, so
        // "Image/JPG; q=1" becomes "image/jpg". The image/jpg alias is then rewritten to
        // image/jpeg.
        String mimeType = contentType.split(";", 2)[0].trim().toLowerCase(Locale.US);
        if ("image/jpg".equals(mimeType)) {
            mimeType = "image/jpeg";
        }
        // Any type without a known extension comes back as null, including non-image types.
        return extension(mimeType) == null ? null : mimeType;
    }

    static String mimeFromName(String fileName) {
        if (fileName == null) {
            return null;
        }
        // The query and fragment are cut off first, so a name like "a.PNG?v=2" still ends in
        // ".png".
        String lowerName = fileName.toLowerCase(Locale.US).split("[?#]", 2)[0];
        if (lowerName.endsWith(".heic")) {
            return "image/heic";
        }
        if (lowerName.endsWith(".heif")) {
            return "image/heif";
        }
        if (lowerName.endsWith(".avif")) {
            return "image/avif";
        }
        if (lowerName.endsWith(".png")) {
            return "image/png";
        }
        if (lowerName.endsWith(".webp")) {
            return "image/webp";
        }
        if (lowerName.endsWith(".gif")) {
            return "image/gif";
        }
        if (lowerName.endsWith(".bmp")) {
            return "image/bmp";
        }
        if (lowerName.endsWith(".svg")) {
            return "image/svg+xml";
        }
        if (lowerName.endsWith(".jpg") || lowerName.endsWith(".jpeg")) {
            return "image/jpeg";
        }
        return null;
    }

    /**
     * Returns null for null or any unlisted type. JPEG maps to ".jpg", not ".jpeg".
     */
    static String extension(String mimeType) {
        if ("image/heic".equals(mimeType)) {
            return ".heic";
        }
        if ("image/heif".equals(mimeType)) {
            return ".heif";
        }
        if ("image/avif".equals(mimeType)) {
            return ".avif";
        }
        if ("image/png".equals(mimeType)) {
            return ".png";
        }
        if ("image/webp".equals(mimeType)) {
            return ".webp";
        }
        if ("image/gif".equals(mimeType)) {
            return ".gif";
        }
        if ("image/bmp".equals(mimeType)) {
            return ".bmp";
        }
        if ("image/svg+xml".equals(mimeType)) {
            return ".svg";
        }
        if ("image/jpeg".equals(mimeType)) {
            return ".jpg";
        }
        return null;
    }
}
