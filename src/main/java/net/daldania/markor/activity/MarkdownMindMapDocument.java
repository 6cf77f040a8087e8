/*
 * Builds a tree of MindMapNode from the headings of a Markdown string, with a root named after the
 * display name minus its extension. Each heading hangs under the nearest earlier heading of a
 * lower level. Only top-level nodes of the flexmark AST are visited, so headings nested in lists
 * or block quotes are left out. The count of accepted headings is kept for hasHeadings and
 * getHeadingCount.
 */
package net.daldania.markor.activity;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.vladsch.flexmark.ast.Heading;
import com.vladsch.flexmark.ast.util.TextCollectingVisitor;
import com.vladsch.flexmark.util.ast.Node;

import java.util.ArrayList;
import java.util.List;

import net.daldania.markor.format.markdown.MarkdownTextConverter;

final class MarkdownMindMapDocument {
    private final MindMapNode _root;
    private final int _headingCount;

    private MarkdownMindMapDocument(@NonNull MindMapNode root, int headingCount) {
        _root = root;
        _headingCount = headingCount;
    }

    @NonNull
    static MarkdownMindMapDocument parse(@Nullable String markdown, @Nullable String displayName) {
        final MindMapNode root = new MindMapNode(baseName(displayName), 0);
        // Slot n holds the latest heading at level n; slot 0 is never filled, and a null slot
        // means there is no open heading at that level.
        final List<MindMapNode> headingParents = new ArrayList<>();
        for (int index = 0; index <= 6; index++) {
            headingParents.add(null);
        }
        final Node ast = MarkdownTextConverter.flexmarkParser.parse(markdown == null ? "" : markdown);
        int headingCount = 0;
        for (Node node = ast.getFirstChild(); node != null; node = node.getNext()) {
            if (!(node instanceof Heading)) {
                continue;
            }
            final Heading heading = (Heading) node;
            final String title = new TextCollectingVisitor().collectAndGetText(heading).trim();
            // A heading with blank text is neither counted nor made a parent, and it does not
            // clear deeper slots.
            if (title.length() == 0) {
                continue;
            }
            // Clamps the level into 1 to 6 so it is always a valid slot index.
            final int level = Math.max(1, Math.min(6, heading.getLevel()));
            MindMapNode parent = root;
            // Walks upward to the nearest open lower level. Example: after "# A", a "### C" finds
            // slot 2 empty and slot 1 holding A, so C becomes A's child.
            for (int parentLevel = level - 1; parentLevel >= 1; parentLevel--) {
                if (headingParents.get(parentLevel) != null) {
                    parent = headingParents.get(parentLevel);
                    break;
                }
            }
            final MindMapNode headingNode = new MindMapNode(title, level);
            parent.addChild(headingNode);
            headingParents.set(level, headingNode);
            // Closes deeper levels. Example: after "## B", "### C" and "## X", slot 3 no longer
            // holds C, so a following "#### Y" attaches to X instead of C.
            for (int clearLevel = level + 1; clearLevel <= 6; clearLevel++) {
                headingParents.set(clearLevel, null);
            }
            headingCount++;
        }
        return new MarkdownMindMapDocument(root, headingCount);
    }

    @NonNull
    MindMapNode getRoot() {
        return _root;
    }

    boolean hasHeadings() {
        return _headingCount > 0;
    }

    int getHeadingCount() {
        return _headingCount;
    }

    @NonNull
    static String baseName(@Nullable String displayName) {
        if (displayName != null && displayName.trim().length() != 0) {
            String name = displayName.trim();
            int index = name.lastIndexOf('.');
            return index > 0 ? name.substring(0, index) : name;
        }
        return "Markdown";
    }
}
