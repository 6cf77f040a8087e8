package net.daldania.markor.git;

/**
 * Immutable metadata for one commit.
 */
public final class GitHistoryEntry {
    /**
     * Stores commit ID and display metadata without retaining JGit commit objects.
     */
    public GitHistoryEntry(String id, String summary, String author, long when) {
        this.id = id;
        this.summary = summary;
        this.author = author;
        this.when = when;
    }

    /**
     * Fields are final and set once, and the strings are stored as given, including null.
     */
    public final String id;
    public final String summary;
    public final String author;
    public final long when;
}
