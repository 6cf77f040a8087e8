/*
 * Immutable record of one stored revision of one file: commit ids, current and previous path,
 * summary, author, time, change kind and addition and deletion counts, all kept exactly as passed
 * to the constructor with no validation.
 */
package net.daldania.markor.git;

/** Metadata for one local revision of one file. */
public final class FileVersionEntry {
    /**
     * Change kinds a revision can be tagged with; nothing in this class ties a kind to which path
     * fields are set.
     */
    public enum Kind {
        BASELINE,
        ADDED,
        MODIFIED,
        RENAMED,
        DELETED,
        RESTORED,
        MANUAL,
        AUTOMATIC
    }

    public final String commitId;
    public final String sourceCommitId;
    public final String relativePath;
    public final String previousPath;
    public final String summary;
    public final String author;
    public final long when;
    public final Kind kind;
    public final int additions;
    public final int deletions;

    public FileVersionEntry(
            final String commitId,
            final String sourceCommitId,
            final String relativePath,
            final String previousPath,
            final String summary,
            final String author,
            final long when,
            final Kind kind,
            final int additions,
            final int deletions) {
        this.commitId = commitId;
        this.sourceCommitId = sourceCommitId;
        this.relativePath = relativePath;
        this.previousPath = previousPath;
        this.summary = summary;
        this.author = author;
        this.when = when;
        this.kind = kind;
        this.additions = additions;
        this.deletions = deletions;
    }
}
