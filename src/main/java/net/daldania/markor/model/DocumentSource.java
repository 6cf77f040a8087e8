package net.daldania.markor.model;

import android.content.Context;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.Serializable;

/**
 * Where a document's bytes come from: a local file or a content URI. Travels in intents and
 * bundles, so implementations are Serializable.
 */
public interface DocumentSource extends Serializable {
    /**
     * Key for state stores and the recent list: "file:" plus the path, or "uri:" plus the URI.
     */
    String getStableId();

    /**
     * Name shown to the user, with its extension.
     */
    String getDisplayName();

    /**
     * MIME type, or null when unknown.
     */
    String getMimeType();

    boolean isReadable();

    boolean isWritable();

    /**
     * The content URI, or null for a local file.
     */
    String getContentUri();

    /**
     * Never returns null; failures are thrown as IOException.
     */
    InputStream openInputStream(Context context) throws IOException;

    OutputStream openOutputStream(Context context) throws IOException;

    /**
     * The backing local file, or null when there is none.
     */
    File asFile();
}
