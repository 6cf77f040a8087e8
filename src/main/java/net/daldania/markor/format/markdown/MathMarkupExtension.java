/*
 * Adds math recognition to the flexmark pipeline without rendering it. The inline extension turns
 * a span starting at `$` or a backslash into a MathInline node, and a custom block parser turns a
 * `$$` display span into a MathBlock when its closing delimiter is followed only by blanks up to
 * the line end. Both use MarkdownTextConverter.katexMathEnd to find where a span ends. On the HTML
 * renderer only, a node renderer writes the math source unchanged inside marked span and div
 * elements, leaving the math rendering to the reading view.
 */
package net.daldania.markor.format.markdown;

import com.vladsch.flexmark.ast.Text;
import com.vladsch.flexmark.html.HtmlRenderer;
import com.vladsch.flexmark.html.HtmlWriter;
import com.vladsch.flexmark.html.renderer.NodeRenderer;
import com.vladsch.flexmark.html.renderer.NodeRenderingHandler;
import com.vladsch.flexmark.parser.InlineParser;
import com.vladsch.flexmark.parser.InlineParserExtension;
import com.vladsch.flexmark.parser.InlineParserExtensionFactory;
import com.vladsch.flexmark.parser.Parser;
import com.vladsch.flexmark.parser.block.AbstractBlockParser;
import com.vladsch.flexmark.parser.block.AbstractBlockParserFactory;
import com.vladsch.flexmark.parser.block.BlockContinue;
import com.vladsch.flexmark.parser.block.BlockParserFactory;
import com.vladsch.flexmark.parser.block.BlockStart;
import com.vladsch.flexmark.parser.block.CustomBlockParserFactory;
import com.vladsch.flexmark.parser.block.MatchedBlockParser;
import com.vladsch.flexmark.parser.block.ParserState;
import com.vladsch.flexmark.util.ast.Block;
import com.vladsch.flexmark.util.ast.BlockContent;
import com.vladsch.flexmark.util.ast.Node;
import com.vladsch.flexmark.util.html.Escaping;
import com.vladsch.flexmark.util.options.DataHolder;
import com.vladsch.flexmark.util.options.MutableDataHolder;
import com.vladsch.flexmark.util.sequence.BasedSequence;
import com.vladsch.flexmark.util.sequence.ReplacedTextMapper;

import java.util.HashSet;
import java.util.Set;

/** Reader-only Flexmark math nodes; source bytes remain in Markdown-owned text. */
public final class MathMarkupExtension implements Parser.ParserExtension, HtmlRenderer.HtmlRendererExtension {

    // Parsing never inspects fenced or indented code, so `$` in examples stays literal.
    public static final class MathInline extends Node {
        /**
         * The child Text holds the HTML-unescaped source, while the node's own chars stay the raw
         * slice the renderer writes out.
         */
        MathInline(final BasedSequence chars) {
            super(chars);
            appendChild(new Text(Escaping.unescapeHtml(chars, new ReplacedTextMapper(chars))));
        }

        @Override
        public BasedSequence[] getSegments() {
            return new BasedSequence[]{getChars()};
        }
    }

    /**
     * Its chars come from its content lines, set in DisplayParser.closeBlock.
     */
    public static final class MathBlock extends Block {
        @Override
        public BasedSequence[] getSegments() {
            return new BasedSequence[]{getChars()};
        }
    }

    public static MathMarkupExtension create() {
        return new MathMarkupExtension();
    }

    @Override
    public void parserOptions(final MutableDataHolder options) {
    }

    @Override
    public void extend(final Parser.Builder parserBuilder) {
        // Both parsers must be registered: inline spans are found in paragraph text, display spans
        // at block starts.
        parserBuilder.customInlineParserExtensionFactory(new InlineFactory());
        parserBuilder.customBlockParserFactory(new DisplayFactory());
    }

    @Override
    public void rendererOptions(final MutableDataHolder options) {
    }

    @Override
    public void extend(final HtmlRenderer.Builder rendererBuilder, final String rendererType) {
        // Other renderer types get no handler for these nodes.
        if (rendererBuilder.isRendererType("HTML")) {
            rendererBuilder.nodeRendererFactory(options -> new Renderer());
        }
    }

    private static final class InlineFactory implements InlineParserExtensionFactory {
        @Override
        public CharSequence getCharacters() {
            // Inline parsing is attempted only at a dollar sign or a backslash.
            return "$\\";
        }

        @Override
        public InlineParserExtension create(final InlineParser inlineParser) {
            return new InlineMath();
        }

        @Override
        public boolean affectsGlobalScope() {
            return false;
        }

        @Override
        public Set getAfterDependents() {
            return null;
        }

        @Override
        public Set getBeforeDependents() {
            return null;
        }
    }

    private static final class InlineMath implements InlineParserExtension {
        @Override
        public boolean parse(final InlineParser inlineParser) {
            // The code treats an end at or before start as no math at this position.
            final int start = inlineParser.getIndex();
            final int end = MarkdownTextConverter.katexMathEnd(inlineParser.getInput(), start, false);
            if (end <= start) {
                return false;
            }
            // Flushing first keeps text before the span as a separate node placed ahead of the
            // math node.
            inlineParser.flushTextNode();
            inlineParser.getBlock().appendChild(new MathInline(inlineParser.getInput().subSequence(start, end)));
            // Moves the parser past the whole span so its characters are not parsed again as
            // Markdown.
            inlineParser.setIndex(end);
            return true;
        }

        @Override
        public void finalizeDocument(InlineParser inlineParser) {
        }

        @Override
        public void finalizeBlock(InlineParser inlineParser) {
        }
    }

    private static final class DisplayFactory implements CustomBlockParserFactory {
        @Override
        public BlockParserFactory create(final DataHolder options) {
            return new AbstractBlockParserFactory(options) {
                @Override
                public BlockStart tryStart(final ParserState state, final MatchedBlockParser matched) {
                    final int indent = state.getIndent();
                    // Four or more columns of indent make an indented code block, which must keep
                    // `$` literal.
                    if (indent >= 4) {
                        return BlockStart.none();
                    }
                    final BasedSequence line = state.getLineWithEOL();
                    final int marker = state.getNextNonSpaceIndex();
                    // A blank line cannot open a display block.
                    if (marker >= line.length()) {
                        return BlockStart.none();
                    }
                    final java.lang.CharSequence base = line.getBaseSequence();
                    // Absolute offset in the base text, so katexMathEnd can scan past this line
                    // into later ones.
                    final int open = line.getStartOffset() + marker;
                    // KaTeX lexes $$ ... $$ anywhere, but Flexmark display blocks need whole-line fences.
                    final int close = MarkdownTextConverter.katexMathEnd(base, open, true);
                    if (close <= open) {
                        return BlockStart.none();
                    }
                    // Anything but spaces or tabs after the closing delimiter on its line rejects
                    // the block, leaving the text to other parsers.
                    for (int i = close; i < base.length(); i++) {
                        final char c = base.charAt(i);
                        if (c == '\r' || c == '\n') {
                            break;
                        }
                        if (c != ' ' && c != '\t') {
                            return BlockStart.none();
                        }
                    }
                    // Begins the block at the marker, so any leading indent is not part of the
                    // block.
                    return BlockStart.of(new DisplayParser(close)).atIndex(marker);
                }
            };
        }

        @Override
        public boolean affectsGlobalScope() {
            return false;
        }

        @Override
        public Set getAfterDependents() {
            return null;
        }

        @Override
        public Set getBeforeDependents() {
            return null;
        }
    }

    /**
     * Collects lines until one reaches closingOffset, the absolute end of the span found in
     * tryStart.
     */
    private static final class DisplayParser extends AbstractBlockParser {
        private final MathBlock block = new MathBlock();
        private final BlockContent content = new BlockContent();
        private final int closingOffset;
        private boolean closed;

        DisplayParser(final int closingOffset) {
            this.closingOffset = closingOffset;
        }

        @Override
        public Block getBlock() {
            return block;
        }

        @Override
        public BlockContinue tryContinue(final ParserState state) {
            // Once the closing line has been added, the next line ends the block.
            return closed ? BlockContinue.none()
                          : BlockContinue.atIndex(state.getIndex());
        }

        @Override
        public void addLine(final ParserState state, final BasedSequence line) {
            content.add(line, state.getIndent());
            // For example, with closingOffset 20, a line ending at offset 12 keeps the block open
            // and one ending at 22 closes it.
            closed = line.getEndOffset() >= closingOffset;
        }

        @Override
        public void closeBlock(final ParserState state) {
            block.setContent(content);
            block.setCharsFromContent();
        }

        @Override
        public boolean isRawText() {
            // Raw text keeps the lines verbatim; parseInlines does nothing, so no Markdown is
            // parsed inside.
            return true;
        }

        @Override
        public void parseInlines(InlineParser inlineParser) {
        }
    }

    private static final class Renderer implements NodeRenderer {
        @Override
        public Set<NodeRenderingHandler<?>> getNodeRenderingHandlers() {
            final Set<NodeRenderingHandler<?>> handlers = new HashSet<>();
            // Keep the author's original delimiters and bytes visible in the reading view.
            handlers.add(new NodeRenderingHandler<>(MathInline.class, (node, context, html) ->
                    html.attr("class", "mdviewer-math").withAttr().tag("span").text(node.getChars()).tag("/span")));
            // The display form wraps the same math span in a block div; line endings are
            // normalised and trailing line breaks dropped so no blank tail is written before the
            // closing tags.
            handlers.add(new NodeRenderingHandler<>(MathBlock.class, (node, context, html) ->
                    html.attr("class", "mdviewer-math-block").withAttr().tag("div")
                            .attr("class", "mdviewer-math").withAttr().tag("span")
                            .text(node.getContentChars().normalizeEOL().replaceFirst("[\\r\\n]+$", ""))
                            .tag("/span").tag("/div").line()));
            return handlers;
        }
    }
}
