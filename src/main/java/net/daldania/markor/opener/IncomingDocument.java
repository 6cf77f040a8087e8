/*
 * Holds a received document's local file, its originating URI if any, and a display name and MIME
 * type that are never null.
 */
package net.daldania.markor.opener;

import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.File;

public class IncomingDocument {
    @Nullable
    public final Uri originalUri;

    @NonNull
    public final File file;

    @NonNull
    public final String displayName;

    @NonNull
    public final String mimeType;

    public IncomingDocument(
            @Nullable final Uri originalUri,
            @NonNull final File file,
            @Nullable final String suggestedName,
            @Nullable final String suggestedMimeType
    ) {
        this.originalUri = originalUri;
        this.file = file;
        // A missing name falls back to the local file's own name, and a missing MIME type becomes
        // an empty string.
        this.displayName = suggestedName == null ? file.getName() : suggestedName;
        this.mimeType = suggestedMimeType == null ? "" : suggestedMimeType;
    }
}
