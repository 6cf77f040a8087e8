/*
 * Exposes a content URI as a DocumentSource. Name, MIME type and access flags are the values given
 * to the constructor rather than queried from the provider. Streams are opened through the
 * context's ContentResolver on each call.
 */
package net.daldania.markor.model;

import android.content.Context;
import android.net.Uri;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class UriDocumentSource implements DocumentSource {
    private static final long serialVersionUID = 1L;

    private final String uriString;
    private final String displayName;
    private final String mimeType;
    private final boolean readable;
    private final boolean writable;

    public UriDocumentSource(
            final String uriString,
            final String displayName,
            final String mimeType,
            final boolean readable,
            final boolean writable
    ) {
        this.uriString = uriString;
        this.displayName = displayName;
        this.mimeType = mimeType;
        this.readable = readable;
        this.writable = writable;
    }

    /**
     * The "uri:" prefix keeps these ids apart from file-based ones;
     * RecentDocumentEntry.fromDocumentSource strips it again.
     */
    @Override
    public String getStableId() {
        return "uri:" + uriString;
    }

    @Override
    public String getDisplayName() {
        return displayName;
    }

    @Override
    public String getMimeType() {
        return mimeType;
    }

    @Override
    public boolean isReadable() {
        return readable;
    }

    @Override
    public boolean isWritable() {
        return writable;
    }

    @Override
    public String getContentUri() {
        return uriString;
    }

    /**
     * The readable flag is not checked here. A null from the resolver is turned into
     * FileNotFoundException, so callers get a stream or an exception.
     */
    @Override
    public InputStream openInputStream(final Context context) throws IOException {
        final InputStream inputStream = context.getContentResolver().openInputStream(Uri.parse(uriString));
        if (inputStream == null) {
            throw new FileNotFoundException(uriString);
        }
        return inputStream;
    }

    /**
     * The writable flag is checked before contacting the resolver. Mode "wt" truncates existing
     * content, so shorter text does not leave an old tail behind.
     */
    @Override
    public OutputStream openOutputStream(final Context context) throws IOException {
        if (!writable) {
            throw new FileNotFoundException("URI is read-only: " + uriString);
        }
        final OutputStream outputStream = context.getContentResolver().openOutputStream(Uri.parse(uriString), "wt");
        if (outputStream == null) {
            throw new FileNotFoundException(uriString);
        }
        return outputStream;
    }

    /**
     * Returning null makes RecentDocumentEntry.fromDocumentSource build a URI entry instead of a
     * FILE entry.
     */
    @Override
    public File asFile() {
        return null;
    }
}
