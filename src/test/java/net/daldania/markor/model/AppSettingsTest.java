/*
 * Checks AppSettings on a Robolectric application: defaults after a fresh install, values written
 * through one instance being read back through another, and the order and replacement rules of the
 * recent-documents list. Every instance, shared through AppSettings.get or newly constructed,
 * works on the same application context, so agreement between instances shows the values are
 * stored outside the object.
 */
package net.daldania.markor.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.util.Arrays;

@RunWith(RobolectricTestRunner.class)
public class AppSettingsTest {
    /**
     * The same application context backs every AppSettings built in a test.
     */
    private final Context _context = RuntimeEnvironment.getApplication();

    @Test
    public void freshInstallDefaults() {
        final AppSettings settings = AppSettings.get(_context);
        // Converters without a context reach the same instance.
        assertSame(settings, AppSettings.get(null));
        // The default notebook lives in a "notebook" folder inside the app's private files
        // directory.
        assertEquals(new File(_context.getFilesDir(), "notebook"), settings.getNotebookDirectory());
        // Before any browsing, the file browser starts at the notebook folder.
        assertEquals(settings.getNotebookDirectory(), settings.getFileBrowserLastBrowsedFolder());
        assertEquals("scroll", settings.getReaderPageMode());
        assertEquals("browse", settings.getReaderDefaultOpenMode());
        assertTrue(settings.isReaderRestorePositionEnabled());
        assertNull(settings.getAcceptedPrivacyPolicyVersion());
        // -1 is returned while no version intro has been handled.
        assertEquals(-1, settings.getVersionFeatureIntroHandledCode());
        assertEquals("sans-serif", settings.getFontFamily());
        assertTrue(settings.getRecentDocuments().isEmpty());
        final ReaderDisplaySettings display = settings.getActiveReaderDisplaySettings();
        assertEquals(ReaderDisplayProfile.BROWSE, display.getProfile());
        assertEquals("default", display.getThemeId());
        assertEquals("paper", display.getBackgroundStyleId());
        assertEquals(ReaderDisplaySettings.DEFAULT_LEVEL, display.getSpacingLevel());
        // The reward user id is made once and kept.
        assertEquals(settings.getAdRewardUserId(), new AppSettings(_context).getAdRewardUserId());
    }

    @Test
    public void valuesRoundTripThroughAnyInstance() {
        final AppSettings settings = new AppSettings(_context);
        // Stored as the given string and returned unchanged by getAcceptedPrivacyPolicyVersion.
        settings.acceptPrivacyPolicy("2026-11-05");
        settings.setReaderPageMode("paged");
        settings.setReaderDisplayFontSize(ReaderDisplayProfile.READING, 22);
        settings.setReaderDisplayBackground(ReaderDisplayProfile.READING, "mint");
        // Mint is set first and night second, so night is current while mint is kept as the last
        // light background.
        settings.setReaderDisplayBackground(ReaderDisplayProfile.READING, "night");
        settings.setBannerDisabledUntilMs(1234L);

        // A separate instance sees only what was stored by the first.
        final AppSettings other = new AppSettings(_context);
        assertEquals("2026-11-05", other.getAcceptedPrivacyPolicyVersion());
        assertEquals(1234L, other.getBannerDisabledUntilMs());
        // Paged reading shows the READING profile; the BROWSE profile keeps its own values.
        final ReaderDisplaySettings reading = other.getActiveReaderDisplaySettings();
        assertEquals(ReaderDisplayProfile.READING, reading.getProfile());
        assertEquals(22, reading.getFontSize());
        assertEquals("night", reading.getBackgroundStyleId());
        assertEquals("paper", other.getReaderDisplaySettings(ReaderDisplayProfile.BROWSE).getBackgroundStyleId());
        // A night background does not replace the last light one.
        assertEquals("mint", other.getReaderLastLightBackground(ReaderDisplayProfile.READING));
    }

    @Test
    public void recentDocumentsKeepOrderWithoutDuplicates() {
        final AppSettings settings = new AppSettings(_context);
        final File a = new File(_context.getFilesDir(), "a.md");
        final File b = new File(_context.getFilesDir(), "b.md");
        final File c = new File(_context.getFilesDir(), "c.md");
        settings.addRecentFile(a);
        settings.addRecentFile(b);
        // Adding a again moves it to the front instead of adding a duplicate, so the list goes
        // from [b, a] to [a, b], most recent first.
        settings.addRecentFile(a);
        assertEquals(Arrays.asList(path(a), path(b)), settings.getRecentDocuments());

        // A renamed document takes the place of its old entry.
        settings.replaceRecentDocument(new FileDocumentSource(b).getStableId(), new FileDocumentSource(c));
        assertEquals(Arrays.asList(path(a), path(c)), settings.getRecentDocuments());

        final UriDocumentSource uri = new UriDocumentSource("content://x/doc", "doc.md", "text/markdown", true, false);
        settings.addRecentDocument(uri);
        // The newly added URI document comes first in the list.
        assertEquals(RecentDocumentEntry.Kind.URI, settings.getRecentDocumentEntries().get(0).getKind());
        // A URI document's stable id is the URI prefixed with "uri:".
        assertEquals("uri:content://x/doc", settings.getRecentDocumentEntries().get(0).toDocumentSource().getStableId());

        // Setting an empty entry list clears the recent documents.
        settings.setRecentDocumentEntries(Arrays.asList());
        assertTrue(settings.getRecentDocuments().isEmpty());
        assertFalse(settings.isExtOpenWithThisApp(".md"));
    }

    /**
     * Builds paths the same way the settings store them, so list comparisons match string for
     * string.
     */
    private static String path(final File file) {
        return net.daldania.opoc.util.GsFileUtils.getPath(file);
    }
}
