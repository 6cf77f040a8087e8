/*
 * Stages the bundled user manual with HelpDocumentSeeder and checks that the prepared folder holds
 * exactly the files of the "user-manual" assets and that the index document links every other
 * chapter by its file name.
 */
package net.daldania.markor.model;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class HelpDocumentSeederTest {
    @Test
    public void manualIsStagedFromTheBundledAssets() throws IOException {
        final Context context = RuntimeEnvironment.getApplication();
        final File manual = new HelpDocumentSeeder(context, AppSettings.get(context)).prepareManual();

        final String[] staged = manual.list();
        // Both listings are sorted before comparison because neither File.list nor
        // AssetManager.list promises an order.
        Arrays.sort(staged);
        final String[] bundled = context.getAssets().list("user-manual");
        Arrays.sort(bundled);
        assertArrayEquals(bundled, staged);
        // The index links every chapter by its file name.
        final String index = new String(Files.readAllBytes(new File(manual, "00-用户手册.md").toPath()), "UTF-8");
        for (final String name : staged) {
            // Files starting with "00-", such as the index itself, need no link; every other
            // chapter must appear as "(name)".
            assertTrue(name, name.startsWith("00-") || index.contains("(" + name + ")"));
        }
    }
}
