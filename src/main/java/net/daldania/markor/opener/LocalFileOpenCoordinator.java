/*
 * Turns the result of a document picker into either a readable UriDocumentSource or a typed
 * failure. pickerIntent builds the request, and resolve takes the returned Intent through a fixed
 * order of steps: it requires a read grant, reads the display name and MIME type, opens the stream
 * once as a probe, and checks the type is supported. It then decides writability and tries to
 * persist the granted permissions. Archive books, PDF and TIFF are kept read-only, and every
 * failure except cancellation is reported to Diagnostics.
 */
package net.daldania.markor.opener;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.FileNotFoundException;

import net.daldania.markor.activity.ReaderSourcePolicy;
import net.daldania.markor.diagnostics.Diagnostics;
import net.daldania.markor.format.ArchiveBookFormat;
import net.daldania.markor.format.PdfDocumentType;
import net.daldania.markor.format.TiffDocumentType;
import net.daldania.markor.model.UriDocumentSource;

public final class LocalFileOpenCoordinator {
    /**
     * CANCELLED means no result Intent came back at all; the other three follow from what the
     * Intent or provider offers.
     */
    public enum Failure {CANCELLED, MISSING_URI, UNSUPPORTED, UNREADABLE}

    /**
     * Either source is set with a null failure, or source is null with a failure;
     * unsupportedFormat is filled only for UNSUPPORTED.
     */
    public static final class Result {
        public final UriDocumentSource source;
        public final Failure failure;
        public final boolean grantPersisted;
        public final UnsupportedFileFormat unsupportedFormat;

        private Result(final UriDocumentSource source, final Failure failure, final boolean grantPersisted,
                       final UnsupportedFileFormat unsupportedFormat) {
            this.source = source;
            this.failure = failure;
            this.grantPersisted = grantPersisted;
            this.unsupportedFormat = unsupportedFormat;
        }

        private static Result success(final UriDocumentSource source, final boolean grantPersisted) {
            return new Result(source, null, grantPersisted, null);
        }

        /**
         * Cancellation emits no signal; every other failure emits a code built from its name, for
         * example OPEN_UNREADABLE.
         */
        private static Result failure(final Failure failure) {
            if (failure != Failure.CANCELLED) {
                Diagnostics.signal(
                        "reader", "open_external", "resolve",
                        "OPEN_" + failure.name()
                );
            }
            return new Result(null, failure, false, null);
        }
    }

    /**
     * The wildcard type plus EXTRA_MIME_TYPES limits the picker to the listed types, and the
     * persistable flag lets resolve keep the grant after the activity ends.
     */
    public static Intent pickerIntent() {
        return new Intent(Intent.ACTION_OPEN_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE)
                .setType("*/*")
                .putExtra(Intent.EXTRA_MIME_TYPES, LocalDocumentTypePolicy.pickerMimeTypes())
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION |
                        Intent.FLAG_GRANT_WRITE_URI_PERMISSION |
                        Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION);
    }

    /**
     * The suppression covers the flag mask passed to takePersistableUriPermission, which is
     * computed at runtime rather than written as a constant.
     */
    @SuppressLint("WrongConstant")
    public Result resolve(final Activity activity, final Intent data) {
        if (data == null) {
            return Result.failure(Failure.CANCELLED);
        }
        final Uri documentUri = data.getData();
        if (documentUri == null) {
            return Result.failure(Failure.MISSING_URI);
        }
        // Only the read and write bits are kept, because takePersistableUriPermission accepts just
        // those; flags 0x43 (read, write, persistable) become 0x3.
        final int requestedFlags = data.getFlags() &
                (Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        final boolean readGranted = (data.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0;
        final boolean requestedWrite = (data.getFlags() & Intent.FLAG_GRANT_WRITE_URI_PERMISSION) != 0;
        // Without a read grant, the code stops before it ever touches the content resolver.
        if (!readGranted) {
            return Result.failure(Failure.UNREADABLE);
        }

        final ContentResolver contentResolver = activity.getContentResolver();
        final String displayName;
        final String mimeType;
        // A revoked or malformed URI can make the query or getType throw; both exceptions map to
        // UNREADABLE instead of escaping to the activity.
        try {
            displayName = queryDisplayName(contentResolver, documentUri);
            mimeType = contentResolver.getType(documentUri);
        } catch (SecurityException | IllegalArgumentException ignored) {
            return Result.failure(Failure.UNREADABLE);
        }
        // Metadata alone does not prove the bytes can be read, so the stream is actually opened
        // before the document is accepted.
        if (!ReaderSourcePolicy.probeReadable(() -> contentResolver.openInputStream(documentUri))) {
            return Result.failure(Failure.UNREADABLE);
        }

        final String pathSegment = documentUri.getLastPathSegment();
        // The name falls back from the provider display name, to the last path segment, to the
        // whole URI string, so it is never null.
        final String navigationFileName = displayName != null ? displayName : (pathSegment != null ? pathSegment : documentUri.toString());
        if (!LocalDocumentTypePolicy.isSupported(navigationFileName, mimeType)) {
            // For the notice, a missing display name is replaced by the path segment only for file
            // URIs; other schemes pass null, which yields an empty extension.
            final String rejectedName = displayName != null || !"file".equals(documentUri.getScheme()) ? displayName : pathSegment;
            // The signal is sent here directly because Result.failure cannot carry the unsupported
            // format details.
            Diagnostics.signal("reader", "open_external", "resolve", "OPEN_" + Failure.UNSUPPORTED.name());
            return new Result(null, Failure.UNSUPPORTED, false, new UnsupportedFileFormat(rejectedName, mimeType));
        }
        // Any of these three formats makes the document a deferred book, which is never probed for
        // writing and only ever persists read access.
        final boolean deferredBook = ArchiveBookFormat.matches(navigationFileName, mimeType) ||
                PdfDocumentType.isPdf(navigationFileName, mimeType) ||
                TiffDocumentType.isTiff(navigationFileName, mimeType);

        // Book formats are never probed for write access
        final boolean documentWritable = !deferredBook &&
                UriWriteAccessPolicy.isWritable(requestedWrite,
                        () -> {
                            try (ParcelFileDescriptor descriptor =
                                         contentResolver.openFileDescriptor(documentUri, "rw")) {
                                if (descriptor == null) {
                                    throw new FileNotFoundException(documentUri.toString());
                                }
                            }
                        });
        final UriDocumentSource source = new UriDocumentSource(
                documentUri.toString(), navigationFileName, mimeType, readGranted, documentWritable);
        boolean persisted = false;
        if (requestedFlags != 0) {
            try {
                // A book keeps only read access even when write was granted; other documents
                // persist exactly the granted read and write bits.
                final int permissions = deferredBook ? Intent.FLAG_GRANT_READ_URI_PERMISSION : requestedFlags;
                contentResolver.takePersistableUriPermission(documentUri, permissions);
                persisted = true;
            } catch (SecurityException | IllegalArgumentException ignored) {
            }
        }
        return Result.success(source, persisted);
    }

    /**
     * Returns null when there is no cursor, no row, no display-name column, or a null value;
     * try-with-resources closes the cursor on every path.
     */
    private static String queryDisplayName(final ContentResolver contentResolver, final Uri uri) {
        try (Cursor cursor = contentResolver.query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                final int nameColumn = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                return nameColumn >= 0 && !cursor.isNull(nameColumn) ? cursor.getString(nameColumn) : null;
            }
        }
        return null;
    }
}
