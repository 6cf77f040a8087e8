/*
 * Wraps each rendered `<pre><code>` block in an HTML string in a div container, and adds a heading
 * with an icon and a language title when a class attribute names a `language-` token. `decorate`
 * scans the HTML with `CODE_BLOCK_PATTERN` and passes the pre and code attribute groups of each
 * match to `languageLabel`. `languageLabel` finds the first class value holding such a token and
 * turns it into a label through `displayName`. `wrapRenderedBlock` then builds the wrapper around
 * the matched text, which is left unchanged. `hasRenderedCodeBlocks` uses the same pattern as a
 * yes/no check.
 */
package net.daldania.markor.format.markdown;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public final class MarkdownCodeBlockDecorator {

    /**
     * Case-insensitive with DOTALL so `.*?` spans newlines inside the code; being lazy, it stops
     * at the first `</code>` followed by `</pre>`, so adjacent blocks are wrapped one by one.
     * Group 1 holds the pre attributes and group 2 the code attributes, each null when the tag has
     * none.
     */
    private static final Pattern CODE_BLOCK_PATTERN = Pattern.compile(
            "(?is)<pre(\\s[^>]*)?>\\s*<code(\\s[^>]*)?>.*?</code>\\s*</pre>");
    /**
     * Captures a quoted class value, which may not contain either quote character.
     */
    private static final Pattern CLASS_PATTERN = Pattern.compile("(?i)class\\s*=\\s*[\"']([^\"']*)[\"']");
    /**
     * `language-` must open the class value or follow whitespace, so "no-language-x" does not
     * match; the name runs up to the next space or quote.
     */
    private static final Pattern LANGUAGE_PATTERN = Pattern.compile("(?i)(?:^|\\s)language-([^\\s\"']+)");

    static boolean hasRenderedCodeBlocks(final String html) {
        return html != null && CODE_BLOCK_PATTERN.matcher(html).find();
    }

    public static String decorate(final String html) {
        // Null comes back as null, and input without "<pre" is returned untouched without running
        // the block regex.
        if (html == null || html.indexOf("<pre") < 0) {
            return html;
        }
        final Matcher matcher = CODE_BLOCK_PATTERN.matcher(html);
        final StringBuffer out = new StringBuffer(html.length() + 256);
        while (matcher.find()) {
            final String language = languageLabel(matcher.group(1), matcher.group(2));
            final String block = matcher.group();
            // `quoteReplacement` is needed because the wrapper HTML may contain `$` or `\`, which
            // `appendReplacement` would otherwise read as group references or escapes.
            matcher.appendReplacement(out, Matcher.quoteReplacement(wrapRenderedBlock(block, language)));
        }
        // Copies the text after the last block; with no match at all, the output is the whole
        // input.
        matcher.appendTail(out);
        return out.toString();
    }

    private static String wrapRenderedBlock(final String block, final String language) {
        // An empty or null label yields a plain wrapper with no heading and no labeled class.
        final boolean hasLanguage = language != null && !language.isEmpty();
        final StringBuilder out = new StringBuilder((block == null ? 0 : block.length()) + 256);
        out.append("<div class=\"mdviewer-code-block");
        if (hasLanguage) {
            out.append(" mdviewer-code-block-labeled");
        }
        out.append("\">");
        if (hasLanguage) {
            out.append("<div class=\"mdviewer-code-heading\">");
            out.append("<svg class=\"mdviewer-code-icon\" viewBox=\"0 0 24 24\" aria-hidden=\"true\">")
                    .append(
                            "<path d=\"m20.5 11.8c0 4.5-3.7 8.2-8.2 8.2s-8.2-3.7-8.2-8.2 3.7-8.2 8.2-8.2 8.2 3.7 8.2 8.2z")
                    .append("m-6.7 4c-.1-.1-.2-.2-.2-.3v-4.5c0-.1.1-.2.2-.4s.2-.3.2-.3 0-.1-.1-.1c-.1-.1-.5-.2-1.2")
                    .append("-.4-.7-.1-1.2-.2-1.5-.2-.5 0-.7 0-.7.1s.1.3.2.6v4.7c0 .3-.1.5-.2.6-.2.2-.2.3-.2.3.1")
                    .append(".1.5.3 1.2.4.6.1 1.2.2 1.6.2h.3c.4-.1.5-.2.5-.5.1 0 .1-.1-.1-.2zm-.9-8.6c-.7-.1-1.2-.2")
                    .append("-1.5-.2-.2 0-.5.2-.7.4s-.3.4-.3.6c0 .1 0 .1.1.2s.6.2 1.5.4c1 .3 1.5.4 1.6.3.1 0 .2")
                    .append("-.2.3-.5s.2-.5.2-.6v-.1c-.1-.1-.5-.3-1.2-.5z\" fill=\"currentColor\"></path></svg>");
            // The label comes from attribute text, and a name matched by `[^\s"']+` can still hold
            // `<` or `>`, so it is escaped.
            out.append("<span class=\"mdviewer-code-title\">").append(escapeHtml(language)).append("</span>");
            out.append("</div>");
        }
        out.append("<div class=\"mdviewer-code-body\">").append(block == null ? "" : block).append("</div></div>");
        return out.toString();
    }

    /**
     * Pre attributes come before code attributes in the joined string, so the first class value
     * with a `language-` token wins. For example, `pre class="x"` with `code class="language-js"`
     * gives "JavaScript". Returns "" when no class value has the token.
     */
    static String languageLabel(final String preAttributes, final String codeAttributes) {
        // The space keeps the end of one attribute string from running into the start of the
        // other.
        final String attrs = (preAttributes == null ? "" : preAttributes)
                + " " + (codeAttributes == null ? "" : codeAttributes);
        final Matcher classMatcher = CLASS_PATTERN.matcher(attrs);
        while (classMatcher.find()) {
            final Matcher languageMatcher = LANGUAGE_PATTERN.matcher(classMatcher.group(1));
            if (languageMatcher.find()) {
                return displayName(languageMatcher.group(1));
            }
        }
        return "";
    }

    /**
     * Known aliases map to fixed names; any other name is title-cased word by word.
     */
    private static String displayName(final String language) {
        final String lower = language.toLowerCase(Locale.US);
        return switch (lower) {
            case "c++", "cpp" -> "C++";
            case "csharp", "cs" -> "C#";
            case "html", "markup" -> "HTML";
            case "css" -> "CSS";
            case "javascript", "js" -> "JavaScript";
            case "typescript", "ts" -> "TypeScript";
            case "json" -> "JSON";
            case "yaml", "yml" -> "YAML";
            case "xml" -> "XML";
            case "markdown", "md" -> "Markdown";
            case "shell", "bash", "sh" -> "Shell";
            case "powershell", "ps1" -> "PowerShell";
            case "python", "py" -> "Python";
            case "sql" -> "SQL";
            case "objective-c", "objc" -> "Objective-C";
            default -> {
                // Example: "rust_lang" becomes "rust lang" and then "Rust Lang". A name such as
                // "--" trims to "", which yields no heading.
                final String normalized = lower.replace('_', ' ').replace('-', ' ').trim();
                if (normalized.isEmpty()) {
                    yield "";
                }
                final StringBuilder out = new StringBuilder(normalized.length());
                boolean upper = true;
                for (int i = 0; i < normalized.length(); i++) {
                    final char c = normalized.charAt(i);
                    out.append(upper ? Character.toUpperCase(c) : c);
                    // Only the first character and characters right after a space are upper-cased;
                    // the rest stay lower case from `toLowerCase`.
                    upper = c == ' ';
                }
                yield out.toString();
            }
        };
    }

    private static String escapeHtml(final String html) {
        return html.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&#39;");
    }
}
