/*
 * Wraps a local file as a document source. The id, name and MIME type come from the file itself,
 * and readability and writability from filesystem checks. Content is read and written through
 * plain file streams that ignore the given Context.
 */
package net.daldania.markor.model;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import net.daldania.opoc.util.GsFileUtils;

/**
 * Document behind a local file, kept as given (callers canonicalize when they need to).
 */
public final class FileDocumentSource implements DocumentSource {
    private static final long serialVersionUID = 1L;

    private final File file;

    public FileDocumentSource(final File file) {
        this.file = file;
    }

    @Override
    public String getStableId() {
        // The id uses the absolute path without canonicalizing it, so two spellings of one file
        // give two different ids.
        return "file:" + file.getAbsolutePath();
    }

    @Override
    public String getDisplayName() {
        return file.getName();
    }

    @Override
    public String getMimeType() {
        return GsFileUtils.getMimeType(file);
    }

    @Override
    public boolean isReadable() {
        return file.canRead();
    }

    /**
     * A file that does not exist yet is writable when its folder is.
     */
    @Override
    public boolean isWritable() {
        if (file.exists()) {
            return file.canWrite();
        }
        // getAbsoluteFile comes first so that a relative name such as "notes.md" still has a
        // parent folder to check.
        final File parent = file.getAbsoluteFile().getParentFile();
        return parent != null && parent.canWrite();
    }

    @Override
    public String getContentUri() {
        // There is no content uri, because the document lives at a filesystem path.
        return null;
    }

    @Override
    public InputStream openInputStream(final Context context) throws IOException {
        return new FileInputStream(file);
    }

    @Override
    public OutputStream openOutputStream(final Context context) throws IOException {
        return new FileOutputStream(file);
    }

    @Override
    public File asFile() {
        return file;
    }
}
