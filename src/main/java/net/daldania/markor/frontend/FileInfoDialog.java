/*
 * Builds a read-only alert dialog whose message lists labelled facts about a local file or folder,
 * or about a content-URI document. The static show methods put the target into the fragment
 * arguments, a File under EXTRA_FILE or a DocumentSource under EXTRA_SOURCE, so the text can be
 * rebuilt from them when the fragment is recreated. onCreateDialog picks the describe overload by
 * which key is set. Both describe methods add one line per fact through row and turn the read and
 * write flags into one label through access.
 */
package net.daldania.markor.frontend;

import android.app.Dialog;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.text.format.DateUtils;
import android.text.format.Formatter;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentManager;

import java.io.File;

import net.daldania.markor.R;
import net.daldania.markor.model.DocumentSource;
import net.daldania.opoc.util.GsFileUtils;

/**
 * Shows name, location, type, size and dates of a local file or folder, or what is known of a
 * document behind a content URI.
 */
public class FileInfoDialog extends DialogFragment {
    private static final String TAG = "FileInfoDialog";
    private static final String EXTRA_FILE = "EXTRA_FILE", EXTRA_SOURCE = "EXTRA_SOURCE";

    public static FileInfoDialog show(final File file, final FragmentManager fragmentManager) {
        final Bundle args = new Bundle();
        args.putSerializable(EXTRA_FILE, file);
        return show(args, fragmentManager);
    }

    /** A source with a local file behind it is shown like that file. */
    public static FileInfoDialog show(final DocumentSource source, final FragmentManager fragmentManager) {
        // A non-null file routes to the File overload, which can show folder contents and a
        // modification date; the source variant has neither.
        if (source.asFile() != null) return show(source.asFile(), fragmentManager);
        final Bundle args = new Bundle();
        args.putSerializable(EXTRA_SOURCE, source);
        return show(args, fragmentManager);
    }

    private static FileInfoDialog show(final Bundle args, final FragmentManager fragmentManager) {
        final FileInfoDialog dialog = new FileInfoDialog();
        dialog.setArguments(args);
        // TAG is the tag the fragment is added under in the fragment manager.
        dialog.show(fragmentManager, TAG);
        return dialog;
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(@Nullable final Bundle savedInstanceState) {
        // show sets only one of the two keys, so one of these is null; the file is checked first.
        final File file = (File) requireArguments().getSerializable(EXTRA_FILE);
        final DocumentSource source = (DocumentSource) requireArguments().getSerializable(EXTRA_SOURCE);
        return new AlertDialog.Builder(requireContext(), R.style.Theme_AppCompat_DayNight_Dialog_Rounded)
                .setTitle(R.string.reader_file_info_label)
                .setMessage(file != null ? describe(requireContext(), file) : describe(requireContext(), source))
                .setPositiveButton(android.R.string.ok, null)
                .create();
    }

    static String describe(final Context context, final File file) {
        final StringBuilder text = new StringBuilder();
        row(context, text, R.string.file_info_name, file.getName());
        row(context, text, R.string.file_info_location, file.getParent());
        // A folder reports its number of entries instead of type and size. list() returns null
        // when the folder cannot be listed, and that shows as 0 items.
        if (file.isDirectory()) {
            final String[] children = file.list();
            row(context, text, R.string.file_info_contents, context.getString(
                    R.string.file_info_item_count, children == null ? 0 : children.length));
        } else {
            // A null MIME type is shown as the unknown label.
            final String mime = GsFileUtils.getMimeType(file);
            row(context, text, R.string.file_info_type, mime != null ? mime : context.getString(R.string.file_info_unknown));
            row(context, text, R.string.file_info_size, Formatter.formatFileSize(context, file.length()));
        }
        // The date is formatted with day, time and year in the device's locale and format.
        row(context, text, R.string.file_info_modified, DateUtils.formatDateTime(context, file.lastModified(),
                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_YEAR));
        row(context, text, R.string.file_info_access, access(context, file.canRead(), file.canWrite()));
        return text.toString();
    }

    static String describe(final Context context, final DocumentSource source) {
        final StringBuilder text = new StringBuilder();
        row(context, text, R.string.file_info_name, source.getDisplayName());
        // A content document has no parent folder, so its location row shows the content URI
        // string itself.
        row(context, text, R.string.file_info_location, source.getContentUri());
        row(context, text, R.string.file_info_type, source.getMimeType() != null
                ? source.getMimeType() : context.getString(R.string.file_info_unknown));
        // The provider may not report a size, or may refuse the query once the grant is gone.
        String size = context.getString(R.string.file_info_unknown);
        // Only OpenableColumns.SIZE is requested, so column 0 is the size. try-with-resources
        // closes the cursor and accepts a null one without calling close.
        try (Cursor cursor = context.getContentResolver().query(Uri.parse(source.getContentUri()),
                new String[]{OpenableColumns.SIZE}, null, null, null)) {
            // The size stays unknown when there is no cursor, no row, or a null value in the size
            // column.
            if (cursor != null && cursor.moveToFirst() && !cursor.isNull(0)) {
                size = Formatter.formatFileSize(context, cursor.getLong(0));
            }
        } catch (RuntimeException ignored) {
        }
        row(context, text, R.string.file_info_size, size);
        row(context, text, R.string.file_info_access, access(context, source.isReadable(), source.isWritable()));
        return text.toString();
    }

    private static String access(final Context context, final boolean readable, final boolean writable) {
        // Write access wins: writable gives read-write even when readable is false, and neither
        // flag gives no access.
        return context.getString(writable ? R.string.file_info_read_write
                : readable ? R.string.file_info_read_only : R.string.file_info_no_access);
    }

    private static void row(final Context context, final StringBuilder text, final int label, final String value) {
        // Lines are joined by newlines, with none before the first line or after the last. A null
        // value prints as nothing after the label.
        if (text.length() > 0) text.append('\n');
        text.append(context.getString(label)).append(": ").append(value == null ? "" : value);
    }
}
