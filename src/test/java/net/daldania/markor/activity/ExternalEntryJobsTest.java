/*
 * Tests the routes by which outside apps, shortcuts and widgets hand documents in, plus the
 * predicates that decide startup and file-open permission prompts. Intent tests start one activity
 * with Robolectric and read the intent it queued. Several tests feed that intent into the next
 * activity, following a chain such as trampoline, then router, then reader. Shared files reach the
 * app as FileProvider content Uris, never as paths. The permission test calls static methods of
 * PrivacyConsentGate directly, without any activity.
 */
package net.daldania.markor.activity;

import static net.daldania.markor.activity.BrowserHomeJobsTest.notice;
import static net.daldania.markor.activity.BrowserHomeJobsTest.write;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;

import androidx.core.content.FileProvider;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import net.daldania.markor.R;
import net.daldania.markor.TestApp;
import net.daldania.markor.activity.openeditor.OpenFromShortcutOrWidgetActivity;
import net.daldania.markor.activity.openeditor.OpenShareIntoActivity;
import net.daldania.markor.model.AppSettings;
import net.daldania.markor.model.DocumentSource;
import net.daldania.markor.privacy.PrivacyConsentGate;

/**
 * The ways in from outside that PrivacyConsentTest and DocumentActivityTest leave out: shared
 * content documents, the shortcut and widget trampoline, "share into", and the startup permission
 * rules for the Android versions this SDK cannot run.
 */
@RunWith(RobolectricTestRunner.class)
public class ExternalEntryJobsTest {
    /**
     * Application returned by the consent setup. It supplies the cache and notebook directories
     * and the FileProvider authority.
     */
    private Application _app;

    @Before
    public void consented() {
        _app = TestApp.consented();
    }

    private Uri shared(final File file) {
        // The authority is the package name plus ".provider". The Uri gives the code under test a
        // content address, not a file path.
        return FileProvider.getUriForFile(_app, _app.getPackageName() + ".provider", file);
    }

    private static <T extends Activity> T start(final Class<T> type, final Intent intent) {
        // Runs the activity through setup(), so anything it starts or finishes during creation is
        // already queued.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    @Test
    public void sharedContentPdfOpensInThePdfReaderBehindTheSplash() throws Exception {
        final Uri pdf = shared(write(new File(_app.getCacheDir(), "paper.pdf"), "%PDF-1.4"));
        // Only a read grant is attached to the shared stream.
        final DocumentActivity document = start(DocumentActivity.class, new Intent(Intent.ACTION_SEND)
                .setType("application/pdf").putExtra(Intent.EXTRA_STREAM, pdf).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
        final Intent splash = shadowOf(document).getNextStartedActivity();
        assertEquals(PrivacyConsentActivity.class.getName(), splash.getComponent().getClassName());
        final Intent reader = PrivacyConsentGate.getWrappedDestination(splash);
        assertEquals(PdfReaderActivity.class.getName(), reader.getComponent().getClassName());
        // The source keeps the content Uri string unchanged. With only the read grant in the
        // intent, it is expected to be read-only.
        final DocumentSource source = (DocumentSource) reader.getSerializableExtra(ReaderActivity.EXTRA_DOCUMENT_SOURCE);
        assertEquals(pdf.toString(), source.getContentUri());
        assertFalse(source.isWritable());
        assertTrue(document.isFinishing());
    }

    @Test
    public void contentThatCannotBeReadEndsWithANotice() throws Exception {
        final File gone = write(new File(_app.getCacheDir(), "gone.md"), "x");
        final Uri uri = shared(gone);
        // The Uri is made while the file exists and the file is deleted afterwards, so reading
        // through the Uri fails.
        assertTrue(gone.delete());
        final DocumentActivity document = start(DocumentActivity.class, new Intent(Intent.ACTION_VIEW, uri)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION));
        // Nothing is started. The unreadable-file notice is shown and the activity finishes.
        assertEquals(null, shadowOf(document).getNextStartedActivity());
        assertEquals(document.getString(R.string.local_file_unreadable), notice());
        assertTrue(document.isFinishing());
    }

    @Test
    public void shortcutOrWidgetHandsItsDocumentToTheRouterAndLeaves() throws Exception {
        final File note = write(new File(AppSettings.get(_app).getNotebookDirectory(), "pinned.md"), "x");
        final OpenFromShortcutOrWidgetActivity shortcut = start(OpenFromShortcutOrWidgetActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.fromFile(note)));
        // The trampoline finishes and forwards the same data Uri to DocumentActivity.
        assertTrue(shortcut.isFinishing());
        final Intent routed = shadowOf(shortcut).getNextStartedActivity();
        assertEquals(DocumentActivity.class.getName(), routed.getComponent().getClassName());
        assertEquals(Uri.fromFile(note), routed.getData());

        final DocumentActivity document = start(DocumentActivity.class, routed);
        // Following the routed intent leads to the reader, behind the splash, with the same File
        // the shortcut named.
        final Intent reader = PrivacyConsentGate.getWrappedDestination(shadowOf(document).getNextStartedActivity());
        assertEquals(note, reader.getSerializableExtra("EXTRA_FILE"));
    }

    @Test
    public void shareIntoShortcutBecomesAnEmptyNewNoteOpenedForEditing() throws Exception {
        // Share-into starts from a bare ACTION_VIEW intent and turns it into an ACTION_SEND. That
        // intent then passes through the trampoline before reaching DocumentActivity.
        final OpenShareIntoActivity share = start(OpenShareIntoActivity.class, new Intent(Intent.ACTION_VIEW));
        assertTrue(share.isFinishing());
        final Intent text = shadowOf(share).getNextStartedActivity();
        assertEquals(Intent.ACTION_SEND, text.getAction());
        final OpenFromShortcutOrWidgetActivity trampoline = start(OpenFromShortcutOrWidgetActivity.class, text);
        final DocumentActivity document = start(DocumentActivity.class, shadowOf(trampoline).getNextStartedActivity());

        final Intent reader = shadowOf(document).getNextStartedActivity();
        assertTrue(reader.getBooleanExtra(ReaderActivity.EXTRA_START_IN_EDIT_MODE, false));
        final File note = (File) reader.getSerializableExtra("EXTRA_FILE");
        // The new note is placed in the workspace's notes folder and has zero bytes, because no
        // text was shared.
        assertEquals(new WorkspaceLibrary(AppSettings.get(_app).getNotebookDirectory()).notes(), note.getParentFile());
        assertEquals(0, Files.readAllBytes(note.toPath()).length);
    }

    @Test
    public void startupPermissionPromptsFollowTheAndroidVersionAndAreAskedOnce() {
        final String[] legacyReadWrite = {Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE};
        // Below Android 11 storage is asked for as a permission, until the user turned it down once.
        assertTrue(PrivacyConsentGate.shouldRequestStartupLegacyStoragePermission(legacyReadWrite, true, false));
        assertFalse(PrivacyConsentGate.shouldRequestStartupLegacyStoragePermission(legacyReadWrite, true, true));
        // An empty permission array never triggers the legacy prompt.
        assertFalse(PrivacyConsentGate.shouldRequestStartupLegacyStoragePermission(new String[0], true, false));
        // From Android 11 on it is all-files access, asked while missing and not yet turned down.
        assertFalse(PrivacyConsentGate.shouldRequestStartupAllFilesAccessPermission(Build.VERSION_CODES.Q, false, false));
        assertTrue(PrivacyConsentGate.shouldRequestStartupAllFilesAccessPermission(Build.VERSION_CODES.R, false, false));
        assertFalse(PrivacyConsentGate.shouldRequestStartupAllFilesAccessPermission(Build.VERSION_CODES.R, true, false));
        assertFalse(PrivacyConsentGate.shouldRequestStartupAllFilesAccessPermission(Build.VERSION_CODES.R, false, true));
        // Opening a file asks again only for what that Android version still grants that way.
        assertTrue(PrivacyConsentGate.shouldRequestFileOpenLegacyStoragePermission(legacyReadWrite, true, true, true, true, Build.VERSION_CODES.P));
        // At Q, with the other arguments kept the same, the result depends on the last boolean:
        // true means no prompt, false means a prompt.
        assertFalse(PrivacyConsentGate.shouldRequestFileOpenLegacyStoragePermission(legacyReadWrite, true, true, true, true, Build.VERSION_CODES.Q));
        assertTrue(PrivacyConsentGate.shouldRequestFileOpenLegacyStoragePermission(legacyReadWrite, true, true, true, false, Build.VERSION_CODES.Q));
    }
}
