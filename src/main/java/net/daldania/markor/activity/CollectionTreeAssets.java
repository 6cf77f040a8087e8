/*
 * Reads files through an Android Storage Access Framework document tree. It maps document URIs to
 * paths relative to the tree root, derives a filesystem directory for external-storage trees where
 * possible, and opens a relative path by walking the tree's child listings one name at a time.
 */
package net.daldania.markor.activity;

import android.content.ContentResolver;
import android.database.Cursor;
import android.net.Uri;
import android.provider.DocumentsContract;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

final class CollectionTreeAssets implements NotebookCollection.Assets {
    private final ContentResolver resolver;
    private final Uri tree;

    CollectionTreeAssets(ContentResolver resolver, Uri tree) {
        this.resolver = resolver; this.tree = tree;
    }

    /**
     * Returns null for a URI from another provider, for one outside the tree, for a malformed URI,
     * or for a path that BookImportGraph.safe rejects. With root "primary:Books" and document
     * "primary:Books/a/b.md" the result is "a/b.md".
     */
    String relative(String uriText) {
        try {
            Uri uri = Uri.parse(uriText);
            if (!tree.getAuthority().equals(uri.getAuthority())) return null;
            String root = DocumentsContract.getTreeDocumentId(tree);
            String document = DocumentsContract.getDocumentId(uri);
            // A root ending in ':' is a whole volume; any other root gets a '/' appended, so
            // "primary:Books" does not match "primary:Books2/x".
            if (!root.endsWith(":")) root += "/";
            String relative = document.startsWith(root) ? document.substring(root.length()) : null;
            return BookImportGraph.safe(relative) ? relative : null;
        } catch (IllegalArgumentException ignored) { return null; }
    }

    /**
     * Maps "primary:Books" to "/storage/emulated/0/Books" and "1A2B-3C4D:Books" to
     * "/storage/1A2B-3C4D/Books". Any other provider or document id gives null.
     */
    String fileRoot() {
        try {
            if (!"com.android.externalstorage.documents".equals(tree.getAuthority())) return null;
            String document = DocumentsContract.getTreeDocumentId(tree);
            if (document.startsWith("primary:"))
                return "/storage/emulated/0/" + document.substring("primary:".length());
            int separator = document.indexOf(':');
            if (separator > 0 && document.substring(0, separator).matches("[A-Fa-f0-9]{4}-[A-Fa-f0-9]{4}"))
                return "/storage/" + document.substring(0, separator) + "/" + document.substring(separator + 1);
        } catch (IllegalArgumentException ignored) { }
        return null;
    }

    @Override
    public InputStream open(String relativePath) throws IOException {
        try {
            String document = DocumentsContract.getTreeDocumentId(tree);
            for (String name : relativePath.split("/")) {
                if (name.isEmpty() || name.equals(".") || name.equals("..")) throw new FileNotFoundException(relativePath);
                Uri children = DocumentsContract.buildChildDocumentsUriUsingTree(tree, document);
                String found = null;
                try (Cursor cursor = resolver.query(children,
                        new String[]{DocumentsContract.Document.COLUMN_DOCUMENT_ID,
                                DocumentsContract.Document.COLUMN_DISPLAY_NAME}, null, null, null)) {
                    // A null cursor is treated as a folder with no children.
                    while (cursor != null && cursor.moveToNext())
                        if (name.equals(cursor.getString(1))) {
                            // Display names need not be unique in a document tree, so two matches
                            // fail instead of picking one.
                            if (found != null) throw new IOException("Ambiguous source path");
                            found = cursor.getString(0);
                        }
                }
                if ((document = found) == null) throw new FileNotFoundException(relativePath);
            }
            InputStream stream = resolver.openInputStream(DocumentsContract.buildDocumentUriUsingTree(
                    tree, document));
            if (stream == null) throw new FileNotFoundException(relativePath);
            return stream;
        } catch (SecurityException | IllegalArgumentException error) { throw new IOException(error); }
    }
}
