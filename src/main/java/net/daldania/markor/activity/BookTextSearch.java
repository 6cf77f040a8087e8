/*
 * Searches a book's chapter files for a phrase, ignoring case. Each chapter is read with a 16 MiB
 * cap, decoded with the charset that BookImportGraph detects, rendered from markdown to HTML and
 * parsed with jsoup. Each block element's collapsed text is then matched, and every hit carries a
 * ReaderLocation built from the last heading, a sanitized text key, that key's occurrence count
 * and the element's relative position. The stop supplier is checked between chapters, between
 * buffer reads and between elements, and snapshots go to the progress consumer every ten chapters.
 */
package net.daldania.markor.activity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

import net.daldania.markor.format.markdown.MarkdownTextConverter;

abstract class BookTextSearch {
    static final class Hit {
        final BookChapter chapter;
        final ReaderLocation location;
        final String snippet;

        Hit(BookChapter chapter, ReaderLocation location, String snippet) {
            this.chapter = chapter;
            this.location = location;
            this.snippet = snippet;
        }
    }

    static final class Result {
        final List<Hit> hits = new ArrayList<>();
        int unreadable;
        int scanned;
        int total;
        boolean complete;
        boolean limited;

        /**
         * Copies the counters and the hit list, so the consumer gets a stable view while the
         * search keeps adding to the original.
         */
        Result snapshot() {
            Result copy = new Result();
            copy.hits.addAll(hits);
            copy.unreadable = unreadable;
            copy.scanned = scanned;
            copy.total = total;
            copy.complete = complete;
            copy.limited = limited;
            return copy;
        }
    }

    static Result search(File root, List<BookChapter> chapters, String needle,
                         BooleanSupplier stop, Consumer<Result> progress) {
        Result result = new Result();
        result.total = chapters.size();
        // A blank needle yields a complete result with no hits and no chapters scanned.
        if (needle.trim().isEmpty()) {
            result.complete = true;
            return result;
        }
        for (BookChapter chapter : chapters) {
            // On a stop, the partial result is returned with `complete` still false.
            if (stop.getAsBoolean()) return result;
            try {
                File file = new File(root, chapter.path);
                if (!WorkspaceLibrary.inside(root, file) || !file.isFile()
                        || file.length() > 16 * 1024 * 1024) throw new IOException();
                ByteArrayOutputStream bytes = new ByteArrayOutputStream();
                try (InputStream input = new FileInputStream(file)) {
                    byte[] buffer = new byte[32 * 1024];
                    for (int read; (read = input.read(buffer)) != -1; ) {
                        if (stop.getAsBoolean()) return result;
                        // Checked again while reading, because the file can grow after its length
                        // was checked.
                        if (bytes.size() + read > 16 * 1024 * 1024) throw new IOException();
                        bytes.write(buffer, 0, read);
                    }
                }
                byte[] data = bytes.toByteArray();
                for (Hit hit : parse(chapter, new String(data, BookImportGraph.charset(data)),
                        needle, stop)) {
                    // The cap is checked before adding, so exactly 500 hits are kept and the
                    // arrival of a 501st marks the result as limited.
                    if (result.hits.size() == 500) {
                        result.limited = true;
                        result.complete = true;
                        return result;
                    }
                    result.hits.add(hit);
                }
            } catch (IOException | RuntimeException e) {
                result.unreadable++;
            }
            result.scanned++;
            // `scanned` includes unreadable chapters; progress is reported after chapters 10, 20
            // and so on, and the final result is only returned.
            if (!stop.getAsBoolean() && result.scanned % 10 == 0) progress.accept(result.snapshot());
        }
        result.complete = true;
        return result;
    }

    static List<Hit> parse(BookChapter chapter, String markdown, String needle, BooleanSupplier stop) {
        List<Hit> result = new ArrayList<>();
        if (needle.trim().isEmpty()) return result;
        org.jsoup.nodes.Document document = org.jsoup.Jsoup.parseBodyFragment(
                MarkdownTextConverter.flexmarkRenderer.render(MarkdownTextConverter.flexmarkParser.parse(markdown)));
        List<org.jsoup.nodes.Element> elements = document.select("h1,h2,h3,h4,h5,h6,p,li,pre,blockquote,table");
        Map<String, Integer> seen = new HashMap<>();
        String heading = "";
        // Stops once more than 500 hits are collected, which is enough for the caller to detect
        // its limit.
        for (int i = 0; i < elements.size() && !stop.getAsBoolean() && result.size() <= 500; i++) {
            org.jsoup.nodes.Element element = elements.get(i);
            String text = element.text().replaceAll("\\s+", " ").trim();
            String key = ReaderLocation.sanitize(text);
            // Counts earlier elements with the same key, including elements that are skipped
            // below; the third paragraph with identical text gets occurrence 2.
            int occurrence = seen.containsKey(key) ? seen.get(key) : 0;
            seen.put(key, occurrence + 1);
            // The heading is updated before matching, so a heading that matches is its own
            // heading.
            if (element.tagName().matches("h[1-6]")) heading = text;
            // jsoup's `select` includes the element itself. A blockquote holding one p matches 2 >
            // 1 and is skipped, so text is matched once, in the innermost block.
            if (!element.select("p,li,pre,blockquote,table").isEmpty()
                    && element.select("p,li,pre,blockquote,table").size()
                    > (element.is("p,li,pre,blockquote,table") ? 1 : 0)) continue;
            int index = indexOf(text, needle);
            if (index < 0) continue;
            // Keeps 35 characters before the match and 75 after it: index 100, a 5-character
            // needle and 300 characters of text give 65..180, with an ellipsis at both ends.
            int start = Math.max(0, index - 35);
            int end = Math.min(text.length(), index + needle.length() + 75);
            result.add(new Hit(chapter, new ReaderLocation(heading, key, occurrence,
                    (float) i / Math.max(1, elements.size() - 1), System.currentTimeMillis()),
                    (start > 0 ? "…" : "") + text.substring(start, end) + (end < text.length() ? "…" : "")));
        }
        return result;
    }

    /**
     * A linear scan with `regionMatches` ignoring case; it returns -1 when the needle is longer
     * than the text.
     */
    static int indexOf(String text, String needle) {
        for (int i = 0; i <= text.length() - needle.length(); i++) {
            if (text.regionMatches(true, i, needle, 0, needle.length())) return i;
        }
        return -1;
    }
}
