/*
 * Turns markdown text into inline-styled HTML article markup and into a plain-text version.
 * renderMarkdownBodyHtml parses once and walks the same flexmark tree twice. Each pass has its own
 * RenderState, which holds a target, a section counter, a local-image byte budget and a warnings
 * record. renderBlock dispatches on node type and hands text-level content to renderInlines and
 * renderInline. Image nodes go through a chain that ends in a remote img, an embedded data URI or
 * a styled placeholder span. ArticleStyles supplies each style string from the layout id and
 * accent color, and wrapBody encloses the result in one section element. plainTextFallback walks a
 * fresh parse with a separate recursive renderer that emits paragraphs, list prefixes,
 * tab-separated table rows and bracketed image labels.
 */
package net.daldania.markor.activity;

import com.vladsch.flexmark.ast.BlockQuote;
import com.vladsch.flexmark.ast.BulletList;
import com.vladsch.flexmark.ast.Code;
import com.vladsch.flexmark.ast.Emphasis;
import com.vladsch.flexmark.ast.FencedCodeBlock;
import com.vladsch.flexmark.ast.HardLineBreak;
import com.vladsch.flexmark.ast.Heading;
import com.vladsch.flexmark.ast.HtmlEntity;
import com.vladsch.flexmark.ast.HtmlInline;
import com.vladsch.flexmark.ast.Image;
import com.vladsch.flexmark.ast.Link;
import com.vladsch.flexmark.ast.ListItem;
import com.vladsch.flexmark.ast.OrderedList;
import com.vladsch.flexmark.ast.Paragraph;
import com.vladsch.flexmark.ast.SoftLineBreak;
import com.vladsch.flexmark.ast.StrongEmphasis;
import com.vladsch.flexmark.ast.Text;
import com.vladsch.flexmark.ast.ThematicBreak;
import com.vladsch.flexmark.ext.emoji.Emoji;
import com.vladsch.flexmark.ext.emoji.internal.EmojiReference;
import com.vladsch.flexmark.ext.emoji.internal.EmojiShortcuts;
import com.vladsch.flexmark.ext.gfm.strikethrough.Strikethrough;
import com.vladsch.flexmark.ext.gfm.strikethrough.Subscript;
import com.vladsch.flexmark.ext.gfm.tasklist.TaskListItem;
import com.vladsch.flexmark.ext.ins.Ins;
import com.vladsch.flexmark.ext.tables.TableBlock;
import com.vladsch.flexmark.ext.tables.TableBody;
import com.vladsch.flexmark.ext.tables.TableCell;
import com.vladsch.flexmark.ext.tables.TableHead;
import com.vladsch.flexmark.ext.tables.TableRow;
import com.vladsch.flexmark.ext.tables.TableSeparator;
import com.vladsch.flexmark.ext.typographic.TypographicQuotes;
import com.vladsch.flexmark.ext.typographic.TypographicSmarts;
import com.vladsch.flexmark.superscript.Superscript;
import com.vladsch.flexmark.util.ast.Document;
import com.vladsch.flexmark.util.ast.Node;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Locale;

import net.daldania.markor.format.markdown.MarkdownTextConverter;
import net.daldania.markor.opener.RelativeAssetResolver;

import org.jsoup.parser.Parser;

/**
 * Renders markdown into inline-styled article HTML, once for preview and once for the clipboard,
 * plus a plain-text fallback.
 */
abstract class ReaderHtmlClipboardFormatter {

    /**
     * Both passes share the parsed tree but not state, so the section counter and the local-image
     * byte budget start from zero again for the clipboard pass. The preview pass honours
     * allowRemoteImages. The clipboard pass always passes true, so https images always come out as
     * img tags there. The preview pass's warnings object absorbs the clipboard pass's warnings and
     * is the one returned.
     */
    static RenderedHtml renderMarkdownBodyHtml(
            String markdown,
            File sourceFile,
            File notebookRoot,
            WechatArticleStyle style,
            boolean allowRemoteImages) {
        // Null markdown is parsed as empty text, which yields a document with no children and
        // therefore only the empty wrapping section.
        Document document = MarkdownTextConverter.flexmarkParser.parse(markdown == null ? "" : markdown);
        RenderState previewState = new RenderState(sourceFile, notebookRoot, style, allowRemoteImages, RenderTarget.PREVIEW);
        RenderState clipboardState = new RenderState(sourceFile, notebookRoot, style, true, RenderTarget.CLIPBOARD);
        String previewHtml = renderDocument(document, previewState);
        String clipboardHtml = renderDocument(document, clipboardState);
        // merge ORs the flags and keeps the larger count of each pair. For example, a preview
        // count of 2 unavailable images and a clipboard count of 3 give 3. Local images are
        // counted as placeholders only in the clipboard pass, so that count comes from there.
        previewState.warnings.merge(clipboardState.warnings);
        return new RenderedHtml(previewHtml, clipboardHtml, previewState.warnings);
    }

    /**
     * Parses the markdown again instead of sharing a tree with the HTML passes. The final trim
     * removes the "\n\n" that paragraphs, headings and lists leave at the very end.
     */
    static String plainTextFallback(String markdown) {
        StringBuilder builder = new StringBuilder();
        renderPlainText(MarkdownTextConverter.flexmarkParser.parse(markdown == null ? "" : markdown), builder);
        return trimTrailingWhitespace(builder.toString());
    }

    /**
     * The builder holds only the block markup; wrapBody adds the outer section with the layout and
     * color data attributes.
     */
    private static String renderDocument(Node document, RenderState state) {
        StringBuilder builder = new StringBuilder();
        renderBlocks(document, builder, state);
        return state.styles.wrapBody(builder.toString());
    }

    /**
     * Only direct children are visited here; deeper levels are reached because each container
     * branch of renderBlock calls back into this method.
     */
    private static void renderBlocks(Node parent, StringBuilder builder, RenderState state) {
        for (Node n = parent.getFirstChild(); n != null; n = n.getNext()) {
            renderBlock(n, builder, state);
        }
    }

    /**
     * Nodes that match no branch, other than the TableSeparator row, are rendered through
     * renderInlines without a wrapper element, so their text still appears.
     */
    private static void renderBlock(Node node, StringBuilder builder, RenderState state) {
        if (node instanceof Paragraph) {
            builder.append("<p style=\"")
                    .append(styleAttribute(state.styles.paragraphStyle()))
                    .append("\">");
            renderInlines(node, builder, state);
            builder.append("</p>");
        } else if (node instanceof Heading) {
            renderHeading((Heading) node, builder, state);
        } else if (node instanceof BulletList) {
            builder.append("<ul style=\"")
                    .append(styleAttribute(state.styles.listStyle()))
                    .append("\">");
            renderBlocks(node, builder, state);
            builder.append("</ul>");
        } else if (node instanceof OrderedList) {
            // The start attribute is written only when the list does not begin at 1. For example,
            // a list starting at 3 gives <ol start="3" style="...">.
            builder.append("<ol");
            int startNumber = ((OrderedList) node).getStartNumber();
            if (startNumber != 1) {
                builder.append(" start=\"").append(startNumber).append('"');
            }
            builder.append(" style=\"").append(styleAttribute(state.styles.listStyle())).append("\">");
            renderBlocks(node, builder, state);
            builder.append("</ol>");
        } else if (node instanceof ListItem) {
            builder.append("<li>");
            // A task item first emits a ballot box leaf, checked when the done marker is set,
            // followed by a non-breaking space before the item content.
            if (node instanceof TaskListItem) {
                appendLeaf(builder, ((TaskListItem) node).isItemDoneMarker() ? CHAR_BALLOT_BOX_CHECKED : CHAR_BALLOT_BOX_EMPTY);
                builder.append("&nbsp;");
                for (Node child = node.getFirstChild(); child != null; child = child.getNext()) {
                    // In a tight list the paragraph children are rendered inline, without a <p>,
                    // so the item gets no paragraph margins. Loose items keep their <p> elements.
                    if (child instanceof Paragraph && ((ListItem) node).isTight()) {
                        renderInlines(child, builder, state);
                    } else {
                        renderBlock(child, builder, state);
                    }
                }
            } else {
                for (Node child = node.getFirstChild(); child != null; child = child.getNext()) {
                    if (child instanceof Paragraph && ((ListItem) node).isTight()) {
                        renderInlines(child, builder, state);
                    } else {
                        renderBlock(child, builder, state);
                    }
                }
            }
            builder.append("</li>");
        } else if (node instanceof BlockQuote) {
            builder.append("<blockquote style=\"")
                    .append(styleAttribute(state.styles.blockquoteStyle()))
                    .append("\">");
            renderBlocks(node, builder, state);
            builder.append("</blockquote>");
        } else if (node instanceof FencedCodeBlock) {
            // Fenced code is escaped without turning spaces into &nbsp;. Its spacing and line
            // breaks are kept by the white-space: pre-wrap in preStyle.
            builder.append("<pre style=\"")
                    .append(styleAttribute(state.styles.preStyle()))
                    .append("\"><code>")
                    .append(escapeHtml(((FencedCodeBlock) node).getContentChars().toString(), false))
                    .append("</code></pre>");
        } else if (node instanceof ThematicBreak) {
            builder.append("<hr style=\"")
                    .append(styleAttribute(state.styles.hrStyle()))
                    .append("\" />");
        } else if (node instanceof TableBlock) {
            // The first row found depth-first decides the width. With 4 cells nothing changes;
            // with 5 or more hasWideTable is set, and the |= keeps it set for later tables.
            int cellCount = countFirstRowCells(node);
            state.warnings.hasWideTable |= cellCount >= WIDE_TABLE_COLUMN_THRESHOLD;
            builder.append("<table style=\"")
                    .append(styleAttribute(state.styles.tableStyle()))
                    .append("\">");
            renderBlocks(node, builder, state);
            builder.append("</table>");
        } else if (node instanceof TableHead) {
            builder.append("<thead>");
            renderBlocks(node, builder, state);
            builder.append("</thead>");
        } else if (node instanceof TableBody) {
            builder.append("<tbody>");
            renderBlocks(node, builder, state);
            builder.append("</tbody>");
        } else if (node instanceof TableRow) {
            builder.append("<tr>");
            renderBlocks(node, builder, state);
            builder.append("</tr>");
        } else if (node instanceof TableCell) {
            // A cell is treated as a header when it lies anywhere under a TableHead. That chooses
            // both the th tag and the header style.
            boolean header = hasAncestor(node, TableHead.class);
            String tag = header ? "th" : "td";
            builder.append('<').append(tag).append(" style=\"")
                    .append(styleAttribute(header ? state.styles.tableHeaderStyle() : state.styles.tableCellStyle()))
                    .append("\">");
            renderInlines(node, builder, state);
            builder.append("</").append(tag).append('>');
        } else if (!(node instanceof TableSeparator)) {
            renderInlines(node, builder, state);
        }
    }

    private static void renderHeading(Heading heading, StringBuilder builder, RenderState state) {
        // The level is clamped to 1..6 so the tag is always a valid heading. For example, 0
        // becomes h1 and 7 becomes h6.
        int level = Math.max(1, Math.min(6, heading.getLevel()));
        String tag = "h" + level;
        builder.append('<').append(tag).append(" style=\"")
                .append(styleAttribute(state.styles.headingStyle(level)))
                .append("\">");
        // Only the active-sections layout numbers its level-2 headings. The counter lives in
        // RenderState, so headings get 1, 2, 3 in document order, and the numbering restarts for
        // the second pass.
        if (level == 2 && ARTICLE_STYLE_ACTIVE_SECTIONS.equals(state.style.layoutId)) {
            state.sectionNumber += 1;
            builder.append("<span style=\"").append(styleAttribute(state.styles.sectionBadgeStyle())).append("\">")
                    .append(state.sectionNumber)
                    .append("</span>");
        }
        renderInlines(heading, builder, state);
        builder.append("</").append(tag).append('>');
    }

    private static void renderInlines(Node parent, StringBuilder builder, RenderState state) {
        for (Node child = parent.getFirstChild(); child != null; child = child.getNext()) {
            // A raw "<code>" HtmlInline with a matching "</code>" sibling becomes one literal code
            // span. Setting child to the closing node makes the loop resume after it, so the nodes
            // in between are not rendered a second time.
            Node inlineCodeEnd = literalCodeEnd(child);
            if (inlineCodeEnd != null) {
                builder.append("<code style=\"")
                        .append(styleAttribute(state.styles.codeStyle()))
                        .append("white-space: pre-wrap;\">");
                appendLeaf(builder, literalCodeText(child, inlineCodeEnd));
                builder.append("</code>");
                child = inlineCodeEnd;
            } else {
                renderInline(child, builder, state);
            }
        }
    }

    /**
     * Only an exact "<code>" tag matches, compared case-insensitively, with no attributes or
     * surrounding spaces. The search covers later siblings only, so a closing tag nested inside
     * another inline node is not found. In that case null is returned and the opening tag goes on
     * to renderInline.
     */
    private static Node literalCodeEnd(Node node) {
        if (!(node instanceof HtmlInline) || !"<code>".equalsIgnoreCase(node.getChars().toString())) {
            return null;
        }
        Node current = node.getNext();
        while (current != null) {
            if (current instanceof HtmlInline && "</code>".equalsIgnoreCase(current.getChars().toString())) {
                return current;
            }
            current = current.getNext();
        }
        return null;
    }

    private static String literalCodeText(Node open, Node close) {
        // The text is taken from the base sequence between the end of the opening tag and the
        // start of the closing tag, so markdown syntax inside stays literal. Entities are decoded
        // here because appendLeaf escapes again. Example: "<code>x&lt;y</code>" becomes x<y, shown
        // once as &lt;.
        String source = open.getChars().getBaseSequence().subSequence(
                open.getEndOffset(),
                close.getStartOffset()
        ).toString();
        return Parser.unescapeEntities(source, false);
    }

    private static void renderInline(Node node, StringBuilder builder, RenderState state) {
        // unescape resolves backslash escapes and entities first. appendLeaf then escapes the text
        // once, so "a &amp; b" is written as a&nbsp;&amp;&nbsp;b and not double-escaped.
        if (node instanceof Text || node instanceof HtmlEntity) {
            appendLeaf(builder, node.getChars().unescape());
        } else if (node instanceof TypographicSmarts) {
            // The typographic replacement is decoded from entity text here and escaped again by
            // appendLeaf, so it appears exactly once in the markup.
            appendLeaf(builder, decodeTypography(((TypographicSmarts) node).getTypographicText()));
        } else if (node instanceof TypographicQuotes) {
            TypographicQuotes quote = (TypographicQuotes) node;
            appendLeaf(builder, decodeTypography(quote.getTypographicOpening()));
            renderInlines(node, builder, state);
            appendLeaf(builder, decodeTypography(quote.getTypographicClosing()));
        } else if (node instanceof Emoji) {
            Emoji emoji = (Emoji) node;
            String unicode = emojiUnicode(emoji);
            if (unicode != null) {
                appendLeaf(builder, unicode);
            } else {
                appendLeaf(builder, emoji.getOpeningMarker().toString());
                renderInlines(node, builder, state);
                appendLeaf(builder, emoji.getClosingMarker().toString());
            }
        } else if (node instanceof StrongEmphasis) {
            builder.append("<strong style=\"")
                    .append(styleAttribute(state.styles.strongStyle()))
                    .append("\">");
            renderInlines(node, builder, state);
            builder.append("</strong>");
        } else if (node instanceof Emphasis) {
            builder.append("<em style=\"")
                    .append(styleAttribute(state.styles.emphasisStyle()))
                    .append("\">");
            renderInlines(node, builder, state);
            builder.append("</em>");
        } else if (node instanceof Strikethrough) {
            builder.append("<del style=\"text-decoration: line-through;\">");
            renderInlines(node, builder, state);
            builder.append("</del>");
        } else if (node instanceof Ins || node instanceof Subscript || node instanceof Superscript) {
            // ins, sub and sup get plain tags with no inline style; only the tag name differs
            // between the three.
            String tag = node instanceof Ins ? "ins" : (node instanceof Subscript ? "sub" : "sup");
            builder.append('<').append(tag).append('>');
            renderInlines(node, builder, state);
            builder.append("</").append(tag).append('>');
        } else if (node instanceof HtmlInline) {
            // Only <u> and </u>, trimmed and compared case-insensitively, produce output. Any
            // other inline HTML tag emits nothing, and text in sibling nodes is rendered by the
            // surrounding loop as usual.
            String html = node.getChars().toString().trim();
            if ("<u>".equalsIgnoreCase(html)) {
                builder.append("<u style=\"text-decoration: underline;\">");
            } else if ("</u>".equalsIgnoreCase(html)) {
                builder.append("</u>");
            }
        } else if (node instanceof Link) {
            String url = ((Link) node).getUrl().toString();
            if (isSafeHttpsUrl(url)) {
                builder.append("<a style=\"")
                        .append(styleAttribute(state.styles.linkStyle()))
                        .append("\" href=\"")
                        .append(escapeAttribute(url))
                        .append("\">");
                renderInlines(node, builder, state);
                builder.append("</a>");
            } else {
                renderInlines(node, builder, state);
            }
        } else if (node instanceof Image) {
            renderImage((Image) node, builder, state);
        } else if (node instanceof Code) {
            // Inline code turns spaces into &nbsp; so that indentation inside backticks is kept.
            builder.append("<code style=\"")
                    .append(styleAttribute(state.styles.codeStyle()))
                    .append("\"><span leaf=\"\">")
                    .append(escapeHtml(((Code) node).getText().toString(), true))
                    .append("</span></code>");
        } else if (node instanceof SoftLineBreak || node instanceof HardLineBreak) {
            // Soft breaks also become <br />, so line wrapping in the source carries into the
            // article.
            builder.append("<br />");
        } else {
            renderInlines(node, builder, state);
        }
    }

    /**
     * Decision order: an https URL becomes an img, or a placeholder when preview blocks remote
     * images. A URL with any other scheme is unavailable. A local path must resolve to a supported
     * image that fits the byte budget. The clipboard pass then writes a re-insert placeholder,
     * while the preview pass embeds the file as a data URI.
     */
    private static void renderImage(Image image, StringBuilder builder, RenderState state) {
        String src = image.getUrl().toString().trim();
        String alt = readableImageLabel(image.getText().toString());
        if (isSafeHttpsUrl(src)) {
            // Blocking applies only to the preview pass. Its placeholder carries a data attribute
            // that marks it as a remote-image placeholder, and the warning flag is raised.
            if (state.target != RenderTarget.CLIPBOARD && !state.remoteImagesAllowed) {
                state.warnings.hasBlockedRemoteImages = true;
                appendPlaceholder(builder, "\u8fdc\u7a0b\u56fe\u7247\u672a\u52a0\u8f7d\uff1a" + alt, state.styles, " data-remote-image-placeholder=\"true\"");
            } else {
                appendImage(builder, src, alt, state.styles.imageStyle());
            }
            return;
        }
        if (hasScheme(src)) {
            state.warnings.unavailableImageCount++;
            appendPlaceholder(builder, "\u56fe\u7247\u4e0d\u53ef\u7528\uff1a" + alt, state.styles, "");
            return;
        }
        File localImage = resolveSupportedLocalImage(state, src);
        // The budget is reserved before the target check, so the clipboard pass consumes budget
        // just as the preview pass does. An image past the limit is therefore counted as
        // unavailable in both passes. A failed resolve short-circuits, so no budget is reserved
        // for it.
        if (localImage == null || !reserveLocalImageBytes(state, localImage)) {
            state.warnings.unavailableImageCount++;
            appendPlaceholder(builder, "\u56fe\u7247\u4e0d\u53ef\u7528\uff1a" + alt, state.styles, "");
            return;
        }
        // The clipboard pass never embeds local file bytes. It writes a fixed placeholder prefix
        // followed by the label and increments localImagePlaceholderCount.
        if (state.target == RenderTarget.CLIPBOARD) {
            state.warnings.localImagePlaceholderCount++;
            appendPlaceholder(builder, "\u8bf7\u5728\u516c\u4f17\u53f7\u91cd\u65b0\u63d2\u5165\uff1a" + alt, state.styles, "");
            return;
        }
        // The bytes stay reserved even when reading fails here; the image is then counted as
        // unavailable.
        LocalImage loaded = loadLocalImage(localImage);
        if (loaded == null) {
            state.warnings.unavailableImageCount++;
            appendPlaceholder(builder, "\u56fe\u7247\u4e0d\u53ef\u7528\uff1a" + alt, state.styles, "");
            return;
        }
        // The MIME type comes from the file extension, and the base64 text comes from
        // encodeBase64.
        appendImage(builder, "data:" + loaded.mimeType + ";base64," + loaded.base64, alt, state.styles.imageStyle());
    }

    private static void appendImage(StringBuilder builder, String src, String alt, String style) {
        builder.append("<img src=\"")
                .append(escapeAttribute(src))
                .append("\" alt=\"")
                .append(escapeAttribute(alt))
                .append("\" style=\"")
                .append(styleAttribute(style))
                .append("\" />");
    }

    /**
     * attributeSuffix is inserted unescaped, so it must be empty or begin with a space. The text
     * is escaped with spaces turned into &nbsp;.
     */
    private static void appendPlaceholder(StringBuilder builder, String text, ArticleStyles styles, String attributeSuffix) {
        builder.append("<span")
                .append(attributeSuffix)
                .append(" style=\"")
                .append(styleAttribute(styles.imagePlaceholderStyle()))
                .append("\">")
                .append(escapeHtml(text, true))
                .append("</span>");
    }

    /**
     * java.io.File.length returns 0 for a missing file, and canReserveLocalImage rejects 0. The
     * running total grows only when the reservation succeeds.
     */
    private static boolean reserveLocalImageBytes(RenderState state, File file) {
        long length = file.length();
        if (!canReserveLocalImage(state.totalLocalImageBytes, length)) {
            return false;
        }
        state.totalLocalImageBytes += length;
        return true;
    }

    /**
     * An IOException from opening or reading yields null, which the caller counts as an
     * unavailable image.
     */
    private static LocalImage loadLocalImage(File file) {
        try {
            return new LocalImage(mimeType(file), encodeBase64(readFully(file)));
        } catch (IOException ignored) {
            return null;
        }
    }

    /**
     * Resolution needs a source file to be relative to, and a non-blank source. The resolved file
     * must be a regular file with one of the extensions that mimeType recognises.
     */
    private static File resolveSupportedLocalImage(RenderState state, String source) {
        if (state.sourceFile == null || source == null || source.trim().isEmpty()) {
            return null;
        }
        File file = RelativeAssetResolver.resolveExisting(state.notebookRoot, state.sourceFile, source);
        if (file == null || !file.isFile() || mimeType(file) == null) {
            return null;
        }
        return file;
    }

    /**
     * The type is chosen by extension alone, lowercased with the root locale, so "A.PNG" maps to
     * image/png. Any other extension gives null, which callers treat as unsupported.
     */
    private static String mimeType(File file) {
        String name = file.getName().toLowerCase(Locale.ROOT);
        if (name.endsWith(".png")) {
            return "image/png";
        }
        if (name.endsWith(".jpg") || name.endsWith(".jpeg")) {
            return "image/jpeg";
        }
        if (name.endsWith(".gif")) {
            return "image/gif";
        }
        if (name.endsWith(".webp")) {
            return "image/webp";
        }
        return null;
    }

    private static byte[] readFully(File file) throws IOException {
        // The file length only sizes the initial buffer. Reading continues until read returns -1,
        // so the result holds whatever the stream actually delivers.
        ByteArrayOutputStream output = new ByteArrayOutputStream((int) file.length());
        byte[] buffer = new byte[8192];
        try (FileInputStream input = new FileInputStream(file)) {
            int count;
            while ((count = input.read(buffer)) >= 0) {
                output.write(buffer, 0, count);
            }
        }
        return output.toByteArray();
    }

    /**
     * Standard padded base64: each group of three bytes becomes four alphabet characters, and
     * missing bytes become '='. Example "Ma" (0x4D, 0x61): 0x4D>>>2=19 gives T, (1<<4)|6=22 gives
     * W, (1<<2)|0=4 gives E, and the absent third byte gives '=', so the result is "TWE=".
     */
    private static String encodeBase64(byte[] bytes) {
        StringBuilder output = new StringBuilder(((bytes.length + 2) / 3) * 4);
        for (int index = 0; index < bytes.length; index += 3) {
            int first = bytes[index] & 0xff;
            int second = index + 1 < bytes.length ? bytes[index + 1] & 0xff : 0;
            int third = index + 2 < bytes.length ? bytes[index + 2] & 0xff : 0;
            output.append(BASE64_ALPHABET[first >>> 2]);
            output.append(BASE64_ALPHABET[((first & 0x03) << 4) | (second >>> 4)]);
            output.append(index + 1 < bytes.length ? BASE64_ALPHABET[((second & 0x0f) << 2) | (third >>> 6)] : '=');
            output.append(index + 2 < bytes.length ? BASE64_ALPHABET[third & 0x3f] : '=');
        }
        return output.toString();
    }

    /**
     * Walks the table depth-first until the first TableRow, usually the header row, and counts
     * only its direct TableCell children. A table with no rows gives 0.
     */
    private static int countFirstRowCells(Node table) {
        Node current = table.getFirstChild();
        while (current != null) {
            if (current instanceof TableRow) {
                int count = 0;
                for (Node child = current.getFirstChild(); child != null; child = child.getNext()) {
                    if (child instanceof TableCell) {
                        count++;
                    }
                }
                return count;
            }
            current = nextDepthFirst(table, current);
        }
        return 0;
    }

    /**
     * Pre-order successor limited to the subtree under root. With no child, it climbs until an
     * ancestor has a next sibling. Reaching root returns null, so the walk never leaves the table.
     */
    private static Node nextDepthFirst(Node root, Node node) {
        if (node.getFirstChild() != null) {
            return node.getFirstChild();
        }
        Node current = node;
        while (current != null && current != root && current.getNext() == null) {
            current = current.getParent();
        }
        if (current == null || current == root) {
            return null;
        }
        return current.getNext();
    }

    /**
     * Checks every ancestor up to the document root, not just the direct parent.
     */
    private static boolean hasAncestor(Node node, Class<?> type) {
        Node current = node.getParent();
        while (current != null) {
            if (type.isInstance(current)) {
                return true;
            }
            current = current.getParent();
        }
        return false;
    }

    /**
     * Null or empty text emits nothing, so no empty leaf spans appear. Spaces become &nbsp; so
     * runs of spaces survive in the output.
     */
    private static void appendLeaf(StringBuilder builder, String text) {
        if (text == null || text.isEmpty()) {
            return;
        }
        builder.append("<span leaf=\"\">")
                .append(escapeHtml(text, true))
                .append("</span>");
    }

    /**
     * Plain-text counterpart of the HTML walk: it emits no markup, ends paragraphs and headings
     * with a blank line, and recurses into node types it does not match. Links therefore
     * contribute only their text.
     */
    private static void renderPlainText(Node parent, StringBuilder builder) {
        for (Node child = parent.getFirstChild(); child != null; child = child.getNext()) {
            Node inlineCodeEnd = literalCodeEnd(child);
            if (inlineCodeEnd != null) {
                builder.append(literalCodeText(child, inlineCodeEnd));
                child = inlineCodeEnd;
            } else if (child instanceof Image) {
                // An image becomes a fixed bracketed prefix followed by its readable label; its
                // URL is not included.
                builder.append("[\u56fe\u7247\uff1a")
                        .append(readableImageLabel(((Image) child).getText().toString()))
                        .append(']');
            } else if (child instanceof Paragraph || child instanceof Heading) {
                renderPlainText(child, builder);
                builder.append("\n\n");
            } else if (child instanceof Text || child instanceof HtmlEntity) {
                builder.append(child.getChars().unescape());
            } else if (child instanceof TypographicSmarts) {
                builder.append(decodeTypography(((TypographicSmarts) child).getTypographicText()));
            } else if (child instanceof TypographicQuotes) {
                TypographicQuotes quotes = (TypographicQuotes) child;
                builder.append(decodeTypography(quotes.getTypographicOpening()));
                renderPlainText(child, builder);
                builder.append(decodeTypography(quotes.getTypographicClosing()));
            } else if (child instanceof Emoji) {
                Emoji emoji = (Emoji) child;
                String unicode = emojiUnicode(emoji);
                if (unicode != null) {
                    builder.append(unicode);
                } else {
                    builder.append(emoji.getOpeningMarker());
                    renderPlainText(child, builder);
                    builder.append(emoji.getClosingMarker());
                }
            } else if (child instanceof Code) {
                builder.append(((Code) child).getText());
            } else if (child instanceof SoftLineBreak || child instanceof HardLineBreak) {
                builder.append('\n');
            } else if (child instanceof BulletList || child instanceof OrderedList) {
                renderPlainList(child, builder);
            } else if (child instanceof TableRow) {
                // Cells are joined by tabs, line breaks inside a cell collapse to a single space,
                // and the row ends with a newline. For example, cells "a" and "b\nc" give "a\tb
                // c\n".
                Node cell = child.getFirstChild();
                boolean first = true;
                while (cell != null) {
                    if (cell instanceof TableCell) {
                        if (!first) {
                            builder.append('\t');
                        }
                        StringBuilder cellBuilder = new StringBuilder();
                        renderPlainText(cell, cellBuilder);
                        builder.append(trimTrailingWhitespace(cellBuilder.toString())
                                .replaceAll("[\\r\\n]+", " "));
                        first = false;
                    }
                    cell = cell.getNext();
                }
                builder.append('\n');
            } else if (child instanceof TableBlock) {
                renderPlainText(child, builder);
                builder.append('\n');
            } else if (child instanceof FencedCodeBlock) {
                // Code content is appended as is, with no escaping, since the output is plain
                // text.
                builder.append(((FencedCodeBlock) child).getContentChars()).append('\n');
            } else if (child instanceof ThematicBreak) {
                // A thematic break is written as a literal markdown rule line.
                builder.append("---\n");
            } else if (!(child instanceof TableSeparator)) {
                renderPlainText(child, builder);
            }
        }
    }

    /**
     * The separator between items depends on the tightness of the item being added: a newline for
     * tight, a blank line for loose. Continuation lines are indented by the prefix width. For
     * example, in an ordered list starting at 9, item text "a\nb" becomes "9. a\n   b"; from 10 on
     * the indent is four spaces.
     */
    private static void renderPlainList(Node list, StringBuilder builder) {
        // Bullet lists also get a counter starting at 1, but only ordered lists use it in their
        // prefix.
        long index = list instanceof OrderedList ? ((OrderedList) list).getStartNumber() : 1;
        boolean first = true;
        for (Node item = list.getFirstChild(); item != null; item = item.getNext()) {
            if (!(item instanceof ListItem)) {
                continue;
            }
            if (!first) {
                builder.append(((ListItem) item).isTight() ? "\n" : "\n\n");
            }
            String prefix = list instanceof OrderedList ? index++ + ". " : "- ";
            builder.append(prefix);
            if (item instanceof TaskListItem) {
                builder.append(((TaskListItem) item).isItemDoneMarker() ? "[x] " : "[ ] ");
            }

            StringBuilder itemText = new StringBuilder();
            renderPlainText(item, itemText);
            // The item text is trimmed before splitting, so no trailing empty lines remain. The -1
            // limit keeps empty interior lines, which are written without indentation.
            String[] lines = trimTrailingWhitespace(itemText.toString()).split("\\n", -1);
            for (int i = 0; i < lines.length; i++) {
                if (i > 0) {
                    builder.append('\n');
                    if (!lines[i].isEmpty()) {
                        for (int space = 0; space < prefix.length(); space++) {
                            builder.append(' ');
                        }
                    }
                }
                builder.append(lines[i]);
            }
            first = false;
        }
        // A blank line after every list separates it from the following block; a nested list's
        // copy is removed by the trim in the parent item.
        builder.append("\n\n");
    }

    /**
     * Null becomes an empty string, so callers append nothing; otherwise entities are decoded to
     * characters.
     */
    private static String decodeTypography(String value) {
        if (value == null) {
            return "";
        }
        return Parser.unescapeEntities(value, false);
    }

    /**
     * Looks up the text between the markers as a shortcut name and returns null when the name is
     * unknown.
     */
    private static String emojiUnicode(Emoji emoji) {
        EmojiReference.Emoji shortcut = EmojiShortcuts.getEmojiFromShortcut(emoji.getText().toString());
        if (shortcut == null) {
            return null;
        }
        return EmojiShortcuts.getUnicodeChars(shortcut);
    }

    /**
     * A null or blank label is replaced by a fixed default label, so placeholders and alt text are
     * never empty.
     */
    private static String readableImageLabel(String text) {
        String value = text == null ? "" : text.trim();
        return value.isEmpty() ? "未命名图片" : value;
    }

    private static boolean isSafeHttpsUrl(String url) {
        return url != null && url.trim().toLowerCase(Locale.ROOT).startsWith("https://");
    }

    /**
     * A scheme is one or more letters, digits, '+', '-' or '.' before the first colon. "mailto:x"
     * counts as a scheme; ":x" does not, because the colon is at index 0; "img/a:b.png" does not,
     * because '/' comes before the colon.
     */
    private static boolean hasScheme(String url) {
        if (url == null) {
            return false;
        }
        int colon = url.indexOf(':');
        if (colon <= 0) {
            return false;
        }
        for (int index = 0; index < colon; index++) {
            char current = url.charAt(index);
            if (!Character.isLetterOrDigit(current) && current != '+' && current != '-' && current != '.') {
                return false;
            }
        }
        return true;
    }

    /**
     * Adds &quot; on top of the HTML escaping so the value cannot end a double-quoted attribute.
     */
    private static String escapeAttribute(String text) {
        return escapeHtml(text, false).replace("\"", "&quot;");
    }

    /**
     * Style strings are built in this class and contain quoted font names such as "Segoe UI".
     * Turning those quotes into &quot; keeps the double-quoted attribute intact, and browsers
     * decode it back.
     */
    private static String styleAttribute(String style) {
        // A null style yields an empty attribute value.
        if (style == null) {
            return "";
        }
        return style.replace("\"", "&quot;");
    }

    /**
     * & is replaced first so that the entities produced by the later replacements are not escaped
     * again. Quotes are not touched here. Example with nbsp on: "a < b" becomes
     * "a&nbsp;&lt;&nbsp;b".
     */
    private static String escapeHtml(String text, boolean convertSpacesToNbsp) {
        // Null text becomes an empty string.
        if (text == null) {
            return "";
        }
        text = text
                .replace("&", "&amp;")
                .replace("<", "&lt;")
                .replace(">", "&gt;");
        if (convertSpacesToNbsp) {
            text = text.replace(" ", "&nbsp;");
        }
        return text;
    }

    /**
     * Uses Character.isWhitespace, which does not count the no-break space U+00A0, so such
     * characters at the end survive. An empty or all-whitespace input gives an empty string.
     */
    private static String trimTrailingWhitespace(String value) {
        int end = value.length();
        while (end > 0 && Character.isWhitespace(value.charAt(end - 1))) {
            end--;
        }
        return value.substring(0, end);
    }

    /**
     * Whether a local image of the given size still fits within the per-image limit
     * and this render's total local image byte budget.
     */
    static boolean canReserveLocalImage(long currentTotal, long fileLength) {
        // The subtraction form avoids overflow when adding. Example with the 5 MiB and 20 MiB
        // limits: a total of 18 MiB plus a 2 MiB file passes (18 <= 18), while a 3 MiB file fails
        // (18 <= 17 is false). Zero-length files and negative totals are rejected.
        if (fileLength <= 0 || fileLength > MAX_SINGLE_LOCAL_IMAGE_BYTES) {
            return false;
        }
        return currentTotal >= 0 && currentTotal <= MAX_TOTAL_LOCAL_IMAGE_BYTES - fileLength;
    }

    /**
     * PREVIEW may block remote images and embeds local ones. CLIPBOARD never embeds local files.
     */
    private enum RenderTarget {PREVIEW, CLIPBOARD}

    /**
     * Mutable per-pass state. Each pass builds its own instance, so counters and budgets are never
     * shared between the preview and clipboard passes.
     */
    private static final class RenderState {
        final File sourceFile;
        final File notebookRoot;
        final WechatArticleStyle style;
        final boolean remoteImagesAllowed;
        final RenderTarget target;
        final ArticleStyles styles;
        final RenderWarnings warnings = new RenderWarnings();
        /**
         * Running heading-number counter for the active-sections layout, and the sum of local
         * image bytes reserved so far in this pass.
         */
        int sectionNumber;
        long totalLocalImageBytes;

        RenderState(File sourceFile, File notebookRoot, WechatArticleStyle style, boolean remoteImagesAllowed, RenderTarget target) {
            this.sourceFile = sourceFile;
            this.notebookRoot = notebookRoot;
            // A null style is replaced by whatever the policy resolves for all-null input, so the
            // style is never null after construction.
            this.style = style == null ? WechatArticleStylePolicy.resolve(null, null, null) : style;
            this.remoteImagesAllowed = remoteImagesAllowed;
            this.target = target;
            this.styles = new ArticleStyles(this.style);
        }
    }

    /**
     * Flags and counts gathered during rendering for the caller to report.
     */
    static final class RenderWarnings {
        boolean hasWideTable;
        boolean hasBlockedRemoteImages;
        int localImagePlaceholderCount;
        int unavailableImageCount;

        /**
         * A null argument leaves this object unchanged.
         */
        void merge(RenderWarnings other) {
            if (other == null) {
                return;
            }
            hasWideTable |= other.hasWideTable;
            hasBlockedRemoteImages |= other.hasBlockedRemoteImages;
            localImagePlaceholderCount = Math.max(localImagePlaceholderCount, other.localImagePlaceholderCount);
            unavailableImageCount = Math.max(unavailableImageCount, other.unavailableImageCount);
        }
    }

    /** Preview and clipboard HTML of one render, with the merged warnings. */
    static final class RenderedHtml {
        final String previewHtml;
        final String clipboardHtml;
        final RenderWarnings warnings;

        RenderedHtml(String previewHtml, String clipboardHtml, RenderWarnings warnings) {
            this.previewHtml = previewHtml;
            this.clipboardHtml = clipboardHtml;
            this.warnings = warnings;
        }
    }

    /**
     * Inline style strings for each element, depending on the article layout and accent color.
     */
    private static final class ArticleStyles {
        private final WechatArticleStyle style;

        ArticleStyles(WechatArticleStyle style) {
            this.style = style;
        }

        /**
         * layoutId and colorHex are escaped as attribute values. The font family goes through
         * styleAttribute because this method writes the style attribute directly, while the other
         * style methods return raw strings that callers pass to styleAttribute.
         */
        String wrapBody(String body) {
            return "<section class=\"wechat-article\" data-wechat-layout=\"" + escapeAttribute(style.layoutId)
                    + "\" data-wechat-color=\"" + escapeAttribute(style.colorHex)
                    + "\" style=\""
                    + "padding: 16px;"
                    + "box-sizing: border-box;"
                    + "font-family: " + styleAttribute(ARTICLE_FONT_FAMILY) + ";"
                    + "color: " + ARTICLE_BODY_COLOR + ";"
                    + "background: #FFFFFF;"
                    + "\">" + body + "</section>";
        }

        /**
         * Paragraph text is justified at 15px with a line height of 1.8, in the shared font and
         * body color.
         */
        String paragraphStyle() {
            return "margin: 12px 8px;"
                    + "font-size: 15px;"
                    + "line-height: 1.8;"
                    + "color: " + ARTICLE_BODY_COLOR + ";"
                    + "text-align: justify;"
                    + "word-wrap: break-word;"
                    + "font-family: " + ARTICLE_FONT_FAMILY + ";";
        }

        /**
         * Three branches by layout: fresh-card, active-sections, and every other id. Sizes fall
         * from 24px at level 1 to 16px, and levels 4 to 6 all share 16px.
         */
        String headingStyle(int level) {
            if (ARTICLE_STYLE_FRESH_CARD.equals(style.layoutId)) {
                if (level == 1) {
                    return commonHeading(24) + "text-align: center;color: " + style.colorHex + ";";
                }
                // In fresh-card, level 2 headings become rounded cards with an accent left border
                // and a light background.
                if (level == 2) {
                    return commonHeading(20)
                            + "padding: 12px 14px;"
                            + "border-left: 4px solid " + style.colorHex + ";"
                            + "border-radius: 12px;"
                            + "background: #F5F7FA;"
                            + "color: " + style.colorHex + ";";
                }
                return commonHeading(level == 3 ? 18 : 16) + "color: " + style.colorHex + ";";
            }
            // In active-sections only level 1 gets borders; lower levels differ by size and all
            // take the accent color, and the numbered badge is added separately by renderHeading.
            if (ARTICLE_STYLE_ACTIVE_SECTIONS.equals(style.layoutId)) {
                if (level == 1) {
                    return commonHeading(24)
                            + "padding: 14px 8px;"
                            + "border-top: 4px solid " + style.colorHex + ";"
                            + "border-bottom: 1px solid #E5E7EB;"
                            + "color: " + style.colorHex + ";";
                }
                return commonHeading(level == 2 ? 20 : (level == 3 ? 18 : 16))
                        + "color: " + style.colorHex + ";";
            }
            // Default layout: the body color is kept for text, and the accent color appears only
            // in the level 2 underline and the level 3 left bar.
            if (level == 1) {
                return commonHeading(24) + "text-align: center;color: " + ARTICLE_BODY_COLOR + ";letter-spacing: 0.02em;";
            }
            if (level == 2) {
                return commonHeading(20)
                        + "padding-bottom: 8px;"
                        + "border-bottom: 2px solid " + style.colorHex + ";"
                        + "color: " + ARTICLE_BODY_COLOR + ";";
            }
            if (level == 3) {
                return commonHeading(18)
                        + "padding-left: 12px;"
                        + "border-left: 4px solid " + style.colorHex + ";"
                        + "color: " + ARTICLE_BODY_COLOR + ";";
            }
            return commonHeading(16) + "color: " + ARTICLE_BODY_COLOR + ";";
        }

        /**
         * Shared margins, weight, line height and font for all headings; only the font size
         * varies.
         */
        private String commonHeading(int fontSize) {
            return "margin: 24px 8px 12px;"
                    + "font-size: " + fontSize + "px;"
                    + "font-weight: 700;"
                    + "line-height: 1.45;"
                    + "font-family: " + ARTICLE_FONT_FAMILY + ";";
        }

        /**
         * A 999px radius on a box whose height equals its line height gives a rounded badge that
         * widens for multi-digit numbers through min-width.
         */
        String sectionBadgeStyle() {
            return "display: inline-block;"
                    + "min-width: 24px;"
                    + "height: 24px;"
                    + "line-height: 24px;"
                    + "margin-right: 8px;"
                    + "text-align: center;"
                    + "border-radius: 999px;"
                    + "background: " + style.colorHex + ";"
                    + "color: #FFFFFF;"
                    + "font-size: 13px;"
                    + "vertical-align: 2px;";
        }

        /**
         * Strong text is shown in the accent color with weight 600 instead of only being bolded.
         */
        String strongStyle() {
            return "color: " + style.colorHex + ";font-weight: 600;";
        }

        String emphasisStyle() {
            return "font-style: italic;color: " + ARTICLE_BODY_COLOR + ";";
        }

        /**
         * Links keep an underline along with the accent color, so they stay recognisable when
         * pasted.
         */
        String linkStyle() {
            return "color: " + style.colorHex + ";text-decoration: underline;";
        }

        String listStyle() {
            return "margin: 12px 8px;"
                    + "padding-left: 1.4em;"
                    + "color: " + ARTICLE_BODY_COLOR + ";"
                    + "font-size: 15px;"
                    + "line-height: 1.8;"
                    + "font-family: " + ARTICLE_FONT_FAMILY + ";";
        }

        /**
         * Only the fresh-card layout adds rounded corners; the accent left border and the quiet
         * background apply to every layout.
         */
        String blockquoteStyle() {
            String extra = ARTICLE_STYLE_FRESH_CARD.equals(style.layoutId)
                    ? "border-radius: 12px;"
                    : "";
            return "margin: 16px 8px;"
                    + "padding: 12px 14px;"
                    + "border-left: 4px solid " + style.colorHex + ";"
                    + "background: " + ARTICLE_QUIET_BACKGROUND + ";"
                    + "color: " + ARTICLE_MUTED_COLOR + ";"
                    + extra;
        }

        /**
         * Used both for backtick code and for literal <code> HTML spans; the latter appends
         * pre-wrap after this string.
         */
        String codeStyle() {
            return "padding: 2px 5px;"
                    + "border-radius: 4px;"
                    + "background: #F3F4F6;"
                    + "color: " + style.colorHex + ";"
                    + "font-family: ui-monospace, SFMono-Regular, Consolas, monospace;";
        }

        /**
         * pre-wrap keeps the spacing of escaped fenced code while still letting long lines wrap.
         */
        String preStyle() {
            return "margin: 16px 8px;"
                    + "padding: 14px;"
                    + "border: 1px solid " + ARTICLE_BORDER_COLOR + ";"
                    + "border-radius: 8px;"
                    + "background: " + ARTICLE_QUIET_BACKGROUND + ";"
                    + "color: " + ARTICLE_BODY_COLOR + ";"
                    + "font-size: 13px;"
                    + "line-height: 1.65;"
                    + "white-space: pre-wrap;"
                    + "word-break: break-word;";
        }

        String hrStyle() {
            return "margin: 24px 8px;"
                    + "border: 0;"
                    + "border-top: 1px solid " + style.colorHex + ";";
        }

        /**
         * Full width with a fixed layout and collapsed borders; cells break long words through
         * their own word-break rule.
         */
        String tableStyle() {
            return "width: 100%;"
                    + "margin: 16px 0;"
                    + "border-collapse: collapse;"
                    + "table-layout: fixed;"
                    + "font-size: 13px;"
                    + "line-height: 1.55;"
                    + "color: " + ARTICLE_BODY_COLOR + ";";
        }

        /**
         * Header cells get a thicker accent top border above the shared strong border color.
         */
        String tableHeaderStyle() {
            return "padding: 8px 6px;"
                    + "border: 1px solid " + ARTICLE_BORDER_STRONG + ";"
                    + "border-top: 3px solid " + style.colorHex + ";"
                    + "background: #F5F7FA;"
                    + "font-weight: 700;"
                    + "word-break: break-word;";
        }

        String tableCellStyle() {
            return "padding: 8px 6px;"
                    + "border: 1px solid " + ARTICLE_BORDER_STRONG + ";"
                    + "vertical-align: top;"
                    + "word-break: break-word;"
                    + "background: #FFFFFF;";
        }

        /**
         * Images are centred block elements scaled down to the container width, with a
         * layout-dependent corner radius.
         */
        String imageStyle() {
            return "display: block;"
                    + "max-width: 100%;"
                    + "height: auto;"
                    + "margin: 18px auto;"
                    + (ARTICLE_STYLE_FRESH_CARD.equals(style.layoutId)
                        ? "border-radius: 12px;"
                        : "border-radius: 6px;");
        }

        String imagePlaceholderStyle() {
            return "display: block;"
                    + "margin: 14px 8px;"
                    + "padding: 10px 12px;"
                    + "border: 1px dashed " + style.colorHex + ";"
                    + "background: " + ARTICLE_QUIET_BACKGROUND + ";"
                    + "color: " + ARTICLE_MUTED_COLOR + ";"
                    + "font-size: 13px;"
                    + "line-height: 1.6;";
        }
    }

    /**
     * Result of loadLocalImage: the extension-based MIME type and the base64 text used to build a
     * data URI.
     */
    private static final class LocalImage {
        final String mimeType;
        final String base64;

        LocalImage(String mimeType, String base64) {
            this.mimeType = mimeType;
            this.base64 = base64;
        }
    }

    /**
     * Layout ids are compared with equals against style.layoutId; any other id falls through to
     * the default styling.
     */
    private static final String ARTICLE_STYLE_ACTIVE_SECTIONS = "active-sections";
    private static final String ARTICLE_STYLE_FRESH_CARD = "fresh-card";
    private static final String ARTICLE_BODY_COLOR = "#24364B";
    private static final String ARTICLE_MUTED_COLOR = "#5F6F82";
    private static final String ARTICLE_BORDER_COLOR = "#E5E7EB";
    private static final String ARTICLE_QUIET_BACKGROUND = "#F5F7FA";
    private static final String ARTICLE_BORDER_STRONG = "#DDE3EA";
    /**
     * Contains double-quoted font names, which is why it passes through styleAttribute whenever it
     * is placed in a style attribute.
     */
    private static final String ARTICLE_FONT_FAMILY = "-apple-system, BlinkMacSystemFont, \"Segoe UI\", Roboto, \"Helvetica Neue\", Arial, \"PingFang SC\", \"Hiragino Sans GB\", \"Microsoft YaHei\", sans-serif";

    /**
     * Ballot box characters shown before task list items, empty for open items and checked for
     * done ones.
     */
    private static final String CHAR_BALLOT_BOX_EMPTY = "\u2610";
    private static final String CHAR_BALLOT_BOX_CHECKED = "\u2611";

    private static final char[] BASE64_ALPHABET =
            "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789+/".toCharArray();

    /**
     * A first row with this many cells or more raises the wide-table warning.
     */
    private static final int WIDE_TABLE_COLUMN_THRESHOLD = 5;

    /**
     * 5,242,880 bytes per image and 20,971,520 bytes in total per pass; the int products are
     * widened to long and stay well within int range.
     */
    private static final long MAX_SINGLE_LOCAL_IMAGE_BYTES = 5 * 1024 * 1024;
    private static final long MAX_TOTAL_LOCAL_IMAGE_BYTES = 20 * 1024 * 1024;
}
