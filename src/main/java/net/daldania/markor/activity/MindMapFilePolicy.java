/*
 * Decides whether a file qualifies for MindMap actions from its metadata and location, never its
 * content. The file must be an existing, readable regular file that
 * ReaderNotebookCollector.isSameOrChild accepts for root, and its name must pass
 * ReaderFormattedEditPolicy.isMarkdownName.
 */
package net.daldania.markor.activity;

import java.io.File;

/** Content-agnostic file eligibility for MindMap actions. */
abstract class MindMapFilePolicy {
    static boolean isSupportedMarkdownName(final String name) {
        return ReaderFormattedEditPolicy.isMarkdownName(name);
    }

    static boolean isSupportedNotebookMarkdownFile(final File root, final File file) {
        return file != null && file.isFile() && file.canRead()
                && ReaderNotebookCollector.isSameOrChild(root, file)
                && isSupportedMarkdownName(file.getName());
    }
}
