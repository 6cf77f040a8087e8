/*
 * Decides which files the assistant accepts. The name test is delegated to
 * ReaderFormattedEditPolicy, and the full test requires an existing, readable regular file with a
 * supported name inside the notebook directory.
 */
package net.daldania.markor.activity;

import java.io.File;

abstract class WechatWritingAssistantPolicy {
    static boolean isSupportedMarkdownName(final String fileName) {
        return ReaderFormattedEditPolicy.isMarkdownName(fileName);
    }

    static boolean isSupportedNotebookMarkdownFile(
            final File notebookDirectory,
            final File selectedFile
    ) {
        // The checks short-circuit in order, so a null file never reaches isFile().
        return selectedFile != null
                && selectedFile.isFile()
                && selectedFile.canRead()
                && ReaderNotebookCollector.isSameOrChild(notebookDirectory, selectedFile)
                && isSupportedMarkdownName(selectedFile.getName());
    }
}
