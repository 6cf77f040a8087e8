package net.daldania.markor.format.markdown;

import android.content.Context;

import com.vladsch.flexmark.ext.autolink.AutolinkExtension;
import com.vladsch.flexmark.ext.emoji.EmojiExtension;
import com.vladsch.flexmark.ext.emoji.EmojiImageType;
import com.vladsch.flexmark.ext.footnotes.FootnoteExtension;
import com.vladsch.flexmark.ext.gfm.strikethrough.StrikethroughSubscriptExtension;
import com.vladsch.flexmark.ext.gfm.tasklist.TaskListExtension;
import com.vladsch.flexmark.ext.gitlab.GitLabExtension;
import com.vladsch.flexmark.ext.ins.InsExtension;
import com.vladsch.flexmark.ext.tables.TablesExtension;
import com.vladsch.flexmark.ext.typographic.TypographicExtension;
import com.vladsch.flexmark.ext.yaml.front.matter.YamlFrontMatterExtension;
import com.vladsch.flexmark.html.AttributeProvider;
import com.vladsch.flexmark.html.HtmlRenderer;
import com.vladsch.flexmark.html.IndependentAttributeProviderFactory;
import com.vladsch.flexmark.html.renderer.AttributablePart;
import com.vladsch.flexmark.html.renderer.LinkResolverContext;
import com.vladsch.flexmark.parser.Parser;
import com.vladsch.flexmark.superscript.SuperscriptExtension;
import com.vladsch.flexmark.util.ast.Block;
import com.vladsch.flexmark.util.ast.Document;
import com.vladsch.flexmark.util.ast.Node;
import com.vladsch.flexmark.util.builder.Extension;
import com.vladsch.flexmark.util.options.MutableDataSet;
import com.vladsch.flexmark.util.html.Attributes;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.regex.Pattern;

import net.daldania.markor.R;
import net.daldania.markor.format.TextConverterBase;
import net.daldania.markor.format.binary.EmbeddedHeifImages;
import net.daldania.markor.model.AppSettings;
import net.daldania.markor.model.ReaderDisplaySettings;

/**
 * Markdown to the reader's HTML page: flexmark renders the text, the result is cleaned of active
 * content, code blocks get their headings, Mermaid diagrams a link to the Mermaid tool, and the
 * page the reader's theme, font, display settings and KaTeX for math.
 */
public class MarkdownTextConverter extends TextConverterBase {
    public static final Pattern PATTERN_HAS_FILE_EXTENSION_FOR_THIS_FORMAT = Pattern.compile(
            "(?i)^.+\\.(md|markdown|mdown|mkdn|mkd|mdwn|mdx|rmd|txt)$");

    /**
     * Source line (from 0) of a rendered block, on the block's element.
     */
    private static final String LINE_ATTRIBUTE = "line";

    private static final String KATEX_HEAD = "<link rel='stylesheet' href='file:///android_asset/katex/katex.min.css'>"
            + "<script src='file:///android_asset/katex/katex.min.js'></script>"
            + "<script src='file:///android_asset/katex/contrib/auto-render.min.js'></script>";
    /**
     * Renders each math span by the delimiters its source keeps.
     */
    private static final String KATEX_ON_LOAD = "if(window.renderMathInElement){"
            + "Array.prototype.forEach.call(document.querySelectorAll('.mdviewer-math'),function(e){"
            + "renderMathInElement(e,{delimiters:["
            + "{left:'$$',right:'$$',display:true},{left:'\\\\[',right:'\\\\]',display:true},"
            + "{left:'$',right:'$',display:false},{left:'\\\\(',right:'\\\\)',display:false}],"
            + "throwOnError:false});});}";

    private static final MutableDataSet OPTIONS = new MutableDataSet();
    private static final MutableDataSet FORMATTED_OPTIONS = new MutableDataSet();

    static {
        OPTIONS.set(Parser.EXTENSIONS, Arrays.<Extension>asList(
                TablesExtension.create(),
                StrikethroughSubscriptExtension.create(),
                TaskListExtension.create(),
                InsExtension.create(),
                SuperscriptExtension.create(),
                EmojiExtension.create(),
                TypographicExtension.create(),
                AutolinkExtension.create(),
                FootnoteExtension.create(),
                YamlFrontMatterExtension.create(),
                GitLabExtension.create(),
                MathMarkupExtension.create(),
                RawHtmlCompatibilityExtension.create()));
        OPTIONS.set(EmojiExtension.USE_IMAGE_TYPE, EmojiImageType.UNICODE_ONLY);
        // Math is the math extension's; GitLab keeps its Mermaid blocks.
        OPTIONS.set(GitLabExtension.INLINE_MATH_PARSER, false);
        OPTIONS.set(GitLabExtension.RENDER_BLOCK_MATH, false);
        OPTIONS.set(HtmlRenderer.GENERATE_HEADER_ID, true);
        OPTIONS.set(HtmlRenderer.RENDER_HEADER_ID, true);
        OPTIONS.set(HtmlRenderer.SOFT_BREAK, "\n");

        FORMATTED_OPTIONS.set(Parser.EXTENSIONS, Arrays.<Extension>asList(
                TablesExtension.create(),
                StrikethroughSubscriptExtension.create(),
                TaskListExtension.create(),
                FootnoteExtension.create(),
                MathMarkupExtension.create()));
    }

    public static final Parser flexmarkParser = Parser.builder(OPTIONS).build();
    public static final HtmlRenderer flexmarkRenderer = HtmlRenderer.builder(OPTIONS)
            .attributeProviderFactory(new LineAttributeProviderFactory()).build();
    /**
     * For the formatted editor, whose blocks map back to their source by node offsets.
     */
    public static final Parser formattedFlexmarkParser = Parser.builder(FORMATTED_OPTIONS).build();
    public static final HtmlRenderer formattedFlexmarkRenderer = HtmlRenderer.builder(FORMATTED_OPTIONS).build();

    @Override
    public String convertMarkup(String markup, Context context, boolean isExportPreview, boolean isExport, File file) {
        final AppSettings settings = AppSettings.get(context);
        return convert(markup, context, isExportPreview, isExport, file,
                settings == null ? null : settings.getActiveReaderDisplaySettings());
    }

    @Override
    public String convertMarkupForDocument(net.daldania.markor.model.Document document, String markup, Context context, boolean isExportPreview, boolean isExport, ReaderDisplaySettings displaySettings) {
        if (displaySettings == null) {
            return convertMarkupForDocument(document, markup, context, isExportPreview, isExport);
        }
        return convert(markup, context, isExportPreview, isExport, document.file, displaySettings);
    }

    private String convert(String markup, Context context, boolean isExportPreview, boolean isExport, File file, ReaderDisplaySettings display) {
        String html = renderBody(markup);
        html = MarkdownCodeBlockDecorator.decorate(html);
        // An exported page has no app to hand the diagram to.
        if (!isExport) {
            html = MermaidReaderLink.addOpenToolLinks(html, context.getString(R.string.mermaid_to_image_title));
        }
        html = EmbeddedHeifImages.prepareHtml(html);

        final StringBuilder head = new StringBuilder();
        final StringBuilder onLoad = new StringBuilder();
        if (display != null) {
            head.append(MarkdownThemeRegistry.getThemeCssLink(display.getThemeId()))
                    .append(MarkdownFontRegistry.getFontCssLink(context, display.getFontId()))
                    .append(ReaderDisplayStylePolicy.buildCss(display));
            onLoad.append(ReaderDisplayStylePolicy.buildOnLoadJavascript(display));
        }
        if (html.contains("mdviewer-math")) {
            head.append(KATEX_HEAD);
            onLoad.append(KATEX_ON_LOAD);
        }
        if (html.contains("data-mdviewer-heif")) {
            head.append(EmbeddedHeifImages.head());
        }
        return putContentIntoTemplate(context, html, isExportPreview, file, onLoad.toString(), head.toString());
    }

    /**
     * The rendered body, without active content.
     */
    private static String renderBody(String markup) {
        return MarkdownDisplayMarkup.clean(flexmarkRenderer.render(flexmarkParser.parse(markup == null ? "" : markup)));
    }

    /**
     * The document's HTML body alone, without the page, scripts or styles.
     */
    public static String renderPortableMarkdown(String markdown) {
        return renderBody(markdown);
    }

    /**
     * The document's syntax tree, for finding the links, images and references in it.
     */
    public static Document parseResourceMarkdown(String markdown) {
        return flexmarkParser.parse(markdown == null ? "" : markdown);
    }

    /**
     * Where a KaTeX math span that opens at start ends: the index just past its closing
     * delimiter, or -1 when none opens there. An inline "$…$" touches its content at both ends,
     * holds no other unescaped "$", and its closing "$" is not followed by a digit, so prices
     * like "$5 and $6" stay text; "\(…\)" is inline too. Display spans ("$$…$$", "\[…\]") may
     * cover lines; inline ones also accept the display delimiters, as KaTeX does. Escaped
     * delimiters do not count, and no span crosses a blank line or is empty.
     */
    public static int katexMathEnd(CharSequence input, int start, boolean display) {
        if (input == null || start < 0 || start >= input.length()) {
            return -1;
        }
        final String open;
        final String close;
        if (startsWith(input, start, "$$")) {
            open = "$$";
            close = "$$";
        } else if (startsWith(input, start, "\\[")) {
            open = "\\[";
            close = "\\]";
        } else if (display) {
            return -1;
        } else if (startsWith(input, start, "\\(")) {
            open = "\\(";
            close = "\\)";
        } else if (input.charAt(start) == '$') {
            open = "$";
            close = "$";
        } else {
            return -1;
        }
        // A backslash before the opening "$" escapes it.
        if (open.equals("$") || open.equals("$$")) {
            if (start > 0 && input.charAt(start - 1) == '\\') {
                return -1;
            }
        }
        final int contentStart = start + open.length();
        if (open.equals("$") && (contentStart >= input.length() || Character.isWhitespace(input.charAt(contentStart)))) {
            return -1;
        }
        for (int i = contentStart; i < input.length(); i++) {
            final char c = input.charAt(i);
            if (c == '\\') {
                // An escaped character never closes the span, except "\)" and "\]" closing their
                // own delimiters.
                if (startsWith(input, i, close)) {
                    return i > contentStart ? i + close.length() : -1;
                }
                i++;
                continue;
            }
            if (c == '\n' && isBlankLineAfter(input, i)) {
                return -1;
            }
            if (startsWith(input, i, close)) {
                if (i == contentStart) {
                    return -1;
                }
                // Inline math holds no unescaped "$": one with a space before or a digit after it
                // does not close the span, and then there is none.
                if (open.equals("$") && (Character.isWhitespace(input.charAt(i - 1))
                        || i + 1 < input.length() && Character.isDigit(input.charAt(i + 1)))) {
                    return -1;
                }
                return i + close.length();
            }
        }
        return -1;
    }

    private static boolean startsWith(CharSequence input, int index, String prefix) {
        if (index + prefix.length() > input.length()) {
            return false;
        }
        for (int i = 0; i < prefix.length(); i++) {
            if (input.charAt(index + i) != prefix.charAt(i)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Whether the line after the line break at index holds only spaces and tabs.
     */
    private static boolean isBlankLineAfter(CharSequence input, int index) {
        for (int i = index + 1; i < input.length(); i++) {
            final char c = input.charAt(i);
            if (c == '\n' || c == '\r') {
                return true;
            }
            if (c != ' ' && c != '\t') {
                return false;
            }
        }
        return true;
    }

    /**
     * Markdown files by extension; a ".txt" file only as ".md.txt".
     */
    @Override
    protected boolean isFileOutOfThisFormat(File file, String name, String ext) {
        final String lower = name == null ? "" : name.toLowerCase(Locale.ROOT);
        return PATTERN_HAS_FILE_EXTENSION_FOR_THIS_FORMAT.matcher(lower).matches()
                && (!lower.endsWith(".txt") || lower.endsWith(".md.txt"));
    }

    /**
     * Gives each block element its source line, so the reader can find the element of a line.
     */
    private static final class LineAttributeProviderFactory extends IndependentAttributeProviderFactory {
        @Override
        public AttributeProvider create(LinkResolverContext context) {
            final MarkdownLineIndex lines = new MarkdownLineIndex(context.getDocument());
            return (Node node, AttributablePart part, Attributes attributes) -> {
                if (node instanceof Block && !(node instanceof Document) && part == AttributablePart.NODE) {
                    attributes.replaceValue(LINE_ATTRIBUTE, Integer.toString(lines.lineAt(node.getStartOffset())));
                }
            };
        }
    }
}
