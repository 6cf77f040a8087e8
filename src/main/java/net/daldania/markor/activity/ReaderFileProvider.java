/*
 * Overrides the MIME type that FileProvider reports for certain bookshelf files. The last three
 * path segments must be a fixed folder name, then a storage name made of an archive format id
 * followed by a dash and 64 lowercase hex digits, then that format's original file name. Any other
 * URI keeps the inherited type.
 */
package net.daldania.markor.activity;

import android.net.Uri;

import androidx.annotation.NonNull;
import androidx.core.content.FileProvider;

import java.util.List;

import net.daldania.markor.format.ArchiveBookFormat;

/**
 * Reports the original MIME type for archived book files stored under the bookshelf folder.
 */
public final class ReaderFileProvider extends FileProvider {
    @Override
    public String getType(@NonNull Uri uri) {
        String type = super.getType(uri);
        List<String> segments = uri.getPathSegments();
        int count = segments.size();
        if (count >= 3 && "\u6211\u7684\u4e66\u67b6".equals(segments.get(count - 3))) {
            String storageName = segments.get(count - 2);
            String displayName = segments.get(count - 1);
            for (ArchiveBookFormat format : ArchiveBookFormat.values()) {
                if (format.original.equals(displayName)
                        && storageName.matches(format.id + "-[0-9a-f]{64}")) {
                    return format.mime;
                }
            }
        }
        return type;
    }
}
