/*
 * Pure decisions about a reader's source: a probe opens a stream and reads one byte, giving false
 * for a null stream, an IOException or a SecurityException, and editing needs a writable source
 * whose probe did not fail.
 */
package net.daldania.markor.activity;

import java.io.IOException;
import java.io.InputStream;

public final class ReaderSourcePolicy {
    public static boolean probeReadable(InputStreamOpener opener) {
        try (InputStream input = opener.open()) {
            if (input == null) return false;
            // The byte read is ignored, so an empty stream that returns -1 still counts as
            // readable.
            input.read();
            return true;
        } catch (IOException | SecurityException error) {
            return false;
        }
    }

    static boolean canEdit(boolean writableSource, boolean readerProbeFailed) {
        return writableSource && !readerProbeFailed;
    }

    static boolean shouldFallbackToLaunch(boolean readerOpened) {
        return !readerOpened;
    }

    static boolean shouldHandleLaunch(boolean consumed) {
        return !consumed;
    }

    public interface InputStreamOpener {
        InputStream open() throws IOException;
    }
}
