/*
 * Converts an HTML fragment into Markdown text by parsing it with jsoup and walking the element
 * tree with a Renderer. The Renderer sorts nodes into block elements (headings, paragraphs, lists,
 * quotes, tables, code blocks) and runs of inline content, and joins the resulting blocks with one
 * blank line between them. Text is escaped so HTML and Markdown metacharacters stay literal,
 * script-like and embedding tags are dropped with their content, and links and images are kept
 * only when their targets pass scheme checks. Lists and block quotes are rendered into separate
 * Renderer instances, and their output is then re-indented or prefixed. A flexmark renderer
 * extension is also supplied that rewrites image alt attributes.
 */
package net.daldania.markor.format.markdown;

import com.vladsch.flexmark.ast.Image;
import com.vladsch.flexmark.ast.ImageRef;
import com.vladsch.flexmark.html.AttributeProvider;
import com.vladsch.flexmark.html.HtmlRenderer;
import com.vladsch.flexmark.html.IndependentAttributeProviderFactory;
import com.vladsch.flexmark.html.renderer.LinkResolverContext;
import com.vladsch.flexmark.util.html.Escaping;
import com.vladsch.flexmark.util.options.MutableDataHolder;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.nodes.Element;
import org.jsoup.nodes.TextNode;

/**
 * Lightweight HTML to Markdown conversion.
 */
public final class HtmlToMarkdownConverter {
    /**
     * Returns a flexmark HTML renderer extension that registers an attribute provider. For Image
     * and ImageRef nodes, the provider unescapes an existing alt value with flexmark's Escaping,
     * so character references such as &#91; become literal characters. It then encodes every
     * ampersand in the result again.
     */
    public static HtmlRenderer.HtmlRendererExtension literalImageAltExtension() {
        return new HtmlRenderer.HtmlRendererExtension() {
            @Override
            public void rendererOptions(MutableDataHolder options) {
            }

            @Override
            public void extend(HtmlRenderer.Builder htmlRendererBuilder, String rendererType) {
                htmlRendererBuilder.attributeProviderFactory(new IndependentAttributeProviderFactory() {
                    @Override
                    public AttributeProvider create(LinkResolverContext context) {
                        return (node, part, attributes) -> {
                            if (node instanceof Image || node instanceof ImageRef) {
                                String alt = attributes.getValue("alt");
                                // The alt value is replaced only when the attribute is present, so
                                // nodes without alt text keep no alt attribute.
                                if (attributes.contains("alt")) {
                                    attributes.replaceValue("alt", Escaping.unescapeString(alt, true).replace("&", "&amp;"));
                                }
                            }
                        };
                    }
                });
            }
        };
    }

    /**
     * Null, empty or whitespace-only input returns "" without parsing. Otherwise the fragment is
     * placed inside a body element and its children are rendered. The "\n\n" that ends the last
     * block is then stripped.
     */
    public static String convert(String html) {
        if (html == null || html.trim().isEmpty()) {
            return "";
        }
        Document document = Jsoup.parseBodyFragment(html);
        Renderer renderer = new Renderer();
        renderer.renderChildren(document.body());
        return trimBlankLines(renderer.output.toString());
    }

    /**
     * Collects Markdown in output, one block at a time, through appendBlock. Fresh instances
     * render list items and block quotes, so their text can be indented or quoted before it joins
     * the parent.
     */
    private static final class Renderer {
        /**
         * Anchored, so only a whole class name such as "language-java" matches, capturing "java".
         */
        private static final Pattern LANGUAGE_CLASS = Pattern.compile("^language-([A-Za-z0-9_+-]+)$");
        private final StringBuilder output = new StringBuilder();

        /**
         * Consecutive inline nodes are gathered into one block, which is flushed whenever a block
         * element appears and again at the end. For example, "a<b>c</b><p>d</p>e" yields the
         * blocks "a**c**", "d" and "e".
         */
        void renderChildren(Element parent) {
            StringBuilder inline = new StringBuilder();
            for (org.jsoup.nodes.Node child : parent.childNodes()) {
                // The tag is lowercased because isBlock matches case-sensitively.
                if (child instanceof Element && isBlock(((Element) child).tagName().toLowerCase(Locale.ROOT))) {
                    appendBlock(inline.toString());
                    inline.setLength(0);
                    renderBlock(child);
                } else {
                    inline.append(renderInline(child));
                }
            }
            appendBlock(inline.toString());
        }

        private void renderBlock(org.jsoup.nodes.Node node) {
            if (node instanceof TextNode) {
                String text = normalizeText(((TextNode) node).text());
                if (!text.isEmpty()) {
                    appendBlock(escapeText(text));
                }
                return;
            }
            if (!(node instanceof Element)) {
                return;
            }

            Element element = (Element) node;
            String tag = element.tagName().toLowerCase(Locale.ROOT);
            if (isDiscarded(tag)) {
                return;
            }
            // The level comes from the digit, so "h3" produces "### " followed by the trimmed
            // inline content.
            if (tag.matches("h[1-6]")) {
                int level = Integer.parseInt(tag.substring(1));
                appendBlock(repeat("#", level) + " " + renderInlineChildren(element).trim());
            } else if ("p".equals(tag)) {
                appendBlock(renderInlineChildren(element).trim());
            } else if ("br".equals(tag)) {
                appendBlock("");
            } else if ("hr".equals(tag)) {
                appendBlock("---");
            } else if ("pre".equals(tag)) {
                appendBlock(renderCodeBlock(element));
            } else if ("ul".equals(tag) || "ol".equals(tag)) {
                appendBlock(renderList(element, 0));
            } else if ("blockquote".equals(tag)) {
                appendBlock(renderBlockQuote(element));
            } else if ("table".equals(tag)) {
                appendBlock(renderTable(element));
            } else if (isContainer(tag)) {
                renderChildren(element);
            } else {
                String inline = renderInline(element).trim();
                if (!inline.isEmpty()) {
                    appendBlock(inline);
                }
            }
        }

        /**
         * Renders the quote's children in a separate Renderer, then prefixes every line with "> ".
         * A quote nested in a quote therefore gets "> > " lines. A quote with no content returns
         * "", which appendBlock ignores.
         */
        private String renderBlockQuote(Element blockQuote) {
            Renderer nested = new Renderer();
            nested.renderChildren(blockQuote);
            String content = trimBlankLines(nested.output.toString());
            if (content.isEmpty()) {
                return "";
            }
            StringBuilder sb = new StringBuilder();
            // The -1 limit keeps empty lines, so blank lines between paragraphs inside the quote
            // become "> " lines. The final trim removes only the trailing space of the last line.
            for (String line : content.split("\\n", -1)) {
                sb.append("> ").append(line).append('\n');
            }
            return sb.toString().trim();
        }

        /**
         * Each li becomes a marker line indented by four spaces per depth level. Ordered lists
         * count up from the start attribute. The item's content is split into parts: sub-lists
         * rendered recursively, and runs of other content rendered by a per-item Renderer. The
         * parts are then written in document order, with the marker and checkbox on the first
         * line.
         */
        private String renderList(Element list, int depth) {
            StringBuilder result = new StringBuilder();
            boolean ordered = "ol".equalsIgnoreCase(list.tagName());
            int next = parseStartNumber(list);

            for (Element item : directChildrenByTag(list, "li")) {
                String prefix = repeat("    ", depth) + (ordered ? (next++) + ". " : "- ");
                // Continuation lines are indented to the text column after the marker. For
                // example, at depth 1 with "12. ", the prefix is 8 characters long, so
                // continuation is 4 + 4 spaces.
                String continuation = repeat("    ", depth) + repeat(" ", prefix.length() - depth * 4);
                // The checkbox element is remembered so it can be skipped in the child loop and
                // written only once as "[x] " or "[ ] ".
                Element tasklistItem = directTaskCheckbox(item);
                String checkbox = tasklistItem == null
                        ? ""
                        : tasklistItem.hasAttr("checked") ? "[x] " : "[ ] ";
                StringBuilder inline = new StringBuilder();
                Renderer blockRenderer = new Renderer();
                List<ListPart> parts = new ArrayList<>();

                for (org.jsoup.nodes.Node child : item.childNodes()) {
                    if (child instanceof Element && isList(((Element) child).tagName())) {
                        blockRenderer.appendBlock(inline.toString());
                        inline.setLength(0);
                        // Pending inline text is flushed into a part before the sub-list, which
                        // keeps the text ahead of the sub-list in the output.
                        addListPart(parts, blockRenderer);
                        // The recursive call already indents the sub-list for depth+1, so it is
                        // stored as a nested part and copied unchanged.
                        parts.add(new ListPart(true, renderList((Element) child, depth + 1)));
                    } else if (child == tasklistItem) {
                        // Checkbox syntax is rendered once at the beginning of the list item.
                    } else if (child instanceof Element && isListBlock(((Element) child).tagName())) {
                        blockRenderer.appendBlock(inline.toString());
                        inline.setLength(0);
                        // Block children go through the same item Renderer, so they and
                        // surrounding inline runs are separated by blank lines inside one part.
                        blockRenderer.renderBlock(child);
                    } else {
                        inline.append(renderInline(child));
                    }
                }
                blockRenderer.appendBlock(inline.toString());
                addListPart(parts, blockRenderer);

                // Once the first line carries the marker, later non-empty lines get the
                // continuation indent and empty lines stay empty. For example,
                // <li>a<ul><li>b</li></ul></li> gives "- a" followed by "    - b". If the item
                // starts with a sub-list, a bare marker line is written first.
                boolean firstContentWritten = false;
                for (ListPart part : parts) {
                    if (part.nested) {
                        if (!firstContentWritten) {
                            result.append(prefix).append(checkbox).append('\n');
                            firstContentWritten = true;
                        }
                        result.append(part.content).append('\n');
                    } else {
                        // A text part after earlier content is separated by a blank line,
                        // including text that follows a sub-list.
                        if (firstContentWritten) {
                            result.append('\n');
                        }
                        for (String line : part.content.split("\\n", -1)) {
                            if (!firstContentWritten) {
                                result.append(prefix).append(checkbox);
                                firstContentWritten = true;
                            } else if (!line.isEmpty()) {
                                result.append(continuation);
                            }
                            result.append(line).append('\n');
                        }
                    }
                }

                // An item with no rendered content still gets its marker line, so numbering and
                // item count are kept.
                if (!firstContentWritten) {
                    result.append(prefix).append(checkbox).append('\n');
                }
            }
            return trimTrailingNewlines(result.toString());
        }

        /**
         * The nested flag marks an already indented sub-list, which is copied verbatim. Other
         * content is re-indented line by line.
         */
        private static final class ListPart {
            final boolean nested;
            final String content;

            ListPart(boolean nested, String content) {
                this.nested = nested;
                this.content = content;
            }
        }

        /**
         * Moves whatever the renderer has collected into a new part and clears its output, so the
         * same renderer can collect the next run. Blank content adds no part.
         */
        private static void addListPart(List<ListPart> parts, Renderer renderer) {
            String content = trimBlankLines(renderer.output.toString());
            if (!content.isEmpty()) {
                parts.add(new ListPart(false, content));
            }
            renderer.output.setLength(0);
        }

        /**
         * Collects every tr descendant of the table in document order and keeps only its direct th
         * and td cells. Rows without such cells are skipped. If any kept row has a th cell, the
         * first kept row becomes the header. Otherwise an empty header row is written, because a
         * Markdown table needs a header and a separator line.
         */
        private String renderTable(Element table) {
            List<List<String>> rows = new ArrayList<>();
            boolean header = false;

            for (Element tr : table.getElementsByTag("tr")) {
                List<String> cells = new ArrayList<>();
                boolean rowHasHeaderCell = false;
                for (Element cell : tr.children()) {
                    String cellTag = cell.tagName().toLowerCase(Locale.ROOT);
                    if (!"th".equals(cellTag) && !"td".equals(cellTag)) {
                        continue;
                    }
                    rowHasHeaderCell |= "th".equals(cellTag);
                    // Newlines in a cell become <br> so each row stays on one Markdown line.
                    cells.add(renderInlineChildren(cell).trim().replace("\n", "<br>"));
                }
                if (!cells.isEmpty()) {
                    header |= rowHasHeaderCell;
                    rows.add(cells);
                }
            }

            if (rows.isEmpty()) {
                return "";
            }

            // Every row, including the header, is padded with empty cells to the widest row.
            int columns = maxColumns(rows);
            StringBuilder result = new StringBuilder();
            if (header) {
                List<String> headerRow = rows.remove(0);
                appendTableRow(result, headerRow, columns);
            } else {
                appendTableRow(result, new ArrayList<>(), columns);
            }
            appendTableSeparator(result, columns);
            for (List<String> row : rows) {
                appendTableRow(result, row, columns);
            }
            return trimTrailingNewlines(result.toString());
        }

        /**
         * Uses the first direct code child of the pre if there is one, otherwise the pre itself.
         * wholeText keeps the original spacing and newlines, and the content is not escaped. The
         * fence is longer than any backtick run in the content, so content containing "````" gets
         * a fence of five backticks.
         */
        private String renderCodeBlock(Element pre) {
            Element code = null;
            for (Element child : pre.children()) {
                if ("code".equalsIgnoreCase(child.tagName())) {
                    code = child;
                    break;
                }
            }

            String content = code == null ? pre.wholeText() : code.wholeText();
            content = content.replace("\r\n", "\n");
            String language = code == null ? "" : findLanguage(code.classNames());
            String fence = fenceFor(content);
            return fence + language + "\n" + content + "\n" + fence;
        }

        private String renderInlineChildren(Element parent) {
            StringBuilder sb = new StringBuilder();
            for (org.jsoup.nodes.Node child : parent.childNodes()) {
                sb.append(renderInline(child));
            }
            return sb.toString();
        }

        private String renderInline(org.jsoup.nodes.Node node) {
            if (node instanceof TextNode) {
                // Whitespace runs collapse to single spaces before escaping, so source line breaks
                // do not become Markdown line breaks.
                return escapeText(normalizeText(((TextNode) node).text()));
            }
            if (!(node instanceof Element)) {
                return "";
            }

            Element element = (Element) node;
            String tag = element.tagName().toLowerCase(Locale.ROOT);
            if (isDiscarded(tag)) {
                return "";
            }
            if ("br".equals(tag)) {
                // Two trailing spaces before the newline make a Markdown hard line break.
                // appendBlock trims this away when it ends a block.
                return "  \n";
            }
            if ("img".equals(tag)) {
                // The alt text is escaped. If the source fails isSafeImageSource, only that alt
                // text is emitted.
                String alt = escapeText(normalizeText(element.attr("alt")).trim());
                String src = element.attr("src").trim();
                if (isSafeImageSource(src)) {
                    return "![" + alt + "](" + imageDestination(src) + ")";
                }
                return alt;
            }
            if ("code".equals(tag)) {
                // wholeText takes the text of any nested markup literally, without rendering it as
                // Markdown.
                return inlineCode(element.wholeText());
            }
            if ("strong".equals(tag) || "b".equals(tag)) {
                // wrap returns "" for whitespace-only content, so empty tags produce no bare
                // "****" markers.
                return wrap("**", renderInlineChildren(element));
            }
            if ("em".equals(tag) || "i".equals(tag)) {
                return wrap("*", renderInlineChildren(element));
            }
            if ("del".equals(tag) || "s".equals(tag) || "strike".equals(tag)) {
                return wrap("~~", renderInlineChildren(element));
            }
            if ("u".equals(tag)) {
                // Markdown has no underline syntax, so the content is kept inside an HTML u tag.
                return wrap("<u>", renderInlineChildren(element), "</u>");
            }
            if ("a".equals(tag)) {
                String label = renderInlineChildren(element).trim();
                String href = safeHref(element.attr("href"));
                // A missing or rejected href leaves only the link label. Otherwise the destination
                // is percent-encoded like an image source.
                return href.isEmpty() ? label : "[" + label + "](" + imageDestination(href) + ")";
            }
            if ("pre".equals(tag)) {
                // A pre found inside inline content is emitted as a fenced block in the middle of
                // the surrounding inline run.
                return renderCodeBlock(element);
            }
            return renderInlineChildren(element);
        }

        /**
         * Trims the block and ignores it if it is empty. It then ensures exactly one blank line
         * before the new block: it adds one newline if output ends in a single "\n", or two if
         * output ends in neither. Each block ends with "\n\n".
         */
        private void appendBlock(String block) {
            block = block == null ? "" : block.trim();
            if (block.isEmpty()) {
                return;
            }
            if (output.length() > 0 && !output.toString().endsWith("\n\n")) {
                output.append(output.toString().endsWith("\n") ? '\n' : "\n\n");
            }
            output.append(block).append("\n\n");
        }
    }

    /**
     * Elements with these tags are dropped together with all their text content, both as blocks
     * and inline.
     */
    private static boolean isDiscarded(String tag) {
        return "script".equals(tag) || "style".equals(tag) || "noscript".equals(tag)
                || "template".equals(tag) || "svg".equals(tag) || "iframe".equals(tag)
                || "object".equals(tag) || "embed".equals(tag);
    }

    /**
     * These tags add no Markdown of their own; their children are rendered as blocks in the
     * surrounding flow.
     */
    private static boolean isContainer(String tag) {
        return "body".equals(tag) || "div".equals(tag) || "section".equals(tag) || "article".equals(tag)
                || "main".equals(tag) || "header".equals(tag) || "footer".equals(tag)
                || "figure".equals(tag) || "figcaption".equals(tag);
    }

    private static boolean isList(String tag) {
        return "ul".equalsIgnoreCase(tag) || "ol".equalsIgnoreCase(tag);
    }

    /**
     * The match is case-sensitive, so callers pass lowercased tags.
     */
    private static boolean isBlock(String tag) {
        return tag.matches("h[1-6]|p|hr|pre|ul|ol|blockquote|table|li|dl|dt|dd|nav|aside|address|details|summary|form|fieldset|center") || isContainer(tag);
    }

    /**
     * Decides which li children end the current inline run and are rendered as blocks. (?i) makes
     * the match ignore case.
     */
    private static boolean isListBlock(String tag) {
        return tag.matches("(?i)p|pre|blockquote|table|h[1-6]|hr|div|section|article");
    }

    private static List<Element> directChildrenByTag(Element parent, String tag) {
        List<Element> result = new ArrayList<>();
        for (Element child : parent.children()) {
            if (tag.equalsIgnoreCase(child.tagName())) {
                result.add(child);
            }
        }
        return result;
    }

    /**
     * A missing or non-numeric start attribute throws NumberFormatException and falls back to 1.
     * Numeric values below 1, such as "0" or "-3", are raised to 1.
     */
    private static int parseStartNumber(Element list) {
        try {
            return Math.max(1, Integer.parseInt(list.attr("start")));
        }
        catch (NumberFormatException ignored) {
            return 1;
        }
    }

    /**
     * Returns the first direct checkbox input of the item. If there is none and the first element
     * child is a p, it returns that p's first element child when it is a checkbox. It returns null
     * when there is no checkbox.
     */
    private static Element directTaskCheckbox(Element item) {
        for (Element child : item.children()) {
            if ("input".equalsIgnoreCase(child.tagName()) && "checkbox".equalsIgnoreCase(child.attr("type"))) {
                return child;
            }
        }

        Element firstChild = item.children().first();
        if (firstChild != null && "p".equalsIgnoreCase(firstChild.tagName())) {
            Element nestedFirst = firstChild.children().first();
            if (nestedFirst != null && "input".equalsIgnoreCase(nestedFirst.tagName()) &&
                    "checkbox".equalsIgnoreCase(nestedFirst.attr("type"))) {
                return nestedFirst;
            }
        }
        return null;
    }

    /**
     * Starts at 1, so the separator always has at least one column.
     */
    private static int maxColumns(List<List<String>> rows) {
        int maxColumns = 1;
        for (List<String> row : rows) {
            maxColumns = Math.max(maxColumns, row.size());
        }
        return maxColumns;
    }

    /**
     * Writes one row padded to the given number of columns and escapes pipes. For example, cells
     * ["a|b"] with 2 columns give "| a\|b |  |".
     */
    private static void appendTableRow(StringBuilder output, List<String> cells, int columns) {
        output.append('|');
        for (int i = 0; i < columns; i++) {
            String cell = i < cells.size() ? cells.get(i) : "";
            output.append(' ').append(cell.replace("|", "\\|")).append(" |");
        }
        output.append('\n');
    }

    private static void appendTableSeparator(StringBuilder output, int columns) {
        output.append('|');
        for (int i = 0; i < columns; i++) {
            output.append(" --- |");
        }
        output.append('\n');
    }

    /**
     * Returns the capture from the first class name that matches, in the set's iteration order, or
     * "" if none matches.
     */
    private static String findLanguage(Set<String> classNames) {
        for (String className : classNames) {
            Matcher matcher = Renderer.LANGUAGE_CLASS.matcher(className);
            if (matcher.matches()) {
                return matcher.group(1);
            }
        }
        return "";
    }

    /**
     * Code with leading or trailing whitespace is written as an HTML code element with &, < and >
     * encoded. Otherwise the delimiter is one backtick longer than the longest run inside, and
     * spaces are added when the code touches a backtick. For example, "a``b" gives "```a``b```"
     * and "`x" gives "`` `x ``".
     */
    private static String inlineCode(String code) {
        code = code == null ? "" : code;
        if (!code.isEmpty() && (Character.isWhitespace(code.charAt(0)) || Character.isWhitespace(code.charAt(code.length() - 1)))) {
            return "<code>" + code.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;") + "</code>";
        }
        String ticks = repeat("`", longestBacktickRun(code) + 1);
        boolean padded = code.startsWith("`") || code.endsWith("`");
        return ticks + (padded ? " " : "") + code + (padded ? " " : "") + ticks;
    }

    /**
     * Fenced blocks need at least three backticks, and more when the code contains a run of three
     * or more.
     */
    private static String fenceFor(String code) {
        return repeat("`", Math.max(3, longestBacktickRun(code) + 1));
    }

    /**
     * Counts the longest run of consecutive backticks; for example, "a``b`" gives 2.
     */
    private static int longestBacktickRun(String value) {
        int max = 0;
        int current = 0;
        for (int i = 0; i < value.length(); i++) {
            if (value.charAt(i) == '`') {
                current++;
                max = Math.max(max, current);
            } else {
                current = 0;
            }
        }
        return max;
    }

    public static boolean isSafeHref(String href) {
        href = href == null ? "" : href.trim();
        if (href.isEmpty() || href.startsWith("//") || href.startsWith("\\")) {
            return false;
        }
        String lower = href.toLowerCase(Locale.ROOT);
        if (lower.startsWith("https://") || lower.startsWith("http://") || lower.startsWith("mailto:")) {
            return true;
        }
        int scheme = href.indexOf(':');
        int delimiter = href.indexOf('/');
        return scheme < 0 || (delimiter >= 0 && delimiter < scheme);
    }

    private static String safeHref(String href) {
        href = href == null ? "" : href.trim();
        return isSafeHref(href) ? href : "";
    }

    /**
     * Accepts fewer sources than isSafeHref. It rejects values starting with "/", "#" or "?",
     * values with a control character or backslash anywhere, and plain http, whose colon comes
     * before its first slash. https needs a non-empty host. Relative paths such as "img/a.png"
     * pass the final scheme check.
     */
    public static boolean isSafeImageSource(String src) {
        src = src == null ? "" : src.trim();
        if (src.isEmpty() || src.startsWith("/") || src.startsWith("#") || src.startsWith("?") ||
                src.matches("(?s).*[\\x00-\\x1f\\x7f\\\\].*")) {
            return false;
        }
        if (src.toLowerCase(Locale.ROOT).startsWith("https://")) {
            // (?is) ignores case and lets "." match newlines. The host segment must contain at
            // least one character that is not "/", "?", "#" or whitespace.
            return src.matches("(?is)^https://[^/?#\\s]+(?:[/?#].*)?$");
        }

        int scheme = src.indexOf(':');
        int delimiter = src.indexOf('/');
        return scheme < 0 || (delimiter >= 0 && delimiter < scheme);
    }

    /**
     * Percent-encodes characters that would end or break an inline link destination or a table
     * cell. "%" itself is left alone, so existing escapes are kept.
     */
    private static String imageDestination(String src) {
        return src.replace(" ", "%20").replace("(", "%28").replace(")", "%29")
                .replace("[", "%5B").replace("]", "%5D").replace("<", "%3C")
                .replace(">", "%3E").replace("\"", "%22").replace("'", "%27")
                .replace("`", "%60").replace("|", "%7C");
    }

    private static String wrap(String marker, String content) {
        return wrap(marker, content, marker);
    }

    private static String wrap(String open, String content, String close) {
        return content == null || content.trim().isEmpty() ? "" : open + content + close;
    }

    /**
     * & is replaced first so the entities added later are not encoded twice, and backslash comes
     * before the characters that get backslash escapes. For example, "a*b_[c]" becomes
     * "a\*b\_&#91;c&#93;".
     */
    private static String escapeText(String text) {
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\\", "\\\\").replace("`", "\\`")
                .replace("*", "\\*").replace("_", "\\_")
                .replace("[", "&#91;").replace("]", "&#93;");
    }

    /**
     * Null becomes "", and any whitespace run, including newlines, becomes one space.
     */
    private static String normalizeText(String text) {
        return text == null ? "" : text.replaceAll("\\s+", " ");
    }

    /**
     * A count of zero or less yields "".
     */
    private static String repeat(String value, int count) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < count; i++) {
            sb.append(value);
        }
        return sb.toString();
    }

    /**
     * Null becomes "". trim removes whitespace at both ends before trailing line breaks are
     * stripped.
     */
    private static String trimBlankLines(String value) {
        return trimTrailingNewlines((value == null ? "" : value.trim()));
    }

    /**
     * Only trailing \n and \r are removed. Leading indentation is kept, which matters for list
     * lines.
     */
    private static String trimTrailingNewlines(String value) {
        int end = value.length();
        while (end > 0 && (value.charAt(end - 1) == '\n' || value.charAt(end - 1) == '\r')) {
            end--;
        }
        return value.substring(0, end);
    }
}
