/*
 * Static helpers that normalize the browser section name and filter file, path and recent-entry
 * lists. Every list helper returns a new list, empty rather than null, in input order. The
 * sanitize helpers drop entries whose file is missing and keep only the first imported copy for
 * each file name. The remove helpers drop nulls and any item equal to one in the removal
 * collection.
 */
package net.daldania.markor.activity;

import androidx.annotation.Nullable;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.daldania.markor.model.RecentDocumentEntry;

/**
 * Small browser-specific helpers for screen state lists.
 */
public final class BrowserScreenState {
    public static final String SECTION_NOTEBOOK = "notebook";
    public static final String SECTION_RECENT = "recent";

    public static String normalizeSection(@Nullable final String section) {
        // Anything other than "recent", including null or an unknown value, becomes the notebook
        // section.
        return SECTION_RECENT.equals(section) ? section : SECTION_NOTEBOOK;
    }

    public static List<File> sanitizeFiles(@Nullable final Collection<File> files) {
        // The LinkedHashSet keeps input order and drops equal File duplicates.
        final LinkedHashSet<File> kept = new LinkedHashSet<>();
        final LinkedHashSet<String> importedDisplayNames = new LinkedHashSet<>();
        if (files == null) {
            return new ArrayList<>();
        }
        for (final File file : files) {
            if (file == null || !file.isFile()) {
                continue;
            }
            final String displayName = getImportedDisplayName(file);
            // Non-imported files always pass; for imported copies the first of each name wins, so
            // ".../incoming_documents/a.md" keeps and a later ".../notebook/imports/a.md" is
            // dropped.
            if (displayName == null || importedDisplayNames.add(displayName)) {
                kept.add(file);
            }
        }
        return new ArrayList<>(kept);
    }

    // Imported copies are deduplicated by file name; other files yield null.
    private static String getImportedDisplayName(final File file) {
        // Backslashes are turned into slashes so the folder markers match with either separator.
        final String path = file.getAbsolutePath().replace('\\', '/');
        return path.contains("/incoming_documents/") || path.contains("/notebook/imports/")
                ? file.getName()
                : null;
    }

    public static List<File> removeFiles(
            @Nullable final Collection<File> files,
            @Nullable final Collection<File> removedFiles) {
        // A null removal collection removes nothing; null files are dropped either way.
        final Set<File> removedFileSet = removedFiles == null
                ? new LinkedHashSet<>()
                : new LinkedHashSet<>(removedFiles);
        final List<File> remaining = new ArrayList<>();
        if (files == null) {
            return remaining;
        }
        for (final File file : files) {
            if (file != null && !removedFileSet.contains(file)) {
                remaining.add(file);
            }
        }
        return remaining;
    }

    public static List<String> removeFilePaths(
            @Nullable final Collection<String> paths,
            @Nullable final Collection<File> removedFiles) {
        // Removal compares plain getPath strings with no normalization, so "./x.md" does not match
        // "x.md".
        final LinkedHashSet<String> removedPaths = new LinkedHashSet<>();
        if (removedFiles != null) {
            for (final File file : removedFiles) {
                if (file != null) {
                    removedPaths.add(file.getPath());
                }
            }
        }

        final List<String> remaining = new ArrayList<>();
        if (paths == null) {
            return remaining;
        }
        for (final String path : paths) {
            if (path != null && !removedPaths.contains(path)) {
                remaining.add(path);
            }
        }
        return remaining;
    }

    public static List<RecentDocumentEntry> sanitizeRecentEntries(
            @Nullable final Collection<RecentDocumentEntry> entries) {
        final LinkedHashSet<RecentDocumentEntry> kept = new LinkedHashSet<>();
        final LinkedHashSet<String> importedDisplayNames = new LinkedHashSet<>();
        if (entries == null) {
            return new ArrayList<>();
        }
        for (final RecentDocumentEntry entry : entries) {
            if (entry == null) {
                continue;
            }
            // URI entries skip the file-existence check and the name deduplication.
            if (entry.getKind() == RecentDocumentEntry.Kind.URI) {
                kept.add(entry);
                continue;
            }
            // File entries without a resolvable file, or whose file is missing, are dropped.
            final File file = entry.toDocumentSource().asFile();
            if (file == null || !file.isFile()) {
                continue;
            }
            final String displayName = getImportedDisplayName(file);
            if (displayName == null || importedDisplayNames.add(displayName)) {
                kept.add(entry);
            }
        }
        return new ArrayList<>(kept);
    }

    public static List<RecentDocumentEntry> removeRecentEntries(
            @Nullable final Collection<RecentDocumentEntry> entries,
            @Nullable final Collection<RecentDocumentEntry> removedEntries) {
        // Works like removeFiles, using the entries' own equality.
        final Set<RecentDocumentEntry> removedEntrySet = removedEntries == null
                ? new LinkedHashSet<>()
                : new LinkedHashSet<>(removedEntries);
        final List<RecentDocumentEntry> remaining = new ArrayList<>();
        if (entries == null) {
            return remaining;
        }
        for (final RecentDocumentEntry entry : entries) {
            if (entry != null && !removedEntrySet.contains(entry)) {
                remaining.add(entry);
            }
        }
        return remaining;
    }
}
