/*
 * Picks a file beside a Markdown file to hold exported mind map output, named from the Markdown
 * base name, a fixed suffix and the requested extension. Existing files are never chosen, so
 * nothing is overwritten.
 */
package net.daldania.markor.activity;

import java.io.File;

abstract class MindMapOutputFilePolicy {
    static File createAvailableOutputFile(final File markdownFile, final String extension) {
        if (markdownFile == null || markdownFile.getParentFile() == null || extension == null) {
            return null;
        }

        // Accepts the extension either with or without its dot, so "xmind" and ".xmind" produce
        // the same name.
        final String suffix = extension.startsWith(".") ? extension : "." + extension;
        final String recognizedName = MarkdownMindMapDocument.baseName(markdownFile.getName()) + "-思维导图";
        final File firstCandidate = new File(markdownFile.getParentFile(), recognizedName + suffix);
        if (!firstCandidate.exists()) {
            return firstCandidate;
        }

        // Numbering starts at " (2)", and null comes back if every name up to " (9999)" is taken.
        for (int index = 2; index <= 9999; index++) {
            final File candidate = new File(markdownFile.getParentFile(), recognizedName + " (" + index + ")" + suffix);
            if (!candidate.exists()) {
                return candidate;
            }
        }
        return null;
    }
}
