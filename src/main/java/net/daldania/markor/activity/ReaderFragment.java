/*
 * Loads one document off the main thread, converts it to HTML on ReaderRenderQueue and shows it in
 * a WebView that ReaderPaginationController drives; the controller reports back pages, locations,
 * bookmark pulls and chrome requests through the Callback methods. Every background result (load,
 * render, disk write, script call) is posted to the main-thread handler and dropped when the view
 * is gone or a newer generation or request has replaced it. Editing moves the surface between
 * BROWSE, SOURCE_EDIT and FORMATTED_EDIT. Each change to the draft goes through onDraftChanged,
 * which schedules a recovery write. A save runs save, then the formatted editor's flush, then
 * writeDraft on the IO executor, then onDraftWritten back on the main thread. Reading time runs
 * from startReadingSession to pauseReadingSessionAndPersist and is stored under stateId.
 */
package net.daldania.markor.activity;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.webkit.JavascriptInterface;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SearchView;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.lang.ref.WeakReference;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CancellationException;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Future;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.daldania.markor.R;
import net.daldania.markor.diagnostics.DiagnosticWebChromeClient;
import net.daldania.markor.format.FormatRegistry;
import net.daldania.markor.format.TextConverterBase;
import net.daldania.markor.format.binary.ReaderHeifImages;
import net.daldania.markor.format.markdown.MarkdownFontDownloadManager;
import net.daldania.markor.format.markdown.MarkdownFontRegistry;
import net.daldania.markor.format.markdown.MarkdownThemeRegistry;
import net.daldania.markor.format.markdown.MermaidReaderLink;
import net.daldania.markor.format.markdown.ReaderDisplayStylePolicy;
import net.daldania.markor.frontend.PaperNotice;
import net.daldania.markor.frontend.filesearch.SearchOpenTarget;
import net.daldania.markor.frontend.textview.MarkdownPasteEditText;
import net.daldania.markor.git.GitCloudScheduler;
import net.daldania.markor.model.AppSettings;
import net.daldania.markor.model.DocumentMediaTypePolicy;
import net.daldania.markor.model.Document;
import net.daldania.markor.model.FileDocumentSource;
import net.daldania.markor.model.ReaderBackgroundStyle;
import net.daldania.markor.model.ReaderDisplaySettings;
import net.daldania.markor.opener.EditorHandoff;
import net.daldania.markor.opener.RelativeAssetResolver;
import net.daldania.markor.web.DraggableScrollbarWebView;
import net.daldania.opoc.frontend.base.GsFragmentBase;
import net.daldania.opoc.wrapper.GsTextWatcherAdapter;

import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;

/**
 * The reader and editor of one document, shown by ReaderActivity. The text is converted by its
 * format's converter into the WebView, paged or scrolling through ReaderPaginationController. It
 * is edited as source text or in the formatted block editor; the draft lives in a
 * ReaderDraftSession, is kept in ReaderDraftRecoveryStore until saved, and is written back to the
 * document's source on save. Reading position, bookmarks and reading time go to ReaderStateStore.
 */
public class ReaderFragment extends GsFragmentBase implements ReaderPaginationController.Callback {
    /**
     * Argument keys, written by newInstance and read back in onCreate and onContentLoaded.
     */
    private static final String ARG_DOCUMENT = "document";
    private static final String ARG_TITLE = "title";
    private static final String ARG_START_IN_EDIT_MODE = "startInEditMode";
    private static final String ARG_UNSAVED_DRAFT = "unsavedDraft";
    private static final String ARG_DRAFT_SAVE_DIR = "draftSaveDir";
    /**
     * Instance-state keys, written by onSaveInstanceState and read by onCreate and onContentLoaded
     * when the fragment is recreated.
     */
    private static final String STATE_SURFACE = "reader.surface";
    private static final String STATE_SELECTION_START = "reader.selectionStart";
    private static final String STATE_SELECTION_END = "reader.selectionEnd";
    private static final String STATE_DRAFT = "reader.draft";
    private static final String STATE_DRAFT_HASH = "reader.draftHash";
    private static final String STATE_DRAFT_DOCUMENT = "reader.draftDocument";
    private static final String STATE_LOCATION = "reader.location";
    /**
     * Matches only front matter at the very start of the text. The pattern lazily skips lines up
     * to a "title:" line, captures the value without its quotes and then needs a closing "---".
     * For example "---\ntitle: \"Notes\"\n---\n" gives "Notes".
     */
    private static final Pattern YAML_TITLE = Pattern.compile(
            "\\A---\\s*\\n(?:.*\\n)*?title:\\s*[\"']?([^\"'\\n]*)[\"']?\\s*\\n(?:.*\\n)*?---");
    /**
     * Finds the first ATX heading of one to six hashes followed by whitespace, and drops trailing
     * closing hashes. For example "## Plan ##" gives "Plan". A line of seven hashes is no heading,
     * because the pattern is anchored at the line start.
     */
    private static final Pattern FIRST_HEADING = Pattern.compile("(?m)^#{1,6}\\s+(.+?)\\s*#*\\s*$");

    /**
     * Saves, recovery files and state writes run here one after another, so a later write of the
     * same document never overtakes an earlier one.
     */
    private static final ExecutorService IO = Executors.newSingleThreadExecutor(runnable -> {
        // A daemon thread, so the pending IO queue does not keep the Java process alive by itself.
        final Thread thread = new Thread(runnable, "MDViewerReaderIO");
        thread.setDaemon(true);
        return thread;
    });

    /**
     * Replaced when an unsaved draft is saved under a new name (askDraftName), and restored from
     * STATE_DRAFT_DOCUMENT in onCreate after recreation.
     */
    Document _document;
    /**
     * Chapter text the activity already read; used instead of reading the document again.
     */
    String preparedBookContent;
    /**
     * Set only while the formatted editor is open and null otherwise. onReaderRendererLost reads
     * it to tell whether that editor has already lost its view.
     */
    WebView _formattedEditorWebView;
    ReaderFormattedEditorController _formattedEditorController;
    /**
     * A source offset waiting to be applied by the next editor that opens; -1 means none. Both
     * showSourceEditor and showFormattedEditor reset it once they have used it.
     */
    int _pendingSourceSelectionStart = -1;
    int _pendingSourceSelectionEnd = -1;

    /**
     * All results from background threads and from the page bridge arrive through this main-thread
     * handler. onDestroyView clears it, so no late result reaches destroyed views.
     */
    private final Handler _handler = new Handler(Looper.getMainLooper());
    /**
     * One shared Runnable instance, so removeCallbacks can cancel the pending debounced recovery
     * write before a new one is posted.
     */
    private final Runnable _recoveryTask = this::writeRecovery;
    private AppSettings _appSettings;
    private ReaderStateStore _stateStore;
    private String _title;
    /**
     * True while the text has no file yet; writeDraft then asks for a name instead of writing.
     */
    private boolean _unsavedDraft;
    /**
     * Set once a draft has been saved under a new name, so onSaveInstanceState keeps the new
     * document for a recreated fragment.
     */
    private boolean _savedAsNewDocument;
    /**
     * Lets returnToBrowseMode leave the editor after a failed save without trying the write again.
     */
    private boolean _lastSaveFailed;
    private File _draftSaveDir;
    private DraggableScrollbarWebView _webView;
    private ReaderPaginationController _pagination;
    private MarkdownPasteEditText _sourceEditor;
    private FrameLayout _formattedEditorContainer;
    private View _editToolbar;
    private TextView _undoButton, _redoButton, _surfaceToggleButton;
    private final List<TextView> _formatButtons = new ArrayList<>();
    private View _readingControls;
    private TextView _pageIndicator;
    private TextView _bookmarkIndicator;

    private ReaderSurfaceMode _surfaceMode = ReaderSurfaceMode.BROWSE;
    private ReaderDraftSession _draft;
    private boolean _canEdit;
    /**
     * Length of the text that was last saved, used by ReaderInstanceStatePolicy to decide whether
     * a draft fits in the instance state.
     */
    private int _savedTextLength;
    /**
     * Raised while setSourceText changes the editor from code, so the text watcher does not take
     * that change for typing.
     */
    private boolean _ignoreSourceChanges;
    private Future _loadTask, _renderTask;
    /**
     * Incremented by render and abortReaderOpen. A render result is shown only when its generation
     * still equals this value.
     */
    private int _renderGeneration;
    /**
     * _pageLoading is true from showPage until the first onPageFinished, so onPageLoaded runs once
     * per rendered page and never for a message page. _pageShown becomes true once a rendered page
     * has loaded.
     */
    private boolean _pageLoading, _pageShown;
    /**
     * The token from beginReaderOpen, passed back to confirmReaderOpenDraw and endReaderOpen so
     * the activity can match them to this open. _opening stays true until finishOpen runs or the
     * open fails.
     */
    private int _openSerial;
    private boolean _opening;
    /**
     * _restoreLocation is used once by the next onPageLoaded. _lastLocation is the newest position
     * reported by the pagination, tagged with the book chapter when a book is being read.
     */
    private ReaderLocation _restoreLocation;
    private ReaderLocation _lastLocation;
    private SearchOpenTarget _searchTarget;
    private String _lastQuery;
    private List<String> _headings = Collections.emptyList();
    private boolean _mediaDocument;
    private boolean _chromeVisible;
    private boolean _searchOpen;
    /**
     * Number of the newest page-mode switch. Callbacks that carry an older number are ignored.
     */
    private int _modeRequest;
    private int _currentPage = 1, _pageCount = 1;
    private ReaderReadingSession _readingSession;
    /**
     * The reading total already handed to ReadingDurationWriter, so each pause records only the
     * time added since then.
     */
    private long _persistedDurationMs;

    /**
     * Opens the document for reading, not as a draft and with no draft folder.
     */
    public static ReaderFragment newInstance(final Document document, final String title) {
        return newInstance(document, title, false, false, null);
    }

    /**
     * The document and the draft folder travel as Serializable arguments, so the fragment can
     * rebuild itself from its Bundle after recreation.
     */
    public static ReaderFragment newInstance(final Document document, final String title, final boolean startInEditMode,
                                             final boolean unsavedDraft, @Nullable final File draftSaveDir) {
        final ReaderFragment fragment = new ReaderFragment();
        final Bundle args = new Bundle();
        args.putSerializable(ARG_DOCUMENT, document);
        args.putString(ARG_TITLE, title);
        args.putBoolean(ARG_START_IN_EDIT_MODE, startInEditMode);
        args.putBoolean(ARG_UNSAVED_DRAFT, unsavedDraft);
        args.putSerializable(ARG_DRAFT_SAVE_DIR, draftSaveDir);
        fragment.setArguments(args);
        return fragment;
    }

    @Override
    public void onCreate(@Nullable final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setHasOptionsMenu(true);
        final Bundle args = requireArguments();
        _document = (Document) args.getSerializable(ARG_DOCUMENT);
        _title = args.getString(ARG_TITLE);
        _unsavedDraft = args.getBoolean(ARG_UNSAVED_DRAFT, false);
        _draftSaveDir = (File) args.getSerializable(ARG_DRAFT_SAVE_DIR);
        // A draft saved under a new name during an earlier life of this fragment is that document
        // now.
        if (savedInstanceState != null && savedInstanceState.getSerializable(STATE_DRAFT_DOCUMENT) != null) {
            _document = (Document) savedInstanceState.getSerializable(STATE_DRAFT_DOCUMENT);
            _unsavedDraft = false;
            _savedAsNewDocument = true;
        }
        // Created before onCreateView, because setupWebView passes _appSettings to the pagination
        // controller.
        _appSettings = AppSettings.get(requireContext());
        _stateStore = new ReaderStateStore(requireContext());
    }

    @Override
    public View onCreateView(@NonNull final LayoutInflater inflater, @Nullable final ViewGroup container,
                             @Nullable final Bundle savedInstanceState) {
        // The views are looked up first, because setupWebView needs _webView, and setupEditToolbar
        // creates the buttons that onSurfaceChanged later updates.
        final View root = inflater.inflate(R.layout.reader__fragment, container, false);
        _webView = root.findViewById(R.id.reader__webview);
        _sourceEditor = root.findViewById(R.id.reader__source_editor);
        _formattedEditorContainer = root.findViewById(R.id.reader__formatted_editor_container);
        _editToolbar = root.findViewById(R.id.reader__formatted_toolbar);
        _readingControls = root.findViewById(R.id.reader__reading_bottom_controls);
        _pageIndicator = root.findViewById(R.id.reader__page_indicator);
        _bookmarkIndicator = root.findViewById(R.id.reader__reading_bookmark_indicator);
        setupWebView();
        setupSourceEditor();
        setupEditToolbar(root.findViewById(R.id.reader__edit_toolbar_buttons));
        root.findViewById(R.id.reader__reading_toc).setOnClickListener(v -> showTableOfContents());
        root.findViewById(R.id.reader__reading_share).setOnClickListener(v -> shareDocument());
        root.findViewById(R.id.reader__reading_settings).setOnClickListener(v -> {
            if (readerActivity() != null) readerActivity().openReaderSettingsSheet();
        });
        return root;
    }

    @Override
    public void onViewCreated(@NonNull final View view, @Nullable final Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        applyWebViewDisplay();
        applyReadingChromeAppearance();
        final Intent intent = requireActivity().getIntent();
        // The search target is taken only on the first creation, so a recreated reader does not
        // jump back to the hit.
        if (savedInstanceState == null && intent != null) {
            _searchTarget = (SearchOpenTarget) intent.getSerializableExtra(ReaderActivity.EXTRA_SEARCH_TARGET);
        }
        loadDocument(savedInstanceState);
    }

    @Override
    public void onResume() {
        super.onResume();
        GitCloudScheduler.setReaderActive(true);
        // Does nothing while the document is still opening; finishOpen starts the session once the
        // page is on screen.
        startReadingSession();
    }

    @Override
    public void onPause() {
        // Reading time and position are stored first. A dirty draft is then written for recovery
        // at once, and the pending debounced write is cancelled so the draft is not written twice.
        pauseReadingSessionAndPersist();
        GitCloudScheduler.setReaderActive(false);
        if (_draft != null && _draft.isDirty()) {
            _handler.removeCallbacks(_recoveryTask);
            writeRecovery();
        }
        super.onPause();
    }

    @Override
    public void onSaveInstanceState(@NonNull final Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString(STATE_SURFACE, _surfaceMode.name());
        // The position is kept even without restore-position enabled; onContentLoaded prefers it
        // over initialLocation.
        if (_lastLocation != null) outState.putString(STATE_LOCATION, ReaderStateStore.encode(_lastLocation, null));
        // The selection is kept only for source editing; a formatted editor starts again from the
        // reading position.
        if (_surfaceMode == ReaderSurfaceMode.SOURCE_EDIT && _sourceEditor != null) {
            outState.putInt(STATE_SELECTION_START, _sourceEditor.getSelectionStart());
            outState.putInt(STATE_SELECTION_END, _sourceEditor.getSelectionEnd());
        }
        if (_savedAsNewDocument) {
            outState.putSerializable(STATE_DRAFT_DOCUMENT, _document);
        }
        if (_draft == null) return;
        // Closes the current typing span, so the draft text read below includes the latest
        // keystrokes as a finished undo step.
        commitSourceEdit();
        // Small drafts travel in the state itself; larger ones are found again in the recovery
        // store.
        if (ReaderInstanceStatePolicy.inlineDraft(_draft.isDirty(), _draft.getText().length(), _savedTextLength)) {
            outState.putString(STATE_DRAFT, _draft.getText());
            outState.putString(STATE_DRAFT_HASH, _draft.getOriginalHash());
        }
    }

    @Override
    public void onDestroyView() {
        // Pending posts are removed first, so no load, render or bridge result runs against views
        // that are being destroyed. The script interface is removed before the WebView is
        // destroyed.
        _handler.removeCallbacksAndMessages(null);
        ReaderRenderQueue.cancel(_loadTask);
        ReaderRenderQueue.cancel(_renderTask);
        destroyFormattedEditor();
        if (_pagination != null) _pagination.dispose();
        if (_webView != null) {
            _webView.removeJavascriptInterface("MDViewerReader");
            _webView.destroy();
        }
        super.onDestroyView();
    }

    /**
     * The activity of this fragment, or null before it is attached or when hosted elsewhere.
     */
    private ReaderActivity readerActivity() {
        return getActivity() instanceof ReaderActivity ? (ReaderActivity) getActivity() : null;
    }

    Document getReaderDocument() {
        return _document;
    }

    String getReaderTitle() {
        return _title;
    }

    boolean isEditMode() {
        return _surfaceMode.isEditing();
    }

    /**
     * Media documents carry pictures or players, whose layout settles late.
     */
    boolean hasLargeModeLayout() {
        return _mediaDocument;
    }

    /**
     * Relative links and resources resolve inside this folder: the book's folder while reading a
     * book, the notebook for its own files, else the document's folder.
     */
    File getReaderDocumentRoot() {
        final ReaderActivity activity = readerActivity();
        if (activity != null && activity.readingBook != null) return activity.readingBook.directory;
        if (_document == null || _document.file == null) return null;
        final File notebook = _appSettings.getNotebookDirectory();
        // The notebook is the root only when ReaderNotebookCollector.isSameOrChild accepts the
        // notebook and the document's file; otherwise relative paths resolve from the file's own
        // folder.
        return ReaderNotebookCollector.isSameOrChild(notebook, _document.file)
                ? notebook : _document.file.getAbsoluteFile().getParentFile();
    }

    void refreshBookInformation(final WorkspaceLibrary.Book book, final String title) {
        _title = title;
        // The new title is also written into the arguments, so a recreated fragment reads it in
        // onCreate.
        if (getArguments() != null) getArguments().putString(ARG_TITLE, title);
        updatePageIndicator();
    }

    /**
     * Also runs for the WebView that onReaderRendererLost builds anew. File access stays on for
     * local images and fonts, while pages loaded from file URLs may not read other files or other
     * origins.
     */
    private void setupWebView() {
        final WebSettings settings = _webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(true);
        settings.setAllowFileAccess(true);
        settings.setAllowContentAccess(true);
        settings.setAllowFileAccessFromFileURLs(false);
        settings.setAllowUniversalAccessFromFileURLs(false);
        settings.setMediaPlaybackRequiresUserGesture(true);
        // The name "MDViewerReader" must match the one that onDestroyView removes.
        _webView.addJavascriptInterface(new PageBridge(this), "MDViewerReader");
        _webView.setWebChromeClient(new DiagnosticWebChromeClient());
        _webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(final WebView view, final WebResourceRequest request) {
                // A missing request or URL is reported as handled, so the WebView never navigates
                // away from the rendered document.
                return request == null || request.getUrl() == null || onLinkClicked(request.getUrl().toString());
            }

            // The string form is the one older platform versions call; it goes through the same
            // link handling.
            @Override
            public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
                return onLinkClicked(url);
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(final WebView view, final WebResourceRequest request) {
                // Each subresource request goes through pageResource; a null answer lets the
                // WebView load it normally.
                return request == null || request.getUrl() == null ? null : pageResource(request.getUrl().toString());
            }

            @Override
            public void onPageCommitVisible(final WebView view, final String url) {
                // The first draw of the opening page starts the activity's open timeout.
                final ReaderActivity activity = readerActivity();
                if (_opening && activity != null) activity.confirmReaderOpenDraw(_openSerial);
            }

            @Override
            public void onPageFinished(final WebView view, final String url) {
                // onPageFinished can fire for message pages or more than once. Only the first call
                // after showPage runs onPageLoaded.
                if (_pageLoading) {
                    _pageLoading = false;
                    onPageLoaded();
                }
            }

            @Override
            public boolean onRenderProcessGone(final WebView view, final RenderProcessGoneDetail detail) {
                // Only this client's own reader WebView is rebuilt here. Returning true tells the
                // WebView the loss has been handled.
                if (view != _webView) return false;
                onReaderRendererLost();
                return true;
            }
        });
        // Each WebView gets its own pagination controller; after a renderer loss the rebuilt view
        // replaces this one.
        _pagination = new ReaderPaginationController(_webView, _appSettings, this);
    }

    /**
     * Fragment fields are copied into finals before the task is submitted, so the background
     * thread reads none of this fragment's state. The result is posted back and dropped when the
     * fragment has no view by then.
     */
    private void loadDocument(@Nullable final Bundle state) {
        final ReaderActivity activity = readerActivity();
        _opening = true;
        _openSerial = activity == null ? 0 : activity.beginReaderOpen(_document, displayTitle());
        final Context app = requireContext().getApplicationContext();
        final String prepared = preparedBookContent;
        final Document document = _document;
        final File recoveryDir = recoveryDirectory();
        _loadTask = ReaderRenderQueue.submit(() -> {
            final String content = prepared != null ? prepared : readText(app, document);
            // A failed read probe makes the source read-only for editing, through
            // ReaderSourcePolicy.canEdit in onContentLoaded.
            final boolean probeFailed = !ReaderSourcePolicy.probeReadable(() -> document.source.openInputStream(app));
            // Recovery files older than what ReaderDraftRecoveryStore keeps are removed, using the
            // current time, before this document's draft is looked up.
            ReaderDraftRecoveryStore.cleanup(recoveryDir, System.currentTimeMillis());
            // Recovery is loaded only when the content was read; on a failed read the reader shows
            // an error and nothing is restored.
            final ReaderDraftRecoveryStore.Recovery recovery = content == null ? null
                    : ReaderDraftRecoveryStore.load(recoveryDir, document.source.getStableId());
            _handler.post(() -> {
                if (isAdded() && getView() != null) onContentLoaded(content, probeFailed, recovery, state);
            });
        });
    }

    /**
     * Word and media documents are read by their converters from the source; only their text
     * stand-in is loaded here, so a large video is never read into memory.
     */
    private static String readText(final Context context, final Document document) {
        // Playlists are the exception: they use the embed converter but their text is loaded. An
        // empty string, unlike null, still counts as a successful load.
        final TextConverterBase converter = FormatRegistry.getFormat(document.getFormat(), context, document).getConverter();
        if (document.isDocx() || (converter == FormatRegistry.CONVERTER_EMBEDBINARY
                && !DocumentMediaTypePolicy.isPlaylist(document.extension))) {
            return "";
        }
        return document.loadContent(context);
    }

    private void onContentLoaded(final String content, final boolean probeFailed,
                                 final ReaderDraftRecoveryStore.Recovery recovery, @Nullable final Bundle state) {
        final ReaderActivity activity = readerActivity();
        // A null content means the read failed: the open ends and the reader shows a message page
        // instead of a rendered document.
        if (content == null) {
            _opening = false;
            if (activity != null) activity.endReaderOpen(_openSerial);
            showMessagePage(getString(R.string.reader_load_failed));
            return;
        }
        // An unsaved draft can always be edited. A saved document must be writable, must have
        // passed the read probe and must be a text format.
        _canEdit = _unsavedDraft || (ReaderSourcePolicy.canEdit(_document.source.isWritable(), probeFailed) && isTextFormat());
        // An unsaved draft is built from an empty string together with the content, and
        // _savedTextLength below is 0, because nothing of it is on disk yet.
        _draft = _unsavedDraft ? new ReaderDraftSession("", content) : new ReaderDraftSession(content);
        _savedTextLength = _unsavedDraft ? 0 : content.length();
        // The menu was prepared before the draft existed; Edit shows now.
        if (activity != null) activity.supportInvalidateOptionsMenu();
        // The reading session starts from the total already stored under stateId, so time adds up
        // across visits.
        _readingSession = new ReaderReadingSession(_stateStore.getReadingDurationMs(stateId()));
        if (activity != null) activity.onReaderFeedSessionStarted(true);

        // Restore precedence: a draft from the instance state wins; otherwise a recovery record
        // that differs from the loaded text is either reopened at once (same original hash, which
        // forces edit mode) or offered in a dialog (changed hash).
        boolean edit = requireArguments().getBoolean(ARG_START_IN_EDIT_MODE, false);
        ReaderSurfaceMode surface = null;
        if (state != null) {
            surface = ReaderSurfaceMode.valueOf(state.getString(STATE_SURFACE, ReaderSurfaceMode.BROWSE.name()));
            _pendingSourceSelectionStart = state.getInt(STATE_SELECTION_START, -1);
            _pendingSourceSelectionEnd = state.getInt(STATE_SELECTION_END, -1);
        }
        final String inline = state == null ? null : state.getString(STATE_DRAFT);
        if (inline != null) {
            _draft.restore(inline, state.getString(STATE_DRAFT_HASH));
        } else if (recovery != null && !recovery.text.equals(_draft.getText())) {
            if (recovery.originalHash.equals(_draft.getOriginalHash())) {
                // The draft was made on the text that is still saved, so it is simply reopened.
                restoreRecovery(recovery);
                edit = true;
            } else {
                askRestoreChangedRecovery(recovery);
            }
        }
        if (_draft.isDirty() && activity != null) activity.setDocumentDirty(true);
        // A surface saved in the instance state wins over the start flag. Without one, a reader
        // that cannot edit always browses; otherwise the initial-editor extra "source" picks
        // source editing and anything else picks formatted editing.
        if (surface == null) {
            final String initialEditor = activity == null ? null
                    : activity.getIntent().getStringExtra(ReaderActivity.EXTRA_INITIAL_EDITOR_MODE);
            surface = !edit || !_canEdit ? ReaderSurfaceMode.BROWSE
                    : "source".equals(initialEditor) ? ReaderSurfaceMode.SOURCE_EDIT : ReaderSurfaceMode.FORMATTED_EDIT;
        }
        // An editing surface has no page to wait for, so the open finishes at once without
        // rendering.
        if (surface.isEditing() && _canEdit) {
            showEditor(surface == ReaderSurfaceMode.FORMATTED_EDIT, null);
            finishOpen();
        } else {
            // A recreated reader returns to where it was, whatever the restore setting says.
            _restoreLocation = state != null && state.getString(STATE_LOCATION) != null
                    ? ReaderStateStore.decodeLocation(state.getString(STATE_LOCATION)) : initialLocation();
            render();
        }
    }

    private void restoreRecovery(final ReaderDraftRecoveryStore.Recovery recovery) {
        _draft.restore(recovery.text, recovery.originalHash);
        PaperNotice.makeText(requireContext(), R.string.reader_draft_restored, Toast.LENGTH_LONG).show();
    }

    /**
     * The saved file changed since the draft was made, so the user decides which one to keep.
     */
    private void askRestoreChangedRecovery(final ReaderDraftRecoveryStore.Recovery recovery) {
        final File directory = recoveryDirectory();
        final String id = _document.source.getStableId();
        // The directory and id are captured before the dialog opens, so Discard deletes the record
        // of the document that asked. Restore checks that the fragment is still added and still
        // has a draft.
        new AlertDialog.Builder(requireContext(), R.style.Theme_AppCompat_DayNight_Dialog_Rounded)
                .setTitle(R.string.reader_draft_recovery_title)
                .setMessage(R.string.reader_draft_recovery_changed)
                .setPositiveButton(R.string.reader_draft_recovery_restore, (d, w) -> {
                    if (!isAdded() || _draft == null) return;
                    restoreRecovery(recovery);
                    if (readerActivity() != null) readerActivity().setDocumentDirty(true);
                    if (_canEdit) showEditor(false, null);
                })
                .setNegativeButton(R.string.reader_draft_recovery_discard, (d, w) ->
                        IO.execute(() -> ReaderDraftRecoveryStore.delete(directory, id)))
                .show();
    }

    /**
     * Where the document opens: the search hit is applied separately; a chapter opened by the
     * book's navigation goes to its destination; otherwise the saved position, when restoring it
     * is enabled.
     */
    private ReaderLocation initialLocation() {
        final ReaderActivity activity = readerActivity();
        if (activity != null && activity.readingBook != null) {
            if (activity.chapterDestination != null) return activity.chapterDestination;
            return BookChapters.savedLocation(activity.readingBook, _document.file);
        }
        return _appSettings.isReaderRestorePositionEnabled() ? _stateStore.getLocation(stateId()) : null;
    }

    /**
     * The same rule as readText but without the playlist exception, so a playlist can be read but
     * never edited.
     */
    private boolean isTextFormat() {
        final TextConverterBase converter = FormatRegistry.getFormat(_document.getFormat(), requireContext(), _document).getConverter();
        return !_document.isDocx() && converter != FormatRegistry.CONVERTER_EMBEDBINARY;
    }

    /**
     * Converts the current text off the UI thread. Only the newest render is shown.
     */
    private void render() {
        // All strings, resources and settings are read here on the main thread, because the task
        // below runs on a background thread.
        if (_draft == null || getView() == null) return;
        // Any render still running is cancelled and outdated by this generation, so only the
        // newest conversion reaches the page.
        final int generation = ++_renderGeneration;
        final Context context = requireContext();
        final Activity activity = requireActivity();
        final Document document = _document;
        final String text = _draft.getText();
        final ReaderDisplaySettings display = activeDisplaySettings();
        final String language = getResources().getConfiguration().locale.getLanguage();
        final String embedAudio = getString(R.string.reader_embed_load_audio);
        final String embedVideo = getString(R.string.reader_embed_load_video);
        final String embedFrame = getString(R.string.reader_embed_load_frame);
        // The length and density hints describe the job to ReaderRenderQueue; a JSON failure only
        // leaves them out.
        final JSONObject diagnostics = new JSONObject();
        try {
            diagnostics.put("length", text.length()).put("dense", ReaderRenderQueue.hasDenseMarkdown(text));
        } catch (final JSONException ignored) {
        }
        ReaderRenderQueue.cancel(_renderTask);
        _renderTask = ReaderRenderQueue.submit(diagnostics, () -> {
            try {
                final TextConverterBase converter = FormatRegistry.getFormat(document.getFormat(), context, document).getConverter();
                // The steps run in a fixed order: conversion, preparation for file load, Mermaid
                // cards, embedded players, then paragraph flow. Each step takes the previous
                // step's HTML.
                String html = converter.convertMarkupForDocument(document, text, context, false, false, display);
                html = converter.prepareConvertedMarkupForFileLoad(document, activity, html);
                html = MermaidReaderLink.enableCards(html, language);
                html = ReaderEmbeddedContent.prepare(html, false, embedAudio, embedVideo, embedFrame);
                html = ReaderParagraphFlow.prepare(html);
                // The headings feed the table of contents, and the media flag feeds
                // hasLargeModeLayout; both are stored only when this render is still the newest.
                final List<String> headings = new ArrayList<>();
                final org.jsoup.nodes.Document page = Jsoup.parse(html);
                for (final Element heading : page.select("h1,h2,h3,h4,h5,h6")) headings.add(heading.text());
                final boolean media = !page.select("img,video,audio,iframe,.mdviewer-embed-load").isEmpty();
                // The page script is put before the closing head tag, so the pagination has its
                // functions when the page loads.
                final String shown = html.replace("</head>",
                        "<script src='file:///android_asset/reader-page.js'></script></head>");
                _handler.post(() -> {
                    if (generation != _renderGeneration || getView() == null) return;
                    _headings = headings;
                    _mediaDocument = media;
                    showPage(shown);
                });
            } catch (final CancellationException ignored) {
                // A newer render or leaving the reader took over.
            } catch (final RuntimeException | OutOfMemoryError error) {
                _handler.post(() -> {
                    if (generation != _renderGeneration || getView() == null) return;
                    if (_opening && readerActivity() != null) readerActivity().endReaderOpen(_openSerial);
                    _opening = false;
                    showMessagePage(getString(R.string.reader_load_failed));
                });
            }
        });
    }

    private void showPage(final String html) {
        // The pagination learns about the new document and its page mode before the load starts.
        // _pageLoading makes the coming onPageFinished run onPageLoaded.
        _pagination.onDocumentStarted();
        _pagination.setPageModeForReload(_appSettings.getReaderPageMode());
        _pageLoading = true;
        _webView.setVisibility(View.VISIBLE);
        _webView.loadDataWithBaseURL(pageBaseUrl(), html, "text/html", "UTF-8", null);
    }

    /**
     * A message page has no base URL and its text is HTML-escaped. _pageLoading is cleared so its
     * finish never runs onPageLoaded.
     */
    private void showMessagePage(final String message) {
        _pageLoading = false;
        _webView.loadDataWithBaseURL(null, "<html><meta name='viewport' content='width=device-width'>"
                + "<body style='padding:16px'>" + android.text.Html.escapeHtml(message) + "</body></html>",
                "text/html", "UTF-8", null);
    }

    /**
     * Relative links and images resolve against the document's own location.
     */
    private String pageBaseUrl() {
        return _document.file != null ? Uri.fromFile(_document.file.getAbsoluteFile()).toString()
                : _document.source.getContentUri();
    }

    private void onPageLoaded() {
        _pageShown = true;
        // The restore target is taken and cleared before the callback, so a later reload does not
        // return to it again.
        final ReaderLocation restore = _restoreLocation;
        _restoreLocation = null;
        _pagination.onDocumentLoaded(() -> {
            if (!isAdded()) return;
            // A search hit wins over the saved position, and it is used only once.
            if (_searchTarget != null) {
                goToSearchTarget(_searchTarget);
                _searchTarget = null;
            } else if (restore != null) {
                _pagination.restoreLocation(restore, null);
            }
            // The open finishes only after the pagination reports its first frame, so the overlay
            // goes once the page is laid out.
            if (_opening) _pagination.awaitInitialFrame(this::finishOpen);
            applyReadingChrome();
        });
    }

    /**
     * The document is on screen: the opening overlay goes, the activity records the document and
     * reading time starts.
     */
    private void finishOpen() {
        // The guard makes the open finish once, whether it comes through the editor path or the
        // page path.
        if (!_opening) return;
        _opening = false;
        final ReaderActivity activity = readerActivity();
        if (activity != null) {
            activity.endReaderOpen(_openSerial);
            activity.onReaderDocumentLoaded(_document);
            activity.chapterReady();
        }
        startReadingSession();
        applyReadingChrome();
    }

    /**
     * Cancels both tasks and bumps the generation, so a render that is already running posts
     * nothing. The open state is cleared and the WebView stops loading.
     */
    void abortReaderOpen() {
        ReaderRenderQueue.cancel(_loadTask);
        ReaderRenderQueue.cancel(_renderTask);
        _renderGeneration++;
        _opening = false;
        _pageLoading = false;
        if (_webView != null) _webView.stopLoading();
    }

    /**
     * Display and chrome colours update in every mode, and an open formatted editor takes the new
     * theme. Only browsing with a loaded draft renders again, at the same position.
     */
    void refreshAfterSettingsChanged() {
        if (getView() == null) return;
        applyWebViewDisplay();
        applyReadingChromeAppearance();
        if (_formattedEditorController != null) _formattedEditorController.setThemeAssetPath(themeAssetPath());
        if (_draft == null || _surfaceMode.isEditing()) return;
        _pagination.setPageModeForReload(_appSettings.getReaderPageMode());
        _pagination.reloadKeepingLocation(this::render, null);
    }

    /**
     * The font size of the active profile is the page's text zoom, relative to the WebView's
     * default of 16 px.
     */
    private void applyWebViewDisplay() {
        final ReaderDisplaySettings display = activeDisplaySettings();
        // For example a font size of 18 gives round(112.5) = 113 percent text zoom.
        _webView.getSettings().setTextZoom(Math.round(display.getFontSize() * 100f / 16f));
        _webView.setBackgroundColor(display.getBackgroundStyle().getBackgroundColor());
    }

    private ReaderDisplaySettings activeDisplaySettings() {
        final ReaderActivity activity = readerActivity();
        // Inside ReaderActivity the activity's active profile wins; otherwise the app settings
        // give it.
        return activity != null ? activity.getActiveReaderDisplaySettings() : _appSettings.getActiveReaderDisplaySettings();
    }

    private String themeAssetPath() {
        return MarkdownThemeRegistry.getTheme(activeDisplaySettings().getThemeId()).getAssetPath();
    }

    private WebResourceResponse pageResource(final String url) {
        // The checks run in order: legacy website images, HEIF images of the document, HEIF files
        // under the reader root, then the loading rules. The first answer that is not null is
        // returned.
        final WebResourceResponse legacy = LegacyWebsiteImage.intercept(url);
        if (legacy != null) return legacy;
        final Context context = getContext();
        // Without a context the request loads normally.
        if (context == null) return null;
        WebResourceResponse heif = ReaderHeifImages.response(context, _document, url);
        if (heif != null) return heif;
        final File root = getReaderDocumentRoot();
        heif = ReaderHeifImages.embeddedResponse(root, _document.file, url);
        if (heif != null) return heif;
        // Bundled assets, the reading font, web resources and local files inside the document's
        // root load normally; any other local request gets an empty answer.
        if (url.startsWith("file:///android_asset/") || isFontRequest(context, url)
                || !RelativeAssetResolver.isReaderLocalNavigation(url)
                || (_document.file != null && !RelativeAssetResolver.shouldBlockLocalRequest(root, _document.file, url))) {
            return null;
        }
        // An empty answer stops the local request without an error page.
        return new WebResourceResponse("text/plain", "UTF-8", new ByteArrayInputStream(new byte[0]));
    }

    /**
     * A font counts when the font family setting is an absolute path whose file URI equals the
     * URL, or when the active profile's font is downloaded and its file URI equals the URL. Both
     * are exact string comparisons.
     */
    private boolean isFontRequest(final Context context, final String url) {
        final String family = _appSettings.getFontFamily();
        if (family.startsWith("/") && Uri.fromFile(new File(family)).toString().equals(url)) return true;
        final String fontId = activeDisplaySettings().getFontId();
        return MarkdownFontDownloadManager.isDownloaded(context, fontId)
                && Uri.fromFile(MarkdownFontDownloadManager.getDownloadedFontFile(context, fontId)).toString().equals(url);
    }

    /**
     * A renderer that died takes its WebView with it: an editor falls back to source editing, the
     * reading view is built again and shows the document where it was.
     */
    void onReaderRendererLost() {
        if (getView() == null) return;
        // In formatted editing with the editor's WebView already gone, the controller is dropped
        // and source editing takes over. The reading view is left alone.
        if (_surfaceMode == ReaderSurfaceMode.FORMATTED_EDIT && _formattedEditorWebView == null) {
            _formattedEditorController = null;
            fallbackToSourceMode(R.string.reader_formatted_unavailable);
            return;
        }
        if (_webView == null || _webView.getParent() == null) return;
        final ViewGroup parent = (ViewGroup) _webView.getParent();
        // The new WebView takes the old one's place and layout parameters, and keeps its id so
        // lookups by id still find it.
        final int index = parent.indexOfChild(_webView);
        final ViewGroup.LayoutParams params = _webView.getLayoutParams();
        _pagination.onRenderProcessGone();
        parent.removeView(_webView);
        _webView.destroy();
        _webView = new DraggableScrollbarWebView(requireContext());
        _webView.setId(R.id.reader__webview);
        parent.addView(_webView, index, params);
        setupWebView();
        applyWebViewDisplay();
        // The new page returns to the last known position. While editing, nothing renders now; the
        // next showBrowse renders.
        _restoreLocation = _lastLocation;
        _pageShown = false;
        if (!_surfaceMode.isEditing()) render();
    }

    /**
     * Returns true for every navigation, so the page itself is never replaced: web and local
     * links are offered in the link sheet, Mermaid diagrams open in the Mermaid tool, other schemes
     * go to the system.
     */
    private boolean onLinkClicked(final String url) {
        final Activity activity = getActivity();
        if (url == null || activity == null) return true;
        if (url.startsWith(MermaidReaderLink.SCHEME + ":")) {
            // The diagram source is looked up in the current draft text; an empty or missing
            // source opens nothing.
            final String source = MermaidReaderLink.sourceForUrl(_draft == null ? "" : _draft.getText(), url);
            if (source != null && !source.isEmpty()) MermaidToImageActivity.launchPreview(activity, source);
            return true;
        }
        final ReaderLinkAction action = ReaderLinkAction.classify(getReaderDocumentRoot(), _document.file, url);
        if (action.getKind() == ReaderLinkAction.Kind.FALL_THROUGH) {
            final Uri uri = Uri.parse(url);
            // Links that fall through with a scheme other than file go to the system. A missing
            // handler is ignored, and file or scheme-less links are swallowed.
            if (uri.getScheme() != null && !"file".equalsIgnoreCase(uri.getScheme())) {
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, uri));
                } catch (final ActivityNotFoundException ignored) {
                }
            }
            return true;
        }
        ReaderLinkActionBottomSheet.show(activity, action, activeDisplaySettings().getBackgroundStyle(),
                new ReaderLinkActionBottomSheet.Callback() {
                    @Override
                    public void onOpenExternalLink(final String rawUrl) {
                        _cu.openWebpageInExternalBrowser(activity, rawUrl);
                    }

                    @Override
                    public void onCopyExternalLink(final String rawUrl) {
                        final ClipboardManager clipboard = (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
                        if (clipboard != null) {
                            clipboard.setPrimaryClip(ClipData.newPlainText(rawUrl, rawUrl));
                            PaperNotice.makeText(activity, R.string.reader_link_copied, Toast.LENGTH_SHORT).show();
                        }
                    }

                    @Override
                    public void onOpenLocalTarget(final ReaderLinkAction target) {
                        openLocalTarget(target.getLocalTarget());
                    }
                }, null);
        return true;
    }

    /**
     * Markdown files of the book open as its chapters; anything else opens in its own reader.
     */
    private void openLocalTarget(final File file) {
        final ReaderActivity activity = readerActivity();
        if (activity == null || file == null) return;
        // Edits are saved first, so the current document is on disk before the reader moves. A
        // file that openBookLink declines opens in a new reader with the current page mode.
        save(() -> {
            if (!activity.openBookLink(file)) {
                ReaderActivity.launchLinkedDocument(activity, file, _appSettings.getReaderPageMode());
            }
        });
    }

    /**
     * A task box ticked in the page sets the same task in the source, which is saved at once.
     * When the source no longer has that task, the page is rendered again from the source.
     */
    void onTaskCheckboxToggled(final int ordinal, final boolean checked) {
        // Ignored while editing, before a draft exists, or for a read-only document.
        if (_draft == null || _surfaceMode.isEditing() || !_canEdit) return;
        final String text = ReaderTaskCheckboxPolicy.setChecked(_draft.getText(), ordinal, checked);
        // A null text means the source has no task with that ordinal, so the page is rendered
        // again at the same position to match the source.
        if (text == null) {
            _pagination.reloadKeepingLocation(this::render, null);
            return;
        }
        // An unchanged text is neither marked changed nor saved.
        if (text.equals(_draft.getText())) return;
        _draft.replaceAll(text);
        onDraftChanged();
        save(null);
    }

    private void goToSearchTarget(final SearchOpenTarget target) {
        // The pagination answers with the string "true" when the line was found; any other answer
        // shows the notice that the source changed.
        _pagination.goToSearchLine(target, "", found -> {
            if (!"true".equals(found) && getContext() != null) {
                PaperNotice.makeText(getContext(), R.string.search_source_changed, Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Calls from the page's script, which arrive on a background thread.
     */
    private static final class PageBridge {
        /**
         * A weak reference, so the script interface held by the WebView does not keep the fragment
         * alive.
         */
        private final WeakReference<ReaderFragment> _fragment;

        PageBridge(final ReaderFragment fragment) {
            _fragment = new WeakReference<>(fragment);
        }

        @JavascriptInterface
        public void onTaskToggled(final int ordinal, final boolean checked) {
            final ReaderFragment fragment = _fragment.get();
            // The post moves the call from the script's thread onto the main thread.
            if (fragment != null) fragment._handler.post(() -> fragment.onTaskCheckboxToggled(ordinal, checked));
        }
    }

    private void setupSourceEditor() {
        _sourceEditor.addTextChangedListener(GsTextWatcherAdapter.after(s -> {
            // Changes made by setSourceText or while another surface is shown are not taken as
            // typing.
            if (_ignoreSourceChanges || _draft == null || _surfaceMode != ReaderSurfaceMode.SOURCE_EDIT) return;
            _draft.updateFromSource(s.toString());
            onDraftChanged();
        }));
    }

    private void setupEditToolbar(final LinearLayout buttons) {
        addToolbarButton(buttons, R.string.done, v -> returnToBrowseMode());
        addToolbarButton(buttons, R.string.save, v -> save(null));
        _undoButton = addToolbarButton(buttons, R.string.undo, v -> undo());
        _redoButton = addToolbarButton(buttons, R.string.redo, v -> redo());
        _surfaceToggleButton = addToolbarButton(buttons, R.string.reader_edit_source, v -> toggleEditorSurface());
        // The labels line up by index with ReaderEditToolbarFormatter.Action.values();
        // formattedCommand and updateFormattedSelectionState keep the same order. Adding an action
        // without a label throws an index error here.
        final int[] labels = {R.string.reader_edit_task, R.string.reader_edit_bold, R.string.reader_edit_italic,
                R.string.reader_edit_underline, R.string.reader_edit_strikethrough, R.string.reader_edit_ordered_list,
                R.string.reader_edit_unordered_list, R.string.reader_edit_quote, R.string.reader_edit_link,
                R.string.reader_edit_code_block};
        final ReaderEditToolbarFormatter.Action[] actions = ReaderEditToolbarFormatter.Action.values();
        for (int i = 0; i < actions.length; i++) {
            final ReaderEditToolbarFormatter.Action action = actions[i];
            _formatButtons.add(addToolbarButton(buttons, labels[i], v -> applyFormat(action)));
        }
    }

    private TextView addToolbarButton(final LinearLayout parent, final int label, final View.OnClickListener listener) {
        final TextView button = new TextView(parent.getContext());
        // Ten density-independent pixels, for example 20 px at a density of 2.0.
        final int pad = Math.round(10 * getResources().getDisplayMetrics().density);
        button.setPadding(pad, pad, pad, pad);
        button.setTextSize(15f);
        button.setGravity(android.view.Gravity.CENTER);
        // Selected formats (the formatted editor's selection state) show in the accent colour.
        button.setTextColor(new ColorStateList(new int[][]{{android.R.attr.state_selected}, {}},
                new int[]{ContextCompat.getColor(parent.getContext(), R.color.accent),
                        ContextCompat.getColor(parent.getContext(), R.color.primary_text)}));
        button.setText(label);
        button.setOnClickListener(listener);
        parent.addView(button);
        return button;
    }

    /**
     * Opens the editor. Markdown within the formatted editor's limits opens there unless source
     * editing is asked for; the editor starts at the reading position.
     */
    private void showEditor(final boolean preferFormatted, @Nullable final ReaderLocation at) {
        if (_draft == null) return;
        // Reading time stops while editing, and the reading WebView is hidden.
        pauseReadingSessionAndPersist();
        _pagination.setReaderVisible(false);
        _webView.setVisibility(View.GONE);
        _editToolbar.setVisibility(View.VISIBLE);
        // Falls back to source editing when formatted editing is not wanted, not allowed, or its
        // initialization fails.
        if (preferFormatted && canUseFormattedEditor() && showFormattedEditor(at)) {
            _surfaceMode = ReaderSurfaceMode.FORMATTED_EDIT;
        } else {
            // The reading location becomes a source offset only when no selection is already
            // waiting; the offset is floored at 0.
            if (_pendingSourceSelectionStart < 0 && at != null) {
                _pendingSourceSelectionStart = Math.max(0, ReaderEditScrollState.findSourceOffset(_draft.getText(), at));
            }
            showSourceEditor();
        }
        onSurfaceChanged();
    }

    private boolean canUseFormattedEditor() {
        final String text = _draft.getText();
        // Lines counted as newlines plus one: "a\nb" has 2 and an empty text has 1.
        int lines = 1;
        for (int i = 0; i < text.length(); i++) if (text.charAt(i) == '\n') lines++;
        // Without a display name the name is built from the title and the extension.
        final String name = _document.source.getDisplayName() != null ? _document.source.getDisplayName()
                : _document.title + _document.extension;
        return ReaderFormattedEditorController.isSupported() && ReaderFormattedEditPolicy.isMarkdownName(name)
                && ReaderFormattedEditPolicy.isWithinDocumentLimit(text, lines);
    }

    private boolean showFormattedEditor(@Nullable final ReaderLocation at) {
        // Each open builds a new editor WebView; the previous one is destroyed first.
        destroyFormattedEditor();
        _sourceEditor.setVisibility(View.GONE);
        _formattedEditorWebView = new WebView(requireContext());
        _formattedEditorContainer.addView(_formattedEditorWebView, new FrameLayout.LayoutParams(-1, -1));
        _formattedEditorContainer.setVisibility(View.VISIBLE);
        _formattedEditorController = new ReaderFormattedEditorController(requireContext(), _formattedEditorWebView,
                _draft, new ReaderFragmentEditorCallback(this));
        // On a failed initialization the editor is torn down and false tells the caller to use
        // source editing.
        if (!_formattedEditorController.initialize()) {
            destroyFormattedEditor();
            return false;
        }
        _formattedEditorController.setThemeAssetPath(themeAssetPath());
        // A waiting source offset wins over a reading location; otherwise the editor opens at the
        // given location or the last reading position.
        if (_pendingSourceSelectionStart >= 0) {
            _formattedEditorController.showDocumentAtSourceOffset(_pendingSourceSelectionStart);
            _pendingSourceSelectionStart = _pendingSourceSelectionEnd = -1;
        } else {
            _formattedEditorController.showDocumentAtReadingLocation(at != null ? at : _lastLocation);
        }
        _formattedEditorController.focus(null);
        return true;
    }

    private void destroyFormattedEditor() {
        // Only one of the two destroy calls runs: the controller's when a controller exists, else
        // the bare WebView's. The fields are then cleared, so later checks see no editor.
        if (_formattedEditorController != null) _formattedEditorController.destroy();
        else if (_formattedEditorWebView != null) _formattedEditorWebView.destroy();
        _formattedEditorController = null;
        _formattedEditorWebView = null;
        if (_formattedEditorContainer != null) {
            _formattedEditorContainer.removeAllViews();
            _formattedEditorContainer.setVisibility(View.GONE);
        }
    }

    private void showSourceEditor() {
        destroyFormattedEditor();
        _surfaceMode = ReaderSurfaceMode.SOURCE_EDIT;
        setSourceText(_draft.getText());
        final int length = _sourceEditor.length();
        // The waiting selection is clamped to the text. For example, a pending 50..80 on a
        // 60-character text selects 50..60, and an end of -1 leaves a caret at the start.
        if (_pendingSourceSelectionStart >= 0) {
            final int start = Math.min(length, _pendingSourceSelectionStart);
            final int end = Math.min(length, Math.max(start, _pendingSourceSelectionEnd));
            _sourceEditor.setSelection(start, end);
        }
        _pendingSourceSelectionStart = _pendingSourceSelectionEnd = -1;
        _sourceEditor.setVisibility(View.VISIBLE);
        _sourceEditor.requestFocus();
        // Opens a new typing span; commitSourceEdit and endSourceEdit close it as one undo step.
        _draft.beginSourceEdit();
    }

    private void setSourceText(final String text) {
        _ignoreSourceChanges = true;
        // The finally block resets the flag even when setText throws, so typing is not ignored
        // afterwards.
        try {
            _sourceEditor.setText(text);
        } finally {
            _ignoreSourceChanges = false;
        }
    }

    /**
     * Closes the current span of source typing as one undo step.
     */
    private void commitSourceEdit() {
        if (_surfaceMode == ReaderSurfaceMode.SOURCE_EDIT && _draft != null) {
            _draft.endSourceEdit();
            _draft.beginSourceEdit();
        }
    }

    /**
     * The formatted editor hands over its pending input first; the switch is posted, as this may be
     * called from one of that editor's own callbacks.
     */
    void switchToSourceMode() {
        if (_draft == null || getView() == null) return;
        final Runnable show = () -> {
            if (getView() == null || _draft == null) return;
            showSourceEditor();
            onSurfaceChanged();
        };
        if (_formattedEditorController == null) show.run();
        else _formattedEditorController.flush(() -> _handler.post(show));
    }

    void fallbackToSourceMode(final int messageRes) {
        if (getContext() == null) return;
        PaperNotice.makeText(getContext(), messageRes, Toast.LENGTH_LONG).show();
        switchToSourceMode();
    }

    private void toggleEditorSurface() {
        if (_surfaceMode == ReaderSurfaceMode.FORMATTED_EDIT && _formattedEditorController != null) {
            // The formatted editor hands over its pending input before its active offset is read
            // and becomes the source selection.
            _formattedEditorController.flush(() -> {
                final int offset = _formattedEditorController == null ? -1 : _formattedEditorController.getActiveSourceStart();
                _pendingSourceSelectionStart = _pendingSourceSelectionEnd = offset;
                switchToSourceMode();
            });
        } else if (_surfaceMode == ReaderSurfaceMode.SOURCE_EDIT) {
            // The typing span is closed before trying the formatted editor. When that editor is
            // unavailable, the span reopens, the waiting offset is cleared and source editing
            // stays.
            _draft.endSourceEdit();
            _pendingSourceSelectionStart = _sourceEditor.getSelectionStart();
            if (canUseFormattedEditor() && showFormattedEditor(null)) {
                _surfaceMode = ReaderSurfaceMode.FORMATTED_EDIT;
                _sourceEditor.setVisibility(View.GONE);
                onSurfaceChanged();
            } else {
                _draft.beginSourceEdit();
                _pendingSourceSelectionStart = -1;
                _sourceEditor.setVisibility(View.VISIBLE);
                PaperNotice.makeText(requireContext(), R.string.reader_formatted_unavailable, Toast.LENGTH_SHORT).show();
            }
        }
    }

    private void applyFormat(final ReaderEditToolbarFormatter.Action action) {
        if (_surfaceMode == ReaderSurfaceMode.FORMATTED_EDIT && _formattedEditorController != null) {
            // The formatted editor applies the format itself, by command name.
            _formattedEditorController.command(formattedCommand(action));
            return;
        }
        if (_surfaceMode != ReaderSurfaceMode.SOURCE_EDIT) return;
        // The format works on the whole text and the current selection, and becomes its own undo
        // step between closing and reopening the typing span.
        _draft.endSourceEdit();
        final ReaderEditToolbarFormatter.Result result = ReaderEditToolbarFormatter.apply(action,
                _draft.getText(), _sourceEditor.getSelectionStart(), _sourceEditor.getSelectionEnd());
        // Only when replaceAll returns true is the editor text replaced and the caret put at the
        // result's start, clamped to the text length.
        if (_draft.replaceAll(result.text)) {
            setSourceText(result.text);
            _sourceEditor.setSelection(Math.min(result.selectionStart, _sourceEditor.length()));
            onDraftChanged();
        }
        _draft.beginSourceEdit();
    }

    /**
     * The command names the formatted editor page understands.
     */
    private static String formattedCommand(final ReaderEditToolbarFormatter.Action action) {
        switch (action) {
            case CHECKBOX_LIST: return "taskList";
            case BOLD: return "bold";
            case ITALIC: return "italic";
            case UNDERLINE: return "underline";
            case STRIKETHROUGH: return "strikethrough";
            case ORDERED_LIST: return "orderedList";
            case UNORDERED_LIST: return "bulletList";
            case QUOTE: return "quote";
            case LINK: return "link";
            // The code-block action is the last one in the enum and falls to the default.
            default: return "codeBlock";
        }
    }

    private void undo() {
        if (_surfaceMode == ReaderSurfaceMode.FORMATTED_EDIT && _formattedEditorController != null) {
            _formattedEditorController.undo();
        } else if (_surfaceMode == ReaderSurfaceMode.SOURCE_EDIT) {
            // Closing the span first makes the typing since the last step part of the history
            // before undo reads it.
            _draft.endSourceEdit();
            if (_draft.undo()) {
                setSourceText(_draft.getText());
                onDraftChanged();
            }
            _draft.beginSourceEdit();
        }
    }

    private void redo() {
        if (_surfaceMode == ReaderSurfaceMode.FORMATTED_EDIT && _formattedEditorController != null) {
            _formattedEditorController.redo();
        } else if (_surfaceMode == ReaderSurfaceMode.SOURCE_EDIT) {
            // Same span handling as undo, so redo sees the finished history.
            _draft.endSourceEdit();
            if (_draft.redo()) {
                setSourceText(_draft.getText());
                onDraftChanged();
            }
            _draft.beginSourceEdit();
        }
    }

    /**
     * Every change of the draft: the title shows whether it is unsaved, and the draft is kept for
     * recovery a moment after typing stops.
     */
    void onDraftChanged() {
        if (_draft == null) return;
        final ReaderActivity activity = readerActivity();
        if (activity != null) activity.setDocumentDirty(_draft.isDirty());
        // Source editing enables Undo also for a draft that is dirty without history. The
        // formatted editor reports its own history through updateFormattedHistoryState.
        if (_surfaceMode == ReaderSurfaceMode.SOURCE_EDIT) updateHistoryButtons(_draft.canUndo() || _draft.isDirty(), _draft.canRedo());
        // Each change cancels the pending write and posts a new one, so the write happens one
        // second after the last change. For example, changes at 0, 400 and 900 ms give one write
        // at 1900 ms.
        _handler.removeCallbacks(_recoveryTask);
        _handler.postDelayed(_recoveryTask, 1000L);
    }

    private void writeRecovery() {
        if (_draft == null) return;
        final File directory = recoveryDirectory();
        final String id = _document.source.getStableId();
        // Values are read on the main thread. A dirty draft is saved with its original hash; a
        // clean one deletes its record, so a saved document leaves no outdated recovery behind.
        final boolean dirty = _draft.isDirty();
        final String text = _draft.getText();
        final String hash = _draft.getOriginalHash();
        final long now = System.currentTimeMillis();
        IO.execute(() -> {
            try {
                if (dirty) ReaderDraftRecoveryStore.save(directory, id, text, hash, now);
                else ReaderDraftRecoveryStore.delete(directory, id);
            } catch (final IOException ignored) {
                // The draft is still in memory and in the instance state; the next change retries.
            }
        });
    }

    private File recoveryDirectory() {
        // The no-backup files folder, so draft recovery files stay out of backups.
        return new File(requireContext().getApplicationContext().getNoBackupFilesDir(), "reader-drafts");
    }

    void updateFormattedHistoryState(final boolean canUndo, final boolean canRedo) {
        updateHistoryButtons(canUndo, canRedo);
    }

    private void updateHistoryButtons(final boolean canUndo, final boolean canRedo) {
        if (_undoButton == null) return;
        _undoButton.setEnabled(canUndo);
        // Disabled buttons are dimmed to 40 percent opacity.
        _undoButton.setAlpha(canUndo ? 1f : 0.4f);
        _redoButton.setEnabled(canRedo);
        _redoButton.setAlpha(canRedo ? 1f : 0.4f);
    }

    void updateFormattedSelectionState(@Nullable final ReaderFormattedEditorController.SelectionState state) {
        // Flags in toolbar order. Null clears every button. The code button lights for inline code
        // or a pre block.
        final boolean[] active = state == null ? new boolean[_formatButtons.size()] : new boolean[]{
                state.task, state.bold, state.italic, state.underline, state.strike,
                "ol".equals(state.blockType), "ul".equals(state.blockType), "blockquote".equals(state.blockType),
                state.link, state.code || "pre".equals(state.blockType)};
        for (int i = 0; i < _formatButtons.size() && i < active.length; i++) _formatButtons.get(i).setSelected(active[i]);
    }

    void showFormattedLinkDialog(final ReaderFormattedEditorController.LinkRequest request) {
        if (getContext() == null) return;
        final LinearLayout form = new LinearLayout(getContext());
        form.setOrientation(LinearLayout.VERTICAL);
        final int pad = Math.round(20 * getResources().getDisplayMetrics().density);
        form.setPadding(pad, pad / 2, pad, 0);
        final EditText label = new EditText(getContext());
        label.setHint(R.string.reader_link_label);
        label.setText(request.text);
        final EditText href = new EditText(getContext());
        href.setHint(R.string.reader_link_address);
        href.setText(request.href);
        form.addView(label);
        form.addView(href);
        new AlertDialog.Builder(getContext(), R.style.Theme_AppCompat_DayNight_Dialog_Rounded)
                .setTitle(R.string.reader_edit_link)
                .setView(form)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(android.R.string.ok, (d, w) -> {
                    // When the editor has closed meanwhile, nothing happens; a link the editor
                    // rejects shows a notice.
                    if (_formattedEditorController != null && !_formattedEditorController.applyLink(
                            label.getText().toString(), href.getText().toString(), request.isExisting())) {
                        PaperNotice.makeText(requireContext(), R.string.reader_link_invalid, Toast.LENGTH_SHORT).show();
                    }
                })
                .show();
    }

    private void onSurfaceChanged() {
        final boolean editing = _surfaceMode.isEditing();
        // The toggle button names the other editor surface.
        _surfaceToggleButton.setText(_surfaceMode == ReaderSurfaceMode.FORMATTED_EDIT
                ? R.string.reader_edit_source : R.string.reader_edit_formatted);
        // Source editing takes its history from the draft and shows no format state.
        if (_surfaceMode == ReaderSurfaceMode.SOURCE_EDIT) {
            updateHistoryButtons(_draft.canUndo(), _draft.canRedo());
            updateFormattedSelectionState(null);
        }
        if (!editing) hideKeyboard();
        final ReaderActivity activity = readerActivity();
        if (activity != null) {
            activity.bindBannerForCurrentMode();
            activity.invalidateFeedGeometry();
            activity.supportInvalidateOptionsMenu();
        }
        applyReadingChrome();
    }

    /**
     * Leaves editing: pending edits are saved, then the document is shown again where the editor
     * was. Returns false when not editing.
     */
    boolean returnToBrowseMode() {
        if (!_surfaceMode.isEditing()) return false;
        // After a failed save the reader may still leave: the draft stays unsaved and recoverable.
        if (_lastSaveFailed) {
            writeRecovery();
            showBrowse();
        } else {
            save(this::showBrowse);
        }
        return true;
    }

    private void showBrowse() {
        if (getView() == null || !_surfaceMode.isEditing()) return;
        // The editor's current offset becomes the reading location, so reading resumes where
        // editing stopped.
        final int offset = _surfaceMode == ReaderSurfaceMode.FORMATTED_EDIT && _formattedEditorController != null
                ? _formattedEditorController.getActiveSourceStart() : _sourceEditor.getSelectionStart();
        _draft.endSourceEdit();
        destroyFormattedEditor();
        _sourceEditor.setVisibility(View.GONE);
        _editToolbar.setVisibility(View.GONE);
        _surfaceMode = ReaderSurfaceMode.BROWSE;
        _restoreLocation = ReaderEditScrollState.calculateLocation(_draft.getText(), offset);
        render();
        onSurfaceChanged();
        // Called after the mode is BROWSE, since startReadingSession refuses to run while editing.
        startReadingSession();
    }

    private void hideKeyboard() {
        final InputMethodManager input = (InputMethodManager) requireContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        if (input != null && getView() != null) input.hideSoftInputFromWindow(getView().getWindowToken(), 0);
    }

    private void enterEditMode() {
        if (_draft == null) return;
        // A document that cannot be edited offers a search for another editor app instead.
        if (!_canEdit) {
            new AlertDialog.Builder(requireContext(), R.style.Theme_AppCompat_DayNight_Dialog_Rounded)
                    .setMessage(R.string.reader_edit_unavailable)
                    .setNegativeButton(R.string.cancel, null)
                    .setPositiveButton(R.string.reader_edit_find_editor, (d, w) -> EditorHandoff.openStoreSearch(getActivity()))
                    .show();
            return;
        }
        showEditor(true, _lastLocation);
    }

    /**
     * Commits pending editor input, writes the draft when it differs from the saved text and then
     * runs after. A failed write keeps the draft and does not run after.
     */
    private void save(@Nullable final Runnable after) {
        // Without a draft there is nothing to write and after runs at once.
        if (_draft == null) {
            if (after != null) after.run();
            return;
        }
        if (_surfaceMode == ReaderSurfaceMode.FORMATTED_EDIT && _formattedEditorController != null) {
            _formattedEditorController.flush(() -> writeDraft(after));
            return;
        }
        commitSourceEdit();
        writeDraft(after);
    }

    private void writeDraft(@Nullable final Runnable after) {
        // A clean draft needs no write and after runs at once. An unsaved draft needs a name
        // before it can be written.
        if (!_draft.isDirty()) {
            if (after != null) after.run();
            return;
        }
        if (_unsavedDraft) {
            askDraftName(after);
            return;
        }
        final Context app = requireContext().getApplicationContext();
        final Document document = _document;
        final String text = _draft.getText();
        // The revision taken here lets onDraftWritten tell whether typing went on during the
        // write.
        final int revision = _draft.getRevision();
        IO.execute(() -> {
            IOException failure = null;
            try (OutputStream output = document.source.openOutputStream(app)) {
                output.write(text.getBytes(StandardCharsets.UTF_8));
            } catch (final IOException | SecurityException error) {
                failure = error instanceof IOException ? (IOException) error : new IOException(error);
            }
            String journalId = null;
            // Only documents with a content URI are journalled; for a plain file the failure just
            // shows a notice.
            if (failure != null && document.source.getContentUri() != null) {
                journalId = journalExternalDraft(app, document, text);
            }
            final boolean saved = failure == null;
            final boolean journalled = journalId != null;
            _handler.post(() -> onDraftWritten(document, text, revision, saved, journalled, after));
        });
    }

    /**
     * A draft that could not reach an external document is kept with the document's old content,
     * for ExternalSaveRecoveryActivity. Returns the record id, or null when journalling failed too.
     */
    private static String journalExternalDraft(final Context app, final Document document, final String text) {
        try {
            final String original = document.loadContent(app);
            return ExternalSaveRecoveryActivity.journal(app).record(document.source.getContentUri(),
                    document.source.getDisplayName(),
                    (original == null ? "" : original).getBytes(StandardCharsets.UTF_8),
                    text.getBytes(StandardCharsets.UTF_8));
        } catch (final IOException error) {
            return null;
        }
    }

    private void onDraftWritten(final Document document, final String text, final int revision, final boolean saved,
                                final boolean journalled, @Nullable final Runnable after) {
        // Dropped when the fragment is gone or the document was replaced in the meantime.
        if (!isAdded() || _draft == null || document != _document) return;
        _lastSaveFailed = !saved;
        // On failure after does not run, and the draft stays dirty for recovery.
        if (!saved) {
            if (journalled) {
                _cu.showSnackBar(requireActivity(), R.string.reader_save_failed_journal, true,
                        R.string.external_save_recovery,
                        v -> startActivity(new Intent(requireContext(), ExternalSaveRecoveryActivity.class)));
            } else {
                PaperNotice.makeText(requireContext(), R.string.reader_save_failed, Toast.LENGTH_LONG).show();
            }
            return;
        }
        // Typing that went on during the write stays unsaved; the file holds the written text.
        if (_draft.getRevision() == revision) _draft.markSaved();
        else _draft.markSaved(text);
        _savedTextLength = text.length();
        _handler.removeCallbacks(_recoveryTask);
        // Rewrites or deletes the recovery record at once: it is deleted when everything was
        // saved, and kept when typing went on.
        writeRecovery();
        final ReaderActivity activity = readerActivity();
        if (activity != null) activity.setDocumentDirty(_draft.isDirty());
        GitCloudScheduler.scheduleAfterLocalChange(requireContext().getApplicationContext());
        if (after != null) after.run();
    }

    /**
     * An unsaved draft gets a file in its draft folder; the suggested name is the draft's title.
     */
    private void askDraftName(@Nullable final Runnable after) {
        final File directory = _draftSaveDir != null ? _draftSaveDir : _appSettings.getNotebookDirectory();
        final EditText name = new EditText(requireContext());
        // The suggested name comes from the front-matter title or the first heading; when both are
        // empty, a default name for the folder is used.
        final String title = ReaderTitlePolicy.chooseDisplayTitle(yamlTitle(_draft.getText()), firstHeading(_draft.getText()));
        name.setText(title.isEmpty() ? ReaderEditState.defaultDraftSaveName(directory) : title);
        new AlertDialog.Builder(requireContext(), R.style.Theme_AppCompat_DayNight_Dialog_Rounded)
                .setTitle(R.string.save)
                .setView(name)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.save, (d, w) -> {
                    final File file = new File(directory, ReaderEditState.normalizeSaveName(name.getText().toString()));
                    // An existing name is refused, so no file is overwritten; the dialog closes
                    // and the draft stays unsaved.
                    if (file.exists()) {
                        PaperNotice.makeText(requireContext(), R.string.reader_save_name_exists, Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (!directory.isDirectory() && !directory.mkdirs()) {
                        PaperNotice.makeText(requireContext(), R.string.reader_save_failed, Toast.LENGTH_LONG).show();
                        return;
                    }
                    final String draftId = _document.source.getStableId();
                    // The draft's reading state moves to its new file.
                    final String fileId = new FileDocumentSource(file).getStableId();
                    _stateStore.copyDocumentState(draftId, fileId);
                    _stateStore.removeDocumentState(draftId);
                    final File drafts = recoveryDirectory();
                    IO.execute(() -> ReaderDraftRecoveryStore.delete(drafts, draftId));
                    // The document is replaced before writeDraft runs again, so that write goes to
                    // the new file and onDraftWritten matches it.
                    _document = new Document(new FileDocumentSource(file));
                    _unsavedDraft = false;
                    _savedAsNewDocument = true;
                    _title = _document.title;
                    if (readerActivity() != null) readerActivity().onReaderDocumentChanged(_document);
                    writeDraft(after);
                })
                .show();
    }

    /**
     * Windows line endings are made plain first, so the pattern's newlines match. Returns null
     * without front matter or title.
     */
    static String yamlTitle(final String text) {
        final Matcher matcher = YAML_TITLE.matcher(text.replace("\r\n", "\n"));
        return matcher.find() ? matcher.group(1) : null;
    }

    /**
     * Returns null when the text has no heading.
     */
    static String firstHeading(final String text) {
        final Matcher matcher = FIRST_HEADING.matcher(text);
        return matcher.find() ? matcher.group(1) : null;
    }

    void requestRename(final Runnable afterSave) {
        // The rename callback runs only after a successful save, or at once when there is nothing
        // to save.
        save(afterSave);
    }

    void requestAddToBookshelf() {
        save(() -> {
            if (readerActivity() != null) readerActivity().addCurrentDocumentToBookshelf();
        });
    }

    /**
     * Before the activity swaps documents, pending edits are saved (or journalled for recovery
     * when saving fails) and the reading position is recorded; replace runs exactly once.
     */
    void captureCollectionState(final Runnable replace) {
        // The flag makes replace run once, whether the page answers first or the 1500 ms timer
        // does. Pausing the reading session also runs inside it.
        final boolean[] done = {false};
        final Runnable once = () -> {
            if (done[0]) return;
            done[0] = true;
            pauseReadingSessionAndPersist();
            replace.run();
        };
        // A dirty draft is written for recovery right away, so it survives the swap even if the
        // save fails.
        if (_draft != null && _draft.isDirty()) {
            _handler.removeCallbacks(_recoveryTask);
            commitSourceEdit();
            writeRecovery();
        }
        if (_pageShown && !_surfaceMode.isEditing()) {
            _pagination.captureBeforeCollection(once);
            // The page may never answer, e.g. while its renderer restarts.
            _handler.postDelayed(once, 1500L);
        } else {
            once.run();
        }
    }

    /**
     * Book chapters keep their state with the book's document, so the book resumes there.
     */
    private String stateId() {
        final ReaderActivity activity = readerActivity();
        if (activity != null && activity.readingBook != null) {
            return new FileDocumentSource(activity.readingBook.document()).getStableId();
        }
        return _document.source.getStableId();
    }

    private ReaderLocation inBook(final ReaderLocation location) {
        final ReaderActivity activity = readerActivity();
        if (location == null || activity == null || activity.readingBook == null) return location;
        final BookChapter chapter = BookChapters.forFile(activity.readingBook, _document.file);
        // The location is tagged with the book and chapter ids; outside a book, or for a file that
        // is no chapter, it is returned unchanged.
        return chapter == null ? location : location.inChapter(activity.readingBook.id, chapter.id);
    }

    private void startReadingSession() {
        // Runs only when resumed, opened, browsing and not already counting.
        if (_readingSession == null || !isResumed() || _opening || _surfaceMode.isEditing() || _readingSession.isRunning()) return;
        final long now = SystemClock.elapsedRealtime();
        // The start value is the total stored under stateId. The shared ContinuousReadingSession
        // also starts; RatingInvitationCoordinator reads its duration when a document closes.
        _persistedDurationMs = _readingSession.start(now, _stateStore.getReadingDurationMs(stateId()));
        ContinuousReadingSession.INSTANCE.start(now);
    }

    /**
     * Stops counting reading time and stores it with the last reading position.
     */
    void pauseReadingSessionAndPersist() {
        // The position is stored even when reading time is not running.
        persistLocation();
        if (_readingSession == null || !_readingSession.isRunning() || getContext() == null) return;
        final long now = SystemClock.elapsedRealtime();
        final long total = _readingSession.pause(now);
        ContinuousReadingSession.INSTANCE.pause(now);
        // Only the new time is handed to the writer. For example, with 60000 ms already persisted
        // and a total of 90000 ms, the delta is 30000 and the persisted total becomes 90000.
        final long delta = total - _persistedDurationMs;
        _persistedDurationMs = total;
        ReadingDurationWriter.enqueue(new ReadingStatisticsStore(requireContext().getApplicationContext()),
                _stateStore, stateId(), System.currentTimeMillis(), delta, total);
    }

    private void persistLocation() {
        final ReaderLocation location = _lastLocation;
        if (location == null || _stateStore == null) return;
        final String id = stateId();
        // The write runs on the IO executor after any earlier writes.
        IO.execute(() -> _stateStore.setLocation(id, location));
    }

    @Override
    public void onPageStateChanged(final int currentPage, final int pageCount) {
        _currentPage = currentPage;
        _pageCount = pageCount;
        updatePageIndicator();
        final ReaderActivity activity = readerActivity();
        if (activity != null) activity.onReaderPageStateChanged(currentPage, pageCount);
    }

    @Override
    public void onLocationChanged(final ReaderLocation location, final int currentPage, final int pageCount) {
        // Each reported position is kept and stored, so a crash loses at most the last move.
        _lastLocation = inBook(location);
        persistLocation();
    }

    @Override
    public void onPaginationUnavailable() {
        if (getContext() != null) PaperNotice.makeText(getContext(), R.string.reader_pagination_unavailable, Toast.LENGTH_LONG).show();
        applyReadingChrome();
    }

    @Override
    public void onReaderInteraction() {
        startReadingSession();
    }

    @Override
    public void onReaderPageTurned() {
        final ReaderActivity activity = readerActivity();
        if (activity != null) activity.onReaderPageTurned();
    }

    @Override
    public void onChapterBoundary(final int direction) {
        final ReaderActivity activity = readerActivity();
        if (activity != null && activity.isBookReading()) activity.crossChapter(direction);
    }

    @Override
    public void onReaderChromeVisibilityRequested(final boolean visible, final int request) {
        // The chrome state changes only after the pagination has kept the reading progress.
        _pagination.setReadingChromeVisibleKeepingProgress(visible, request, () -> {
            _chromeVisible = visible;
            applyReadingChrome();
        });
    }

    @Override
    public void onBookmarkGesture(final ReaderLocation location, final int currentPage, final int pageCount) {
        final String id = stateId();
        final ReaderLocation target = inBook(location);
        final ArrayList<ReaderBookmark> bookmarks = _stateStore.getBookmarks(id);
        // The gesture toggles: a bookmark at the current position is removed, otherwise one is
        // added there.
        final int index = ReaderBookmarkPolicy.findCurrentBookmark(bookmarks, target, pageCount);
        if (index >= 0) bookmarks.remove(index);
        else bookmarks.add(ReaderBookmark.create(target));
        _stateStore.setBookmarks(id, bookmarks);
        PaperNotice.makeText(requireContext(), index >= 0 ? R.string.reader_bookmark_removed
                : R.string.reader_bookmark_added, Toast.LENGTH_SHORT).show();
    }

    @Override
    public boolean isBookmarkGestureEnabled() {
        // Only while browsing a page that has loaded.
        return !_surfaceMode.isEditing() && _pageShown;
    }

    @Override
    public boolean isReaderOneHandedModeEnabled() {
        return _appSettings.isReaderOneHandedModeEnabled();
    }

    @Override
    public void onBookmarkPullChanged(final float distance, final boolean active, final boolean ready) {
        _bookmarkIndicator.setVisibility(active ? View.VISIBLE : View.GONE);
        // The indicator moves half the pull distance, capped at 120 dp. For example, with a
        // density of 2 and a pull of 300 px it moves 150 px.
        _bookmarkIndicator.setTranslationY(Math.min(distance / 2f, 120 * getResources().getDisplayMetrics().density));
        _bookmarkIndicator.setText(ready ? R.string.reader_bookmark_release : R.string.reader_bookmark_pull);
        // Draws at full opacity when ReaderBookmarkPolicy.shouldShowFilledPullIcon accepts the
        // ready state, else at 60 percent.
        _bookmarkIndicator.setAlpha(ReaderBookmarkPolicy.shouldShowFilledPullIcon(false, ready) ? 1f : 0.6f);
    }

    @Override
    public void onReaderFeedCandidatesChanged(final List<ReaderFeedAdCandidate> candidates, final int layoutGeneration) {
        final ReaderActivity activity = readerActivity();
        if (activity != null) activity.onReaderFeedCandidatesChanged(candidates, layoutGeneration);
    }

    private boolean isPagedReading() {
        return ReaderPageMode.isPaged(_appSettings.getReaderPageMode()) && !_surfaceMode.isEditing();
    }

    /**
     * Paged reading hides the app bar until the reader taps for the controls; the search field
     * keeps it while open. Editing and scrolling show the normal bar.
     */
    private void applyReadingChrome() {
        if (getView() == null) return;
        final boolean paged = isPagedReading();
        _pagination.setReadingChromeVisible(_chromeVisible);
        _readingControls.setVisibility(paged && _chromeVisible ? View.VISIBLE : View.GONE);
        _pageIndicator.setVisibility(paged && _pageShown ? View.VISIBLE : View.GONE);
        final ReaderActivity activity = readerActivity();
        if (activity != null) activity.setReaderReadingChrome(paged, _chromeVisible, false, _searchOpen);
    }

    void applyReadingChromeAppearance() {
        if (getView() == null) return;
        // The reading controls always take the READING profile's colours, whatever profile is
        // active.
        final ReaderBackgroundStyle style = _appSettings.getReaderDisplaySettings(
                net.daldania.markor.model.ReaderDisplayProfile.READING).getBackgroundStyle();
        _readingControls.setBackgroundColor(style.getBackgroundColor());
        _pageIndicator.setTextColor(style.getSecondaryTextColor());
        _bookmarkIndicator.setTextColor(style.getTextColor());
        for (final View button : new View[]{getView().findViewById(R.id.reader__reading_toc),
                getView().findViewById(R.id.reader__reading_share), getView().findViewById(R.id.reader__reading_settings)}) {
            if (button instanceof TextView) ((TextView) button).setTextColor(style.getTextColor());
        }
    }

    private void updatePageIndicator() {
        if (_pageIndicator == null || getContext() == null) return;
        // The same string also serves search results in search.
        _pageIndicator.setText(getString(R.string.reader_page_indicator, _currentPage, _pageCount));
        _pageIndicator.setContentDescription(getString(R.string.reader_page_indicator_description, _currentPage, _pageCount));
    }

    /**
     * Switches between paged and scrolling reading. The page keeps its layout tree and only
     * changes mode (MDViewerModeLayout in reader-page.js); when it cannot, the document is rendered
     * again for the new mode at the same position.
     */
    void switchReaderPageMode(final String targetMode, final Runnable switchChrome, final int anchor) {
        final String mode = ReaderPageMode.normalize(targetMode);
        final boolean paged = ReaderPageMode.isPaged(mode);
        // The mode is saved before anything else, so a reload or a new reader uses it.
        _appSettings.setReaderPageMode(mode);
        _appSettings.setReaderLastSelectedPageMode(mode);
        final ReaderActivity activity = readerActivity();
        if (activity == null) return;
        _chromeVisible = false;
        // Without a shown page, or while editing, only the reload mode and the chrome change; no
        // layout switch runs.
        if (!_pageShown || _surfaceMode.isEditing()) {
            _pagination.setPageModeForReload(mode);
            applyWebViewDisplay();
            switchChrome.run();
            applyReadingChrome();
            activity.finishModeSwitch(anchor, _webView);
            return;
        }
        activity.afterModeAnchor(anchor, () -> {
            final int request = ++_modeRequest;
            // The page first captures its layout; when it cannot, or cannot apply the new mode,
            // the document renders again in that mode at the same position.
            _pagination.prepareModeLayout(request, captured -> {
                if (getView() == null || request != _modeRequest) return;
                if (!captured) {
                    reloadForMode(mode, switchChrome, anchor);
                    return;
                }
                _pagination.applyModeLayout(request, paged, mode, displayChangeScript(), applied -> {
                    if (getView() == null || request != _modeRequest) return;
                    if (!applied) {
                        reloadForMode(mode, switchChrome, anchor);
                        return;
                    }
                    applyWebViewDisplay();
                    switchChrome.run();
                    applyReadingChrome();
                    // The activity finishes the switch only after the viewport has settled in the
                    // new mode.
                    _pagination.settleModeViewport(request, paged, settled -> {
                        if (readerActivity() != null) readerActivity().finishModeSwitch(anchor, _webView);
                    });
                });
            });
        });
    }

    private void reloadForMode(final String mode, final Runnable switchChrome, final int anchor) {
        _pagination.setPageModeForReload(mode);
        applyWebViewDisplay();
        switchChrome.run();
        applyReadingChrome();
        // The activity finishes the switch once the reload has restored the position.
        _pagination.reloadKeepingLocation(this::render, () -> {
            if (readerActivity() != null) readerActivity().finishModeSwitch(anchor, _webView);
        });
    }

    /**
     * Script run by the mode layout once the new mode is applied: the page takes the display
     * settings of the new mode's profile (theme, font and the profile style).
     */
    private String displayChangeScript() {
        final ReaderDisplaySettings display = activeDisplaySettings();
        final String head = MarkdownThemeRegistry.getThemeCssLink(display.getThemeId())
                + MarkdownFontRegistry.getFontCssLink(requireContext(), display.getFontId())
                + ReaderDisplayStylePolicy.buildCss(display);
        // Removes the previous profile style, reading font element and the theme and font links,
        // then inserts the new head. JSONObject.quote turns the head into a JavaScript string
        // literal.
        return "Array.prototype.forEach.call(document.querySelectorAll("
                + "'#mdviewer-reader-display-profile,#mdv-reading-font,"
                + "link[href^=\"file:///android_asset/markdown-themes/\"],"
                + "link[href^=\"file:///android_asset/markdown-fonts/\"]'),"
                + "function(e){e.parentNode.removeChild(e);});"
                + "document.head.insertAdjacentHTML('beforeend'," + JSONObject.quote(head) + ");"
                + ReaderDisplayStylePolicy.buildOnLoadJavascript(display);
    }

    /**
     * Books list their chapters with their outlines; other documents list their headings, then
     * their bookmarks.
     */
    void showTableOfContents() {
        final Context context = getContext();
        if (context == null || _surfaceMode.isEditing()) return;
        final ReaderActivity activity = readerActivity();
        if (activity != null && activity.readingBook != null) {
            showChapterContents(activity);
            return;
        }
        final List<ReaderBookmark> bookmarks = _stateStore.getBookmarks(stateId());
        // Rows are the headings, then a label row when bookmarks exist, then the bookmarks. For
        // example, with 3 headings and 2 bookmarks, rows 0–2 are headings, row 3 is the label and
        // row 5 opens bookmarks.get(5 - 3 - 1) = bookmark 1.
        final List<String> rows = new ArrayList<>(_headings);
        if (!bookmarks.isEmpty()) rows.add(getString(R.string.reader_bookmarks));
        for (final ReaderBookmark bookmark : bookmarks) rows.add("\u2022 " + bookmark.title);
        final AlertDialog.Builder builder = new AlertDialog.Builder(context, R.style.Theme_AppCompat_DayNight_Dialog_Rounded)
                .setTitle(R.string.table_of_contents)
                .setNegativeButton(ReaderMenuConfig.getTocCloseActionTitleRes(), null);
        if (rows.isEmpty()) {
            builder.setMessage(ReaderMenuConfig.getTocEmptyMessageRes()).show();
            return;
        }
        final ListView list = new ListView(context);
        list.setAdapter(new ArrayAdapter<>(context, android.R.layout.simple_list_item_1, rows));
        final AlertDialog dialog = builder.setView(list).create();
        list.setOnItemClickListener((parent, view, position, id) -> {
            dialog.dismiss();
            // Tapping the label row does nothing.
            if (position < _headings.size()) {
                _pagination.restoreLocation(ReaderLocation.destination(ReaderLocation.Target.HEADING, 0f, position), null);
            } else if (position > _headings.size()) {
                _pagination.restoreLocation(bookmarks.get(position - _headings.size() - 1).location, null);
            }
        });
        list.setOnItemLongClickListener((parent, view, position, id) -> {
            // Only bookmark rows take a long press.
            if (position <= _headings.size()) return false;
            final ReaderBookmark bookmark = bookmarks.get(position - _headings.size() - 1);
            new AlertDialog.Builder(context, R.style.Theme_AppCompat_DayNight_Dialog_Rounded)
                    .setMessage(bookmark.title)
                    .setNegativeButton(R.string.cancel, null)
                    .setPositiveButton(R.string.reader_bookmark_delete, (d, w) -> {
                        // Reads a fresh list and removes by id, then closes the contents dialog,
                        // whose rows would be outdated.
                        final ArrayList<ReaderBookmark> kept = _stateStore.getBookmarks(stateId());
                        kept.removeIf(b -> b.id.equals(bookmark.id));
                        _stateStore.setBookmarks(stateId(), kept);
                        dialog.dismiss();
                    })
                    .show();
            return true;
        });
        dialog.show();
        if (dialog.getWindow() != null) {
            dialog.getWindow().setLayout(ReaderMenuConfig.calculateTocDialogWidth(
                    getResources().getDisplayMetrics().widthPixels), ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    private void showChapterContents(final ReaderActivity activity) {
        final WorkspaceLibrary.Book book = activity.readingBook;
        final BookChapter current = BookChapters.forFile(book, _document.file);
        final RecyclerView list = new RecyclerView(activity);
        list.setLayoutManager(new LinearLayoutManager(activity));
        // The field above the chapters searches the text of the whole book.
        final EditText query = new EditText(activity);
        query.setHint(R.string.search);
        query.setSingleLine(true);
        final LinearLayout content = new LinearLayout(activity);
        content.setOrientation(LinearLayout.VERTICAL);
        content.addView(query);
        content.addView(list);
        final AlertDialog dialog = new AlertDialog.Builder(activity, R.style.Theme_AppCompat_DayNight_Dialog_Rounded)
                .setTitle(R.string.book_chapters)
                .setView(content)
                .setNegativeButton(ReaderMenuConfig.getTocCloseActionTitleRes(), null)
                .create();
        // A heading or search hit in the current chapter moves within the page; one in another
        // chapter opens that chapter at the target.
        final ChapterNavigationAdapter adapter = new ChapterNavigationAdapter(book, current, new ChapterNavigationAdapter.Selected() {
            @Override
            public void select(final BookChapter chapter) {
                dialog.dismiss();
                activity.openBookChapter(chapter, ReaderLocation.destination(ReaderLocation.Target.START, 0f, -1));
            }

            @Override
            public void heading(final BookChapter chapter, final int index) {
                dialog.dismiss();
                final ReaderLocation target = ReaderLocation.destination(ReaderLocation.Target.HEADING, 0f, index);
                if (current != null && current.id.equals(chapter.id)) _pagination.restoreLocation(target, null);
                else activity.openBookChapter(chapter, target);
            }

            @Override
            public void result(final BookTextSearch.Hit hit) {
                dialog.dismiss();
                if (current != null && current.id.equals(hit.chapter.id)) _pagination.restoreLocation(hit.location, null);
                else activity.openBookChapter(hit.chapter, hit.location);
            }
        });
        list.setAdapter(adapter);
        query.addTextChangedListener(GsTextWatcherAdapter.after(text -> adapter.search(text.toString())));
        dialog.show();
        if (dialog.getWindow() != null) {
            dialog.getWindow().setLayout(ReaderMenuConfig.calculateTocDialogWidth(
                    getResources().getDisplayMetrics().widthPixels), ViewGroup.LayoutParams.WRAP_CONTENT);
        }
    }

    private void search(final String query) {
        // Source editing searches the editor text directly.
        if (_surfaceMode == ReaderSurfaceMode.SOURCE_EDIT) {
            findInSource(query);
            return;
        }
        // Submitting the same query again moves to the next match; a new query starts a new
        // search.
        final boolean again = query.equals(_lastQuery);
        _lastQuery = query;
        final ReaderPaginationController.SearchCallback shown = (index, total) -> {
            if (getContext() != null) PaperNotice.makeText(getContext(), total == 0 ? getString(R.string.reader_search_none)
                    : getString(R.string.reader_page_indicator, index, total), Toast.LENGTH_SHORT).show();
        };
        if (again) _pagination.moveDocumentSearch(1, shown);
        else _pagination.searchDocument(query, shown);
    }

    /**
     * Selects the next match after the selection, wrapping to the start.
     */
    private void findInSource(final String query) {
        final String text = _sourceEditor.getText() == null ? "" : _sourceEditor.getText().toString();
        // Compares lower-cased copies, so the search ignores case. For example, in "a b a" with
        // the selection ending at 1, the next "a" is at 4; from the end it wraps to 0.
        final String needle = query.toLowerCase();
        final String haystack = text.toLowerCase();
        int at = haystack.indexOf(needle, _sourceEditor.getSelectionEnd());
        if (at < 0) at = haystack.indexOf(needle);
        // An empty query counts as no match.
        if (at < 0 || needle.isEmpty()) {
            PaperNotice.makeText(requireContext(), R.string.reader_search_none, Toast.LENGTH_SHORT).show();
            return;
        }
        _sourceEditor.requestFocus();
        _sourceEditor.setSelection(at, at + needle.length());
    }

    @Override
    public void onCreateOptionsMenu(@NonNull final Menu menu, @NonNull final MenuInflater inflater) {
        inflater.inflate(R.menu.reader__menu, menu);
        final MenuItem searchItem = menu.findItem(R.id.action_search_view);
        final SearchView searchView = (SearchView) searchItem.getActionView();
        if (searchView != null) {
            searchView.setQueryHint(getString(R.string.search));
            searchView.setOnQueryTextListener(new SearchView.OnQueryTextListener() {
                @Override
                public boolean onQueryTextSubmit(final String query) {
                    // An empty submit is ignored, and typing alone starts no search.
                    if (query != null && !query.isEmpty()) search(query);
                    return true;
                }

                @Override
                public boolean onQueryTextChange(final String text) {
                    return false;
                }
            });
        }
        searchItem.setOnActionExpandListener(new MenuItem.OnActionExpandListener() {
            @Override
            public boolean onMenuItemActionExpand(final MenuItem item) {
                // An open search field keeps the app bar in paged reading; closing it clears the
                // query and the paged search marks.
                _searchOpen = true;
                applyReadingChrome();
                return true;
            }

            @Override
            public boolean onMenuItemActionCollapse(final MenuItem item) {
                _searchOpen = false;
                _lastQuery = null;
                if (!_surfaceMode.isEditing()) _pagination.clearPagedSearch();
                applyReadingChrome();
                return true;
            }
        });
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onPrepareOptionsMenu(@NonNull final Menu menu) {
        final ReaderActivity activity = readerActivity();
        final boolean editing = _surfaceMode.isEditing();
        final boolean book = activity != null && activity.isBookReading();
        final MenuItem edit = menu.findItem(R.id.action_reader_edit_search_toggle);
        // Edit is hidden while reading a book and until the draft exists.
        edit.setVisible(!book && _draft != null);
        edit.setTitle(editing ? R.string.done : R.string.reader_edit);
        // Search is hidden in the formatted editor, since search handles only the page and the
        // source text.
        menu.findItem(R.id.action_search_view).setVisible(_surfaceMode != ReaderSurfaceMode.FORMATTED_EDIT);
        menu.findItem(R.id.action_reader_collect_to_notebook).setVisible(!editing && activity != null
                && activity.shouldOfferCurrentDocumentCollection());
        menu.findItem(R.id.action_reader_reading_mode).setVisible(!editing && !book);
        menu.findItem(R.id.action_reader_settings).setVisible(!editing);
        super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull final MenuItem item) {
        final ReaderActivity activity = readerActivity();
        final int id = item.getItemId();
        // Without ReaderActivity every item goes to the base class.
        if (activity == null) return super.onOptionsItemSelected(item);
        if (id == R.id.action_reader_edit_search_toggle) {
            if (_surfaceMode.isEditing()) returnToBrowseMode();
            else enterEditMode();
        } else if (id == R.id.action_reader_collect_to_notebook) {
            // Saves first, so the file being collected holds the latest edits.
            save(activity::collectCurrentFileIntoNotebook);
        } else if (id == R.id.action_reader_reading_mode) {
            activity.toggleReaderReadingMode();
        } else if (id == R.id.action_reader_settings) {
            activity.openReaderSettingsSheet();
        } else if (id == R.id.action_reader_more_drawer) {
            showMoreDrawer();
        } else {
            return onMoreItemSelected(id) || super.onOptionsItemSelected(item);
        }
        return true;
    }

    private void showMoreDrawer() {
        final ReaderActivity activity = readerActivity();
        if (activity == null || getView() == null) return;
        final PopupMenu popup = new PopupMenu(activity, getView());
        popup.inflate(R.menu.reader__more);
        final Menu menu = popup.getMenu();
        final boolean book = activity.isBookReading();
        // Rename needs a real file on disk and is hidden for books.
        final boolean hasFile = _document.file != null && _document.file.isFile();
        menu.findItem(R.id.action_reader_share_book_epub).setVisible(book);
        menu.findItem(R.id.action_reader_share_book_zip).setVisible(book);
        menu.findItem(R.id.action_reader_rename).setVisible(hasFile && !book);
        menu.findItem(R.id.action_reader_add_to_bookshelf).setVisible(!book && CollectionResourceScanner
                .isMarkdownDocument(_document.source.getDisplayName() == null ? "" : _document.source.getDisplayName()));
        menu.findItem(R.id.action_reader_collect_to_notebook_more).setVisible(activity.shouldOfferCurrentDocumentCollection());
        menu.findItem(R.id.action_reader_open_editor_app).setVisible(!_canEdit && _draft != null);
        final List<MenuItem> items = new ArrayList<>();
        // Only the visible items reach the drawer.
        for (int i = 0; i < menu.size(); i++) if (menu.getItem(i).isVisible()) items.add(menu.getItem(i));
        ReaderMoreDrawer.show(activity, items, item -> onMoreItemSelected(item.getItemId()));
    }

    private boolean onMoreItemSelected(final int id) {
        final ReaderActivity activity = readerActivity();
        if (activity == null) return false;
        if (id == R.id.action_reader_toc) {
            showTableOfContents();
        } else if (id == R.id.action_reader_share) {
            // Actions that hand the file to others save it first.
            save(activity::shareCurrentFile);
        } else if (id == R.id.action_reader_share_book_epub) {
            activity.shareBookEpub();
        } else if (id == R.id.action_reader_share_book_zip) {
            activity.shareBookZip();
        } else if (id == R.id.action_reader_info) {
            activity.showFileInfo();
        } else if (id == R.id.action_reader_rename) {
            activity.showRenameDialog();
        } else if (id == R.id.action_reader_export_image) {
            save(() -> export(false));
        } else if (id == R.id.action_reader_export_pdf) {
            save(() -> export(true));
        } else if (id == R.id.action_reader_add_to_bookshelf) {
            requestAddToBookshelf();
        } else if (id == R.id.action_reader_collect_to_notebook_more) {
            save(activity::collectCurrentFileIntoNotebook);
        } else if (id == R.id.action_reader_open_editor_app) {
            EditorHandoff.openStoreSearch(activity);
        } else if (id == R.id.action_reader_return_to_browser) {
            save(activity::returnToFileBrowser);
        } else {
            return false;
        }
        return true;
    }

    private void shareDocument() {
        final ReaderActivity activity = readerActivity();
        if (activity == null) return;
        if (!activity.isBookReading()) {
            save(activity::shareCurrentFile);
            return;
        }
        new AlertDialog.Builder(activity, R.style.Theme_AppCompat_DayNight_Dialog_Rounded)
                .setTitle(R.string.reader_share_label)
                .setItems(new CharSequence[]{getString(R.string.book_share_epub), getString(R.string.book_share_zip),
                        getString(R.string.share)}, (d, which) -> {
                    // Index 2 shares the current chapter file after saving it.
                    if (which == 0) activity.shareBookEpub();
                    else if (which == 1) activity.shareBookZip();
                    else save(activity::shareCurrentFile);
                })
                .show();
    }

    /**
     * The export screen renders the saved document as images or a PDF at the reader's width and
     * text size.
     */
    private void export(final boolean pdf) {
        if (getContext() == null) return;
        // Before layout the WebView width is 0, so the screen width is used; the zoom is the
        // current text zoom.
        startActivity(new Intent(getContext(), ReaderExportActivity.class)
                .putExtra("EXTRA_DOCUMENT", _document)
                .putExtra("width", _webView.getWidth() > 0 ? _webView.getWidth() : getResources().getDisplayMetrics().widthPixels)
                .putExtra("zoom", _webView.getSettings().getTextZoom())
                .putExtra("pdf", pdf));
    }

    private String displayTitle() {
        // A blank title falls back to the document's title.
        return _title == null || _title.trim().isEmpty() ? _document.title : _title;
    }

    @Override
    public boolean onBackPressed() {
        // Back leaves the editor (saving first) and is consumed; while browsing it is not handled
        // here.
        return returnToBrowseMode();
    }
}
