/*
 * Maps between a character offset in Markdown source and a text anchor, so a place found in one
 * view can be found again in the other. calculateLocation parses the source into location blocks,
 * takes the last block starting at or before the offset, and names it by its first element text
 * plus how often that same text appeared in earlier blocks. findSourceOffset walks the blocks in
 * the same order to turn such a text and count back into a block start. Both directions share
 * blockTexts and anchorText so their counts agree, and a line-based scroll ratio is carried along.
 */
package net.daldania.markor.activity;

import java.util.ArrayList;
import java.util.List;

import org.jsoup.nodes.Element;
import org.jsoup.nodes.Node;
import org.jsoup.nodes.TextNode;

abstract class ReaderEditScrollState {

    static ReaderLocation calculateLocation(String source, int offset) {
        // Null results cover empty source, a negative offset, an offset before the first block,
        // and a block with no usable text.
        if (source == null || source.isEmpty() || offset < 0) {
            return null;
        }
        int safeOffset = Math.min(offset, source.length());
        if (safeOffset == source.length()) {
            return ReaderLocation.destination(ReaderLocation.Target.END, 1f, -1);
        }
        List<ReaderFormattedDocument.LocationBlock> locations = ReaderFormattedDocument.parseLocations(source);
        int selected = -1;
        // Stops at the first block starting past the offset, relying on blocks coming in ascending
        // start order.
        for (int i = 0; i < locations.size() && locations.get(i).start <= safeOffset; i++) {
            selected = i;
        }
        if (selected < 0) {
            return null;
        }
        List<String> selectedTexts = blockTexts(locations.get(selected));
        if (selectedTexts.isEmpty()) {
            return null;
        }
        // Only the first text names the block, but every matching text in earlier blocks counts,
        // so a heading "Notes" seen twice before gives occurrence 2.
        String text = selectedTexts.get(0);
        int occurrence = 0;
        for (int i = 0; i < selected; i++) {
            for (String candidate : blockTexts(locations.get(i))) {
                if (candidate.equals(text)) {
                    occurrence++;
                }
            }
        }
        return new ReaderLocation("", text, occurrence,
                calculateScrollRatio(source, safeOffset), System.currentTimeMillis());
    }

    static int findSourceOffset(String source, ReaderLocation location) {
        if (source == null || source.isEmpty() || location == null
                || location.text.isEmpty() || location.occurrence < 0) {
            return -1;
        }
        // Counts matches in the same order calculateLocation did, so occurrence n returns the
        // block holding the (n+1)th match.
        int seen = 0;
        for (ReaderFormattedDocument.LocationBlock block : ReaderFormattedDocument.parseLocations(source)) {
            for (String text : blockTexts(block)) {
                if (text.equals(location.text)) {
                    if (seen == location.occurrence) {
                        return block.start;
                    }
                    seen++;
                }
            }
        }
        return -1;
    }

    private static List<String> blockTexts(ReaderFormattedDocument.LocationBlock block) {
        List<String> texts = new ArrayList<>();
        // Nested elements match too, such as a p inside a li, so one block can yield both the
        // outer and the inner text.
        for (Element element : block.fragment().select("h1,h2,h3,h4,h5,h6,p,li,pre,blockquote,table")) {
            String text = anchorText(element);
            if (!text.isEmpty()) {
                texts.add(text);
            }
        }
        return texts;
    }

    /** Extracts a small bounded anchor without serializing large source blocks. */
    private static String anchorText(Node root) {
        // Collects up to 181 characters, one past the maximum, so a surrogate pair split at the
        // cut can be seen. Runs of space, tab through carriage return and no-break space collapse
        // to one space, and leading whitespace is dropped.
        int maximum = 180;
        StringBuilder builder = new StringBuilder(maximum + 1);
        boolean separator = false;
        Node node = root;
        // Pre-order depth-first walk without recursion: go to the first child, else climb to the
        // nearest ancestor with a next sibling, stopping once the climb reaches root.
        while (node != null && builder.length() < maximum + 1) {
            if (node instanceof TextNode) {
                String text = ((TextNode) node).getWholeText();
                for (int index = 0; index < text.length() && builder.length() < maximum + 1; index++) {
                    char character = text.charAt(index);
                    if (character == ' ' || (character >= '\t' && character <= '\r') || character == 0x00A0) {
                        separator = builder.length() > 0;
                    } else if (builder.length() > 0 || character > ' ') {
                        if (separator) {
                            builder.append(' ');
                            separator = false;
                            // The pending space alone can fill the buffer, so the character is not
                            // appended.
                            if (builder.length() == maximum + 1) {
                                break;
                            }
                        }
                        builder.append(character);
                    }
                }
            }
            if (node.childNodeSize() > 0) {
                node = node.childNode(0);
            } else {
                while (node != root && node.nextSibling() == null) {
                    node = node.parent();
                }
                if (node == root) {
                    break;
                }
                node = node.nextSibling();
            }
        }
        int limit = Math.min(maximum, builder.length());
        // If cutting at 180 would split a surrogate pair, cut one earlier so no lone high
        // surrogate is left at the end.
        if (limit < builder.length() && limit > 0
                && Character.isHighSurrogate(builder.charAt(limit - 1))
                && Character.isLowSurrogate(builder.charAt(limit))) {
            limit--;
        }
        return builder.substring(0, limit).trim();
    }

    /**
     * Newlines before the offset divided by all newlines, clamped to 0 to 1. For "a\nb\nc" and
     * offset 3, the break at index 1 counts and the one at 3 does not, giving 1 / 2 = 0.5. Text
     * without newlines gives 0.
     */
    static float calculateScrollRatio(String source, int offset) {
        if (source == null || source.isEmpty()) {
            return 0;
        }
        int safeOffset = Math.max(0, Math.min(offset, source.length()));
        int before = 0;
        int total = 1;
        for (int index = 0; index < source.length(); index++) {
            if (source.charAt(index) != '\n') {
                continue;
            }
            total++;
            if (index < safeOffset) {
                before++;
            }
        }
        if (total <= 1) {
            return 0;
        }
        return Math.max(0f, Math.min(1f, before / (float) (total - 1)));
    }
}
