/*
 * Keeps a fixed table of downloadable reading fonts keyed by id and answers questions about them.
 * It reports whether an id is in the table, where the font's file lives under the app's files
 * directory, whether that file is present, and which CSS family name to use. Ids that
 * `ReadingFontFiles` reports as imported are handed to that class before the table is consulted,
 * so they work without a table entry. `size`, `hash` and `url` go through `font()`, which can swap
 * in a resolved URL and served metadata. `sha256` produces a lowercase hex digest in the same
 * 64-character form as the stored hashes.
 */
package net.daldania.markor.format.markdown;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.daldania.markor.feedback.FeedbackTls;

import org.json.JSONObject;

/**
 * Manifest describing downloadable reading fonts.
 */
public final class MarkdownFontDownloadManager {
    /**
     * A `LinkedHashMap` keeps insertion order, so `getOnDemandFontIds` lists fonts in the order
     * they are added below; the map is then wrapped unmodifiable.
     */
    private static final Map<String, DownloadableFont> DOWNLOADABLE_FONTS;
    static {
        final Map<String, DownloadableFont> fonts = new LinkedHashMap<>();
        // Each entry holds id, file name, CSS family, download URL, hex SHA-256 and expected size
        // in bytes.
        add(fonts, new DownloadableFont("noto-sans-sc", "noto-sans-sc.ttf", "MDViewerNotoSansSc",
                "https://fonts.example/font-download/v1/noto-sans-sc.ttf",
                "a3041811a78c361b1de50f953c805e0244951c21c5bd412f7232ef0d899af0da", 17772300L));
        add(fonts, new DownloadableFont("noto-serif-sc", "noto-serif-sc.ttf", "MDViewerNotoSerifSc",
                "https://fonts.example/font-download/v1/noto-serif-sc.ttf",
                "050080d9255a86808f2945bffac582b31ef32bc36411ce29563b4961670c66f9", 25125512L));
        add(fonts, new DownloadableFont("lxgw-wenkai", "lxgw-wenkai.ttf", "MDViewerLxgwWenKai",
                "https://fonts.example/font-download/v1/lxgw-wenkai.ttf",
                "39ad71264b588165b469e35e6afb162a378dacd1f95348160240ba9038ac3009", 25575676L));
        add(fonts, new DownloadableFont("zcool-xiaowei", "zcool-xiaowei.ttf", "MDViewerZcoolXiaoWei",
                "https://fonts.example/font-download/v1/zcool-xiaowei.ttf",
                "a42b620140f493db42f741351dfbf343c0936d58588ee8004b8b2a218d997ff1", 6313808L));
        add(fonts, new DownloadableFont("ma-shan-zheng", "ma-shan-zheng.ttf", "MDViewerMaShanZheng",
                "https://fonts.example/font-download/v1/ma-shan-zheng.ttf",
                "b844c59bf20bf530e41c20d6ff12b383b23a2e553b9b68cc89f070869213155d", 5858048L));
        add(fonts, new DownloadableFont("zhuque-fangsong", "zhuque-fangsong.ttf", "MDViewerZhuqueFangsong",
                "https://fonts.example/font-download/v1/zhuque-fangsong.ttf",
                "558c62730844fe54ba220146ed62f859d4e2880188d92d985f8921c6e3743bc4", 8824084L));
        add(fonts, new DownloadableFont("lxgw-marker-gothic", "lxgw-marker-gothic.ttf", "MDViewerLxgwMarkerGothic",
                "https://fonts.example/font-download/v1/lxgw-marker-gothic.ttf",
                "4b1ba8f340df5d511f55ca7ba6b377de0b5e875110525de926c14849daf49416", 3621880L));
        DOWNLOADABLE_FONTS = Collections.unmodifiableMap(fonts);
    }

    /**
     * The id must be in the table: `font()` reads fields from the map lookup without a null check.
     */
    static long size(final String id) { return font(id)._size; }
    static String hash(final String id) { return font(id)._sha256; }
    static String url(final String id) { return font(id)._url; }

    /**
     * The manifest entry, unless FeedbackTls.LOCAL_SERVERS points the font server at this
     * machine: the stand-in there serves other font files, so the entry then takes its URL there
     * and the size and hash that LocalFontCatalog reads from it.
     */
    private static DownloadableFont font(final String id) {
        final DownloadableFont font = DOWNLOADABLE_FONTS.get(id);
        // When `resolve` leaves the URL unchanged, the manifest entry is returned as it is.
        final String url = FeedbackTls.resolve(font._url);
        if (url.equals(font._url)) {
            return font;
        }
        // Otherwise the entry is rebuilt with the resolved URL. Without a catalog entry for the
        // file name, the manifest hash and size are kept. With one, missing keys read as "" and 0
        // through `optString` and `optLong`.
        final JSONObject served = LocalFontCatalog.entry(font._filename);
        return new DownloadableFont(font._id, font._filename, font._cssFontFamily, url,
                served == null ? font._sha256 : served.optString("sha256"),
                served == null ? font._size : served.optLong("size"));
    }

    public static boolean isOnDemandFont(final String id) {
        return DOWNLOADABLE_FONTS.containsKey(id);
    }

    /**
     * Copies the key set into an array, so the returned list is a read-only snapshot in table
     * order.
     */
    public static List<String> getOnDemandFontIds() {
        return Collections.unmodifiableList(Arrays.asList(
                DOWNLOADABLE_FONTS.keySet().toArray(new String[0])));
    }

    /**
     * The imported check comes before the null check, so imported ids outside the table still
     * resolve; any other unknown id throws `IllegalArgumentException`.
     */
    public static File getDownloadedFontFile(final Context context, final String id) {
        final DownloadableFont font = DOWNLOADABLE_FONTS.get(id);
        if (ReadingFontFiles.isImported(id)) {
            return ReadingFontFiles.importedFile(context, id);
        }
        if (font == null) {
            throw new IllegalArgumentException("Not a downloadable font: " + id);
        }
        // For example, "noto-sans-sc" maps to reading-fonts/noto-sans-sc.ttf under the files
        // directory.
        return new File(new File(context.getFilesDir(), "reading-fonts"), font._filename);
    }

    public static boolean isDownloaded(final Context context, final String id) {
        final DownloadableFont font = DOWNLOADABLE_FONTS.get(id);
        if (ReadingFontFiles.isImported(id)) {
            return ReadingFontFiles.installed(context, id);
        }
        if (font == null) {
            return false;
        }
        final File file = getDownloadedFontFile(context, id);
        // Presence means a regular file whose length equals `size(id)` exactly, so a partial or
        // oversized file counts as absent; no hash is checked here.
        return file.isFile() && file.length() == size(id);
    }

    public static String getCssFontFamily(final String id) {
        final DownloadableFont font = DOWNLOADABLE_FONTS.get(id);
        if (ReadingFontFiles.isImported(id)) {
            // For example, an imported id "abc" gives the family "MDViewer-abc".
            return "MDViewer-" + id;
        }
        if (font == null) {
            throw new IllegalArgumentException("Not a downloadable font: " + id);
        }
        return font._cssFontFamily;
    }

    private static final class DownloadableFont {
        private final String _id;
        private final String _filename;
        private final String _cssFontFamily;
        private final String _url;
        private final String _sha256;
        private final long _size;

        private DownloadableFont(final String id, final String filename, final String cssFontFamily,
                                 final String url, final String sha256, final long size) {
            _id = id;
            _filename = filename;
            _cssFontFamily = cssFontFamily;
            _url = url;
            _sha256 = sha256;
            _size = size;
        }
    }

    private static void add(final Map<String, DownloadableFont> map, final DownloadableFont font) {
        map.put(font._id, font);
    }

    /**
     * Reads the file in 32 KiB chunks; each digest byte is masked with 0xff and printed as two
     * lowercase hex digits, giving 64 characters.
     */
    static String sha256(final File file) throws IOException, NoSuchAlgorithmException {
        final MessageDigest digest = MessageDigest.getInstance("SHA-256");
        final byte[] buffer = new byte[32 * 1024];
        try (FileInputStream input = new FileInputStream(file)) {
            int read;
            while ((read = input.read(buffer)) != -1) {
                digest.update(buffer, 0, read);
            }
        }
        final StringBuilder out = new StringBuilder(64);
        for (final byte value : digest.digest()) {
            out.append(String.format(Locale.US, "%02x", value & 0xff));
        }
        return out.toString();
    }
}
