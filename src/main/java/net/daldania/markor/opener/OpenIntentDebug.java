/*
 * Builds a multi-line key=value dump of an incoming Intent and an optional file, and logs it at
 * info level under TAG. The sections come in a fixed order: stage, platform and package, the
 * Intent fields, clip data, then the file. Null or blank strings print as "-" so every key always
 * appears.
 */
package net.daldania.markor.opener;

import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.util.Log;

import androidx.annotation.Nullable;

import java.io.File;

public final class OpenIntentDebug {
    public static final String TAG = "MDViewerOpenIntent";

    /**
     * Logging is just describe sent to Log.i, so the logged text and any string shown elsewhere
     * match exactly.
     */
    public static void log(final Context context, final String stage, final Intent intent, @Nullable final File file) {
        Log.i(TAG, describe(context, stage, intent, file));
    }

    public static String describe(final Context context, final String stage, final Intent intent, @Nullable final File file) {
        final StringBuilder out = new StringBuilder();
        out.append("stage=").append(emptyAsDash(stage)).append('\n');
        out.append("sdk=").append(Build.VERSION.SDK_INT)
                .append(", appId=").append(context == null ? "-" : context.getPackageName())
                .append(", testBuild=").append(false)
                .append('\n');

        // A null intent prints a single marker line, but the file section is still appended
        // afterwards.
        if (intent == null) {
            out.append("intent=null\n");
        } else {
            final Uri data = intent.getData();
            out.append("action=").append(emptyAsDash(intent.getAction())).append('\n');
            out.append("type=").append(emptyAsDash(intent.getType())).append('\n');
            out.append("data=").append(data == null ? "-" : data).append('\n');
            out.append("scheme=").append(data == null ? "-" : emptyAsDash(data.getScheme())).append('\n');
            // Flags are printed in hex alongside a decoded read-grant bit; for example, 0x1 prints
            // readGrant=true.
            out.append("flags=0x").append(Integer.toHexString(intent.getFlags()))
                    .append(" readGrant=").append((intent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0)
                    .append('\n');
            // The stream extra is printed with String.valueOf, so a Uri shows as its string form.
            out.append("extraStream=").append(valueToString(intent.getParcelableExtra(Intent.EXTRA_STREAM))).append('\n');
            out.append("extraTitle=").append(emptyAsDash(intent.getStringExtra(Intent.EXTRA_TITLE))).append('\n');
            out.append(describeClipData(intent.getClipData()));
        }

        out.append(describeFile(file));
        return out.toString();
    }

    /**
     * Each call queries the file system; length prints as -1 when the file does not exist.
     */
    public static String describeFile(@Nullable final File file) {
        if (file == null) {
            return "file=null\n";
        }
        return new StringBuilder()
                .append("file=").append(file.getAbsolutePath()).append('\n')
                .append("file.exists=").append(file.exists())
                .append(", isFile=").append(file.isFile())
                .append(", canRead=").append(file.canRead())
                .append(", canWrite=").append(file.canWrite())
                .append(", length=").append(file.exists() ? file.length() : -1L)
                .append('\n')
                .toString();
    }

    /**
     * Prints the item count, then one line per zero-based index; a null item or a null URI prints
     * "-".
     */
    private static String describeClipData(final ClipData clipData) {
        if (clipData == null) {
            return "clipData=-\n";
        }
        final StringBuilder out = new StringBuilder();
        out.append("clipData.items=").append(clipData.getItemCount()).append('\n');
        for (int i = 0; i < clipData.getItemCount(); i++) {
            final ClipData.Item item = clipData.getItemAt(i);
            out.append("clip[").append(i).append("].uri=")
                    .append(item == null ? "-" : valueToString(item.getUri()))
                    .append('\n');
        }
        return out.toString();
    }

    /**
     * Values made only of whitespace count as empty, but a non-blank value is printed untrimmed.
     */
    private static String emptyAsDash(final String value) {
        return value == null || value.trim().isEmpty() ? "-" : value;
    }

    private static String valueToString(final Object value) {
        return value == null ? "-" : String.valueOf(value);
    }
}
