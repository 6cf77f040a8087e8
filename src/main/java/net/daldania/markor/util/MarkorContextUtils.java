package net.daldania.markor.util;

import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.text.TextUtils;

import java.io.File;
import java.io.Serializable;
import java.util.List;

import net.daldania.opoc.util.GsContextUtils;

/**
 * The app's context helpers, and the files that incoming intents refer to.
 */
public class MarkorContextUtils extends GsContextUtils {
    private static final String EXTERNAL_STORAGE_DOCUMENTS = "com.android.externalstorage.documents";

    public MarkorContextUtils(final Context context) {
        super();
    }

    /**
     * The file an intent refers to: the "EXTRA_FILE" extra, a file:// uri, or a content uri whose
     * real path is known and readable. Null otherwise, e.g. for a content uri that can only be
     * streamed.
     */
    public static File getIntentFile(final Intent intent, final Context context) {
        if (intent == null) {
            return null;
        }
        final Serializable extra = intent.getSerializableExtra("EXTRA_FILE");
        if (extra instanceof File) {
            return (File) extra;
        }
        final Uri uri = intentUri(intent);
        if (uri == null) {
            return null;
        }
        if (ContentResolver.SCHEME_FILE.equalsIgnoreCase(uri.getScheme()) && uri.getPath() != null) {
            return new File(uri.getPath());
        }
        final File file = groundedFile(uri, context);
        return file != null && file.isFile() && file.canRead() ? file : null;
    }

    /**
     * The real path that the intent's uri names, whether or not it is readable yet, so the caller
     * can check for the permission it needs. Never a copy.
     */
    public static File getIntentFileForPermissionCheck(final Intent intent, final Context context) {
        final Uri uri = intent == null ? null : intentUri(intent);
        if (uri == null) {
            return null;
        }
        if (ContentResolver.SCHEME_FILE.equalsIgnoreCase(uri.getScheme())) {
            return uri.getPath() == null ? null : new File(uri.getPath());
        }
        return groundedFile(uri, context);
    }

    private static Uri intentUri(final Intent intent) {
        if (intent.getData() != null) {
            return intent.getData();
        }
        try {
            final Object stream = intent.getParcelableExtra(Intent.EXTRA_STREAM);
            return stream instanceof Uri ? (Uri) stream : null;
        } catch (final RuntimeException e) {
            return null;
        }
    }

    /**
     * Derives a filesystem path from a content uri: the external storage documents provider's
     * "primary:" ids, file managers' "/root/…" style paths and MediaStore's data column.
     */
    private static File groundedFile(final Uri uri, final Context context) {
        if (!ContentResolver.SCHEME_CONTENT.equalsIgnoreCase(uri.getScheme())) {
            return null;
        }
        try {
            if (EXTERNAL_STORAGE_DOCUMENTS.equals(uri.getAuthority()) && DocumentsContract.isDocumentUri(context, uri)) {
                final String id = DocumentsContract.getDocumentId(uri);
                if (id.startsWith("primary:")) {
                    return new File(Environment.getExternalStorageDirectory(), id.substring("primary:".length()));
                }
            }
        } catch (final RuntimeException ignored) {
        }
        final List<String> segments = uri.getPathSegments();
        if (segments.size() > 1 && ("root".equals(segments.get(0)) || "external_files".equals(segments.get(0)))) {
            final String rest = TextUtils.join("/", segments.subList(1, segments.size()));
            final File candidate = "root".equals(segments.get(0))
                    ? new File("/" + rest)
                    : new File(Environment.getExternalStorageDirectory(), rest);
            if (candidate.isAbsolute()) {
                return candidate;
            }
        }
        try (Cursor cursor = context.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                final String path = cursor.getString(0);
                if (!TextUtils.isEmpty(path) && path.startsWith("/")) {
                    return new File(path);
                }
            }
        } catch (final Exception ignored) {
            // Providers without a data column, or that refuse the query, give no path.
        }
        return null;
    }
}
