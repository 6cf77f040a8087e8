/*
 * Writes an export through a sibling .partial file. The encoder streams into the temporary file,
 * which is then flushed and synced to disk. It is renamed onto the target only if no cancellation
 * was seen and the target still does not exist. Any failure, including cancellation, deletes the
 * temporary file if this call created it, then rethrows the original error.
 */
package net.daldania.markor.activity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.function.BooleanSupplier;

abstract class ReaderExportFileWriter {
    static void write(File target, Encoder encoder, BooleanSupplier cancelled)
            throws IOException {
        File temporary = new File(target.getParentFile(), target.getName() + ".partial");
        boolean created = false;
        try {
            if (cancelled.getAsBoolean()) {
                throw new IOException("cancelled");
            }
            // If createNewFile fails, a leftover .partial already exists; created stays false, so
            // this call does not delete that file.
            if (target.exists() || !temporary.createNewFile()) {
                throw new IOException("output already exists");
            }
            created = true;
            try (FileOutputStream file = new FileOutputStream(temporary)) {
                encoder.write(file);
                file.flush();
                file.getFD().sync();
            }
            if (cancelled.getAsBoolean()) {
                throw new IOException("cancelled");
            }
            if (target.exists() || !temporary.renameTo(target)) {
                throw new IOException("publish failed");
            }
        } catch (Throwable error) {
            if (created) {
                temporary.delete();
            }
            throw error;
        }
    }

    interface Encoder {
        void write(OutputStream output) throws IOException;
    }
}
