/*
 * Makes the note directory if it is missing, then creates a file named by the ReaderEditState
 * draft-name helpers. Because createNewFile refuses to replace an existing file, an existing note
 * is never overwritten.
 */
package net.daldania.markor.activity;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.io.File;
import java.io.IOException;

/**
 * Creates a new empty note file in the given directory.
 */
abstract class ReaderNoteFile {
    @NonNull
    static File createBlankNote(@Nullable final File directory)
            throws IOException {
        // A null base name selects the default draft name.
        return createBlankNote(directory, null);
    }

    @NonNull
    static File createBlankNote(@Nullable final File directory,
                                @Nullable final String baseName)
            throws IOException {
        if (directory == null) {
            throw new IOException("Note directory is unavailable");
        }
        if (!directory.exists()) {
            if (!directory.mkdirs()) {
                throw new IOException("Could not create note directory");
            }
        }
        // createNewFile returns false when the name is already taken, and the loop then asks for a
        // name again.
        while (true) {
            final String name = baseName == null
                    ? ReaderEditState.defaultDraftSaveName(directory)
                    : ReaderEditState.defaultDraftSaveName(directory, baseName);
            final File file = new File(directory,
                    ReaderEditState.normalizeSaveName(name));
            if (file.createNewFile()) {
                return file;
            }
        }
    }
}
