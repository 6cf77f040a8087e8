/*
 * Keeps a bounded in-memory log of ad messages, with every method synchronized on the buffer. Each
 * entry gets a local timestamp and is cleaned before it is stored. Appends evict the oldest
 * entries once capacity is reached, and text() joins the kept entries with newlines.
 */
package net.daldania.markor.ad;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayDeque;
import java.util.Date;
import java.util.Deque;
import java.util.Locale;
import java.util.TimeZone;
import java.util.regex.Pattern;

final class AdDebugLogBuffer {
    private static final Pattern SENSITIVE_VALUE_PATTERN = Pattern.compile(
            "(?i)(userId|oaid|token|packageSignature|pkgSign|signature)=([^\\s]+)");

    private final Deque<String> _entries = new ArrayDeque<>();
    private final int _capacity;

    AdDebugLogBuffer(int capacity) {
        // Capacities below 1 are raised to 1, so the buffer always keeps at least the latest
        // entry.
        _capacity = Math.max(1, capacity);
    }

    synchronized void append(long timestampMillis, String message) {
        // Drops entries from the front until there is room; with capacity 3, a fourth append
        // removes the first entry.
        while (_entries.size() >= _capacity) {
            _entries.removeFirst();
        }
        _entries.addLast(formatTimestamp(timestampMillis) + ' ' + sanitize(message));
    }

    synchronized void clear() {
        _entries.clear();
    }

    synchronized String text() {
        StringBuilder text = new StringBuilder();
        for (String entry : _entries) {
            if (text.length() > 0) {
                text.append('\n');
            }
            text.append(entry);
        }
        return text.toString();
    }

    private static String formatTimestamp(long timestampMillis) {
        // The trailing Z adds the numeric zone offset of the default time zone, such as +0100.
        DateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSSZ", Locale.US);
        format.setTimeZone(TimeZone.getDefault());
        return format.format(new Date(timestampMillis));
    }

    private static String sanitize(String message) {
        // Null becomes "unknown", and line breaks become spaces, so every entry stays on one line
        // of text().
        String sanitized = message == null ? "unknown" : message.replace('\r', ' ').replace('\n', ' ').trim();
        // Matching ignores case and keeps the key while masking its value; "token=abc def" becomes
        // "token=[redacted] def".
        sanitized = SENSITIVE_VALUE_PATTERN.matcher(sanitized).replaceAll("$1=[redacted]");
        // Messages longer than 2000 characters are cut to their first 2000.
        return sanitized.length() <= 2_000 ? sanitized : sanitized.substring(0, 2_000);
    }
}
