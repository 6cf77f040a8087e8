package net.daldania.markor.frontend.filesearch;

import java.io.File;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.LinkedHashMap;
import java.util.Locale;
import java.util.Map;

/**
 * Position of one full-text search match within a file line, together with a fingerprint of the line content.
 */
public final class SearchOpenTarget implements Serializable {
    private static final long serialVersionUID = 1L;
    private static final Map<String, SearchOpenTarget> TARGETS = new LinkedHashMap<String, SearchOpenTarget>();

    public final int line;
    public final int column;
    public final int length;
    public final String fingerprint;
    public SearchOpenTarget(int line, int column, int length, String fingerprint) {
        this.line = line;
        this.column = column;
        this.length = length;
        this.fingerprint = fingerprint;
    }

    public static String fingerprint(String text) {
        // A leading byte order mark is dropped so a line hashes the same with or without it.
        if (text.startsWith("\uFEFF")) {
            text = text.substring(1);
        }
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8));
            StringBuilder result = new StringBuilder();
            for (byte value : digest) {
                // The mask gives unsigned values, so each byte is two lowercase hex digits.
                result.append(String.format(Locale.ROOT, "%02x", value & 0xFF));
            }
            return result.toString();
        } catch (Exception error) {
            throw new IllegalStateException(error);
        }
    }

    /**
     * Check whether this mapping still points at the same line content.
     */
    public boolean matches(String lineText) {
        // A negative position never matches, even when the content hash agrees.
        return line >= 0 && column >= 0 && length >= 0 && fingerprint.equals(fingerprint(lineText));
    }

    /**
     * Convert case-folded match offsets to offsets in the original line.
     */
    public static int[] originalRange(String lineText, int foldedStart, int foldedLength) {
        String foldedText = lineText.toLowerCase();
        // Equal lengths are taken to mean offsets map one to one.
        if (foldedText.length() == lineText.length()) {
            return new int[] {foldedStart, foldedLength};
        }

        int low = 0;
        int high = lineText.length();
        while (low < high) {
            // Rounding up keeps low = middle moving; this finds the longest prefix whose folded
            // length is still at most foldedStart.
            int middle = (low + high + 1) / 2;
            if (lineText.substring(0, middle).toLowerCase().length() <= foldedStart) {
                low = middle;
            } else {
                high = middle - 1;
            }
        }
        int originalStart = low;
        if (foldedLength == 0) {
            return new int[] {originalStart, 0};
        }

        low = originalStart;
        high = lineText.length();
        // Finds the shortest prefix whose folded length reaches the match end, searching only from
        // originalStart onward.
        while (low < high) {
            int middle = (low + high) / 2;
            if (lineText.substring(0, middle).toLowerCase().length() >= foldedStart + foldedLength) {
                high = middle;
            } else {
                low = middle + 1;
            }
        }
        return new int[] {originalStart, low - originalStart};
    }

    /**
     * Store the full-text mapping for the line the target refers to.
     */
    public static synchronized void remember(File file, SearchOpenTarget target) {
        select(file, target.line, target);
    }

    /**
     * Store or clear the full-text mapping for the selected line.
     */
    public static synchronized void select(File file, int line, SearchOpenTarget target) {
        if (target == null) {
            // Key joins absolute path and line number with a newline.
            TARGETS.remove(file.getAbsolutePath() + "\n" + line);
            return;
        }
        // Evict the oldest entry once the limit is reached
        if (TARGETS.size() >= 4096) {
            // LinkedHashMap keeps insertion order, so the first key is the oldest.
            TARGETS.remove(TARGETS.keySet().iterator().next());
        }
        TARGETS.put(file.getAbsolutePath() + "\n" + line, target);
    }

    /**
     * Look up the full-text mapping for a file line.
     */
    public static synchronized SearchOpenTarget find(File file, int line) {
        return TARGETS.get(file.getAbsolutePath() + "\n" + line);
    }
}
