/*
 * Turns user text into Mermaid source ready for rendering. normalize strips BOM characters and
 * surrounding whitespace, and unwraps a single ```mermaid fence only when the whole input is
 * exactly that fence. Any other use of triple backticks is rejected, then emptiness and length are
 * checked. The outcome is reported in a Result carrying an ErrorKind. toMarkdown wraps text in a
 * fence, and normalizedThemeId reduces a theme string to dark, forest or default.
 */
package net.daldania.markor.activity;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Accepts either raw Mermaid source or one Markdown Mermaid fence while rejecting invalid mixtures.
 */
abstract class MermaidSourceNormalizer {
    /**
     * Applies to the unwrapped source, counted in UTF-16 chars.
     */
    private static final int MAX_SOURCE_LENGTH = 50_000;
    /**
     * Must match the whole trimmed input: an opening fence with optional spaces or tabs around
     * "mermaid", LF or CRLF, a lazily captured body, a newline, and a closing fence that ends the
     * text. The match ignores case, so "MERMAID" also counts.
     */
    private static final Pattern FENCED_BLOCK = Pattern.compile(
            "\\A```[ \\t]*mermaid[ \\t]*\\r?\\n([\\s\\S]*?)\\r?\\n```[ \\t]*\\z",
            Pattern.CASE_INSENSITIVE);

    /** Produces a canonical source string or a validation failure. */
    static Result normalize(String input) {
        // Removes every U+FEFF character, not only a leading one.
        final String trimmed = input == null ? "" : input.replace("\uFEFF", "").trim();
        if (trimmed.isEmpty()) {
            return new Result("", ErrorKind.EMPTY, false);
        }

        final Matcher matcher = FENCED_BLOCK.matcher(trimmed);
        // The \z anchor forces the lazy body to stretch to the last fence, so for two consecutive
        // blocks group 1 contains the inner closing and opening fences; the contains check turns
        // that case into a rejection.
        final boolean fenceRemoved = matcher.matches() && !matcher.group(1).contains("```");
        final String source;
        if (fenceRemoved) {
            source = matcher.group(1).trim();
        } else if (trimmed.contains("```")) {
            return new Result("", ErrorKind.MULTIPLE_OR_INVALID_FENCE, false);
        } else {
            source = trimmed;
        }

        // A fence holding only whitespace yields EMPTY with fenceRemoved true.
        if (source.isEmpty()) {
            return new Result("", ErrorKind.EMPTY, fenceRemoved);
        }
        if (source.length() > MAX_SOURCE_LENGTH) {
            return new Result("", ErrorKind.TOO_LONG, fenceRemoved);
        }
        return new Result(source, ErrorKind.NONE, fenceRemoved);
    }

    /** Trims and wraps user input in a Mermaid Markdown fence. */
    static String toMarkdown(String input) {
        // A null input produces an empty fence, which normalize reports as EMPTY with fenceRemoved
        // true.
        return "```mermaid\n" + (input == null ? "" : input.trim()) + "\n```";
    }

    /** Accepts only the dark and forest themes; any other value maps to the default theme. */
    static String normalizedThemeId(String themeId) {
        // The match ignores case and surrounding spaces using the root locale, so " DARK " yields
        // "dark"; null and unknown values give "default".
        final String normalized = themeId == null ? "" : themeId.trim().toLowerCase(Locale.ROOT);
        return "dark".equals(normalized) || "forest".equals(normalized)
                ? normalized
                : "default";
    }

    /**
     * Every invalid Result carries an empty source; only ErrorKind.NONE comes with text.
     */
    static final class Result {
        private final String _source;
        private final ErrorKind _errorKind;
        private final boolean _fenceRemoved;

        Result(String source, ErrorKind errorKind, boolean fenceRemoved) {
            _source = source;
            _errorKind = errorKind;
            _fenceRemoved = fenceRemoved;
        }

        boolean isValid() {
            return _errorKind == ErrorKind.NONE;
        }

        String getSource() {
            return _source;
        }

        ErrorKind getErrorKind() {
            return _errorKind;
        }

        boolean wasFenceRemoved() {
            return _fenceRemoved;
        }
    }

    enum ErrorKind {
        NONE,
        EMPTY,
        TOO_LONG,
        MULTIPLE_OR_INVALID_FENCE
    }
}
