/*
 * Robolectric tests drive DocumentActivity with view and send intents and check which screen it
 * starts next, or what it shows instead. Each test first records consent through TestApp. It then
 * builds the activity and reads the intent it queued. Markdown documents reach ReaderActivity
 * wrapped inside the consent splash intent. EPUB and zip files start their readers directly.
 * Unknown types stay on screen with a notice fragment.
 */
package net.daldania.markor.activity;

import net.daldania.markor.TestApp;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import net.daldania.markor.privacy.PrivacyConsentGate;

@RunWith(RobolectricTestRunner.class)
public class DocumentActivityTest {
    /**
     * Gives each test a fresh directory that is deleted afterwards. view() creates its named files
     * here.
     */
    @Rule
    public TemporaryFolder _temp = new TemporaryFolder();

    @Before
    public void consented() throws Exception {
        TestApp.consented();
    }

    /**
     * setup() takes the activity through create, start and resume, so its routing decision has
     * already run when the instance is returned.
     */
    private DocumentActivity open(final Intent intent) {
        return Robolectric.buildActivity(DocumentActivity.class, intent).setup().get();
    }

    /**
     * The file created here is empty, so the three routing cases in the first test differ only by
     * file extension.
     */
    private DocumentActivity view(final String name) throws Exception {
        return open(new Intent(Intent.ACTION_VIEW, Uri.fromFile(_temp.newFile(name))));
    }

    @Test
    public void openWithRoutesEachTypeToItsScreen() throws Exception {
        // Documents go to the reader behind the splash, which returns to the browser on back.
        DocumentActivity document = view("note.md");
        // getNextStartedActivity removes the intent from the shadow's queue. Each activity
        // instance built below has its own shadow and queue.
        Intent started = shadowOf(document).getNextStartedActivity();
        assertEquals(PrivacyConsentActivity.class.getName(), started.getComponent().getClassName());
        // The splash intent carries the real destination inside it. getWrappedDestination unwraps
        // it, so the reader's own extras can be checked.
        final Intent reader = PrivacyConsentGate.getWrappedDestination(started);
        assertEquals(ReaderActivity.class.getName(), reader.getComponent().getClassName());
        assertTrue(reader.getBooleanExtra(ReaderActivity.EXTRA_RETURN_TO_BROWSER_ON_BACK, false));
        assertTrue(document.isFinishing());

        // EPUB is started without the splash. Its return flag is checked by literal key rather
        // than through the ReaderActivity constant.
        document = view("book.epub");
        started = shadowOf(document).getNextStartedActivity();
        assertEquals(EpubReaderActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(started.getBooleanExtra("EXTRA_RETURN_TO_BROWSER_ON_BACK", false));

        document = view("chapters.zip");
        started = shadowOf(document).getNextStartedActivity();
        // Zip archives go to the chapter reader, which uses its own "returnToShelf" extra instead
        // of the return-to-browser flag.
        assertEquals(ChapterBookActivity.class.getName(), started.getComponent().getClassName());
        assertTrue(started.getBooleanExtra("returnToShelf", false));
    }

    @Test
    public void unsupportedTypeShowsTheFormatNoticeInsteadOfOpening() throws Exception {
        final DocumentActivity document = view("clip.avi");
        // The notice is found by its fragment tag. Nothing is started and the activity stays open
        // to host the fragment.
        assertNotNull(document.getSupportFragmentManager().findFragmentByTag("unsupported_format"));
        assertNull(shadowOf(document).getNextStartedActivity());
        assertFalse(document.isFinishing());
    }

    @Test
    public void sharedTextBecomesANewNoteOpenedForEditing() throws Exception {
        // Plain text shared with ACTION_SEND has no file behind it, so the activity has to create
        // one.
        final DocumentActivity document = open(new Intent(Intent.ACTION_SEND)
                .setType("text/plain").putExtra(Intent.EXTRA_TEXT, "shared words"));
        final Intent started = shadowOf(document).getNextStartedActivity();
        assertTrue(started.getBooleanExtra(ReaderActivity.EXTRA_START_IN_EDIT_MODE, false));
        // The new note arrives as a File under "EXTRA_FILE". Decoded as UTF-8, its bytes must
        // equal the shared text exactly, with nothing added around it.
        final File note = (File) started.getSerializableExtra("EXTRA_FILE");
        assertEquals("shared words", new String(Files.readAllBytes(note.toPath()), StandardCharsets.UTF_8));
    }
}
