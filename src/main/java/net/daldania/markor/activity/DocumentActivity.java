package net.daldania.markor.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.fragment.app.FragmentActivity;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import net.daldania.markor.R;
import net.daldania.markor.feedback.FormatSupportRequest;
import net.daldania.markor.frontend.PaperNotice;
import net.daldania.markor.git.GitCloudScheduler;
import net.daldania.markor.model.UriDocumentSource;
import net.daldania.markor.opener.IncomingDocumentResolver;
import net.daldania.markor.opener.LocalDocumentTypePolicy;
import net.daldania.markor.opener.OpenIntentDebug;
import net.daldania.markor.opener.UnsupportedFileFormat;
import net.daldania.markor.privacy.PrivacyConsentGate;
import net.daldania.markor.util.MarkorContextUtils;
import net.daldania.opoc.util.GsFileUtils;

/**
 * Opens what other apps hand over (open-with, share, shortcuts) and the files picked inside the
 * app: books go to their importer, documents to the reader, text shares become a new note, and
 * unsupported types get the format notice. Without a notice to show it finishes at once.
 */
public class DocumentActivity extends MarkorBaseActivity {

    /**
     * Opens a local file; with a line, at that search hit.
     */
    public static void launch(final Activity activity, final File file, @Nullable final String title, @Nullable final Integer lineRelative0) {
        if (activity == null || file == null) return;
        if (unsupportedLocalFile(file)) {
            if (activity instanceof FragmentActivity) {
                UnsupportedFormatDialog.show((FragmentActivity) activity, unsupportedFormat(file), FormatSupportRequest.Entry.PICKER);
            }
            return;
        }
        if (lineRelative0 != null) ReaderActivity.launchSearch(activity, file, lineRelative0);
        else ReaderActivity.launch(activity, file, title);
    }

    /**
     * Hands an outside intent to this activity unchanged, with the read grants this process holds.
     */
    public static void launch(final Activity activity, final Intent intent) {
        if (activity == null || intent == null) return;
        PrivacyConsentGate.startActivityWithHeldReadGrant(activity, new Intent(intent).setClass(activity, DocumentActivity.class));
    }

    /**
     * False for null, so callers can handle a missing file on their own.
     */
    static boolean unsupportedLocalFile(final File file) {
        return file != null && (UnsupportedFileFormat.isNoticeOnlyFile(file.getName())
                || !LocalDocumentTypePolicy.isSupported(file.getName(), GsFileUtils.getMimeType(file)));
    }

    static UnsupportedFileFormat unsupportedFormat(final File file) {
        return new UnsupportedFileFormat(file.getName(), GsFileUtils.getMimeType(file));
    }

    @Override
    protected void onCreate(@Nullable final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Recreated only while the format notice shows; the notice comes back by itself.
        if (savedInstanceState == null && open(getIntent())) {
            finish();
        }
    }

    /**
     * False while the format notice shows; the notice finishes this activity when done.
     */
    private boolean open(final Intent intent) {
        final File file = MarkorContextUtils.getIntentFile(intent, this);
        OpenIntentDebug.log(this, "document:received", intent, file);
        if (isTextShare(intent)) {
            createNote(intent.getCharSequenceExtra(Intent.EXTRA_TEXT));
            return true;
        }
        if (BookZipImport.incoming(this, intent)) return true;
        try {
            final UriDocumentSource source = IncomingDocumentResolver.resolveSourceForOpen(this, intent);
            if (source != null) {
                ReaderActivity.launchFromExternalOpen(this, source, source.getDisplayName(), true);
                return true;
            }
        } catch (final UnsupportedFileFormat format) {
            UnsupportedFormatDialog.show(this, format, FormatSupportRequest.Entry.EXTERNAL);
            return false;
        } catch (final IOException | SecurityException unreadable) {
            OpenIntentDebug.log(this, "document:unreadable", intent, file);
            PaperNotice.makeText(this, R.string.local_file_unreadable, Toast.LENGTH_SHORT).show();
            return true;
        }
        if (file == null) return true;
        if (unsupportedLocalFile(file)) {
            UnsupportedFormatDialog.show(this, unsupportedFormat(file), FormatSupportRequest.Entry.EXTERNAL);
            return false;
        }
        ReaderActivity.launchFromExternalOpen(this, file, null, true);
        return true;
    }

    /**
     * A share of plain text, with no document attached.
     */
    private static boolean isTextShare(final Intent intent) {
        return Intent.ACTION_SEND.equals(intent.getAction()) && intent.getData() == null
                && intent.getParcelableExtra(Intent.EXTRA_STREAM) == null && intent.hasExtra(Intent.EXTRA_TEXT);
    }

    /**
     * A new note in the notebook's notes folder holding the text, opened for editing.
     */
    private void createNote(final CharSequence text) {
        try {
            final WorkspaceLibrary library = new WorkspaceLibrary(_appSettings.getNotebookDirectory());
            library.ensureDirectories();
            final File note = ReaderNoteFile.createBlankNote(library.notes());
            if (text != null && text.length() > 0) {
                Files.write(note.toPath(), text.toString().getBytes(StandardCharsets.UTF_8));
            }
            GitCloudScheduler.scheduleAfterLocalChange(this);
            ReaderActivity.launchNewNote(this, note);
        } catch (final IOException failure) {
            PaperNotice.makeText(this, R.string.draft_create_failed, Toast.LENGTH_SHORT).show();
        }
    }
}
