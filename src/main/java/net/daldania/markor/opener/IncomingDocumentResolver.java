/*
 * Turns incoming VIEW and SEND intents into documents the app can open. resolveForOpen finds the
 * URI from the data, then EXTRA_STREAM, then the share reader. It picks a display name and MIME
 * type from the provider, the intent and the path. For content URIs it either reuses a readable
 * file outside app-private storage or copies the stream into an imports folder under the notebook
 * directory, and it drops non-Markdown results and deletes their copies. resolveSourceForOpen
 * instead keeps the content URI, probes that it reads, checks the type policy and works out write
 * access; the other static helpers test paths, names and legacy storage permissions per SDK level.
 */
package net.daldania.markor.opener;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;
import android.text.TextUtils;
import android.util.Log;

import androidx.annotation.Nullable;
import androidx.core.app.ShareCompat;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

import net.daldania.markor.format.ArchiveBookFormat;
import net.daldania.markor.format.PdfDocumentType;
import net.daldania.markor.format.TiffDocumentType;
import net.daldania.markor.format.word.WordDocumentType;
import net.daldania.markor.model.AppSettings;
import net.daldania.markor.model.UriDocumentSource;
import net.daldania.markor.util.MarkorContextUtils;
import net.daldania.opoc.util.GsFileUtils;

public class IncomingDocumentResolver {
    /**
     * Lower-case MIME types accepted as Markdown whatever the name; looksLikeMarkdown lowercases
     * its input before the lookup.
     */
    private static final Set<String> MARKDOWN_MIME_TYPES = new HashSet<>(Arrays.asList(
            "text/markdown",
            "text/x-markdown",
            "application/markdown",
            "application/x-markdown"
    ));

    /**
     * Same as resolveForOpen, except that a SecurityException becomes a null result instead of
     * propagating. copyIncomingUriToCache rethrows one when read permission is denied.
     */
    @Nullable
    public static IncomingDocument resolve(Context context, Intent intent) {
        try {
            return resolveForOpen(context, intent);
        } catch (SecurityException e) {
            return null;
        }
    }

    /**
     * Matches when the MIME type is in the Markdown set or GsFileUtils.hasExtension finds one of
     * the listed extensions on the lower-cased name. Null inputs act as empty strings. Example:
     * "Notes.MD" with "text/plain" matches by its extension.
     */
    public static boolean looksLikeMarkdown(String displayName, String mimeType) {
        final String name = displayName == null ? "" : displayName.toLowerCase(Locale.ROOT);
        final String mime = mimeType == null ? "" : mimeType.toLowerCase(Locale.ROOT);
        return MARKDOWN_MIME_TYPES.contains(mime) || GsFileUtils.hasExtension(name,
                "md", "markdown", "mdown", "mkdn", "mkd", "mdwn", "mdx", "rmd");
    }

    /**
     * Context-free variant: name and type come only from the intent's title, the URI path and the
     * declared type, with no provider query.
     */
    public static boolean isMarkdownLikeIncomingIntent(Intent intent) {
        return isMarkdownLikeIncomingIntent(null, intent);
    }

    public static boolean isMarkdownLikeIncomingIntent(Context context, Intent intent) {
        if (intent == null) {
            return false;
        }
        final String action = intent.getAction();
        // Passing null here skips the ShareCompat fallback even when a context is given, so only
        // the data URI and EXTRA_STREAM are considered.
        final Uri uri = getIncomingUri(null, intent);
        if (uri == null) {
            return false;
        }
        // With a context, the provider's DISPLAY_NAME and the resolver's type are consulted as
        // well; without one, only intent fields are used.
        final String displayName = context == null
                ? resolveDisplayNameFromIntent(intent, uri)
                : getDisplayName(context, intent, uri, null);
        final String mimeType = context == null
                ? intent.getType()
                : getMimeType(context, intent, uri, null);
        return isMarkdownLikeIncomingMetadata(action, uri.getScheme(), displayName, mimeType);
    }

    /**
     * Only VIEW and SEND qualify, and only for a non-null scheme other than file, so file URIs and
     * URIs without a scheme always give false.
     */
    static boolean isMarkdownLikeIncomingMetadata(String action, String scheme, String displayName, String mimeType) {
        if (!Intent.ACTION_VIEW.equals(action) && !Intent.ACTION_SEND.equals(action)) {
            return false;
        }
        if (scheme != null && !"file".equalsIgnoreCase(scheme)) {
            return looksLikeMarkdown(displayName, mimeType);
        }
        return false;
    }

    /**
     * True for a VIEW or SEND intent whose URI, from data or EXTRA_STREAM, has the content scheme,
     * compared case-insensitively.
     */
    public static boolean isContentDocumentIntent(Intent intent) {
        if (intent == null || (!Intent.ACTION_VIEW.equals(intent.getAction()) && !Intent.ACTION_SEND.equals(intent.getAction()))) {
            return false;
        }
        final Uri uri = getIncomingUri(null, intent);
        return uri != null && "content".equalsIgnoreCase(uri.getScheme());
    }

    /**
     * Returns null for a null context or a non-content intent. Otherwise it returns a source,
     * throws IOException when the stream can't be read, or throws UnsupportedFileFormat when the
     * type policy rejects the document.
     */
    @Nullable
    public static UriDocumentSource resolveSourceForOpen(Context context, Intent intent) throws IOException {
        if (context == null || !isContentDocumentIntent(intent)) {
            return null;
        }
        final Uri uri = getIncomingUri(context, intent);
        final String providerDisplayName = getProviderDisplayName(context, uri);
        // There is no file-name fallback because nothing is copied; the first non-blank of
        // provider name, EXTRA_TITLE and last path segment wins.
        final String displayName = selectDisplayName(
                providerDisplayName,
                intent.getStringExtra(Intent.EXTRA_TITLE),
                uri.getLastPathSegment(),
                null
        );
        final String mimeType = getMimeType(context, intent, uri, null);
        // Reading one byte shows that the grant really allows reading before anything else is
        // decided. A missing stream or a failed read surfaces as IOException, while an empty
        // document just reads -1.
        try (InputStream stream = context.getContentResolver().openInputStream(uri)) {
            if (stream == null) {
                throw new IOException("Source returned no input stream");
            }
            stream.read();
        }
        if (!LocalDocumentTypePolicy.isSupported(displayName, mimeType)) {
            // The exception carries the provider's own name, which may be null, rather than the
            // fallback-selected one.
            throw new UnsupportedFileFormat(providerDisplayName, mimeType);
        }
        // Whether write access to this URI is granted to this process.
        final boolean providerWritable = context.checkUriPermission(
                uri,
                android.os.Process.myPid(),
                android.os.Process.myUid(),
                Intent.FLAG_GRANT_WRITE_URI_PERMISSION
        ) == PackageManager.PERMISSION_GRANTED;
        // Word, archive-book, PDF and TIFF documents are always opened read-only. For other types,
        // UriWriteAccessPolicy decides from the granted flag and from a probe that opens the URI
        // in rw mode; the probe throws IOException on a null descriptor.
        boolean writable = !WordDocumentType.isWord(displayName, mimeType)
                && !ArchiveBookFormat.matches(displayName, mimeType)
                && !PdfDocumentType.isPdf(displayName, mimeType)
                && !TiffDocumentType.isTiff(displayName, mimeType)
                && UriWriteAccessPolicy.isWritable(providerWritable, () -> {
            try (ParcelFileDescriptor descriptor = context.getContentResolver().openFileDescriptor(uri, "rw")) {
                if (descriptor == null) {
                    throw new IOException("Source returned no writable descriptor");
                }
            }
        });
        // A persistable grant is taken only when the sender offered one, and write is asked for
        // only if the document was judged writable. A provider refusal is ignored, so the source
        // is still returned.
        if ((intent.getFlags() & Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION) != 0) {
            try {
                context.getContentResolver().takePersistableUriPermission(
                        uri,
                        Intent.FLAG_GRANT_READ_URI_PERMISSION | (writable
                                ? Intent.FLAG_GRANT_WRITE_URI_PERMISSION
                                : 0)
                );
            } catch (SecurityException | IllegalArgumentException ignored) {
            }
        }
        return new UriDocumentSource(uri.toString(), displayName, mimeType, true, writable);
    }

    /**
     * Returns an IncomingDocument only for a VIEW or SEND intent whose URI leads to a readable
     * regular file whose final name or type looks like Markdown; every other path returns null.
     */
    @Nullable
    public static IncomingDocument resolveForOpen(Context context, Intent intent) {
        if (context == null || intent == null || (!Intent.ACTION_VIEW.equals(intent.getAction()) && !Intent.ACTION_SEND.equals(intent.getAction()))) {
            return null;
        }

        final Uri uri = getIncomingUri(context, intent);
        if (uri == null) {
            return null;
        }

        // Name and type are first worked out without a file, so the content branch can choose
        // between reusing a system file and copying.
        final String displayName = getDisplayName(context, intent, uri, null);
        final String preliminaryMimeType = getMimeType(context, intent, uri, null);
        // A content URI reuses a readable Markdown file outside app-private storage when the
        // intent maps to one, and otherwise copies into the import folder. Other schemes go
        // through MarkorContextUtils.getIntentFile.
        final File copiedFile = "content".equalsIgnoreCase(uri.getScheme())
                ? resolveIncomingContentFile(context, intent, uri, displayName, preliminaryMimeType)
                : MarkorContextUtils.getIntentFile(intent, context);

        if (copiedFile == null || !copiedFile.isFile() || !copiedFile.canRead()) {
            return null;
        }
        // Recomputed with the file as last fallback. Its name is used only when provider name,
        // title and path segment are all blank, and its MIME type only when the intent and
        // resolver give none.
        final String finalDisplayName = getDisplayName(context, intent, uri, copiedFile);
        final String finalMimeType = getMimeType(context, intent, uri, copiedFile);
        if (!looksLikeMarkdown(finalDisplayName, finalMimeType)) {
            // Deletion happens only for content URIs, and only when the file is not the reused
            // system file, so that original is kept. Files reached through other schemes are never
            // deleted here.
            if ("content".equalsIgnoreCase(uri.getScheme())
                    && !copiedFile.equals(resolveReadableSystemFile(context, intent, displayName, preliminaryMimeType))) {
                copiedFile.delete();
            }
            return null;
        }
        return new IncomingDocument(uri, copiedFile, finalDisplayName, finalMimeType);
    }

    /**
     * Checks the data first, then EXTRA_STREAM, then ShareCompat's stream when a context exists;
     * it may return null.
     */
    private static Uri getIncomingUri(Context context, Intent intent) {
        Uri uri = intent.getData();
        if (uri == null) {
            uri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
        }
        if (uri == null && context != null) {
            uri = new ShareCompat.IntentReader(context, intent).getStream();
        }
        return uri;
    }

    /**
     * Falls back to the last path segment only when EXTRA_TITLE is null or empty, so a blank title
     * like "  " is kept. It never returns null.
     */
    private static String resolveDisplayNameFromIntent(Intent intent, Uri uri) {
        String displayName = intent.getStringExtra(Intent.EXTRA_TITLE);
        if (TextUtils.isEmpty(displayName) && uri != null) {
            displayName = uri.getLastPathSegment();
        }
        return displayName == null ? "" : displayName;
    }

    /**
     * Priority: provider DISPLAY_NAME, then EXTRA_TITLE, then the last path segment, then the
     * file's name.
     */
    private static String getDisplayName(Context context, Intent intent, Uri uri, File file) {
        return selectDisplayName(
                getProviderDisplayName(context, uri),
                intent.getStringExtra(Intent.EXTRA_TITLE),
                uri == null ? null : uri.getLastPathSegment(),
                file == null ? null : file.getName()
        );
    }

    /**
     * Queries only for content URIs with a context. It returns null when the cursor is empty,
     * lacks the column or holds null, or when the provider throws IllegalArgumentException.
     */
    private static String getProviderDisplayName(Context context, Uri uri) {
        if (context != null && uri != null && "content".equalsIgnoreCase(uri.getScheme())) {
            try (Cursor cursor = context.getContentResolver().query(
                    uri,
                    new String[]{OpenableColumns.DISPLAY_NAME},
                    null,
                    null,
                    null
            )) {
                if (cursor != null && cursor.moveToFirst()) {
                    final int index = cursor.getColumnIndex(OpenableColumns.DISPLAY_NAME);
                    if (index >= 0 && !cursor.isNull(index)) {
                        return cursor.getString(index);
                    }
                }
            } catch (IllegalArgumentException ignored) {}
        }
        return null;
    }

    /**
     * Returns the first value that is non-null and not blank, untrimmed, or "" if all are blank.
     * Example: (null, "  ", "notes.md", "x.md") returns "notes.md".
     */
    static String selectDisplayName(String providerDisplayName, String intentTitle, String lastPathSegment, String fileName) {
        for (final String value : new String[]{providerDisplayName, intentTitle, lastPathSegment, fileName}) {
            if (value != null && !value.trim().isEmpty()) {
                return value;
            }
        }
        return "";
    }

    /**
     * Tries the declared intent type, then the ContentResolver's type, then a guess from the file
     * when one is given. The result is never null, and the context must be non-null.
     */
    private static String getMimeType(Context context, Intent intent, Uri uri, File file) {
        String mimeType = intent.getType();
        if (TextUtils.isEmpty(mimeType)) {
            mimeType = context.getContentResolver().getType(uri);
        }
        if (TextUtils.isEmpty(mimeType)) {
            mimeType = file != null ? GsFileUtils.getMimeType(file) : null;
        }
        return mimeType == null ? "" : mimeType;
    }

    /**
     * Prefers the existing file so that no copy is made; the copy path may throw
     * SecurityException.
     */
    private static File resolveIncomingContentFile(Context context, Intent intent, Uri uri, String displayName, String mimeType) {
        final File systemFile = resolveReadableSystemFile(context, intent, displayName, mimeType);
        if (systemFile != null) {
            return systemFile;
        }
        return copyIncomingUriToCache(context, intent, uri);
    }

    /**
     * The file taken from the intent must be readable and outside filesDir and cacheDir. It must
     * also look like Markdown by its own name or by the display name, together with the given
     * type.
     */
    private static File resolveReadableSystemFile(Context context, Intent intent, String displayName, String mimeType) {
        final File groundedFile = MarkorContextUtils.getIntentFileForPermissionCheck(intent, context);
        if (isReadableSystemMarkdownFile(context.getFilesDir(), context.getCacheDir(), groundedFile, displayName, mimeType)) {
            return groundedFile;
        }
        return null;
    }

    /**
     * SecurityException is rethrown so that resolve can turn it into null. Any other failure,
     * including the IOException that copyIncomingStreamToCache throws unchecked, is logged and
     * gives null.
     */
    private static File copyIncomingUriToCache(Context context, Intent intent, Uri uri) {
        try {
            final String displayName = getDisplayName(context, intent, uri, null);
            final String mimeType = getMimeType(context, intent, uri, null);
            return copyIncomingStreamToCache(context.getContentResolver().openInputStream(uri), getImportDirectory(context), displayName, mimeType, uri.getPath());
        } catch (SecurityException e) {
            Log.w("MDViewerOpenIntent", "Incoming document read permission denied", e);
            throw e;
        } catch (Exception e) {
            Log.w("MDViewerOpenIntent", "copyIncomingUriToCache failed for " + uri + ": " + e.getClass().getSimpleName() + ": " + e.getMessage());
            return null;
        }
    }

    @Nullable
    public static File copyReadableExternalMarkdownToImportDirectory(Context context, File file) {
        if (context == null || file == null || !file.isFile() || !file.canRead()) {
            return null;
        }
        final String mimeType = GsFileUtils.getMimeType(file);
        looksLikeMarkdown(file.getName(), mimeType);
        // The readable file itself is returned; no copy is made
        return file;
    }

    /**
     * Matches the directory itself or any path below it. Appending the separator stops a sibling
     * such as .../files2 from matching .../files.
     */
    public static boolean isInAppPrivateStorage(Context context, File file) {
        if (context == null || file == null) {
            return false;
        }
        final String filesDir = context.getFilesDir().getAbsolutePath();
        final String cacheDir = context.getCacheDir().getAbsolutePath();
        final String filePath = file.getAbsolutePath();
        return filePath.equals(filesDir) || filePath.startsWith(filesDir + File.separator)
                || filePath.equals(cacheDir) || filePath.startsWith(cacheDir + File.separator);
    }

    private static boolean isReadableSystemMarkdownFile(File filesDir, File cacheDir, File groundedFile, String displayName, String mimeType) {
        if (groundedFile == null || !groundedFile.isFile() || !groundedFile.canRead()
                || isUnderDirectory(filesDir, groundedFile) || isUnderDirectory(cacheDir, groundedFile)) {
            return false;
        }
        return looksLikeMarkdown(groundedFile.getName(), mimeType) || looksLikeMarkdown(displayName, mimeType);
    }

    private static boolean isUnderDirectory(File directory, File file) {
        if (directory == null || file == null) {
            return false;
        }
        final String directoryPath = directory.getAbsolutePath();
        final String filePath = file.getAbsolutePath();
        return filePath.equals(directoryPath) || filePath.startsWith(directoryPath + File.separator);
    }

    /**
     * Decided by the file name alone; files under filesDir or cacheDir are excluded.
     */
    public static boolean isExternalMarkdownPath(Context context, File file) {
        if (context == null || file == null || isInAppPrivateStorage(context, file)) {
            return false;
        }
        return looksLikeMarkdown(file.getName(), null);
    }

    /**
     * True for any non-null file on API 23 through 32 (M to S_V2); the file itself is not
     * inspected.
     */
    public static boolean canLegacyReadExternalStoragePermissionHelp(File file) {
        return file != null
                && Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && Build.VERSION.SDK_INT <= Build.VERSION_CODES.S_V2;
    }

    public static String[] getLegacyExternalStoragePermissions() {
        return getLegacyExternalStoragePermissionsForSdk(Build.VERSION.SDK_INT);
    }

    /**
     * API 23 to 28 ask for read and write, 29 to 32 only for read, and any other level for none.
     * Example: sdkInt 30 returns just READ_EXTERNAL_STORAGE.
     */
    static String[] getLegacyExternalStoragePermissionsForSdk(int sdkInt) {
        if (sdkInt < Build.VERSION_CODES.M || sdkInt > Build.VERSION_CODES.S_V2) {
            return new String[0];
        }
        if (sdkInt <= Build.VERSION_CODES.P) {
            return new String[]{
                    Manifest.permission.READ_EXTERNAL_STORAGE,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE
            };
        }
        return new String[]{Manifest.permission.READ_EXTERNAL_STORAGE};
    }

    /**
     * Uses the notebook directory's imports folder, creating it if needed, and falls back to the
     * app cache directory when it can't be created.
     */
    private static File getImportDirectory(Context context) {
        final File baseDirectory = AppSettings.get(context).getNotebookDirectory();
        final File directory = new File(baseDirectory, "imports");
        return directory.exists() || directory.mkdirs() ? directory : context.getCacheDir();
    }

    /**
     * Copies the stream into baseDirectory/incoming_documents under a sanitized name that clashes
     * with no existing file, and returns the new file. Any IOException leaves as an unchecked
     * throw through rethrowUnchecked.
     */
    static File copyIncomingStreamToCache(InputStream stream, File baseDirectory, String displayName, String mimeType, String fallbackPath) {
        try {
            if (stream == null) {
                throw new IOException("Incoming document stream is null");
            }
            if (baseDirectory == null) {
                throw new IOException("Cache directory is null");
            }
            final File cacheDirectory = new File(baseDirectory, "incoming_documents");
            // The stream is closed by hand here because the try-with-resources that would close it
            // has not been reached yet.
            if (!cacheDirectory.exists() && !cacheDirectory.mkdirs()) {
                stream.close();
                throw new IOException("Could not create incoming document cache");
            }
            final File destinationFile = buildUniqueImportedFile(cacheDirectory, buildSafeFilename(displayName, mimeType, fallbackPath));
            try (InputStream input = stream; FileOutputStream output = new FileOutputStream(destinationFile)) {
                final byte[] buffer = new byte[8192];
                int read;
                while ((read = input.read(buffer)) != -1) {
                    output.write(buffer, 0, read);
                }
            } catch (Throwable error) {
                // A partly written file is removed so that no truncated document is left behind;
                // if removal fails, that IOException replaces the original error.
                if (destinationFile.exists() && !destinationFile.delete()) {
                    throw new IOException("Could not remove incomplete incoming document");
                }
                throw error;
            }
            destinationFile.setReadable(true);
            destinationFile.setWritable(true);
            return destinationFile;
        } catch (IOException e) {
            throw rethrowUnchecked(e);
        }
    }

    /**
     * Returns the name unchanged if it is free. Otherwise it inserts -1, -2 and so on before the
     * last extension until a name is free. Example: with notes.md and notes-1.md present it
     * returns notes-2.md, and archive.tar.gz becomes archive.tar-1.gz.
     */
    static File buildUniqueImportedFile(File directory, String filename) {
        final File candidate = new File(directory, filename);
        if (!candidate.exists()) {
            return candidate;
        }

        // dotIndex > 0 keeps a name whose only dot is its first character, like .env, whole as the
        // base name.
        final int dotIndex = filename.lastIndexOf('.');
        final String baseName = dotIndex > 0 ? filename.substring(0, dotIndex) : filename;
        final String extension = dotIndex > 0 ? filename.substring(dotIndex) : "";
        int index = 1;
        File uniqueFile;
        do {
            uniqueFile = new File(directory, baseName + "-" + index + extension);
            index++;
        } while (uniqueFile.exists());
        return uniqueFile;
    }

    /**
     * Example: displayName " a/b:c " with fallbackPath "/x/doc.md" trims to "a/b:c", becomes
     * "a_b_c", then gains ".md" because the path looks like Markdown.
     */
    static String buildSafeFilename(String displayName, String mimeType, String fallbackPath) {
        String filename = displayName == null ? "" : displayName.trim();
        // Replaces backslash, slash, colon, asterisk, question mark, double quote, angle brackets
        // and pipe with underscores.
        filename = filename.replaceAll("[\\\\/:*?\"<>|]", "_");
        // Stripping leading dots keeps the copy from being hidden. It also turns "." or ".." into
        // "", which then becomes "incoming".
        while (filename.startsWith(".")) {
            filename = filename.substring(1);
        }
        if (filename.length() == 0) {
            filename = "incoming";
        }
        // ".md" is added only when the name lacks a Markdown extension but the URI path or the
        // MIME type marks the document as Markdown.
        if (!looksLikeMarkdown(filename, null) && looksLikeMarkdown(fallbackPath, mimeType)) {
            filename += ".md";
        }
        return filename;
    }

    // Propagates a checked exception without declaring it in the caller's signature
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrowUnchecked(Throwable thrown) throws T {
        // The cast to T is erased, so the checked exception is thrown unchanged. The
        // RuntimeException return type only lets callers write throw rethrowUnchecked(e).
        throw (T) thrown;
    }
}
