/*
 * Adds two raw-HTML rules to the flexmark parser. A custom block parser, ordered ahead of the core
 * HTML block parser factory, claims a line that starts with a `<textarea` tag. It then keeps that
 * line and the lines after it as one raw HTML block, until a line contains a closing pre, script,
 * style or textarea tag. An inline extension, triggered on `<`, turns `<?...?>` spans into inline
 * HTML nodes and emits a lone `<?` as plain text. The inline parser caches the position of the
 * next `?>` for each input sequence, so later openers in the same text reuse the earlier search.
 */
package net.daldania.markor.format.markdown;

import com.vladsch.flexmark.ast.HtmlBlock;
import com.vladsch.flexmark.ast.HtmlInline;
import com.vladsch.flexmark.ast.Text;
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
import com.vladsch.flexmark.parser.core.HtmlBlockParser;
import com.vladsch.flexmark.util.ast.Block;
import com.vladsch.flexmark.util.ast.BlockContent;
import com.vladsch.flexmark.util.options.DataHolder;
import com.vladsch.flexmark.util.options.MutableDataHolder;
import com.vladsch.flexmark.util.sequence.BasedSequence;

import java.util.Collections;
import java.util.Set;
import java.util.regex.Pattern;

public final class RawHtmlCompatibilityExtension implements Parser.ParserExtension {
    /**
     * Case-insensitive, and the tag name must be followed by a space, tab, `>` or the end of the
     * line, so `<TEXTAREA>` starts a block but `<textareax` does not.
     */
    private static final Pattern TEXTAREA_START = Pattern.compile("^<textarea(?=[ \\t>]|$)", Pattern.CASE_INSENSITIVE);
    /**
     * Any of the four closing tags ends the block, not only `</textarea>`, and it may appear
     * anywhere in a line, including the opening line.
     */
    private static final Pattern RAW_END = Pattern.compile("</(?:pre|script|style|textarea)>", Pattern.CASE_INSENSITIVE);

    private RawHtmlCompatibilityExtension() {
    }

    public static RawHtmlCompatibilityExtension create() {
        return new RawHtmlCompatibilityExtension();
    }

    @Override
    public void extend(final Parser.Builder builder) {
        // Runs before HtmlBlockParser, so a textarea line is never taken by the core HTML block
        // rules.
        builder.customBlockParserFactory(new TextareaFactory());
        builder.customInlineParserExtensionFactory(new InlineParserExtensionFactory() {
            @Override
            public CharSequence getCharacters() {
                // The extension is only invoked when inline parsing reaches `<`; parse then checks
                // for a following `?` itself.
                return "<";
            }

            @Override
            public InlineParserExtension create(final InlineParser ignored) {
                return new InstructionParser();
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
        });
    }

    @Override
    public void parserOptions(final MutableDataHolder options) {
    }

    private static final class TextareaFactory implements CustomBlockParserFactory {
        @Override
        public Set getBeforeDependents() {
            // Makes this factory run before the core HTML block factory, which would otherwise
            // claim `<textarea` lines first.
            return Collections.singleton(HtmlBlockParser.Factory.class);
        }

        @Override
        public BlockParserFactory create(final DataHolder options) {
            return new AbstractBlockParserFactory(options) {
                @Override
                public BlockStart tryStart(final ParserState state, final MatchedBlockParser activeBlockParser) {
                    // Four or more spaces of indent make an indented code block instead
                    if (state.getIndent() >= 4) {
                        return BlockStart.none();
                    }
                    // Starts matching at the first non-space character, so up to three spaces of
                    // indent are allowed before the tag.
                    final BasedSequence line = state.getLine().subSequence(state.getNextNonSpaceIndex());
                    // The block starts at the current index rather than after the indent.
                    return TEXTAREA_START.matcher(line).find()
                            ? BlockStart.of(new TextareaParser()).atIndex(state.getIndex())
                            : BlockStart.none();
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
    }

    private static final class InstructionParser implements InlineParserExtension {
        private BasedSequence input;
        /**
         * Sentinel values: -2 means not yet searched in the current input, -1 means searched and
         * no `?>` exists after that point, and any other value is the index of the cached `?>`.
         */
        private int closing = -2;

        @Override
        public boolean parse(final InlineParser inlineParser) {
            final BasedSequence source = inlineParser.getInput();
            final int start = inlineParser.getIndex();
            if (start + 1 >= source.length() || source.charAt(start + 1) != '?') {
                return false;
            }
            // Compares by identity, so each new input sequence handed to the inline parser drops
            // the cached position.
            if (input != source) {
                input = source;
                closing = -2;
            }
            // Rescans only when nothing is cached or the cached `?>` lies before this opener's
            // body; a cached -1 is kept because no later `?>` can exist. Example: in `<?a?> <?b?>`
            // the first call at 0 finds 3; the call at 6 sees 3 < 8 and rescans, finding 9.
            if (closing == -2 || closing >= 0 && closing < start + 2) {
                closing = source.indexOf("?>", start + 2);
            }
            // Without a closing `?>`, only the two characters `<?` become text, and the index
            // moves past them so the rest of the line parses normally.
            if (closing < 0) {
                inlineParser.flushTextNode();
                inlineParser.getBlock().appendChild(new Text(source.subSequence(start, start + 2)));
                inlineParser.setIndex(start + 2);
                return true;
            }
            inlineParser.flushTextNode();
            // The node spans from `<?` through the `?>` inclusive, e.g. 0 to 5 for `<?a?>`.
            inlineParser.getBlock().appendChild(new HtmlInline(source.subSequence(start, closing + 2)));
            inlineParser.setIndex(closing + 2);
            return true;
        }

        @Override
        public void finalizeBlock(final InlineParser inlineParser) {
        }

        @Override
        public void finalizeDocument(final InlineParser inlineParser) {
        }
    }

    private static final class TextareaParser extends AbstractBlockParser {
        /**
         * The block node and the content lines gathered into it; closeBlock copies the content
         * into the node.
         */
        private final HtmlBlock block = new HtmlBlock();
        private final BlockContent content = new BlockContent();
        /**
         * Set from the most recent line only; it tells tryContinue whether that line held a
         * closing tag.
         */
        private boolean closed;

        @Override
        public Block getBlock() {
            return block;
        }

        @Override
        public BlockContinue tryContinue(final ParserState state) {
            // After the line containing the closing tag has been added, the next line is refused,
            // so that line is the last in the block; blank lines do not end it.
            return closed ? BlockContinue.none() : BlockContinue.atIndex(state.getIndex());
        }

        @Override
        public void addLine(final ParserState state, final BasedSequence line) {
            content.add(line, state.getIndent());
            // The opening line is checked too, so `<textarea>x</textarea>` gives a one-line block.
            closed = RAW_END.matcher(line).find();
        }

        @Override
        public void closeBlock(final ParserState state) {
            block.setContent(content);
            block.setCharsFromContent();
        }

        @Override
        public boolean isInterruptible() {
            // Other block starts cannot interrupt the textarea before its closing tag.
            return false;
        }

        @Override
        public boolean isRawText() {
            return true;
        }

        @Override
        public void parseInlines(final InlineParser inlineParser) {
        }
    }
}
