package net.daldania.markor.model;

import android.net.Uri;

import java.io.File;

import net.daldania.opoc.util.GsFileUtils;

/**
 * Describes where a recent document lives, for the subtitle of its row.
 */
public final class DocumentSourceLocationFormatter {
    /**
     * A file inside the notebook gives its folder relative to the notebook ("" for the notebook
     * itself), a file elsewhere its parent's full path, and a URI the app that provides it with
     * the document's path there. Never throws; odd input gives "".
     */
    public static String parentLocation(final RecentDocumentEntry entry, final File notebook) {
        if (entry == null || entry.getLocation() == null || entry.getLocation().isEmpty()) {
            return "";
        }
        try {
            if (entry.getKind() == RecentDocumentEntry.Kind.FILE) {
                final File parent = new File(entry.getLocation()).getParentFile();
                if (parent == null) {
                    return "";
                }
                final String parentPath = GsFileUtils.getPath(parent);
                if (notebook != null) {
                    final String root = GsFileUtils.getPath(notebook);
                    if (parentPath.equals(root)) {
                        return "";
                    }
                    if (parentPath.startsWith(root + File.separator)) {
                        return parentPath.substring(root.length() + 1);
                    }
                }
                return parentPath;
            }
            final Uri uri = Uri.parse(entry.getLocation());
            final String authority = uri.getAuthority() == null ? "" : uri.getAuthority();
            // Document ids such as "primary:Documents/a.md" carry the path after the colon.
            String path = uri.getLastPathSegment() == null ? "" : uri.getLastPathSegment();
            path = path.substring(path.indexOf(':') + 1);
            final int slash = path.lastIndexOf('/');
            path = slash > 0 ? path.substring(0, slash) : "";
            return path.isEmpty() ? authority : authority + " / " + path;
        } catch (final RuntimeException e) {
            return "";
        }
    }
}
