/*
 * Checks the app's FileProvider on three cases under the files and cache directories. Each case
 * creates a file, maps it to a content URI with the package's ".provider" authority, and checks
 * the type the content resolver reports or the URI path.
 */
package net.daldania.markor.activity;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.net.Uri;

import androidx.core.content.FileProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;

import net.daldania.markor.TestApp;

@RunWith(RobolectricTestRunner.class)
public class ReaderFileProviderTest {
    private static File create(final File directory, final String path) throws Exception {
        final File file = new File(directory, path);
        file.getParentFile().mkdirs();
        file.createNewFile();
        return file;
    }

    @Test
    public void sharedFilesGetProviderUrisAndArchivedBooksTheirOriginalType() throws Exception {
        final Context context = TestApp.fresh();
        final String authority = context.getPackageName() + ".provider";
        // Four copies of the 16 hex digits make exactly 64 characters for the directory name.
        final StringBuilder sha = new StringBuilder();
        while (sha.length() < 64) sha.append("0123456789abcdef");
        // By extension alone a .chm would be reported as a chemistry file.
        final File book = create(context.getFilesDir(), "notebook/我的书架/chm-" + sha + "/original.chm");
        final Uri bookUri = FileProvider.getUriForFile(context, authority, book);
        // The type comes from the provider for this archived path rather than from the extension.
        assertEquals("application/vnd.ms-htmlhelp", context.getContentResolver().getType(bookUri));

        // Word previews keep the path the viewer probe asks for; other cache files share too.
        final File preview = create(context.getCacheDir(), "word-preview/preview-1.doc");
        // The URI path keeps the word-preview directory and the file name unchanged.
        assertEquals("/word-preview/preview-1.doc", FileProvider.getUriForFile(context, authority, preview).getPath());
        final File export = create(context.getCacheDir(), "reader-export/task-1/page.png");
        // Files in the export cache directory get their type from the png extension.
        assertEquals("image/png", context.getContentResolver().getType(FileProvider.getUriForFile(context, authority, export)));
    }
}
