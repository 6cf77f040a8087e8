/*
 * Mutable node of a heading tree: it holds a title, with null stored as "", a heading level, and
 * children in insertion order. addChild ignores null, and getChildren returns a read-only view, so
 * the tree can only grow through addChild.
 */
package net.daldania.markor.activity;

import java.util.Collections;

import java.util.ArrayList;
import java.util.List;

/** A heading node in a MindMap tree. */
final class MindMapNode {
    private final String _title;
    private final int _headingLevel;
    private final List<MindMapNode> _children = new ArrayList<>();

    MindMapNode(String title, int headingLevel) {
        _title = title == null ? "" : title;
        _headingLevel = headingLevel;
    }

    String getTitle() {
        return _title;
    }

    void addChild(MindMapNode child) {
        if (child != null) {
            _children.add(child);
        }
    }

    List<MindMapNode> getChildren() {
        return Collections.unmodifiableList(_children);
    }
}
