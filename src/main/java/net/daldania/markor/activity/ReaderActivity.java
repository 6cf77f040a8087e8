/*
 * Hosts one reader fragment at a time and routes each incoming document to it, after picking the
 * right activity for the format, the consent or permission gate, and an optional import copy. A
 * launch intent carries the document source, and `handleLaunchingIntent` turns it into a
 * `Document` and a fresh `ReaderFragment`. Book reading adds chapter state: `openBookFile` loads a
 * chapter on a single background thread and swaps fragments only if `bookGeneration` is unchanged.
 * A serial-numbered opening overlay covers the content until the fragment confirms a draw or a
 * timeout fires. The remaining methods keep the toolbar, status bar and reading chrome coloured
 * and shown to match the paged or scroll mode.
 */
package net.daldania.markor.activity;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.SystemClock;
import android.text.Html;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.view.WindowInsetsCompat;
import androidx.core.view.WindowInsetsControllerCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.daldania.markor.R;
import net.daldania.markor.ad.AdGraceStore;
import net.daldania.markor.ad.AdSuppressionObserver;
import net.daldania.markor.diagnostics.DiagnosticPerformance;
import net.daldania.markor.format.ArchiveBookFormat;
import net.daldania.markor.format.PdfDocumentType;
import net.daldania.markor.format.TiffDocumentType;
import net.daldania.markor.format.markdown.ReadingFontTasks;
import net.daldania.markor.format.word.WordDocumentType;
import net.daldania.markor.frontend.FileInfoDialog;
import net.daldania.markor.frontend.PaperNotice;
import net.daldania.markor.frontend.ReadingFontPickerDialog;
import net.daldania.markor.frontend.filesearch.SearchOpenTarget;
import net.daldania.markor.model.Document;
import net.daldania.markor.model.DocumentSource;
import net.daldania.markor.model.FileDocumentSource;
import net.daldania.markor.model.ReaderBackgroundStyle;
import net.daldania.markor.model.ReaderDisplayProfile;
import net.daldania.markor.model.RecentDocumentEntry;
import net.daldania.markor.opener.IncomingDocumentResolver;
import net.daldania.markor.opener.OpenIntentDebug;
import net.daldania.markor.privacy.PrivacyConsentGate;
import net.daldania.markor.util.MarkorContextUtils;
import net.daldania.opoc.frontend.base.GsFragmentBase;
import net.daldania.opoc.util.GsFileUtils;

import org.json.JSONException;
import org.json.JSONObject;

import other.so.AndroidBug5497Workaround;
import other.writeily.ui.WrRenameDialog;

public class ReaderActivity extends ReadingControlsActivity implements NotebookCollectionCoordinator.Host {
    /**
     * Extra holding a `SearchOpenTarget`. It is attached by `launchSearch` only when the launch
     * resolves to this class.
     */
    public static final String EXTRA_SEARCH_TARGET = "mdviewer.search.target";

    /**
     * Intent extra keys read by this class. Several are rewritten or removed after launch (see
     * `onReaderDocumentChanged`), so the current intent always describes the document on screen
     * rather than the original request.
     */
    public static final String EXTRA_DOCUMENT_SOURCE = "EXTRA_DOCUMENT_SOURCE";
    public static final String EXTRA_READER_TITLE = "EXTRA_READER_TITLE";
    public static final String EXTRA_START_IN_EDIT_MODE = "EXTRA_START_IN_EDIT_MODE";
    public static final String EXTRA_UNSAVED_DRAFT = "EXTRA_UNSAVED_DRAFT";
    public static final String EXTRA_INITIAL_EDITOR_MODE = "EXTRA_INITIAL_EDITOR_MODE";
    public static final String EXTRA_DRAFT_SAVE_DIR = "EXTRA_DRAFT_SAVE_DIR";
    public static final String EXTRA_INITIAL_PAGE_MODE = "EXTRA_INITIAL_PAGE_MODE";
    public static final String EXTRA_RETURN_TO_BROWSER_ON_BACK = "EXTRA_RETURN_TO_BROWSER_ON_BACK";
    public static final String EXTRA_COLLECTABLE_EXTERNAL_ORIGIN = "EXTRA_COLLECTABLE_EXTERNAL_ORIGIN";
    public static final String EXTRA_REPLACE_RECENT_STABLE_ID = "EXTRA_REPLACE_RECENT_STABLE_ID";

    private FragmentManager _fragManager;

    private String _documentTitle = "";

    /**
     * True while the shown document has unsaved edits. `updateReaderToolbarTitle` then appends a
     * bullet to the toolbar title.
     */
    private boolean _documentDirty;
    /**
     * Last description from `rememberOpenDebug`, overwritten at each stage of handling a launch
     * intent.
     */
    private String _lastOpenDebugMessage = "";
    /**
     * Set once the system-theme suggestion has been considered for the current launch. It survives
     * recreation through the saved state and is cleared by `onNewIntent`.
     */
    private boolean _systemThemeChecked;
    private Toolbar _toolbar;
    private View _appBar;
    private View _appBarBackground;
    private TextView _titleView;
    private FrameLayout _readerActivityRoot;
    /**
     * Popup that paints the reading background behind the hidden status bar in paged mode. Null
     * when not shown.
     */
    private PopupWindow _readerStatusBarBackdrop;
    private View _readingTopControls;
    private TextView _readingTitleView;
    private ImageButton _readingBackButton;
    private Document _currentDocument;
    private ImageButton _readingInfoButton;
    /**
     * Font id and profile last seen by `updateReadingFont`. Together they tell a real font change
     * apart from a profile switch.
     */
    private String visibleFont;
    private ReaderDisplayProfile visibleFontProfile;
    /**
     * Kept in a field so that the same instance is passed to both `observeSelection` in `onResume`
     * and `unobserveSelection` in `onPause`.
     */
    private final Runnable fontObserver = this::updateReadingFont;
    /**
     * Single-thread executor, so chapter loads run one after another and never in parallel. It is
     * shut down in `onDestroy`.
     */
    private final ExecutorService bookLoader = Executors.newSingleThreadExecutor();
    private BookShareController bookShare;
    private ReaderModeTransition modeTransition;
    private ReaderOpenOverlay readerOpenOverlay;
    /**
     * Document the opening overlay currently belongs to. `beginReaderOpen` reuses the overlay when
     * asked again for the same instance.
     */
    private Document readerOpeningDocument;
    /**
     * Incremented for each new overlay. Callers hold the value returned by `beginReaderOpen`, so a
     * late `endReaderOpen` or `confirmReaderOpenDraw` from an older open is ignored.
     */
    private int readerOpenSerial;
    private final Runnable readerOpenTimeout = this::showReaderOpenTimeout;
    /**
     * True between `onResume` and `onPause`. It gates the open timeout and font refreshes so
     * neither fires while the activity is in the background.
     */
    private boolean readerForeground;
    /**
     * Opens a file positioned at a search hit. If the format routes to another activity (for
     * example PDF), it is started plainly without a search target. Otherwise a missing target,
     * meaning the source no longer matches, shows a notice but still opens the file.
     */
    public static void launchSearch(final Activity activity, final File file, final int line) {
        if (activity == null || file == null) return;
        final Intent intent = createLaunchIntent(activity, file, null);
        if (intent.getComponent() != null && !ReaderActivity.class.getName().equals(intent.getComponent().getClassName())) {
            activity.startActivity(intent);
            return;
        }
        final SearchOpenTarget searchOpenTarget = SearchOpenTarget.find(file, line);
        if (searchOpenTarget != null) intent.putExtra(EXTRA_SEARCH_TARGET, searchOpenTarget);
        else PaperNotice.makeText(activity, R.string.search_source_changed, 1).show();
        activity.startActivity(intent);
    }

    /**
     * `BookZipImport.launch` gets first chance; when it returns true it has taken over, and no
     * reader intent is started.
     */
    public static void launch(final Activity activity, final File file, @Nullable final String title) {
        if (activity != null && file != null && BookZipImport.launch(activity, new FileDocumentSource(file))) return;
        if (activity != null && file != null) {
            final Intent intent = createLaunchIntent(activity, file, title);
            activity.startActivity(intent);
        }
    }

    /**
     * Opens a document reached from a link. A paged starting mode is carried over so the target
     * opens in the same reading mode.
     */
    static void launchLinkedDocument(final Activity activity, final File f, final String start) {
        if (activity == null || f == null) return;
        final Intent intent = createLaunchIntent(activity, f, null);
        if (ReaderPageMode.isPaged(start)) intent.putExtra(EXTRA_INITIAL_PAGE_MODE, "paged");
        activity.startActivity(intent);
    }

    /**
     * Source-based variant. The intent goes through `PrivacyConsentGate` so that any held read
     * grant on a content URI travels with it.
     */
    public static void launch(final Activity activity, final DocumentSource source, @Nullable final String title) {
        if (BookZipImport.launch(activity, source)) return;
        if (activity != null && source != null) PrivacyConsentGate.startActivityWithHeldReadGrant(activity, createLaunchIntent(activity, source, title));
    }

    /**
     * Opens a source that replaces an existing recents entry. The stable id is consumed in
     * `onReaderDocumentLoaded`. When called from inside a reader, the back-to-browser and
     * collectable-origin flags are copied forward, so the replacement behaves like the reader it
     * replaces.
     */
    public static void launchReplacingRecent(final Activity activity, final DocumentSource source, @Nullable final String title, final String stableId) {
        if (activity == null || source == null) return;
        final Intent intent = createLaunchIntent(activity, source, title).putExtra(EXTRA_REPLACE_RECENT_STABLE_ID, stableId);
        if (activity instanceof ReaderActivity) {
            final Intent current = activity.getIntent();
            intent.putExtra(EXTRA_RETURN_TO_BROWSER_ON_BACK, current.getBooleanExtra(EXTRA_RETURN_TO_BROWSER_ON_BACK, false)).putExtra(EXTRA_COLLECTABLE_EXTERNAL_ORIGIN, current.getBooleanExtra(EXTRA_COLLECTABLE_EXTERNAL_ORIGIN, false));
        }
        PrivacyConsentGate.startActivityWithHeldReadGrant(activity, intent);
    }

    public static void launchFromExternalOpen(final Activity activity, final File file, @Nullable final String title) {
        launchFromExternalOpen(activity, file, title, false);
    }

    public static void launchFromExternalOpen(final Activity activity, final File file, @Nullable final String title, final boolean externalOrigin) {
        if (activity != null && file != null) launchFromExternalOpen(activity, new FileDocumentSource(file), title, externalOrigin);
    }

    /**
     * External opens always return to the browser on back. They start through a splash intent that
     * wraps the real reader intent, and the whole chain is started through the consent gate.
     */
    public static void launchFromExternalOpen(final Activity activity, final DocumentSource source, @Nullable final String title, final boolean externalOrigin) {
        if (activity == null || source == null) return;
        final Intent readerIntent = createLaunchIntent(activity, source, title).putExtra(EXTRA_RETURN_TO_BROWSER_ON_BACK, true).putExtra(EXTRA_COLLECTABLE_EXTERNAL_ORIGIN, externalOrigin);
        final Intent splashIntent = PrivacyConsentActivity.createSplashIntent(activity, readerIntent, 3000L);
        PrivacyConsentGate.startActivityWithHeldReadGrant(activity, splashIntent);
    }

    private static Intent createLaunchIntent(final Activity activity, final File file, final String title) {
        return createLaunchIntent(activity, new FileDocumentSource(file), title);
    }

    /**
     * Format checks run in a fixed order: archive book, then TIFF, then PDF, else this class. A
     * name matching more than one check goes to the first. Content URIs are attached as ClipData
     * with a read grant, plus a write grant only when the source is writable, so the receiving
     * activity can open the URI.
     */
    private static Intent createLaunchIntent(final Activity activity, final DocumentSource source, final String title) {
        final String name = source.getDisplayName();
        final String mimeType = source.getMimeType();
        final Class<?> activityType = ArchiveBookFormat.matches(name, mimeType) ? EpubReaderActivity.class :
            TiffDocumentType.isTiff(name, mimeType) ? TiffReaderActivity.class :
            PdfDocumentType.isPdf(name, mimeType) ? PdfReaderActivity.class : ReaderActivity.class;
        final Intent intent = new Intent(activity, activityType)
            .putExtra(EXTRA_DOCUMENT_SOURCE, source);
        if (source.getContentUri() != null) {
            intent.setClipData(ClipData.newRawUri("open-document", Uri.parse(source.getContentUri())));
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | (source.isWritable() ? Intent.FLAG_GRANT_WRITE_URI_PERMISSION : 0));
        }
        final File file = source.asFile();
        // Legacy "EXTRA_FILE" extra, set only for file-backed sources.
        // `MarkorContextUtils.getIntentFile` and the rename path read or rewrite it.
        if (file != null) intent.putExtra("EXTRA_FILE", file);
        if (title != null) intent.putExtra(EXTRA_READER_TITLE, title);
        return intent;
    }

    /**
     * New notes open straight in the editor. `handleLaunchingIntent` ignores the edit-mode flag
     * while reading a book.
     */
    public static void launchNewNote(final Activity activity, final File file) {
        if (activity != null && file != null) {
            final Intent intent = createLaunchIntent(activity, file, null);
            intent.putExtra(EXTRA_START_IN_EDIT_MODE, true);
            activity.startActivity(intent);
        }
    }

    /**
     * Book state. `readingBook` is null outside book reading, and also when the book metadata
     * failed to load. `chapterDestination` is the location handed to the next chapter fragment.
     */
    WorkspaceLibrary.Book readingBook;
    ReaderLocation chapterDestination;
    /**
     * Chapter to go back to after following a link to a non-chapter markdown file inside the book.
     * Back then reopens this chapter instead of leaving the reader.
     */
    private File attachmentReturn;
    /**
     * `chapterChanging` blocks new chapter opens while one is in flight. `continuingBook` is true
     * only during the fragment swap of a chapter change, and `continuingFeedSession` reports it.
     */
    private boolean chapterChanging, continuingBook;
    /**
     * Incremented whenever in-flight chapter work must be abandoned (cancel, new launch intent,
     * destroy). Background results carrying an older value are dropped.
     */
    private int bookGeneration;
    /**
     * Chapter being opened and where to land in it. Both are saved in the instance state, so an
     * interrupted chapter change can be replayed after recreation.
     */
    private File pendingBookFile;
    private ReaderLocation pendingBookLocation;

    /**
     * Returns an empty string rather than null when there is no file-backed document.
     */
    String currentBookFile() {
        return _currentDocument == null || _currentDocument.file == null
                ? "" : _currentDocument.file.getAbsolutePath();
    }

    void shareBookEpub() {
        // Does nothing while a ZIP share is busy. Otherwise it opens the book information screen
        // with its boolean set to true; the EPUB share itself starts later, from
        // `onActivityResult`.
        if (isBookReading() && readingBook != null && (bookShare == null || !bookShare.isBusy())) {
            BookInformationActivity.open(this, true);
        }
    }

    void shareBookZip() {
        if (isBookReading() && readingBook != null) {
            if (bookShare == null) bookShare = new BookShareController(this);
            bookShare.start(readingBook);
        }
    }

    /**
     * Refreshes the fragment only when the font changed within the same display profile. Example:
     * profile P with font A recorded, user picks B under P, so it refreshes. Switching to profile
     * Q with font C only records Q and C. The first call, with nothing recorded yet, only records.
     */
    private void updateReadingFont() {
        if (!readerForeground) return;
        final ReaderDisplayProfile profile = getActiveReaderDisplayProfile();
        final String font = getActiveReaderDisplaySettings().getFontId();
        final boolean changed = visibleFontProfile == profile && visibleFont != null && !visibleFont.equals(font);
        visibleFontProfile = profile;
        visibleFont = font;
        if (changed) {
            final GsFragmentBase fragment = getCurrentVisibleFragment();
            if (fragment instanceof ReaderFragment) ((ReaderFragment) fragment).refreshAfterSettingsChanged();
            updateReaderSettingsDrawer();
        }
    }

    /**
     * Book mode depends only on the book-directory extra, not on `readingBook`. The reader can
     * therefore be in book mode with `readingBook` null when the metadata could not be read.
     */
    boolean isBookReading() {
        return getIntent() != null && getIntent().hasExtra("mdviewer.book.directory");
    }

    /**
     * Builds "book title · chapter title", or just the book title when the current file is no
     * chapter. Outside a book it returns the plain document title.
     */
    String bookDisplayTitle() {
        if (readingBook == null) return _documentTitle;
        final BookChapter chapter = BookChapters.forFile(readingBook, _currentDocument == null ? null : _currentDocument.file);
        return readingBook.title + (chapter == null ? "" : " · " + chapter.title);
    }

    /**
     * Called once a chapter fragment is up. Pending chapter state is cleared only if the pending
     * file is the current document by canonical path; a mismatch or an IOException leaves it
     * pending. With nothing pending it simply clears `chapterChanging`.
     */
    void chapterReady() {
        if (pendingBookFile != null) try {
            if (_currentDocument == null || !WorkspaceLibrary.canonical(pendingBookFile).equals(WorkspaceLibrary.canonical(_currentDocument.file))) return;
        } catch (final IOException ignored) {
            return;
        }
        pendingBookFile = null;
        pendingBookLocation = null;
        chapterChanging = false;
    }

    /**
     * Shows the full-screen opening overlay and returns its serial. A repeat call for the same
     * document instance only retitles the existing overlay and returns the same serial. Any older
     * overlay is closed first. The overlay is elevated by 16 dp (48 px at density 3) above the
     * content, and the content is hidden from accessibility while it shows.
     */
    int beginReaderOpen(final Document document, final String title) {
        if (readerOpeningDocument == document && readerOpenOverlay != null) {
            readerOpenOverlay.setTitle(title);
            return readerOpenSerial;
        }
        endReaderOpen(readerOpenSerial);
        readerOpeningDocument = document;
        final int serial = ++readerOpenSerial;
        final ReaderBackgroundStyle style = _appSettings.getActiveReaderDisplaySettings().getBackgroundStyle();
        final ReaderOpenOverlay overlay = new ReaderOpenOverlay(this, style, this::onBackPressed);
        overlay.setTitle(title);
        readerOpenOverlay = overlay;
        setReaderOpenAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
        _readerActivityRoot.addView(overlay, new FrameLayout.LayoutParams(-1, -1));
        overlay.setElevation(getResources().getDisplayMetrics().density * 16);
        updateReaderOpenForeground();
        return serial;
    }

    boolean isReaderOpening() {
        return readerOpenOverlay != null;
    }

    /**
     * Ignored unless the serial is the newest one, so closing a superseded open cannot remove the
     * overlay of a newer one. Resets the draw-confirmation flag and restores accessibility for the
     * content.
     */
    void endReaderOpen(final int serial) {
        if (readerOpenOverlay == null || serial != readerOpenSerial) return;
        readerOpenOverlay.removeCallbacks(readerOpenTimeout);
        readerOpenOverlay.close();
        readerOpenOverlay = null;
        readerOpeningDocument = null;
        readerOpenConfirmingDraw = false;
        setReaderOpenAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_AUTO);
    }

    private void setReaderOpenAccessibility(final int value) {
        findViewById(R.id.reader__placeholder_fragment).setImportantForAccessibility(value);
        _appBar.setImportantForAccessibility(value);
    }

    /**
     * Re-evaluated on resume and pause. The pending timeout is always cancelled and re-armed for a
     * full 30 seconds only when in the foreground and the first draw was already confirmed, so
     * time spent paused never counts toward the timeout.
     */
    private void updateReaderOpenForeground() {
        if (readerOpenOverlay == null) return;
        readerOpenOverlay.removeCallbacks(readerOpenTimeout);
        readerOpenOverlay.setForeground(readerForeground);
        if (readerForeground && readerOpenConfirmingDraw) {
            readerOpenOverlay.postDelayed(readerOpenTimeout, 30_000);
        }
    }

    private boolean readerOpenConfirmingDraw;
    /**
     * Marks that the fragment reached its first draw for this open and starts the 30-second
     * timeout. Stale serials and repeat calls are ignored. When in the background,
     * `updateReaderOpenForeground` arms the timer on resume.
     */
    void confirmReaderOpenDraw(final int serial) {
        if (readerOpenOverlay == null || serial != readerOpenSerial || readerOpenConfirmingDraw) return;
        readerOpenConfirmingDraw = true;
        if (readerForeground) readerOpenOverlay.postDelayed(readerOpenTimeout, 30_000);
    }

    /**
     * Aborts the fragment's open, cancels any chapter change, closes the overlay and offers retry
     * (recreating the activity) or leaving. Cancelling the dialog also leaves.
     */
    private void showReaderOpenTimeout() {
        if (!readerForeground || readerOpenOverlay == null || isFinishing()) return;
        final GsFragmentBase fragment = getCurrentVisibleFragment();
        if (fragment instanceof ReaderFragment) ((ReaderFragment) fragment).abortReaderOpen();
        cancelChapterOpen();
        endReaderOpen(readerOpenSerial);
        new AlertDialog.Builder(this)
                .setMessage(R.string.reader_opening_timeout)
                .setPositiveButton(R.string.reader_render_retry, (d, w) -> recreate())
                .setNegativeButton(R.string.back, (d, w) -> finishReader())
                .setOnCancelListener(d -> finishReader())
                .show();
    }

    /**
     * Bumping `bookGeneration` makes an in-flight load discard its result, and pending state is
     * cleared so it is not replayed from the saved state.
     */
    private void cancelChapterOpen() {
        if (!chapterChanging) return;
        bookGeneration++;
        pendingBookFile = null;
        pendingBookLocation = null;
        chapterChanging = false;
    }

    /**
     * Moves to the neighbouring chapter. Example with chapters [a, b, c]: from b (index 1),
     * direction +1 gives target 2 and opens c at its start (fraction 0.0). From a, direction -1
     * gives -1 and shows the first-chapter notice. Backward moves land at the end of the target
     * chapter (fraction 1.0). A file that is no chapter leaves index -1 and also gets the notice.
     */
    void crossChapter(final int direction) {
        if (readingBook == null || chapterChanging) return;
        final List<BookChapter> chapters = BookChapters.list(readingBook);
        final BookChapter current = BookChapters.forFile(readingBook, _currentDocument.file);
        int index = -1;
        for (int i = 0; i < chapters.size(); i++) {
            if (current != null && chapters.get(i).id.equals(current.id)) index = i;
        }
        final int target = index + direction;
        if (index < 0 || target < 0 || target >= chapters.size()) {
            PaperNotice.makeText(this, direction < 0 ?
                    R.string.book_first_chapter : R.string.book_last_chapter, 0).show();
            return;
        }
        openBookChapter(chapters.get(target), ReaderLocation.destination(direction < 0 ? ReaderLocation.Target.END : ReaderLocation.Target.START, direction < 0 ? 1.0F : 0.0F, -1));
    }

    /**
     * Resolves the chapter path against the book directory and tags the location with the book and
     * chapter ids before opening.
     */
    void openBookChapter(final BookChapter chapter, final ReaderLocation location) {
        if (readingBook == null || chapter == null || chapterChanging) return;
        openBookFile(new File(readingBook.directory, chapter.path), location.inChapter(readingBook.id, chapter.id));
    }

    /**
     * Handles markdown links in book mode and returns false for anything else, so the caller opens
     * it normally. Leaving a chapter for a non-chapter file records the chapter once; further hops
     * keep the first one, and landing on a real chapter clears it. A missing `readingBook` is
     * still reported as handled, with a notice.
     */
    boolean openBookLink(final File file) {
        if (!isBookReading() || !CollectionResourceScanner.isMarkdownDocument(file.getName())) return false;
        if (readingBook == null) {
            PaperNotice.makeText(this, R.string.book_chapter_unavailable, 1).show();
            return true;
        }
        final BookChapter chapter = BookChapters.forFile(readingBook, file);
        if (chapter == null && attachmentReturn == null) attachmentReturn = _currentDocument.file;
        if (chapter != null) attachmentReturn = null;
        openBookFile(file, new ReaderLocation("", "", 0, 0.0F, System.currentTimeMillis())
                .inChapter(readingBook.id, chapter == null ? "" : chapter.id));
        return true;
    }

    /**
     * Shown when a book chapter cannot be opened at launch. Choosing a chapter opens it from the
     * start; cancelling leaves the reader.
     */
    private void showBookChapterChooser() {
        if (readingBook == null) return;
        final RecyclerView list = new RecyclerView(this);
        list.setLayoutManager(new LinearLayoutManager(this));
        final AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.book_chapters).setView(list)
                .setNegativeButton(R.string.cancel, (d, w) -> finishReader())
                .create();
        list.setAdapter(new ChapterNavigationAdapter(readingBook, null, chapter -> {
            dialog.dismiss();
            openBookChapter(chapter, new ReaderLocation("", "", 0, 0.0F, System.currentTimeMillis()));
        }));
        dialog.show();
    }

    /**
     * Loads a chapter off the main thread and swaps fragments when done. An unreadable file only
     * shows retry or table-of-contents and changes no state. Otherwise the pending state is
     * recorded, the overlay shown, and the old fragment's session persisted before loading starts.
     */
    private void openBookFile(final File file, final ReaderLocation location) {
        if (chapterChanging) return;
        if (!file.isFile() || !file.canRead()) {
            new AlertDialog.Builder(this)
                    .setMessage(R.string.book_chapter_unavailable)
                    .setPositiveButton(R.string.book_retry, (dialog, which) -> openBookFile(file, location))
                    .setNegativeButton(R.string.table_of_contents, (dialog, which) -> showTableOfContents())
                    .show();
            return;
        }
        chapterChanging = true;
        pendingBookFile = file;
        pendingBookLocation = location;
        // Captured so both the load result and the later fragment swap can tell whether the open
        // was cancelled or superseded in between.
        final int generation = bookGeneration;
        final Document nextDocument = new Document(new FileDocumentSource(file));
        final int openSerial = beginReaderOpen(nextDocument, readingBook.title + " · " + nextDocument.title);
        final Fragment oldFragment = getSupportFragmentManager().findFragmentById(R.id.reader__placeholder_fragment);
        if (oldFragment instanceof ReaderFragment) ((ReaderFragment) oldFragment).pauseReadingSessionAndPersist();
        // Loading runs on `bookLoader`. RuntimeException and OutOfMemoryError are turned into the
        // retry dialog on the UI thread instead of crashing the worker.
        bookLoader.execute(() -> {
            final String content;
            try {
                content = nextDocument.loadContent(getApplicationContext());
            } catch (final RuntimeException | OutOfMemoryError ignored) {
                runOnUiThread(() -> showBookOpenFailure(generation, openSerial, file, location));
                return;
            }
            runOnUiThread(() -> {
                if (generation != bookGeneration || isFinishing() || isDestroyed()) return;
                if (content == null) {
                    showBookOpenFailure(generation, openSerial, file, location);
                    return;
                }
                final Fragment currentFragment = getSupportFragmentManager().findFragmentById(R.id.reader__placeholder_fragment);
                // Re-checks the generation because `captureCollectionState` may run this later.
                // The intent extras are rewritten so a recreate reopens this chapter. The loaded
                // text is handed over as `preparedBookContent`, so the fragment does not read the
                // file a second time. `continuingBook` is true only across `showFragment`.
                final Runnable replace = () -> {
                    if (generation != bookGeneration || isFinishing() || isDestroyed()) return;
                    if (currentFragment instanceof ReaderFragment) ((ReaderFragment) currentFragment).pauseReadingSessionAndPersist();
                    _currentDocument = nextDocument;
                    chapterDestination = location;
                    getIntent().putExtra(EXTRA_DOCUMENT_SOURCE, _currentDocument.source).putExtra("EXTRA_FILE", file);
                    continuingBook = true;
                    final ReaderFragment next = ReaderFragment.newInstance(_currentDocument, bookDisplayTitle());
                    next.preparedBookContent = content;
                    setDocumentTitle(bookDisplayTitle());
                    showFragment(next);
                    continuingBook = false;
                    bindBannerForCurrentMode();
                };
                if (currentFragment instanceof ReaderFragment) ((ReaderFragment) currentFragment).captureCollectionState(replace);
                else replace.run();
            });
        });
    }

    /**
     * Dropped when stale or when the activity is going away. Otherwise it cancels the chapter
     * change, closes that open's overlay, and offers retry or the table of contents.
     */
    private void showBookOpenFailure(final int generation, final int serial, final File file, final ReaderLocation location) {
        if (generation != bookGeneration || isFinishing() || isDestroyed()) return;
        cancelChapterOpen();
        endReaderOpen(serial);
        new AlertDialog.Builder(this)
                .setMessage(R.string.book_chapter_unavailable)
                .setPositiveButton(R.string.book_retry, (dialog, which) -> openBookFile(file, location))
                .setNegativeButton(R.string.table_of_contents, (dialog, which) -> showTableOfContents())
                .show();
    }

    /**
     * Walks up the file's ancestors, starting at its parent, to the nearest folder holding
     * ".mdviewer-book.json", and opens in paged book mode. When the book's resume chapter is
     * known, it replaces the requested file. Unreadable metadata keeps the requested file. With no
     * marker found the file opens as a plain paged document.
     */
    static void launchBook(final Activity activity, final File file, final String title) {
        final Intent intent = createLaunchIntent(activity, file, title)
                .putExtra(EXTRA_INITIAL_PAGE_MODE, "paged");
        File folder = file;
        while ((folder = folder.getParentFile()) != null) {
            if (!new File(folder, ".mdviewer-book.json").isFile()) continue;
            intent.putExtra("mdviewer.book.directory", folder.getAbsolutePath());
            try {
                final BookChapter chapter = BookChapters.resume(WorkspaceLibrary.read(folder));
                if (chapter != null) {
                    final File resume = new File(folder, chapter.path);
                    intent.putExtra(EXTRA_DOCUMENT_SOURCE, new FileDocumentSource(resume))
                            .putExtra("EXTRA_FILE", resume);
                }
            } catch (final Exception ignored) {
            }
            break;
        }
        activity.startActivity(intent);
    }

    @Override
    protected void onCreate(final @Nullable Bundle savedInstanceState) {
        // Start time for the first-frame measurement taken after `setContentView`.
        final long startedAt = SystemClock.uptimeMillis();
        // `readingBook` is read before `super.onCreate`, so it is already set while the superclass
        // setup runs. Failures leave it null.
        if (getIntent() != null && getIntent().hasExtra("mdviewer.book.directory")) {
            try { readingBook = WorkspaceLibrary.read(new File(getIntent().getStringExtra("mdviewer.book.directory"))); }
            catch (final Exception ignored) {}
        }
        super.onCreate(savedInstanceState);
        _systemThemeChecked = savedInstanceState != null
                && savedInstanceState.getBoolean("reader_system_theme_checked", false);
        restoreReaderFeedSessionState(savedInstanceState);
        if (readingBook != null && savedInstanceState != null) {
            final String value = savedInstanceState.getString("bookAttachmentReturn");
            // A restored attachment-return path is accepted only if it lies inside the book
            // directory.
            if (value != null && WorkspaceLibrary.inside(readingBook.directory, new File(value)))
                attachmentReturn = new File(value);
        }
        // When redirected to the gate, the activity finishes before any layout or fragment setup
        // happens.
        if (redirectToPrivacyConsentIfRequired(getIntent())) return;

        // A share controller retained across a configuration change is reattached to this
        // instance. A fresh book reader instead gets a new controller and restores any share state
        // after the first layout pass.
        if (getLastCustomNonConfigurationInstance() instanceof BookShareController) {
            bookShare = (BookShareController) getLastCustomNonConfigurationInstance();
            bookShare.attach(this);
        } else if (readingBook != null) {
            bookShare = new BookShareController(this);
            getWindow().getDecorView().post(() -> {
                if (!isFinishing() && !isDestroyed()) bookShare.restore(readingBook);
            });
        }

        setContentView(R.layout.activity_reader);
        DiagnosticPerformance.observeFirstFrame(this, startedAt);
        // When ad suppression changes, the banner, the feed ad for the current page and the
        // settings drawer are all rebound.
        AdSuppressionObserver.observe(this, _appSettings, () -> {
            bindBannerForCurrentMode();
            updateReaderFeedAdForCurrentPage();
            updateReaderSettingsDrawer();
        });
        applyReaderStatusBarAppearance();
        _toolbar = findViewById(R.id.toolbar);
        _readerActivityRoot = findViewById(R.id.reader__activity_root);
        // The mode transition's exit callback leaves the reader. `prepare` is posted so it runs
        // once the root view is attached.
        modeTransition = new ReaderModeTransition(_readerActivityRoot, this::finishReader);
        _readerActivityRoot.post(() -> modeTransition.prepare(
            getActiveReaderDisplaySettings().getBackgroundStyle()));
        _appBar = findViewById(R.id.reader__app_bar);
        _appBarBackground = findViewById(R.id.reader__app_bar_background);
        setReaderContentTopInset(true);
        _readingTopControls = findViewById(R.id.reader__reading_top_controls);
        _readingTitleView = findViewById(R.id.reader__reading_title);
        final ImageButton backButton = findViewById(R.id.reader__back_button);
        _titleView = findViewById(R.id.reader__title);

        if (_appSettings.isHideSystemStatusbar()) {
            AndroidBug5497Workaround.assistActivity(this);
        }

        setSupportActionBar(_toolbar);
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(false);
            actionBar.setDisplayShowTitleEnabled(false);
        }

        if (_titleView != null) {
            _titleView.setOnClickListener(v -> handleReaderTitleClick());
        }
        if (_toolbar != null) {
            _toolbar.addOnLayoutChangeListener((v, left, top, right, bottom, oldLeft, oldTop, oldRight, oldBottom) -> updateReaderTitleMaxWidth());
        }
        if (backButton != null) {
            backButton.setOnClickListener(v -> onBackPressed());
        }
        setupReadingTopControls();
        setupReaderSettingsSheet();
        applyReaderChromeAppearance();

        _fragManager = getSupportFragmentManager();
        // A fresh start handles the launch intent. After recreation the restored fragment is
        // adopted, and `ReaderSourcePolicy` decides whether to fall back to relaunching from the
        // intent when that fails.
        if (ReaderSourcePolicy.shouldHandleLaunch(savedInstanceState != null)) {
            handleLaunchingIntent(getIntent());
        } else if (ReaderSourcePolicy.shouldFallbackToLaunch(syncRestoredReaderFragment())) {
            handleLaunchingIntent(getIntent());
        }
        // Replays a chapter change that was interrupted by recreation. Only a file inside the book
        // directory with a parseable location is reopened, after layout. Any parse error skips the
        // replay.
        if (readingBook != null && savedInstanceState != null
                && savedInstanceState.containsKey("pendingBookFile")) try {
            final File file = new File(savedInstanceState.getString("pendingBookFile"));
            final ReaderLocation location = ReaderLocation.fromJson(new JSONObject(
                    savedInstanceState.getString("pendingBookLocation")));
            if (WorkspaceLibrary.inside(readingBook.directory, file) && location != null)
                _readerActivityRoot.post(() -> {
                    if (!isFinishing() && !isDestroyed()) openBookFile(file, location);
                });
        } catch (final Exception ignored) {
        }
    }

    /**
     * Runs pending fragment transactions so the restored fragment can be found, then adopts its
     * document and title. The recents marker is set to the document's stable id, so
     * `onReaderDocumentLoaded` does not record it again. Returns false when no usable reader
     * fragment or document exists.
     */
    private boolean syncRestoredReaderFragment() {
        _fragManager.executePendingTransactions();
        final GsFragmentBase fragment = getCurrentVisibleFragment();
        if (!(fragment instanceof ReaderFragment)) return false;

        final ReaderFragment readerFragment = (ReaderFragment) fragment;
        final Document document = readerFragment.getReaderDocument();
        _currentDocument = document;
        if (_currentDocument == null || _currentDocument.source == null) return false;
        _recentDocumentRecordedId = _currentDocument.source.getStableId();

        final String title = readerFragment.getReaderTitle();
        if (title != null) setDocumentTitle(title);
        supportInvalidateOptionsMenu();
        return true;
    }

    @Override
    protected void onNewIntent(final Intent intent) {
        super.onNewIntent(intent);
        final Fragment oldSystemDialog = getSupportFragmentManager()
                .findFragmentByTag("reader_system_theme");
        if (oldSystemDialog instanceof ReaderSystemThemeDialog) {
            ((ReaderSystemThemeDialog) oldSystemDialog).dismissAllowingStateLoss();
        }
        _systemThemeChecked = false;
        if (bookShare != null) {
            bookShare.destroy();
            bookShare = null;
        }
        AdRewardBottomSheet.endFor(this);
        if (redirectToPrivacyConsentIfRequired(intent)) return;

        setIntent(intent);
        handleLaunchingIntent(intent);
        getWindow().getDecorView().post(this::offerSystemReaderTheme);
    }

    @Override
    protected void onPostResume() {
        // Posted every time the activity resumes. `_systemThemeChecked` makes the check run at
        // most once per launch.
        super.onPostResume();
        getWindow().getDecorView().post(this::offerSystemReaderTheme);
    }

    /**
     * Skipped once checked, when no document is shown, or after the state was saved, since the
     * dialog cannot be shown then. Edit and draft launches are marked as checked without an offer.
     * The flag is set before the decision, so a declined case is not reconsidered. The tag keeps a
     * second dialog from stacking.
     */
    private void offerSystemReaderTheme() {
        if (_systemThemeChecked || isFinishing() || isDestroyed()
                || _currentDocument == null || getSupportFragmentManager().isStateSaved()) return;
        final Intent startIntent = getIntent();
        if (startIntent != null && (
                getIntent().getBooleanExtra(EXTRA_START_IN_EDIT_MODE, false) ||
                getIntent().getBooleanExtra(EXTRA_UNSAVED_DRAFT, false))) {
            _systemThemeChecked = true;
            return;
        }
        final int systemMode = getApplicationContext().getResources()
                .getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK;
        final boolean offer = ReaderSystemThemePolicy.shouldOffer(
                false,
                systemMode, getActiveReaderDisplaySettings().getBackgroundStyle().isNight());
        _systemThemeChecked = true;
        if (!offer) return;
        final String tag = "reader_system_theme";
        if (getSupportFragmentManager().findFragmentByTag(tag) == null) {
            ReaderSystemThemeDialog.create(
                    systemMode == Configuration.UI_MODE_NIGHT_YES, getActiveReaderDisplayProfile())
                    .show(getSupportFragmentManager(), tag);
        }
    }

    /**
     * Ignored if the active profile changed since the dialog was built. Otherwise it switches that
     * profile's background, using the last light background as input to `targetBackground`.
     */
    void applySuggestedReaderTheme(final boolean night, final ReaderDisplayProfile profile) {
        if (profile != getActiveReaderDisplayProfile()) return;
        _appSettings.setReaderDisplayBackground(profile, ReaderSystemThemePolicy.targetBackground(
                night, _appSettings.getReaderLastLightBackground(profile)));
        refreshReaderAfterSettingsChanged();
        updateReaderSettingsDrawer();
    }

    @Override
    protected void onResume() {
        super.onResume();
        readerForeground = true;
        if (modeTransition != null) modeTransition.foreground(true);
        // Called before re-observing the font selection, to pick up a font change made while
        // paused.
        updateReadingFont();
        ReadingFontTasks.get(this).observeSelection(fontObserver);
        updateReaderOpenForeground();
        // Rereads book metadata on every resume. If the revision changed, it reopens the current
        // chapter, or the book's resume chapter when the file is no longer a chapter, at the saved
        // location of the book document. The chapter-removed notice is shown once and then cleared
        // and saved. Any failure keeps the old book state.
        if (readingBook != null) try {
            final WorkspaceLibrary.Book fresh = WorkspaceLibrary.read(readingBook.directory);
            final boolean sameRevision = BookChapters.revision(fresh.metadata)
                    .equals(BookChapters.revision(readingBook.metadata));
            readingBook = fresh;
            if (!sameRevision && _currentDocument != null) {
                final BookChapter current = BookChapters.forFile(fresh, _currentDocument.file);
                final ReaderLocation saved = new ReaderStateStore(this)
                        .getLocation(new FileDocumentSource(fresh.document()).getStableId());
                final BookChapter resume = current == null ? BookChapters.resume(fresh) : current;
                if (resume != null) getWindow().getDecorView().post(() ->
                        openBookChapter(resume, saved == null
                                ? new ReaderLocation("", "", 0, 0.0F, System.currentTimeMillis())
                                : saved));
            }
            if (Boolean.TRUE.equals(WorkspaceMetadata.value(fresh.metadata, "chapterRemovedNotice", false))) {
                PaperNotice.makeText(this, R.string.book_resume_removed, 1).show();
                WorkspaceMetadata.set(fresh.metadata, "chapterRemovedNotice", false);
                WorkspaceLibrary.save(fresh);
            }
        } catch (final Exception ignored) {
        }
        applyReaderStatusBarAppearance();
        applyReaderBrightness();
        bindBannerForCurrentMode();
        updateReaderFeedAdForCurrentPage();
        updateReaderSettingsDrawer();
        applyReaderChromeAppearance();
    }

    @Override
    protected void onPause() {
        // The flag is cleared before `updateReaderOpenForeground`, so the open timeout is
        // cancelled and not re-armed while paused.
        readerForeground = false;
        if (modeTransition != null) modeTransition.foreground(false);
        ReadingFontTasks.get(this).unobserveSelection(fontObserver);
        updateReaderOpenForeground();
        destroyReaderFeedAd();
        super.onPause();
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Font picker results are consumed first. For request code 7340 the book metadata is
        // reloaded and the title and book info refreshed; an "epub" flag in the result starts an
        // EPUB share. Request code 9053 refreshes the fragment's settings.
        if (ReadingFontPickerDialog.onActivityResult(this, requestCode, resultCode, data, false)) return;
        if (requestCode == 7340 && resultCode == Activity.RESULT_OK && readingBook != null) try {
            readingBook = WorkspaceLibrary.read(readingBook.directory);
            final String title = bookDisplayTitle();
            setDocumentTitle(title);
            final GsFragmentBase fragment = getCurrentVisibleFragment();
            if (fragment instanceof ReaderFragment) ((ReaderFragment) fragment).refreshBookInformation(readingBook, title);
            if (data != null && data.getBooleanExtra("epub", false)) {
                if (bookShare == null) bookShare = new BookShareController(this);
                bookShare.start(readingBook, true);
            }
        } catch (final Exception error) {
            PaperNotice.makeText(this, error.getMessage(), 1).show();
        }
        if (requestCode == 9053 && resultCode == Activity.RESULT_OK) {
            final GsFragmentBase fragment = getCurrentVisibleFragment();
            if (fragment instanceof ReaderFragment)
                ((ReaderFragment) fragment).refreshAfterSettingsChanged();
        }
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        // Hands the share controller to the next instance. `onCreate` picks it up through
        // `getLastCustomNonConfigurationInstance`.
        return bookShare;
    }

    @Override
    protected void onDestroy() {
        // Closes the overlay and invalidates in-flight chapter loads before stopping the loader,
        // so no queued result touches a destroyed activity.
        endReaderOpen(readerOpenSerial);
        if (modeTransition != null) modeTransition.close();
        bookGeneration++;
        bookLoader.shutdownNow();
        pendingBookFile = null;
        pendingBookLocation = null;
        if (bookShare != null) {
            // A configuration change only detaches the share controller, since the next instance
            // reattaches it. A real destroy ends it.
            if (isChangingConfigurations()) bookShare.detach();
            else bookShare.destroy();
        }
        // With pending state already nulled, this only clears `chapterChanging`.
        chapterReady();
        dismissReaderStatusBarBackdrop();
        _readerBannerContainer = null;
        stopReaderClosedAdFooterUpdates();
        _bannerAdController.destroy();
        destroyReaderFeedAd();
        _readerFeedContainer = null;
        super.onDestroy();
    }

    @Override
    protected void onSaveInstanceState(@NonNull final Bundle outState) {
        outState.putBoolean("reader_system_theme_checked", _systemThemeChecked);
        outState.putBoolean("zipExportPending", bookShare != null && bookShare.isBusy());
        if (attachmentReturn != null)
            outState.putString("bookAttachmentReturn", attachmentReturn.getAbsolutePath());
        // The pending chapter is saved only when both file and location exist. A location that
        // fails JSON encoding is skipped, and the chapter change is not replayed.
        if (pendingBookFile != null && pendingBookLocation != null) try {
            outState.putString("pendingBookFile", pendingBookFile.getAbsolutePath());
            outState.putString("pendingBookLocation", pendingBookLocation.toJson().toString());
        } catch (final JSONException ignored) {
        }
        outState.putIntegerArrayList(
                "reader_feed_closed_pages", new ArrayList<>(_readerFeedClosedPages));
        outState.putBoolean("reader_feed_has_shown", _readerFeedHasShown);
        outState.putInt("reader_feed_page_turns", _readerFeedPageTurnsSinceLastShow);
        super.onSaveInstanceState(outState);
    }

    /**
     * Sends the intent, re-targeted at this class, through the consent and file-access gate and
     * finishes. Returns false when neither consent nor file access is needed.
     */
    private boolean redirectToPrivacyConsentIfRequired(final Intent originalIntent) {
        final boolean needsConsent = PrivacyConsentGate.requiresConsent(_appSettings);
        final boolean needsExternalFileAccess = shouldUseGateForExternalFileAccess(originalIntent);
        if (!needsConsent && !needsExternalFileAccess) return false;

        OpenIntentDebug.log(this, "reader:redirect-to-startup-gate", originalIntent, MarkorContextUtils.getIntentFile(originalIntent, this));
        final Intent readerIntent = new Intent(originalIntent);
        readerIntent.setClass(this, ReaderActivity.class);
        startActivity(PrivacyConsentGate.createGateIntent(this, readerIntent));
        finish();
        return true;
    }

    /**
     * Resets all book and chapter state and bumps `bookGeneration` before resolving the new
     * source. Any previous overlay, chapter load or attachment return therefore cannot leak into
     * the new document. A typed source wins over the legacy file extra.
     */
    private void handleLaunchingIntent(final Intent intent) {
        endReaderOpen(readerOpenSerial);
        bookGeneration++;
        readingBook = null;
        chapterDestination = null;
        chapterChanging = false;
        attachmentReturn = null;
        pendingBookFile = null;
        pendingBookLocation = null;
        if (intent != null && intent.hasExtra("mdviewer.book.directory")) try {
            readingBook = WorkspaceLibrary.read(new File(intent.getStringExtra("mdviewer.book.directory")));
        } catch (final Exception ignored) {}
        final DocumentSource rawSource = getDocumentSource(intent);
        File rawFile = rawSource == null ? MarkorContextUtils.getIntentFile(intent, this) : rawSource.asFile();
        rememberOpenDebug("reader:received", intent, rawFile);
        // Requests the legacy storage permission with code 9052 and stops.
        // `onRequestPermissionsResult` reruns this method on grant.
        if (shouldRequestReadPermissionForExternalMarkdown(rawFile)) {
            rememberOpenDebug("reader:request-read-permission", intent, rawFile);
            ActivityCompat.requestPermissions(this, IncomingDocumentResolver.getLegacyExternalStoragePermissions(), 9052);
            return;
        }
        // Missing input, or a file that does not exist or is no regular file, ends here. In a book
        // the chapter chrome stays up with retry or the chapter chooser. Otherwise an unsupported
        // message is shown, which finishes the activity.
        if ((rawFile == null && rawSource == null) || (rawFile != null && (!GsFileUtils.exists(rawFile) || !rawFile.isFile()))) {
            rememberOpenDebug("reader:missing-file", intent, rawFile);
            if (readingBook != null) {
                applyDefaultOpenMode(intent);
                setDocumentTitle(readingBook.title);
                setReaderReadingChrome(true, false, false, false);
                new AlertDialog.Builder(this)
                        .setMessage(R.string.book_chapter_unavailable)
                        .setPositiveButton(R.string.book_retry, (dialog, which) -> handleLaunchingIntent(intent))
                        .setNegativeButton(R.string.book_chapters, (dialog, which) -> showBookChapterChooser())
                        .setOnCancelListener(dialog -> finishReader())
                        .show();
                return;
            }
            showNotSupportedMessage();
            return;
        }

        // A readable external markdown file may be copied into the import directory. Only when the
        // copy is a different file does it replace the original in the intent and get the markdown
        // format recorded.
        final File importedImportFile = rawFile == null ? null : IncomingDocumentResolver.copyReadableExternalMarkdownToImportDirectory(this, rawFile);
        final File file = importedImportFile != null && !importedImportFile.equals(rawFile) ? importedImportFile : rawFile;
        if (importedImportFile != null && !importedImportFile.equals(rawFile)) {
            if (intent != null) {
                intent.putExtra("EXTRA_FILE", importedImportFile);
                setIntent(intent);
            }
            _appSettings.setDocumentFormat(importedImportFile.getAbsolutePath(), R.string.action_format_markdown);
            rememberOpenDebug("reader:external-file-imported", intent, importedImportFile);
        }

        // Title comes from the reader-title extra, then the standard title extra, and then, when
        // blank or missing, the document's own title.
        String title = null;
        if (intent != null) {
            title = intent.getStringExtra("EXTRA_READER_TITLE") != null
                    ? intent.getStringExtra("EXTRA_READER_TITLE")
                    : intent.getStringExtra(Intent.EXTRA_TITLE);
        }

        final DocumentSource source = importedImportFile != null && !importedImportFile.equals(rawFile)
                ? new FileDocumentSource(importedImportFile)
                : (rawSource == null ? new FileDocumentSource(file) : rawSource);
        // Legacy Word documents are handed to `LegacyWordOpener`, and no reader fragment is
        // created for them.
        if (WordDocumentType.isDoc(source.getDisplayName(), source.getMimeType())) {
            LegacyWordOpener.open(this, source);
            return;
        }
        _currentDocument = new Document(source);
        if (title == null || title.trim().length() <= 0) {
            title = _currentDocument.title;
        }
        final boolean unsavedDraft = intent != null && intent.getBooleanExtra(EXTRA_UNSAVED_DRAFT, false);
        applyDefaultOpenMode(intent);
        setDocumentTitle(title);
        supportInvalidateOptionsMenu();
        // Books never start in edit mode, whatever the extra says.
        final boolean startInEditMode = !isBookReading() && intent != null
                && intent.getBooleanExtra(EXTRA_START_IN_EDIT_MODE, false);
        showFragment(ReaderFragment.newInstance(_currentDocument, title, startInEditMode, unsavedDraft,
                intent == null ? null : (File) intent.getSerializableExtra(EXTRA_DRAFT_SAVE_DIR)));
        bindBannerForCurrentMode();
    }

    private DocumentSource getDocumentSource(final Intent intent) {
        if (intent == null) return null;
        return (DocumentSource) intent.getSerializableExtra(EXTRA_DOCUMENT_SOURCE);
    }

    /**
     * Books always open paged. Other documents resolve their mode from the default-open setting,
     * the requested mode, the last selected mode and the edit flag, and the result is stored as
     * the current page mode.
     */
    private void applyDefaultOpenMode(final Intent intent) {
        if (isBookReading()) {
            _appSettings.setReaderPageMode("paged");
            applyReaderStatusBarAppearance();
            return;
        }
        final boolean startInEditMode = intent != null && intent.getBooleanExtra(EXTRA_START_IN_EDIT_MODE, false);
        final String initialPageMode = intent == null ? null : intent.getStringExtra(EXTRA_INITIAL_PAGE_MODE);
        final String pageMode = ReaderDefaultOpenMode.resolvePageMode(
                _appSettings.getReaderDefaultOpenMode(),
                initialPageMode,
                _appSettings.getReaderLastSelectedPageMode(),
                startInEditMode
        );
        _appSettings.setReaderPageMode(pageMode);
        applyReaderStatusBarAppearance();
    }

    /**
     * Asks only for external markdown files that the legacy permission can help with, and only
     * while that permission is missing. On SDK 28 and lower it asks even when the file is
     * readable; newer versions ask only when it is not.
     */
    private boolean shouldRequestReadPermissionForExternalMarkdown(final File file) {
        return file != null
                && IncomingDocumentResolver.isExternalMarkdownPath(this, file)
                && IncomingDocumentResolver.canLegacyReadExternalStoragePermissionHelp(file)
                && hasMissingLegacyExternalStoragePermission()
                && (!file.canRead() || Build.VERSION.SDK_INT <= 28);
    }

    /**
     * Sources without a backing file never need the gate, nor does any file once the user turned
     * the gate's file-access prompt down. Otherwise PrivacyConsentGate decides between all-files
     * access and the legacy storage permission.
     */
    private boolean shouldUseGateForExternalFileAccess(final Intent intent) {
        if (_appSettings.hasDismissedFileAccessPermission()) return false;
        if (getDocumentSource(intent) != null && getDocumentSource(intent).asFile() == null) return false;
        final File file = MarkorContextUtils.getIntentFile(intent, this);
        final boolean externalMarkdown = IncomingDocumentResolver.isExternalMarkdownPath(this, file);
        final boolean canRead = file != null && file.canRead();
        final int sdkInt = Build.VERSION.SDK_INT;
        return PrivacyConsentGate.shouldRequestAllFilesAccessPermission(
                externalMarkdown,
                canRead,
                sdkInt,
                hasAllFilesAccess()
        ) || PrivacyConsentGate.shouldRequestFileOpenLegacyStoragePermission(
                IncomingDocumentResolver.getLegacyExternalStoragePermissions(),
                hasMissingLegacyExternalStoragePermission(),
                externalMarkdown,
                IncomingDocumentResolver.canLegacyReadExternalStoragePermissionHelp(file),
                file != null && file.canRead(),
                sdkInt
        );
    }

    /**
     * Before Android R there is no all-files access to grant, so it counts as held.
     */
    private boolean hasAllFilesAccess() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.R || Environment.isExternalStorageManager();
    }

    /**
     * True if any legacy storage permission is not granted; an empty list counts as nothing
     * missing.
     */
    private boolean hasMissingLegacyExternalStoragePermission() {
        final String[] permissions = IncomingDocumentResolver.getLegacyExternalStoragePermissions();
        for (final String permission : permissions) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) return true;
        }
        return false;
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, @NonNull final String[] permissions, @NonNull final int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        // Only the first grant result is checked. A denial logs the stage and shows the
        // unsupported message.
        if (requestCode == 9052) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                handleLaunchingIntent(getIntent());
                return;
            }
            rememberOpenDebug("reader:read-permission-denied", getIntent(), MarkorContextUtils.getIntentFile(getIntent(), this));
            showNotSupportedMessage();
        }
    }

    /**
     * Newlines become `<br/>` because `Html.fromHtml` would otherwise collapse them. Dismissing
     * the dialog finishes the activity.
     */
    private void showNotSupportedMessage() {
        final String msg = getString(R.string.reader_unsupported_message);
        new AlertDialog.Builder(this, R.style.Theme_AppCompat_DayNight_Dialog_Rounded)
                .setMessage(Html.fromHtml(msg.replace("\n", "<br/>")))
                .setPositiveButton(android.R.string.ok, null)
                .setOnDismissListener(dialog -> finish())
                .create().show();
    }

    private void rememberOpenDebug(final String stage, final Intent intent, final File file) {
        final String message = OpenIntentDebug.describe(this, stage, intent, file);
        _lastOpenDebugMessage = message;
        OpenIntentDebug.log(this, stage, intent, file);
    }

    /**
     * Stores the title and refreshes the toolbar. The reading bar shows the book and chapter title
     * in book mode, where it is not clickable and uses 14 sp text. Outside a book it shows a
     * return-to-browse label at 17 sp with a browse icon. Multi-window mode also puts the title on
     * the task.
     */
    public void setDocumentTitle(final String title) {
        _documentTitle = title == null ? "" : title;
        updateReaderToolbarTitle();
        if (_readingTitleView != null) {
            _readingTitleView.setText(isBookReading() ? bookDisplayTitle()
                    : getString(R.string.reader_return_to_browse_mode));
            _readingTitleView.setContentDescription(isBookReading() ? bookDisplayTitle()
                    : getString(R.string.reader_return_to_browse_mode));
            _readingTitleView.setClickable(!isBookReading());
            _readingTitleView.setTextSize(TypedValue.COMPLEX_UNIT_SP, isBookReading() ? 14 : 17);
            if (_readingBackButton != null) {
                _readingBackButton.setImageResource(isBookReading()
                        ? R.drawable.ic_arrow_back_white_24dp : R.drawable.ic_reader_browse_mode_24dp);
                _readingBackButton.setVisibility(View.VISIBLE);
                _readingBackButton.setContentDescription(getString(isBookReading()
                        ? R.string.back : R.string.reader_return_to_browse_mode));
            }
        }
        if (_appSettings.isMultiWindowEnabled()) {
            setTaskDescription(new ActivityManager.TaskDescription(title));
        }
    }

    /**
     * Only a real change redraws, through `setDocumentTitle`, which adds or removes the dirty
     * bullet.
     */
    void setDocumentDirty(final boolean dirty) {
        if (_documentDirty == dirty) return;
        _documentDirty = dirty;
        setDocumentTitle(_documentTitle);
    }

    /**
     * `commitNow` makes the new fragment findable by `getCurrentVisibleFragment` as soon as this
     * returns.
     */
    private GsFragmentBase showFragment(final GsFragmentBase fragment) {
        _fragManager.beginTransaction().replace(R.id.reader__placeholder_fragment, fragment, fragment.getFragmentTag()).commitNow();
        supportInvalidateOptionsMenu();
        return fragment;
    }

    @Override
    View readerAdRoot() {
        final Fragment fragment = getCurrentVisibleFragment();
        return fragment == null ? null : fragment.getView();
    }

    @Override
    boolean continuingFeedSession() {
        return continuingBook;
    }

    @Override
    boolean isCurrentReaderEditMode() {
        final GsFragmentBase fragment = getCurrentVisibleFragment();
        return fragment instanceof ReaderFragment && ((ReaderFragment) fragment).isEditMode();
    }

    private GsFragmentBase getCurrentVisibleFragment() {
        return (GsFragmentBase) getSupportFragmentManager().findFragmentById(R.id.reader__placeholder_fragment);
    }

    void onReaderDocumentChanged(final Document document) {
        if (document == null) return;
        // Outside books, switching to a document with a different stable id counts as a new page
        // for ad grace. Chapter changes never do.
        if (readingBook == null && _currentDocument != null
                && !_currentDocument.source.getStableId().equals(document.source.getStableId())) {
            // Switching to a different document counts as a new page.
            AdGraceStore.refreshPage(this);
        }
        _currentDocument = document;
        // Rewrites the intent to the new document and drops the one-shot launch extras (draft,
        // edit mode, editor mode, draft directory). A recreate or a later relaunch then reopens
        // what is shown, not the original request.
        final Intent intent = getIntent();
        if (intent != null) {
            intent.putExtra(EXTRA_DOCUMENT_SOURCE, document.source);
            if (document.file != null) intent.putExtra("EXTRA_FILE", document.file);
            else intent.removeExtra("EXTRA_FILE");
            intent.putExtra(EXTRA_READER_TITLE, document.title);
            intent.removeExtra(EXTRA_UNSAVED_DRAFT);
            intent.removeExtra(EXTRA_START_IN_EDIT_MODE);
            intent.removeExtra(EXTRA_INITIAL_EDITOR_MODE);
            intent.removeExtra(EXTRA_DRAFT_SAVE_DIR);
            setIntent(intent);
        }
        setDocumentTitle(document.title);
        supportInvalidateOptionsMenu();
    }

    private String _recentDocumentRecordedId;

    /**
     * Adds the document to recents once per stable id. Unsaved drafts are never recorded. A
     * replacement id from `launchReplacingRecent` swaps the old entry and is removed from the
     * intent, so it applies only once.
     */
    void onReaderDocumentLoaded(final Document document) {
        if (document == null || document.source.getStableId().equals(_recentDocumentRecordedId)
                || getIntent().getBooleanExtra(EXTRA_UNSAVED_DRAFT, false)) return;
        final String replacementId = getIntent().getStringExtra(EXTRA_REPLACE_RECENT_STABLE_ID);
        if (replacementId == null)
            _appSettings.addRecentDocument(document.source);
        else {
            _appSettings.replaceRecentDocument(replacementId, document.source);
            new WorkspaceRecentStore(this).removeStableId(replacementId);
            getIntent().removeExtra(EXTRA_REPLACE_RECENT_STABLE_ID);
        }
        _recentDocumentRecordedId = document.source.getStableId();
        new WorkspaceRecentStore(this).opened(document.source);
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        // While the overlay is up, keys skip the fragment's handler and go straight to the default
        // handling.
        return !isReaderOpening() && super.onReceiveKeyPress(getCurrentVisibleFragment(), keyCode, event) || super.onKeyDown(keyCode, event);
    }

    @Override
    public void onBackPressed() {
        if (_settingsBottomSheet != null && _settingsBottomSheet.isShowing()) {
            _settingsBottomSheet.dismiss();
            return;
        }

        final GsFragmentBase fragment = getCurrentVisibleFragment();
        if (fragment != null && fragment.onBackPressed()) return;
        finishReader();
    }

    /**
     * Aborts an open in progress first. In a book with a recorded attachment return, it reopens
     * that chapter instead of leaving: at the book's saved location when it is a chapter,
     * otherwise at the stored reader location, otherwise at the start. The overlay is closed here
     * only on that path, because it continues inside this activity.
     */
    void finishReader() {
        if (isReaderOpening()) {
            final GsFragmentBase fragment = getCurrentVisibleFragment();
            if (fragment instanceof ReaderFragment)
                ((ReaderFragment) fragment).abortReaderOpen();
            cancelChapterOpen();
            if (isBookReading() && attachmentReturn != null)
                endReaderOpen(readerOpenSerial);
        }
        if (isBookReading() && attachmentReturn != null) {
            final File target = attachmentReturn;
            attachmentReturn = null;
            ReaderLocation location = null;
            try {
                final WorkspaceLibrary.Book book = WorkspaceLibrary.read(readingBook.directory);
                location = BookChapters.forFile(book, target) != null
                        ? BookChapters.savedLocation(book, target)
                        : new ReaderStateStore(this).getLocation(new FileDocumentSource(target).getStableId());
            } catch (final Exception ignored) {
            }
            openBookFile(target, location == null
                    ? new ReaderLocation("", "", 0, 0.0F, System.currentTimeMillis()) : location);
            return;
        }
        // Otherwise it persists the session, goes to the browser's recent list when the intent
        // asks for it, or falls back to the default back handling.
        prepareRatingReturn();
        if (shouldReturnToBrowserOnBack()) {
            BrowserActivity.launch(this, "recent");
            finish();
            return;
        }
        super.onBackPressed();
    }

    /**
     * Persists the fragment's reading session before the reader is left and notifies the rating
     * coordinator.
     */
    private void prepareRatingReturn() {
        final GsFragmentBase fragment = getCurrentVisibleFragment();
        if (fragment instanceof ReaderFragment) ((ReaderFragment) fragment).pauseReadingSessionAndPersist();
        RatingInvitationCoordinator.documentClosed(this);
    }

    private boolean shouldReturnToBrowserOnBack() {
        final Intent intent = getIntent();
        return intent != null && intent.getBooleanExtra(EXTRA_RETURN_TO_BROWSER_ON_BACK, false);
    }

    public void showTableOfContents() {
        final GsFragmentBase fragment = getCurrentVisibleFragment();
        if (fragment instanceof ReaderFragment) {
            ((ReaderFragment) fragment).showTableOfContents();
        }
    }

    /**
     * In a book the title opens the table of contents. Otherwise the fragment first gets a chance
     * to return to browse mode, and the table of contents is the fallback.
     */
    private void handleReaderTitleClick() {
        if (isBookReading()) {
            showTableOfContents();
            return;
        }
        final GsFragmentBase fragment = getCurrentVisibleFragment();
        if (fragment instanceof ReaderFragment && ((ReaderFragment) fragment).returnToBrowseMode()) return;
        showTableOfContents();
    }

    /**
     * Starts collecting the current document into the notebook directory only when
     * `ReaderNotebookCollector` allows it for this source and origin.
     */
    void collectCurrentFileIntoNotebook() {
        final DocumentSource source = _currentDocument == null ? null : _currentDocument.source;
        if (!ReaderNotebookCollector.shouldOfferCollection(
                getFilesDir().getParentFile(), _appSettings.getNotebookDirectory(),
                source, hasCollectableExternalOrigin())) return;
        NotebookCollectionCoordinator.start(this, source, _appSettings.getNotebookDirectory());
    }

    @Override
    public void onNotebookCollectionComplete(final DocumentSource source,
                                             final NotebookCollection.Result result) {
        // Copies the reader state from the old stable id to the collected file's id, so the
        // reading position carries over. It then clears the external-origin flag and shows the
        // collected file. The fragment captures its state before the swap when it can.
        final Runnable replace = () -> {
            final Document collected = new Document(new File(GsFileUtils.getPath(result.document)));
            new ReaderStateStore(this).copyDocumentState(
                    source.getStableId(), collected.source.getStableId());
            if (getIntent() != null) getIntent().removeExtra(EXTRA_COLLECTABLE_EXTERNAL_ORIGIN);
            onReaderDocumentChanged(collected);
            showFragment(ReaderFragment.newInstance(collected, collected.title));
        };
        final Fragment old = getSupportFragmentManager().findFragmentById(R.id.reader__placeholder_fragment);
        if (old instanceof ReaderFragment) ((ReaderFragment) old).captureCollectionState(replace);
        else replace.run();
    }

    void addCurrentDocumentToBookshelf() {
        if (_currentDocument == null) return;
        NotebookCollectionCoordinator.startBookshelf(this, _currentDocument.source, _appSettings.getNotebookDirectory());
    }

    boolean shouldOfferCurrentDocumentCollection() {
        return _currentDocument != null && ReaderNotebookCollector.shouldOfferCollection(
                getFilesDir().getParentFile(), _appSettings.getNotebookDirectory(),
                _currentDocument.source, hasCollectableExternalOrigin());
    }

    /**
     * A document counts as collectable when the intent marks it so, or when it is a file outside
     * the notebook directory. Non-file sources without the flag do not count.
     */
    private boolean hasCollectableExternalOrigin() {
        if (getIntent() != null && getIntent().getBooleanExtra(EXTRA_COLLECTABLE_EXTERNAL_ORIGIN, false)) return true;
        final DocumentSource source = _currentDocument == null ? null : _currentDocument.source;
        final File file = source == null ? null : source.asFile();
        return file != null && !ReaderNotebookCollector.isSameOrChild(_appSettings.getNotebookDirectory(), file);
    }

    /**
     * Books stay paged, so toggling is ignored there.
     */
    void toggleReaderReadingMode() {
        if (isBookReading()) return;
        setReaderReadingMode(!ReaderPageMode.isPaged(_appSettings.getReaderPageMode()));
    }

    void exitReaderReadingMode() {
        if (isBookReading() || !ReaderPageMode.isPaged(_appSettings.getReaderPageMode())) return;
        setReaderReadingMode(false);
    }

    /**
     * Clears the activity stack above an existing browser instead of stacking a new one, then
     * finishes.
     */
    void returnToFileBrowser() {
        prepareRatingReturn();
        final Intent intent = new Intent(this, BrowserActivity.class)
                .addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        startActivity(intent);
        finish();
    }

    /**
     * Leaving paged mode is refused in books. With a reader fragment, the switch runs under the
     * mode transition: media documents get 180 seconds instead of 30 and wait for the first
     * picture before switching. The fragment then calls `switchChrome`. Without a fragment the
     * mode is stored directly.
     */
    private void setReaderReadingMode(final boolean paged) {
        if (isBookReading() && !paged) return;
        final String targetMode = paged ? "paged" : "scroll";
        final GsFragmentBase fragment = getCurrentVisibleFragment();
        // Records the current profile and font as seen, so a later `updateReadingFont` does not
        // mistake the mode switch for a font change. It then reapplies all chrome for the new
        // mode.
        final Runnable switchChrome = () -> {
            visibleFontProfile = getActiveReaderDisplayProfile();
            visibleFont = getActiveReaderDisplaySettings().getFontId();
            applyReaderChromeAppearance();
            applyReaderStatusBarAppearance();
            applyReaderBrightness();
            bindBannerForCurrentMode();
            if (_settingsContent != null && _settingsContent.isShown()) {
                updateReaderSettingsDrawer();
            }
            _readerActivityRoot.announceForAccessibility(getString(paged
                    ? R.string.reader_reading_mode_entered : R.string.reader_reading_mode_exited));
            supportInvalidateOptionsMenu();
        };

        if (fragment instanceof ReaderFragment) {
            final ReaderFragment readerFragment = (ReaderFragment) fragment;
            final boolean mediaDocument = readerFragment.hasLargeModeLayout();
            final int anchor = modeTransition.begin(_documentTitle,
                    getActiveReaderDisplaySettings().getBackgroundStyle(), () -> PaperNotice.makeText(this,
                            R.string.reader_mode_switch_timeout, 0).show(), true,
                    mediaDocument ? 180_000L : 30_000L);
            if (mediaDocument) modeTransition.afterFirstPicture(anchor, () -> {
                if (!isFinishing() && readerFragment.isAdded())
                    readerFragment.switchReaderPageMode(targetMode, switchChrome, anchor);
            });
            else readerFragment.switchReaderPageMode(targetMode, switchChrome, anchor);
            return;
        }

        _appSettings.setReaderPageMode(targetMode);
        _appSettings.setReaderLastSelectedPageMode(targetMode);
        switchChrome.run();
    }

    void afterModeAnchor(final int anchor, final Runnable work) {
        modeTransition.afterAnchor(anchor, work);
    }

    void finishModeSwitch(final int anchor, final WebView view) {
        modeTransition.ready(anchor, view);
    }

    /**
     * In a book, the reading back button acts as back. Otherwise it and the reading title leave
     * paged mode. The add-book button forwards to the fragment.
     */
    private void setupReadingTopControls() {
        _readingBackButton = findViewById(R.id.reader__reading_back);
        _readingInfoButton = findViewById(R.id.reader__reading_info);
        _readingBackButton.setOnClickListener(v -> {
            if (isBookReading()) onBackPressed();
            else exitReaderReadingMode();
        });
        _readingTitleView.setOnClickListener(v -> exitReaderReadingMode());
        _readingInfoButton.setOnClickListener(v -> showFileInfo());
        if (isBookReading())
            _readingInfoButton.setContentDescription(getString(R.string.book_information));
        findViewById(R.id.reader__reading_add_book).setOnClickListener(v -> {
            final GsFragmentBase fragment = getCurrentVisibleFragment();
            if (fragment instanceof ReaderFragment) ((ReaderFragment) fragment).requestAddToBookshelf();
        });
    }

    /**
     * Books are forced into reading mode. Example: reading mode, no selection, not immersive: the
     * app bar is gone, the toolbar invisible, the top controls hidden and the status bar hidden.
     * Adding a text selection without input brings the app bar and top controls back and shows the
     * status bar.
     */
    void setReaderReadingChrome(final boolean readingMode, final boolean hasTextSelection,
                                final boolean forceImmersive, final boolean keepAppBarForInput) {
        if (isBookReading() && !readingMode) {
            setReaderReadingChrome(true, hasTextSelection, forceImmersive, keepAppBarForInput);
            return;
        }
        final View prompt = findViewById(R.id.reader__reading_add_book);
        if (prompt != null) {
            // Only offer adding Markdown documents that are not already on the shelf.
            prompt.setVisibility(_currentDocument != null &&
                    CollectionResourceScanner.isMarkdownDocument(_currentDocument.source.getDisplayName()) &&
                    !WorkspaceLibrary.inside(new WorkspaceLibrary(_appSettings.getNotebookDirectory()).shelf(),
                            WorkspaceRecentStore.ownedFile(RecentDocumentEntry.fromDocumentSource(_currentDocument.source)))
                    ? View.VISIBLE : View.GONE);
        }
        setReaderContentTopInset(!readingMode);
        if (_appBar != null) {
            final boolean collapsed = readingMode &&
                    (!hasTextSelection || keepAppBarForInput) && !forceImmersive;
            _appBar.setVisibility(collapsed ? View.GONE : View.VISIBLE);
        }
        if (_toolbar != null) {
            _toolbar.setVisibility(readingMode && !forceImmersive ? View.INVISIBLE : View.VISIBLE);
        }
        if (_readingTopControls != null) {
            _readingTopControls.setVisibility(readingMode && hasTextSelection &&
                    !forceImmersive && !keepAppBarForInput ? View.VISIBLE : View.GONE);
        }
        setReaderStatusBarHidden(readingMode && !hasTextSelection && !forceImmersive);
        applyReaderChromeAppearance();
    }

    /**
     * The user's hide-status-bar setting always hides the bar. The backdrop is drawn only when
     * reading mode asks for hiding, and it is removed in every other case.
     */
    private void setReaderStatusBarHidden(final boolean hidden) {
        final boolean userHidden = _appSettings != null && _appSettings.isHideSystemStatusbar();
        final WindowInsetsControllerCompat controller = new WindowInsetsControllerCompat(getWindow(), getWindow().getDecorView());
        if (userHidden || hidden) {
            controller.hide(WindowInsetsCompat.Type.statusBars());
            if (hidden) showReaderStatusBarBackdrop();
            else dismissReaderStatusBarBackdrop();
            return;
        }
        dismissReaderStatusBarBackdrop();
        controller.show(WindowInsetsCompat.Type.statusBars());
        applyReaderStatusBarAppearance();
    }

    /**
     * Reads the platform "status_bar_height" dimension; when it is absent or zero, no backdrop is
     * shown. The popup is placed at minus that height with clipping off, so it covers the status
     * bar area, and it is not touchable. It is rebuilt after layout each time, replacing any
     * previous one.
     */
    private void showReaderStatusBarBackdrop() {
        // Opaque sheet in the reading background colour behind the hidden status bar area.
        if (!ReaderPageMode.isPaged(_appSettings.getReaderPageMode())) return;
        final View anchor = getWindow().getDecorView();
        anchor.post(() -> {
            if (isFinishing() || isDestroyed()) return;
            dismissReaderStatusBarBackdrop();
            final int id = getResources().getIdentifier(
                    "status_bar_height", "dimen", "android");
            final int height = id > 0 ? getResources().getDimensionPixelSize(id) : 0;
            if (height <= 0) return;
            final View sheet = new View(this);
            sheet.setBackgroundColor(getReaderReadingBackgroundStyle().getBackgroundColor());
            _readerStatusBarBackdrop = new PopupWindow(sheet, -1, height, false);
            _readerStatusBarBackdrop.setBackgroundDrawable(new ColorDrawable(Color.TRANSPARENT));
            _readerStatusBarBackdrop.setTouchable(false);
            _readerStatusBarBackdrop.setClippingEnabled(false);
            _readerStatusBarBackdrop.showAtLocation(anchor,
                    Gravity.TOP | Gravity.START, 0, -height);
        });
    }

    private void dismissReaderStatusBarBackdrop() {
        if (_readerStatusBarBackdrop == null) return;
        _readerStatusBarBackdrop.dismiss();
        _readerStatusBarBackdrop = null;
    }

    /**
     * Keeps the content below the 56 dp app bar when it is visible (154 px at density 2.75) and at
     * zero otherwise. Layout is requested only when the margin changes.
     */
    private void setReaderContentTopInset(final boolean visible) {
        final View fragmentContainer = findViewById(R.id.reader__placeholder_fragment);
        if (fragmentContainer == null || !(fragmentContainer.getLayoutParams() instanceof FrameLayout.LayoutParams)) return;
        final FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) fragmentContainer.getLayoutParams();
        final int topInset = visible ? Math.round(56 * getResources().getDisplayMetrics().density) : 0;
        if (params.topMargin == topInset) return;
        params.topMargin = topInset;
        fragmentContainer.setLayoutParams(params);
    }

    @Override
    public void setToolbarVisible(final boolean visible) {
        if (_appBar != null) {
            _appBar.setVisibility(visible ? View.VISIBLE : View.GONE);
        } else {
            super.setToolbarVisible(visible);
        }
    }

    /**
     * Skipped when the user hides the status bar. Paged mode uses the reading background colour.
     * Before API 23 the primary colour is used, because light status bar icons cannot be requested
     * there.
     */
    private void applyReaderStatusBarAppearance() {
        if (_appSettings == null || _appSettings.isHideSystemStatusbar()) return;
        final int color = ReaderPageMode.isPaged(_appSettings.getReaderPageMode())
                ? getReaderReadingBackgroundStyle().getBackgroundColor()
                : ContextCompat.getColor(this, R.color.primary);
        // A light bar colour asks for the light status bar appearance, which draws dark icons.
        final boolean lightStatusIcons = isLightColor(color);
        getWindow().setStatusBarColor(Build.VERSION.SDK_INT < 23
                ? ContextCompat.getColor(this, R.color.primary) : color);
        if (Build.VERSION.SDK_INT >= 23) {
            new WindowInsetsControllerCompat(getWindow(), getWindow().getDecorView())
                    .setAppearanceLightStatusBars(lightStatusIcons);
        }
    }

    /**
     * Paged mode paints all chrome in the reading background and text colours; scroll mode uses
     * the app palette with white title text. A visible backdrop is rebuilt to pick up the new
     * colour, and the fragment's own chrome and the status bar follow.
     */
    private void applyReaderChromeAppearance() {
        if (_appSettings == null) return;
        final boolean readingMode = ReaderPageMode.isPaged(_appSettings.getReaderPageMode());
        final ReaderBackgroundStyle background = getReaderReadingBackgroundStyle();
        final int appBackground = readingMode ? background.getBackgroundColor()
                : ContextCompat.getColor(this, R.color.app_paper);
        final int topBarBackground = readingMode ? background.getBackgroundColor()
                : ContextCompat.getColor(this, R.color.reader_reading_top_bar);
        final int toolbarBackground = readingMode ? background.getBackgroundColor()
                : ContextCompat.getColor(this, R.color.primary);
        final int contentText = readingMode ? background.getTextColor() : Color.WHITE;

        if (_readerActivityRoot != null) _readerActivityRoot.setBackgroundColor(appBackground);
        if (_appBar != null) _appBar.setBackgroundColor(topBarBackground);
        if (_appBarBackground != null) _appBarBackground.setBackgroundColor(topBarBackground);
        if (_toolbar != null) _toolbar.setBackgroundColor(toolbarBackground);
        if (_titleView != null) _titleView.setTextColor(contentText);
        final ImageView defaultBackButton = findViewById(R.id.reader__back_button);
        if (defaultBackButton != null) defaultBackButton.setColorFilter(contentText);
        if (_readingTopControls != null) _readingTopControls.setBackgroundColor(background.getBackgroundColor());
        if (_readingTitleView != null) _readingTitleView.setTextColor(background.getTextColor());
        final TextView addBook = findViewById(R.id.reader__reading_add_book);
        if (addBook != null) addBook.setTextColor(background.getTextColor());
        if (_readingBackButton != null) _readingBackButton.setColorFilter(background.getTextColor());
        if (_readingInfoButton != null) _readingInfoButton.setColorFilter(background.getTextColor());

        if (readingMode && _readerStatusBarBackdrop != null) {
            dismissReaderStatusBarBackdrop();
            showReaderStatusBarBackdrop();
        }
        applyReaderFixedFooterAppearance();
        if (_fragManager != null) {
            final GsFragmentBase fragment = getCurrentVisibleFragment();
            if (fragment instanceof ReaderFragment)
                ((ReaderFragment) fragment).applyReadingChromeAppearance();
        }
        applyReaderStatusBarAppearance();
    }

    /**
     * Weighted brightness with the 299/587/114 weights, out of 255. White gives 255000/1000 = 255,
     * which is light. Mid grey 128 gives 128, which is below 186 and dark.
     */
    private static boolean isLightColor(final int color) {
        final int luminance = (Color.red(color) * 299 + Color.green(color) * 587 + Color.blue(color) * 114) / 1000;
        return luminance >= 186;
    }

    @Override
    void refreshReaderAfterSettingsChanged() {
        // The feed ad is destroyed before rebinding, so it is rebuilt with the new settings.
        destroyReaderFeedAd();
        bindBannerForCurrentMode();
        applyReaderChromeAppearance();
        final GsFragmentBase fragment = getCurrentVisibleFragment();
        if (fragment instanceof ReaderFragment) {
            ((ReaderFragment) fragment).refreshAfterSettingsChanged();
        }
    }

    public void shareCurrentFile() {
        // DOCX documents from a content URI share the original URI with a read grant. Other
        // documents need an existing file and share it as a stream, with "text/plain" when no MIME
        // type is known. Any failure shows the same notice.
        if (_currentDocument != null && _currentDocument.isDocx() && _currentDocument.source.getContentUri() != null) {
            final Uri uri = Uri.parse(_currentDocument.source.getContentUri());
            final Intent share = new Intent(Intent.ACTION_SEND)
                    .setType("application/vnd.openxmlformats-officedocument.wordprocessingml.document")
                    .putExtra(Intent.EXTRA_STREAM, uri)
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            share.setClipData(ClipData.newRawUri(_currentDocument.source.getDisplayName(), uri));
            try {
                startActivity(Intent.createChooser(share, getString(R.string.word_docx_share_original)));
            } catch (final RuntimeException ignored) {
                PaperNotice.makeText(this, R.string.reader_share_failed_cn, 0).show();
            }
            return;
        }
        if (_currentDocument == null || _currentDocument.file == null || !_currentDocument.file.isFile()
                || !_cu.shareStream(this, _currentDocument.file, GsFileUtils.getMimeType(_currentDocument.file) != null ? GsFileUtils.getMimeType(_currentDocument.file) : "text/plain")) {
            PaperNotice.makeText(this, R.string.reader_share_failed_cn, 0).show();
        }
    }

    /**
     * Books open the book information screen. Other documents show file info unless a backing file
     * has gone missing.
     */
    void showFileInfo() {
        if (isBookReading() && readingBook != null) {
            BookInformationActivity.open(this, false);
            return;
        }
        if (_currentDocument == null || (_currentDocument.file != null && !_currentDocument.file.isFile())) return;
        FileInfoDialog.show(_currentDocument.source, getSupportFragmentManager());
    }

    /**
     * The fragment first handles pending edits through `requestRename` and then opens the dialog.
     * Without a fragment the dialog opens at once.
     */
    public void showRenameDialog() {
        if (_currentDocument == null || _currentDocument.file == null || !_currentDocument.file.isFile()) return;
        final GsFragmentBase fragment = getCurrentVisibleFragment();
        if (fragment instanceof ReaderFragment) {
            ((ReaderFragment) fragment).requestRename(this::showRenameDialogAfterSave);
            return;
        }
        showRenameDialogAfterSave();
    }

    private void showRenameDialogAfterSave() {
        if (_currentDocument == null || _currentDocument.file == null || !_currentDocument.file.isFile()) return;
        final File oldFile = _currentDocument.file;
        WrRenameDialog.newInstance(oldFile, newFile -> {
            if (newFile != null && newFile.isFile()) {
                onDocumentRenamed(oldFile, newFile);
            }
        }).show(getSupportFragmentManager(), "WrRenameDialog");
    }

    /**
     * Records the new file in recents, rewrites the intent to it, and shows a new fragment for it.
     */
    private void onDocumentRenamed(final File oldFile, final File newFile) {
        _appSettings.addRecentFile(newFile);
        _currentDocument = new Document(newFile);
        final String title = _currentDocument.title;
        final Intent intent = getIntent();
        if (intent != null) {
            intent.putExtra("EXTRA_FILE", newFile);
            intent.putExtra(EXTRA_READER_TITLE, title);
            setIntent(intent);
        }
        setDocumentTitle(title);
        supportInvalidateOptionsMenu();
        showFragment(ReaderFragment.newInstance(_currentDocument, title));
        bindBannerForCurrentMode();
    }

    private String getDisplayTitle(final String title) {
        return title == null ? "" : title;
    }

    private void updateReaderToolbarTitle() {
        updateReaderToolbarTitle(isCurrentReaderEditMode());
    }

    @Override
    void updateReaderToolbarTitle(final boolean editMode) {
        if (_titleView == null) return;

        if (editMode) {
            final String backHint = getString(R.string.reader_edit_return_to_browse_mode);
            _titleView.setText(backHint);
            _titleView.setContentDescription(backHint);
            return;
        }

        final String title = getDisplayTitle(_documentTitle);
        _titleView.setText(title + (_documentDirty ? "  \u2022" : ""));
        _titleView.setContentDescription(_documentTitle);
    }

    /**
     * Runs on every toolbar layout. The title may extend to the leftmost visible right-hand
     * control minus an 8 dp gap. Example at density 3: toolbar 1080 px, first visible control at
     * 900, title at 150, so the maximum width is 900 - 150 - 24 = 726. Non-positive results are
     * ignored.
     */
    private void updateReaderTitleMaxWidth() {
        if (_toolbar == null || _titleView == null) return;
        int right = _toolbar.getWidth();
        final int[] rightControlIds = new int[]{
                R.id.action_reader_edit_search_toggle,
                R.id.action_reader_collect_to_notebook,
                R.id.action_search_view,
                R.id.action_reader_reading_mode,
                R.id.action_reader_settings,
                R.id.action_reader_more_drawer
        };
        for (int id : rightControlIds) {
            final View control = _toolbar.findViewById(id);
            if (control == null || control.getVisibility() != View.VISIBLE) continue;
            right = Math.min(right, control.getLeft());
        }
        final int reserveGap = Math.round(8 * getResources().getDisplayMetrics().density);
        final int maxWidth = right - _titleView.getLeft() - reserveGap;
        if (maxWidth > 0 && _titleView.getMaxWidth() != maxWidth) {
            _titleView.setMaxWidth(maxWidth);
        }
    }

    @Override
    protected boolean usesInterfacePalette() {
        return false;
    }
}
