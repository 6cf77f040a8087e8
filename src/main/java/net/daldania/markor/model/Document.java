package net.daldania.markor.model;

import android.content.Context;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;

import net.daldania.markor.format.word.WordDocumentType;
import net.daldania.opoc.util.GsFileUtils;

/**
 * A document opened in the reader: its source, and the name parts derived from it.
 */
public class Document implements Serializable {
    private static final long serialVersionUID = 1L;

    public final DocumentSource source;
    /**
     * Null for documents behind a content URI.
     */
    public final File file;
    /**
     * Lower-case, with its dot, e.g. ".md"; "" when the name has none.
     */
    public final String extension;
    /**
     * The display name without its extension; never null.
     */
    public final String title;

    public Document(final File file) {
        this(new FileDocumentSource(file));
    }

    public Document(final DocumentSource source) {
        this.source = source;
        this.file = source.asFile();
        final String name = source.getDisplayName() != null ? source.getDisplayName()
                : file != null ? file.getName() : "";
        this.extension = GsFileUtils.getFilenameExtension(name);
        this.title = name.substring(0, name.length() - extension.length());
    }

    /**
     * The format chosen for this file (see AppSettings.setDocumentFormat), or 0 when none was
     * chosen and the format is to be detected from the document.
     */
    public int getFormat() {
        final AppSettings settings = AppSettings.get(null);
        return file == null || settings == null ? 0 : settings.getDocumentFormat(file.getAbsolutePath(), 0);
    }

    public boolean isDocx() {
        return WordDocumentType.isDocx(source.getDisplayName(), source.getMimeType());
    }

    /**
     * The whole text as UTF-8, or null when it cannot be read or the thread was interrupted.
     */
    public String loadContent(final Context context) {
        try (InputStream input = source.openInputStream(context);
             ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            final byte[] buffer = new byte[16 * 1024];
            for (int read; (read = input.read(buffer)) != -1; ) {
                if (Thread.currentThread().isInterrupted()) {
                    return null;
                }
                output.write(buffer, 0, read);
            }
            return new String(output.toByteArray(), StandardCharsets.UTF_8);
        } catch (final IOException | SecurityException e) {
            return null;
        }
    }
}
