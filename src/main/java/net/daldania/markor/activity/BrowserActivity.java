/*
 * Runs the app's main workspace screen, with a tabbed shell, a file browser for the notebook
 * directory and a list of recent documents. Tab 0 shows home content pushed by a shared loader
 * through one observer, and tab 2 holds the file-browser fragment and the recent-documents list.
 * Writes to the book library run on a single-thread executor and end by scheduling a sync after
 * the local change. Activity-result launchers send picked documents and cover images back into
 * opening the reader, importing to the bookshelf or replacing a cover. Request and generation
 * counters let late async callbacks find out that their screen state is gone and drop their
 * results. Tab, section, pending picks and an open group-name dialog are saved in
 * onSaveInstanceState and put back in onCreate.
 */
package net.daldania.markor.activity;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.SystemClock;
import android.provider.DocumentsContract;
import android.util.Log;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import androidx.activity.OnBackPressedCallback;
import androidx.activity.result.ActivityResultLauncher;
import androidx.activity.result.contract.ActivityResultContract;
import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.appcompat.widget.PopupMenu;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;


import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;
import java.util.regex.Pattern;

import net.daldania.markor.R;
import net.daldania.markor.ad.AdSuppressionObserver;
import net.daldania.markor.diagnostics.DiagnosticPerformance;
import net.daldania.markor.diagnostics.Diagnostics;
import net.daldania.markor.format.ArchiveBookFormat;
import net.daldania.markor.frontend.AppThemeColors;
import net.daldania.markor.frontend.FileInfoDialog;
import net.daldania.markor.frontend.MarkorDialogFactory;
import net.daldania.markor.frontend.PaperEditText;
import net.daldania.markor.frontend.PaperNotice;
import net.daldania.markor.frontend.PaperUi;
import net.daldania.markor.frontend.filebrowser.MarkorFileBrowserFactory;
import net.daldania.markor.git.NotebookCollectionPublisher;
import net.daldania.markor.model.DocumentSource;
import net.daldania.markor.model.DocumentSourceLocationFormatter;
import net.daldania.markor.model.FileDocumentSource;
import net.daldania.markor.model.RecentDocumentEntry;
import net.daldania.markor.model.UriDocumentSource;
import net.daldania.markor.opener.LocalFileOpenCoordinator;
import net.daldania.markor.privacy.PrivacyConsentGate;
import net.daldania.markor.update.AppUpdateCoordinator;
import net.daldania.markor.update.AppUpdateInfo;
import net.daldania.markor.update.VersionFeatureIntroCoordinator;
import net.daldania.opoc.frontend.filebrowser.GsFileBrowserFragment;
import net.daldania.opoc.frontend.filebrowser.GsFileBrowserListAdapter;
import net.daldania.opoc.frontend.filebrowser.GsFileBrowserOptions;
import net.daldania.opoc.util.GsFileUtils;

import other.writeily.ui.WrRenameDialog;

/**
 * Implements the file-browser listener interfaces so the embedded fragment gets its options and
 * its about/feedback actions from this activity. It also implements the collection coordinator's
 * Host, so a finished collection comes back through onNotebookCollectionComplete.
 */
public class BrowserActivity extends MarkorBaseActivity implements
        GsFileBrowserFragment.FilesystemFragmentOptionsListener,
        GsFileBrowserFragment.FileBrowserMenuActionListener, NotebookCollectionCoordinator.Host {
    /**
     * EXTRA_TAB also serves as the saved-state key for the current tab. When an intent carries
     * EXTRA_SECTION but no EXTRA_TAB, applyWorkspaceRoute picks tab 2. EXTRA_DIRECTORY must point
     * inside the notebook directory or the route shows an error notice.
     */
    public static final String EXTRA_TAB = "workspace_tab", EXTRA_SECTION = "EXTRA_SECTION", EXTRA_DIRECTORY = "workspace_directory";
    public static final String SECTION_NOTEBOOK = "notebook";
    public static final String SECTION_RECENT = "recent";
    /**
     * CLEAR_TOP together with SINGLE_TOP finishes any activities stacked above a running instance
     * and delivers the intent to it through onNewIntent, so callers reuse one workspace instead of
     * stacking copies.
     */
    private static Intent workspaceIntent(Activity activity) {
        return new Intent(activity, BrowserActivity.class).addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
    }
    public static void launchHome(Activity activity) {
        activity.startActivity(workspaceIntent(activity));
    }
    public static void launchTab(Activity activity, int tab) {
        activity.startActivity(workspaceIntent(activity).putExtra(EXTRA_TAB, tab));
    }
    /**
     * Unlike launchHome and launchTab, this entry point does nothing when given a null activity.
     */
    public static void launch(final Activity activity, final String section) {
        if (activity != null) {
            final Intent intent = workspaceIntent(activity);
            intent.putExtra(EXTRA_SECTION, section);
            activity.startActivity(intent);
        }
    }

    /**
     * After recreation the fragment manager has already restored this fragment, so onCreate first
     * looks it up by tag and creates a new one only when none is found.
     */
    private GsFileBrowserFragment _notebookBrowser;
    // Repositories whose bookshelf folder is shown in the file browser
    private static final java.util.Set VISIBLE_SHELF_REPOSITORIES =
            java.util.Collections.synchronizedSet(new java.util.HashSet<String>());
    private Toolbar _toolbar;
    private net.daldania.opoc.frontend.filebrowser.GsFileBrowserOptions.Options _filesystemOptions;
    private MenuItem _browserMoreItem;
    private MenuItem _aboutItem;
    private RecyclerView _recyclerView;
    private View _emptyState;
    private View _notebookContainer;
    private TextView _emptyText;
    private TextView _gitStatusText;
    private boolean _externalRecoveryOffered;
    private ImageView _sectionIcon;
    private AppCompatImageButton _clearRecentButton;
    private WorkspaceShell _shell;
    /**
     * _homeState is the last state passed to bindHome. _drawnWorkspaceState remembers which state
     * has already sent firstFrame to the loader, so each new state does so once.
     */
    private WorkspaceHomeLoader.State _homeState, _drawnWorkspaceState;
    /**
     * The per-state logging flags are reset whenever bindHome receives a different state object.
     * _homeReportedDrawn is not reset, so reportFullyDrawn runs at most once per activity
     * instance. The diagnostic flags gate diagnosticHomeReady.
     */
    private boolean _homeFrameLogged, _homeBookLogged, _homeReportedDrawn, _restoreNoticeShown, _diagnosticHomeResumed,
            _diagnosticIntroComplete;
    private androidx.appcompat.app.AlertDialog _restoreRecoveryDialog;
    private WorkspaceHomeLoader _homeLoader;
    /**
     * One observer instance is handed to attach, setVisible, firstFrame, calendarChanged,
     * retry-driven updates and detach, so all of these loader calls refer to the same
     * registration.
     */
    private final WorkspaceHomeLoader.Observer _homeObserver = this::bindHome;
    /**
     * _homeOpenRequest is bumped on a tab change, on pause, on a repository change and for each
     * cached-book open. A resolve callback that sees a different value drops its result.
     * _diagnosticHomeGeneration does the same for the delayed diagnostic lookup.
     */
    private int _homeOpenRequest, _diagnosticHomeGeneration;
    /**
     * The single worker runs book operations and batches one at a time, in the order they were
     * submitted. onDestroy shuts it down.
     */
    private final ExecutorService _workspaceIo = Executors.newSingleThreadExecutor();
    /**
     * Kept in the range 0 to 3 by selectTab. Tab 0 counts as home for back handling and draw
     * logging.
     */
    private int _currentTab = 0;
    private File _workspaceRepository;
    /**
     * _coverBookId holds the book waiting for a gallery pick between launching the picker and its
     * result. It is saved in the instance state, so a recreated activity can still apply the
     * picked cover.
     */
    private String _coverBookId;
    private String _groupEditId;
    /**
     * When true, the next open-document result goes to the bookshelf import path and not to the
     * reader. handleOpenDocumentResult resets it on every result.
     */
    private boolean _pickingBook;
    /**
     * These three group-edit fields mirror the open group-name dialog so onSaveInstanceState can
     * rebuild it after recreation. The dialog's dismiss listener clears them.
     */
    private ArrayList _groupEditBookIds;
    private androidx.appcompat.app.AlertDialog _groupEditDialog;
    private android.widget.EditText _groupEditInput;
    /**
     * Date, time and time-zone broadcasts tell the home loader that date-dependent content may
     * need rebuilding. The receiver is registered in onStart and unregistered in onStop.
     */
    private final BroadcastReceiver _calendarChanges = new BroadcastReceiver() {
        @Override
        public void onReceive(android.content.Context context, Intent intent) {
            if (_homeLoader != null) _homeLoader.calendarChanged(_homeObserver);
        }
    };
    /**
     * Kept as one Runnable instance so refreshHomeDiagnostic can cancel a pending post with
     * removeCallbacks before posting again.
     */
    private final Runnable _diagnosticHomeCheck = this::findHomeDiagnostic;
    private HorizontalScrollView _breadcrumbScroll;
    private LinearLayout _breadcrumbContainer;
    private View _cleanupActions;
    private View _topActionRow;
    private View _normalActionGroup, _selectionActionGroup;
    private AppCompatImageButton _selectionCopyButton;
    private AppCompatImageButton _selectionMoveButton;
    private AppCompatImageButton _selectionInfoButton;
    private AppCompatImageButton _selectionRenameButton;
    private AppCompatImageButton _selectionCollectButton;
    private AppCompatImageButton _selectionDeleteButton;
    private AppCompatImageButton _homeNavigationButton;
    private AppCompatImageButton _newFolderButton;
    private AppCompatImageButton _searchButton;
    private AppCompatImageButton _shelfVisibility;
    private AppCompatImageButton _sortButton;
    private PopupWindow _homeNavigationPopup;
    private androidx.appcompat.app.AlertDialog _exitConfirmationDialog;
    private AppCompatButton _deleteButton;
    private AppCompatButton _cancelButton;
    private AppUpdateInfo _availableUpdateInfo;
    private boolean _availableUpdateForced;
    private FileListAdapter _adapter;
    private boolean _isCleanupMode;
    private boolean _excludeManagedRecent;
    private String _gitStatusMessage;
    private boolean _gitActionRunning;
    /**
     * Holds the section even while tab 2 is hidden. switchSection only applies it to the views
     * when tab 2 is selected.
     */
    private String _currentSection = SECTION_NOTEBOOK;
    /**
     * The recent entries chosen in cleanup mode. The linked set keeps insertion order, and
     * getSingleSelectedRecentEntry reads its one element through the iterator.
     */
    private final LinkedHashSet _selectedEntries = new LinkedHashSet<>();
    /**
     * Holds the stable id of a recent entry whose location the user is choosing again, so that the
     * picked document replaces that entry and is not added as a new one.
     */
    private final BrowserRecentReplacementState _recentReplacementState =
            new BrowserRecentReplacementState();
    /**
     * parseResult hands the intent on only for RESULT_OK. A cancelled or failed picker delivers
     * null to handleOpenDocumentResult, and LocalFileOpenCoordinator.resolve turns that into a
     * failure result.
     */
    private final ActivityResultLauncher _openDocumentLauncher =
            registerForActivityResult(new ActivityResultContract<Void, Intent>() {
                @NonNull @Override
                public Intent createIntent(@NonNull Context context, Void input) {
                    return LocalFileOpenCoordinator.pickerIntent();
                }

                @Override
                public Intent parseResult(int resultCode, @Nullable Intent intent) {
                    return resultCode == RESULT_OK ? intent : null;
                }
            }, this::handleOpenDocumentResult);
    /**
     * Picks one image from the media store. parseResult yields the picked URI, or null when the
     * user cancels or no data comes back.
     */
    private final ActivityResultLauncher _coverPicker =
            registerForActivityResult(new ActivityResultContract<Void, Uri>() {
                @NonNull @Override
                public Intent createIntent(@NonNull Context context, Void input) {
                    return new Intent(Intent.ACTION_PICK)
                            .setDataAndType(android.provider.MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*")
                            .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                }
                @Override public Uri parseResult(int resultCode, @Nullable Intent intent) {
                    return resultCode == RESULT_OK && intent != null ? intent.getData() : null;
                }
            }, uri -> {
                // The pending book id is read and cleared before anything else, so a later result
                // cannot reuse it. A cancelled pick (null URI) or a lost id does nothing.
                final String id = _coverBookId;
                _coverBookId = null;
                if (uri == null || id == null) return;
                // The repository is read on the UI thread and captured, so the worker uses the
                // directory that was current when the pick arrived.
                final File repository = _appSettings.getNotebookDirectory();
                bookOperation(() -> {
                    WorkspaceLibrary.Book target = null;
                    // Walks the freshly loaded book list. A book that is missing or not available
                    // aborts the task with an IOException, which bookOperation turns into a
                    // failure notice.
                    for (WorkspaceLibrary.Book book : new WorkspaceLibrary(repository).books()) {
                        if (book.id.equals(id)) target = book;
                    }
                    if (target == null || !target.available()) throw new java.io.IOException("Book unavailable");
                    // First pass: inJustDecodeBounds makes decodeStream fill in only outWidth and
                    // outHeight without allocating pixels, so the sample size can be worked out
                    // before the real decode.
                    final android.graphics.BitmapFactory.Options bounds = new android.graphics.BitmapFactory.Options();
                    bounds.inJustDecodeBounds = true;
                    try (final InputStream in = getContentResolver().openInputStream(uri)) {
                        android.graphics.BitmapFactory.decodeStream(in, null, bounds);
                    }
                    // A zero or negative size means the stream could not be read as an image.
                    if (bounds.outWidth <= 0 || bounds.outHeight <= 0) throw new java.io.IOException("Invalid image");
                    bounds.inJustDecodeBounds = false;
                    bounds.inSampleSize = 1;
                    // Double the sample size until the longer side fits within 768 px
                    while (Math.max(bounds.outWidth, bounds.outHeight) / bounds.inSampleSize > 768) bounds.inSampleSize *= 2;
                    // Example of the loop above: a 3000 x 2000 image gives 3000 / 1 and 3000 / 2 =
                    // 1500 (both above 768), then 3000 / 4 = 750, so inSampleSize becomes 4 and
                    // the decoded bitmap is about 750 x 500.
                    final android.graphics.Bitmap scaled;
                    // A second stream is opened because the bounds pass has already read and
                    // closed the first one.
                    try (final InputStream in = getContentResolver().openInputStream(uri)) {
                        scaled = android.graphics.BitmapFactory.decodeStream(in, null, bounds);
                    }
                    // decodeStream returns null when it cannot decode the data. Throwing turns
                    // that into the failure notice.
                    if (scaled == null) throw new java.io.IOException("Cannot decode image");
                    try {
                        final ByteArrayOutputStream output = new ByteArrayOutputStream();
                        // PNG is lossless, so the quality argument of 100 has no effect. A false
                        // return from compress means the bytes in output are not usable.
                        if (!scaled.compress(android.graphics.Bitmap.CompressFormat.PNG, 100, output)) {
                            throw new java.io.IOException("Cannot encode image");
                        }
                        new WorkspaceLibrary(repository).changeCover(target, output.toByteArray());
                    } finally {
                        // The bitmap is recycled in finally, so its pixel memory is freed whether
                        // changeCover succeeds or throws.
                        scaled.recycle();
                    }
                });
            });

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        // The uptime is taken before super.onCreate, so the first-frame measurement covers all of
        // this method's setup.
        final long coldStart = SystemClock.uptimeMillis();
        super.onCreate(savedInstanceState);
        // The pending replacement id and the section are restored early so that the switchSection
        // call below starts from the saved section.
        if (savedInstanceState != null) {
            _recentReplacementState.restore(
                    savedInstanceState.getString("state_pending_recent_replacement_stable_id"));
            _currentSection = BrowserScreenState.normalizeSection(
                    savedInstanceState.getString("state_current_section"));
        }

        // This layout is only the inner content. A few lines down it is taken out of the content
        // root and wrapped by WorkspaceShell.
        setContentView(R.layout.activity_browser);
        // When the ad-suppression setting changes, the file-browser adapter is asked to refresh
        // feed ad visibility. The adapter may still be absent at that moment.
        AdSuppressionObserver.observe(this, _appSettings, () -> {
            if (_notebookBrowser != null && _notebookBrowser.getAdapter() != null) {
                _notebookBrowser.getAdapter().refreshFeedAdVisibility();
            }
        });
        // Kept so onResume can see that the notebook directory setting has changed and rebind
        // everything to the new repository.
        _workspaceRepository = _appSettings.getNotebookDirectory();
        _toolbar = findViewById(R.id.browser__toolbar);
        _deleteButton = findViewById(R.id.browser__delete_button);
        _cancelButton = findViewById(R.id.browser__cancel_button);
        _homeNavigationButton = findViewById(R.id.browser__home_navigation_button);
        _newFolderButton = findViewById(R.id.browser__new_folder_button);
        _searchButton = findViewById(R.id.browser__search_button);
        _shelfVisibility = findViewById(R.id.browser__shelf_visibility);
        // Set.add returns false when the path is already present, and then it is removed, so each
        // tap flips the shelf folder between shown and hidden. The folder is reloaded so
        // isFsViewerItemVisible is checked again.
        _shelfVisibility.setOnClickListener(ignored -> {
            final String key = _appSettings.getNotebookDirectory().getAbsolutePath();
            if (!VISIBLE_SHELF_REPOSITORIES.add(key)) VISIBLE_SHELF_REPOSITORIES.remove(key);
            _notebookBrowser.reloadCurrentFolder();
        });
        _clearRecentButton = findViewById(R.id.browser__clear_recent_button);
        _sortButton = findViewById(R.id.browser__sort_button);
        _selectionCopyButton = findViewById(R.id.browser__selection_copy_button);
        _selectionMoveButton = findViewById(R.id.browser__selection_move_button);
        _selectionInfoButton = findViewById(R.id.browser__selection_info_button);
        _selectionRenameButton = findViewById(R.id.browser__selection_rename_button);
        _selectionCollectButton = findViewById(R.id.browser__selection_collect_button);
        _selectionDeleteButton = findViewById(R.id.browser__selection_delete_button);
        _topActionRow = findViewById(R.id.browser__top_action_row);
        _normalActionGroup = findViewById(R.id.browser__normal_action_group);
        _selectionActionGroup = findViewById(R.id.browser__selection_action_group);
        _recyclerView = findViewById(R.id.browser__list);
        _emptyState = findViewById(R.id.browser__empty_state);
        _notebookContainer = findViewById(R.id.browser__notebook_container);
        _emptyText = findViewById(R.id.browser__empty_text);
        _gitStatusText = findViewById(R.id.browser__git_status);
        _sectionIcon = findViewById(R.id.browser__section_icon);
        _breadcrumbScroll = findViewById(R.id.browser__breadcrumb_scroll);
        _breadcrumbContainer = findViewById(R.id.browser__breadcrumb_container);
        _cleanupActions = findViewById(R.id.browser__cleanup_actions);
        // The inflated content is detached from the content root because a view can have only one
        // parent. WorkspaceShell then wraps it with the toolbar, and the shell's root becomes the
        // content view.
        final ViewGroup root = findViewById(android.R.id.content);
        final View content = root.getChildAt(0);
        root.removeView(content);
        // Maps shell events (tab taps, drawer entries, home cards, bulk book actions) onto this
        // activity's methods.
        setContentView((_shell = new WorkspaceShell(this, content, _toolbar, new WorkspaceShell.Actions() {
            @Override public void select(int tab) { selectTab(tab); }
            @Override public void newNote() { createNewNote(); }
            @Override public void addBook() { chooseBookSource(); }
            @Override public void notes() {
                showWorkspaceDirectory(new WorkspaceLibrary(_appSettings.getNotebookDirectory()).notes());
            }
            @Override public void recentFiles() {
                // recentFiles filters out managed entries, so the flag must be set before
                // switchSection builds the list. The drawer and intent routes clear it again.
                _excludeManagedRecent = true; selectTab(2); switchSection(SECTION_RECENT);
            }
            @Override public void open(RecentDocumentEntry recent, boolean local) {
                // A local entry whose file is gone or unreadable makes the home loader reload its
                // recents and shows an error. URI entries have no File here and are probed in
                // openRecentEntry.
                final File file = recent.toDocumentSource().asFile();
                if (file != null && (!file.isFile() || !file.canRead())) {
                    WorkspaceHomeLoader.recentsChanged();
                    PaperNotice.makeText(BrowserActivity.this, R.string.error_could_not_open_file, Toast.LENGTH_SHORT).show();
                    return;
                }
                openRecentEntry(recent);
            }
            @Override public void openBook(WorkspaceLibrary.Book book) { openWorkspaceBook(book); }
            @Override public void openHomeBook(WorkspaceHomeSnapshot.Card card) { openCachedHomeBook(card); }
            // The failedSources bit mask from the shell is passed back to the loader together with
            // the current state.
            @Override public void retryHome(int failedSources) {
                _homeLoader.retry(_homeState, failedSources);
            }
            @Override public void bulk(List books, String action) { handleBookBatch(books, action); }
            @Override public void groups() { showGroups(); }
            @Override public void drawer(int action) { handleDrawerAction(action); }
        })).root);
        DiagnosticPerformance.observeFirstFrame(this, coldStart);
        setSupportActionBar(_toolbar);
        // On night themes the light-status-bar flag is cleared so the icons are drawn light on the
        // dark bar. Otherwise it is set. The OR and AND-NOT keep every other visibility flag
        // unchanged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            getWindow().setStatusBarColor(AppThemeColors.color(this, R.color.app_paper));
            getWindow().getDecorView().setSystemUiVisibility(AppThemeColors.isNight(this)
                    ? getWindow().getDecorView().getSystemUiVisibility() & ~View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR
                    : getWindow().getDecorView().getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LIGHT_STATUS_BAR);
        }
        // The light-navigation-bar flag exists from API 26, so the same night and day rule is
        // applied to the navigation bar only there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getWindow().getDecorView().setSystemUiVisibility(AppThemeColors.isNight(this)
                    ? getWindow().getDecorView().getSystemUiVisibility() & ~View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR
                    : getWindow().getDecorView().getSystemUiVisibility() | View.SYSTEM_UI_FLAG_LIGHT_NAVIGATION_BAR);
        }
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(false);
            actionBar.setTitle(R.string.app_name_real);
        }
        // The callback is enabled from the start, so every back press on this screen goes through
        // handleBrowserBack.
        getOnBackPressedDispatcher().addCallback(this, new OnBackPressedCallback(true) {
            @Override public void handleOnBackPressed() {
                handleBrowserBack();
            }
        });

        _adapter = new FileListAdapter();
        _recyclerView.setLayoutManager(new LinearLayoutManager(this));
        _recyclerView.setAdapter(_adapter);
        _homeNavigationButton.setOnClickListener(ignored -> showHomeNavigation());
        _newFolderButton.setOnClickListener(ignored -> showCreateFolderDialog());
        // One search button serves both sections: the recent section opens a file-search dialog
        // over the notebook directory, and the notebook section hands off to the fragment's own
        // search.
        _searchButton.setOnClickListener(ignored -> {
            if (SECTION_RECENT.equals(_currentSection)) {
                showRecentSearchDialog();
            } else if (_notebookBrowser != null) {
                _notebookBrowser.showSearchAction();
            }
        });
        _clearRecentButton.setOnClickListener(ignored -> confirmClearRecentEntries());
        _sortButton.setOnClickListener(ignored -> {
            if (_notebookBrowser != null) _notebookBrowser.showSortAction();
        });
        _selectionCopyButton.setOnClickListener(ignored ->
                performNotebookSelectionAction(R.id.action_copy_selected_items, false));
        _selectionMoveButton.setOnClickListener(ignored ->
                performNotebookSelectionAction(R.id.action_move_selected_items, false));
        // Info, delete, rename and collect are shared between the recent list and the notebook
        // browser. Their visibility is set per section by updateRecentActionButtons and
        // updateNotebookActionButtons.
        _selectionInfoButton.setOnClickListener(ignored -> {
            if (SECTION_RECENT.equals(_currentSection)) {
                showSelectedRecentFileInfo();
            } else {
                performNotebookSelectionAction(R.id.action_info_selected_item, true);
            }
        });
        _selectionRenameButton.setOnClickListener(ignored -> renameSelectedRecentEntry());
        // This listener is replaced each time the action buttons are refreshed, with a
        // chapter-book launch in the notebook section and with recent collection in the recent
        // section.
        _selectionCollectButton.setOnClickListener(ignored -> collectSelectedRecentEntry());
        _selectionDeleteButton.setOnClickListener(ignored -> {
            if (SECTION_RECENT.equals(_currentSection)) {
                confirmDeleteSelectedFiles();
            } else {
                performNotebookSelectionAction(R.id.action_delete_selected_items, false);
            }
        });
        _deleteButton.setOnClickListener(ignored -> confirmDeleteSelectedFiles());
        _cancelButton.setOnClickListener(ignored -> exitCleanupMode());

        // commitNow attaches the fragment at once, so the switchSection call below can already
        // read its current folder.
        _notebookBrowser = (GsFileBrowserFragment) getSupportFragmentManager()
                .findFragmentByTag("FilesystemViewerFragment");
        if (_notebookBrowser == null) {
            _notebookBrowser = GsFileBrowserFragment.newInstance();
            getSupportFragmentManager()
                    .beginTransaction()
                    .replace(
                            R.id.browser__notebook_container,
                            _notebookBrowser,
                            "FilesystemViewerFragment")
                    .commitNow();
        }

        // The intent's section is used only on a fresh start. After recreation getIntent still
        // returns the original intent, and the saved section must win over it.
        final String requestedSection = savedInstanceState == null && getIntent() != null
                ? getIntent().getStringExtra(EXTRA_SECTION)
                : null;
        // On recreation _currentTab is still 0 here, so switchSection only records the section and
        // returns early. selectTab then applies it once the tab is restored.
        switchSection(BrowserScreenState.normalizeSection(requestedSection == null
                ? _currentSection : requestedSection));
        // With saved state, the tab and pending flags are restored and selectTab redraws. Without
        // it, the launch intent picks the tab, the section and an optional directory.
        if (savedInstanceState != null) {
            _currentTab = savedInstanceState.getInt(EXTRA_TAB, 0);
            _excludeManagedRecent = savedInstanceState.getBoolean("exclude_managed");
            _pickingBook = savedInstanceState.getBoolean("picking_book");
            _coverBookId = savedInstanceState.getString("cover_book");
            _shell.restoreState(savedInstanceState);
            selectTab(_currentTab);
        } else {
            applyWorkspaceRoute(getIntent());
        }
        // observeWorkspaceDraw needs both _shell and _homeLoader to exist, so it runs after
        // attach.
        _homeLoader = WorkspaceHomeLoader.get(this);
        _homeLoader.attach(_workspaceRepository, _homeObserver);
        observeWorkspaceDraw();
        // A group-name dialog that was open is rebuilt after the first layout pass. The version
        // intro is skipped on this path, so the diagnostic gate is opened here directly.
        if (savedInstanceState != null && savedInstanceState.containsKey("workspace_group_edit")) {
            _diagnosticIntroComplete = true;
            final Bundle state = savedInstanceState.getBundle("workspace_group_edit");
            _shell.root.post(() -> {
                if (isFinishing() || isDestroyed() || state == null) return;
                editGroup(state.getString("id"), state.getString("text", ""), state.getStringArrayList("books"));
                if (_groupEditInput != null) {
                    final int length = _groupEditInput.length();
                    // The saved selection is clamped to the restored text. With length 5, start 8
                    // and end 3: start = min(5, 8) = 5, end = max(5, min(5, 3)) = 5, so the caret
                    // lands at the end.
                    final int start = Math.max(0, Math.min(length, state.getInt("start", length)));
                    final int end = Math.max(start, Math.min(length, state.getInt("end", start)));
                    _groupEditInput.setSelection(start, end);
                }
            });
        } else {
            // The update check and the first diagnostic lookup wait until the feature intro has
            // been dismissed or skipped, so they cannot show over it.
            new VersionFeatureIntroCoordinator().showIfNeeded(this, _appSettings, () -> {
                _diagnosticIntroComplete = true;
                new AppUpdateCoordinator().checkAfterStartup(this, _appSettings, createUpdateCallback());
                refreshHomeDiagnostic();
            });
        }
    }

    private int dpToPx(int dp) {
        // Rounds to the nearest pixel. At density 2.75, 12 dp gives 33 px.
        return Math.round(dp * getResources().getDisplayMetrics().density);
    }

    @Override
    public Integer getNewNavigationBarColor() {
        // From API 26 the bar uses the theme surface colour, which can carry light navigation
        // icons. Earlier versions use the primary colour.
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                ? AppThemeColors.resolve(this, R.attr.mdColorSurface)
                : AppThemeColors.color(this, R.color.primary);
    }

    // Tab 0 is the home screen, tab 2 hosts the notebook and recent sections
    private void selectTab(final int tab) {
        if (_shell == null) return;
        _shell.closeDrawer();
        final int previous = _currentTab;
        // Out-of-range values are clamped: 5 becomes 3 and -1 becomes 0.
        _currentTab = Math.max(0, Math.min(3, tab));
        // Any real tab change voids a cached-book open that is still pending.
        if (previous != _currentTab) _homeOpenRequest++;
        _shell.select(_currentTab);
        if (_currentTab != 0) _shell.clearDiagnosticNotice();
        refreshHomeDiagnostic();
        updateNotebookSelectionSubtitle();
        // Up navigation shows only while recent cleanup is active on tab 2. Its tap goes through
        // onSupportNavigateUp to handleBrowserBack.
        getSupportActionBar().setDisplayHomeAsUpEnabled(_currentTab == 2 && _isCleanupMode);
        // The fragment's own options menu stays hidden. This screen's toolbar actions take its
        // place.
        if (_notebookBrowser != null && _notebookBrowser.getView() != null) _notebookBrowser.setMenuVisibility(false);
        // switchSection does nothing to the views while tab 2 is hidden, so the section is applied
        // again once the tab becomes visible.
        if (_currentTab == 2 && _adapter != null) switchSection(_currentSection);
    }

    private void applyWorkspaceRoute(final Intent intent) {
        // A missing EXTRA_TAB falls back to 2 when a section is given and to 0 otherwise. An
        // intent carrying only section "recent" opens tab 2 on the recent list.
        selectTab(intent == null ? 0
                : intent.getIntExtra(EXTRA_TAB, intent.hasExtra(EXTRA_SECTION) ? 2 : 0));
        if (intent != null && intent.hasExtra(EXTRA_SECTION)) {
            _excludeManagedRecent = false;
            switchSection(BrowserScreenState.normalizeSection(intent.getStringExtra(EXTRA_SECTION)));
        }
        if (intent != null && intent.hasExtra(EXTRA_DIRECTORY)) {
            showWorkspaceDirectory(new File(intent.getStringExtra(EXTRA_DIRECTORY)));
        }
    }
    /**
     * ensureDirectories runs first so the notes folder exists before it is checked. A directory
     * outside the repository, missing or unreadable raises the same IOException as a creation
     * failure, so every case ends in one notice.
     */
    private void showWorkspaceDirectory(File directory) {
        try {
            new WorkspaceLibrary(_appSettings.getNotebookDirectory()).ensureDirectories();
            if (!WorkspaceLibrary.inside(_appSettings.getNotebookDirectory(), directory) || !directory.isDirectory() || !directory.canRead()) {
                throw new java.io.IOException();
            }
            _excludeManagedRecent = false;
            selectTab(2);
            switchSection(SECTION_NOTEBOOK);
            _notebookBrowser.setCurrentFolder(directory);
        } catch (java.io.IOException ignored) {
            PaperNotice.makeText(this, R.string.workspace_directory_error, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Drawer action codes: 0 opens recent cleanup, 1 browser settings, 2 sync settings, 3
     * feedback, 4 about, 5 the sync button. Any other value is ignored.
     */
    private void handleDrawerAction(int action) {
        if (action == 0) {
            _excludeManagedRecent = false;
            selectTab(2);
            switchSection(SECTION_RECENT);
            enterCleanupMode();
        } else if (action == 1) {
            BrowserSettingsActivity.launchForResult(this);
        } else if (action == 2) {
            GitCloudActivity.launch(this);
        } else if (action == 3) {
            FeedbackActivity.launch(this, "home");
        } else if (action == 4) {
            showAboutDialog();
        } else if (action == 5) {
            runBottomSyncAction();
        }
    }

    /**
     * Loader callbacks may come after the activity starts finishing. These are skipped so no
     * dialog is shown on a dying window.
     */
    private void bindHome(final WorkspaceHomeLoader.State state, final int assembly) {
        if (isFinishing() || isDestroyed()) return;
        // A new state object means fresh data, so the per-state logging and the restore notice may
        // fire again, and a restore dialog left from the previous state is closed.
        if (_homeState != state) {
            _homeState = state;
            _homeBookLogged = _homeFrameLogged = _restoreNoticeShown = false;
            if (_restoreRecoveryDialog != null) _restoreRecoveryDialog.dismiss();
        }
        _shell.bindHome(state, assembly);
        // While a repository restore is pending, the recovery dialog is shown once per state and
        // the damaged-shelf notice is held back.
        if (state.restorePending) {
            if (!_restoreNoticeShown) {
                _restoreNoticeShown = true;
                _restoreRecoveryDialog = new androidx.appcompat.app.AlertDialog.Builder(this)
                        .setTitle(R.string.repository_restore_interrupted_title)
                        .setMessage(R.string.repository_restore_interrupted_message)
                        .setNegativeButton(R.string.cancel, null)
                        .setPositiveButton(R.string.repository_restore_open_recovery,
                                (dialog, which) -> RepositoryHistoryActivity.launch(this))
                        .show();
            }
            return;
        }
        // The pending restore is over, so a recovery dialog that is still open is closed and the
        // flag is reset for any later restore.
        if (_restoreRecoveryDialog != null) {
            _restoreRecoveryDialog.dismiss();
            _restoreRecoveryDialog = null;
        }
        _restoreNoticeShown = false;
        // The damaged-metadata notice is shown only when bit 0 of assembly is set and the shelf
        // reports damage.
        if ((assembly & 1) != 0 && state.shelf != null && state.shelf.damaged) {
            PaperNotice.makeText(this, R.string.workspace_metadata_invalid, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * The draw listener fires on every frame. Work that changes state is posted instead of run
     * inline, because the view tree must not be changed from inside a draw callback.
     */
    private void observeWorkspaceDraw() {
        _shell.root.getViewTreeObserver().addOnDrawListener(() -> {
            final WorkspaceHomeLoader.State state = _homeState;
            if (state == null) return;
            // The first frame drawn for each new state tells the loader once. The posted check
            // drops the call if another state has arrived or the activity is going away.
            if (_drawnWorkspaceState != state) {
                _drawnWorkspaceState = state;
                _shell.root.post(() -> {
                    if (_homeState == state && !isFinishing() && !isDestroyed()) {
                        _homeLoader.firstFrame(_homeObserver);
                    }
                });
            }
            // Startup logging and the fully-drawn report refer only to the home tab.
            if (_currentTab != 0) return;
            if (!_homeFrameLogged) {
                _homeFrameLogged = true;
                WorkspaceHomeLoader.debug("first_frame");
            }
            if (!_homeBookLogged && _shell.firstBookVisible()) {
                _homeBookLogged = true;
                WorkspaceHomeLoader.debug("first_book cached=" + state.cachedCards);
            }
            // Empty-but-ready means the shelf loaded with no books, is not seeding, and bit 0 of
            // failed is clear. An empty home then counts as drawn without waiting for a book to
            // appear.
            final boolean emptyReady = state.shelf != null && state.shelf.books.isEmpty()
                    && !state.seeding && (state.failed & 1) == 0;
            // Recents and statistics must both be loaded before the screen counts as fully drawn.
            // The flag limits the report to once.
            if (!_homeReportedDrawn && (_homeBookLogged || emptyReady)
                    && state.recents != null && state.statistics != null) {
                _homeReportedDrawn = true;
                WorkspaceHomeLoader.debug("content_drawn");
                _shell.root.post(() -> {
                    if (!isFinishing() && !isDestroyed()) reportFullyDrawn();
                });
            }
        });
    }

    private void openCachedHomeBook(final WorkspaceHomeSnapshot.Card card) {
        final WorkspaceHomeLoader.State state = _homeState;
        // Each open takes a new request number. If the user taps another card, switches tab or
        // leaves the screen before resolve answers, the number differs and the answer is dropped.
        // For example, request 7 followed by onPause gives 8, so the callback for 7 returns.
        final int request = ++_homeOpenRequest;
        _homeLoader.resolve(state, card, book -> {
            if (state != _homeState || request != _homeOpenRequest || isFinishing() || isDestroyed()) return;
            if (book == null) {
                PaperNotice.makeText(this, R.string.workspace_book_unavailable, Toast.LENGTH_LONG).show();
            } else {
                ReaderActivity.launchBook(this, book.document(), book.title);
            }
        });
    }

    private void openWorkspaceBook(WorkspaceLibrary.Book book) {
        // An unavailable book shows a notice and does not start the reader.
        if (!book.available()) {
            PaperNotice.makeText(this, R.string.workspace_book_unavailable, Toast.LENGTH_LONG).show();
            return;
        }
        ReaderActivity.launchBook(this, book.document(), book.title);
    }
    private void chooseBookSource() {
        // Starts the chapter-book flow with no sources, so the user picks them there.
        ChapterBookActivity.launch(this, Collections.<net.daldania.markor.model.DocumentSource>emptyList(), _appSettings.getNotebookDirectory());
    }

    @Override
    public boolean canAddToBookshelf(File file) {
        // Only regular files qualify, and only when the name looks like a markdown document or
        // matches the archive book format. No MIME type is given for the match.
        return file != null && file.isFile() &&
                (CollectionResourceScanner.isMarkdownDocument(file.getName()) ||
                        ArchiveBookFormat.matches(file.getName(), null));
    }

    @Override
    public void onAddToBookshelf(File file) {
        NotebookCollectionCoordinator.startBookshelf(this, new FileDocumentSource(file),
                _appSettings.getNotebookDirectory());
    }

    /**
     * The book details sheet renames the title or removes the cover. While an operation runs, lock
     * disables every control and blocks cancelling and dragging, so the sheet stays open until
     * bookOperation reports back. Success dismisses the sheet and failure unlocks it.
     */
    private void renameBook(WorkspaceLibrary.Book book) {
        final com.google.android.material.bottomsheet.BottomSheetDialog d = new com.google.android.material.bottomsheet.BottomSheetDialog(this);
        d.setContentView(R.layout.workspace_book_details_sheet);
        final android.widget.EditText input = d.findViewById(R.id.workspace_book_details__title);
        final android.widget.Button save = d.findViewById(R.id.workspace_book_details__submit);
        final android.widget.Button cancel = d.findViewById(R.id.workspace_book_details__cancel);
        final android.widget.Button removeCover = d.findViewById(R.id.workspace_book_details__remove_cover);
        PaperUi.field(input);
        ((PaperEditText) input).setReserveErrorSpace(true);
        PaperUi.button(removeCover, false);
        PaperUi.button(save, true);
        PaperUi.button(cancel, false);
        input.setText(book.title);
        input.setSingleLine(true);
        input.setSelection(input.length());
        final File cover = book.cover();
        // hasCover is read once when the sheet opens, so Remove cover stays disabled after an
        // unlock if the book had no cover then.
        final boolean hasCover = cover != null && cover.isFile();
        removeCover.setEnabled(hasCover);
        removeCover.setAlpha(hasCover ? 1f : 0.4f);
        final File repository = _appSettings.getNotebookDirectory();
        final Consumer<Boolean> lock = running -> {
            input.setEnabled(!running);
            save.setEnabled(!running);
            save.setText(running ? R.string.workspace_saving : R.string.workspace_book_submit);
            cancel.setEnabled(!running);
            removeCover.setEnabled(!running && hasCover);
            d.setCancelable(!running);
            d.setCanceledOnTouchOutside(!running);
            d.getBehavior().setDraggable(!running);
        };
        final Runnable unlockAfterFailure = () -> lock.accept(Boolean.FALSE);
        save.setOnClickListener(v -> {
            // A title that is empty after trimming shows an error and keeps the sheet open.
            // Nothing is written.
            final String title = input.getText().toString().trim();
            if (title.isEmpty()) {
                input.setError(getString(R.string.workspace_book_title_required));
                input.requestFocus();
                return;
            }
            lock.accept(Boolean.TRUE);
            bookOperation(() -> new WorkspaceLibrary(repository).rename(book, title), d::dismiss, unlockAfterFailure);
        });
        // The Done key acts like Save only while Save is enabled. During a running save the key is
        // still consumed so the keyboard does not close the field.
        input.setOnEditorActionListener((view, action, event) -> {
            if (action != android.view.inputmethod.EditorInfo.IME_ACTION_DONE) return false;
            if (save.isEnabled()) save.performClick();
            return true;
        });
        removeCover.setOnClickListener(v -> {
            lock.accept(Boolean.TRUE);
            bookOperation(() -> new WorkspaceLibrary(repository).removeCover(book), d::dismiss, unlockAfterFailure);
        });
        cancel.setOnClickListener(v -> d.dismiss());
        // The sheet opens fully expanded and skips the collapsed step, so the title field and the
        // buttons are visible together.
        d.setOnShowListener(dialog -> {
            d.getBehavior().setSkipCollapsed(true);
            d.getBehavior().setState(com.google.android.material.bottomsheet.BottomSheetBehavior.STATE_EXPANDED);
        });
        d.show();
        if (d.getWindow() != null) {
            // Set after show, when the window exists. Adjust-resize keeps the buttons above the
            // keyboard.
            d.getWindow().setSoftInputMode(android.view.WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }
    }

    /**
     * A functional interface that may throw IOException, so library calls can be passed as lambdas
     * without wrapping.
     */
    private interface BookOperation { void run() throws IOException; }

    private void bookOperation(BookOperation operation) {
        // The no-op callbacks leave only the shared UI handling: the busy state, the notices and
        // bulkFinished.
        bookOperation(operation, () -> {}, () -> {});
    }

    /**
     * Marks the shell busy and runs the operation on the single worker while holding the
     * WorkspaceLibrary class lock. On success the UI callback and bulkFinished with no failed ids
     * run. On any exception the busy state is cleared, the failure callback runs and a notice
     * appears. UI work is skipped once the activity is destroyed.
     */
    private void bookOperation(final BookOperation operation, final Runnable success, final Runnable failure) {
        _shell.setBusy(true);
        PaperNotice.makeText(this, R.string.workspace_saving, Toast.LENGTH_SHORT).show();
        _workspaceIo.execute(() -> {
            try {
                // Every task submitted here locks the same class object, so these writes cannot
                // interleave with other code that takes that lock.
                synchronized (WorkspaceLibrary.class) { operation.run(); }
                runOnUiThread(() -> {
                    if (isDestroyed()) return;
                    success.run();
                    _shell.bulkFinished(java.util.Collections.emptySet());
                });
                // A sync is scheduled from the worker thread only after the operation has
                // completed without an exception.
                net.daldania.markor.git.GitCloudScheduler.scheduleAfterLocalChange(this);
            } catch (Exception exception) {
                Log.w("BrowserActivity", "Book operation failed", exception);
                runOnUiThread(() -> {
                    if (isDestroyed()) return;
                    _shell.setBusy(false);
                    failure.run();
                    PaperNotice.makeText(this, R.string.workspace_book_action_failed, Toast.LENGTH_LONG).show();
                });
            }
        });
    }

    /**
     * The group list is loaded on the UI thread. Item 0 is "new group", so a tap on item n selects
     * groups.get(n - 1): with groups [A, B], tapping item 2 picks B.
     */
    private void showGroups() {
        try {
            final List<WorkspaceLibrary.Group> groups = new WorkspaceLibrary(_appSettings.getNotebookDirectory()).groups();
            final List<String> labels = new ArrayList<>();
            labels.add(getString(R.string.workspace_new_group));
            for (WorkspaceLibrary.Group group : groups) labels.add(group.name);
            new androidx.appcompat.app.AlertDialog.Builder(this)
                    .setTitle(R.string.workspace_groups)
                    .setItems(labels.toArray(new String[0]), (dialog, which) -> {
                        if (which == 0) { editGroup(null, "", null); return; }
                        final WorkspaceLibrary.Group group = groups.get(which - 1);
                        new androidx.appcompat.app.AlertDialog.Builder(this)
                                .setTitle(group.name)
                                .setItems(new String[]{getString(R.string.rename), getString(R.string.delete)}, (sheet, action) -> {
                                    // In the per-group sheet item 0 renames and any other item
                                    // opens the delete confirmation. Deletion then goes through
                                    // bookOperation on the worker.
                                    if (action == 0) editGroup(group.id, group.name, null);
                                    else new androidx.appcompat.app.AlertDialog.Builder(this, R.style.PaperDestructiveDialog)
                                            .setMessage(R.string.workspace_delete_group)
                                            .setNegativeButton(R.string.cancel, null)
                                            .setPositiveButton(R.string.delete, (confirm, ignored) -> {
                                                final File repository = _appSettings.getNotebookDirectory();
                                                bookOperation(() -> new WorkspaceLibrary(repository).removeGroup(group.id));
                                            }).show();
                                }).show();
                    }).show();
        } catch (Exception exception) {
            PaperNotice.makeText(this, R.string.workspace_book_action_failed, Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Builds the group-name dialog used to create a group (id null) or rename one. bookIds, when
     * given, are the books to assign to the group once it exists. The OK listener is installed on
     * show, so a rejected name keeps the dialog open with an error.
     */
    private void editGroup(final String id, final String initialName, final List<String> bookIds) {
        final android.widget.EditText input = new android.widget.EditText(this);
        input.setSingleLine();
        input.setText(initialName);
        input.setHint(R.string.workspace_group_name);
        // IME_FLAG_NO_EXTRACT_UI | IME_FLAG_NO_FULLSCREEN
        input.setImeOptions(input.getImeOptions() | 0x12000000);
        // Compact layout applies in landscape when the screen height is under 400 dp, for example
        // a phone at 360 dp tall. The title is dropped there and vertical padding is removed so
        // the field fits above the keyboard.
        final boolean compact = getResources().getConfiguration().orientation == android.content.res.Configuration.ORIENTATION_LANDSCAPE
                && getResources().getConfiguration().screenHeightDp < 400;
        final androidx.appcompat.app.AlertDialog.Builder groupDialog = new androidx.appcompat.app.AlertDialog.Builder(this)
                .setView(input)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(android.R.string.ok, null);
        if (!compact) groupDialog.setTitle(R.string.workspace_group_name);
        final androidx.appcompat.app.AlertDialog dialog = groupDialog.create();
        if (compact) {
            final int inset = Math.round(12f * getResources().getDisplayMetrics().density);
            input.setMinHeight(0);
            input.setMinimumHeight(0);
            input.setPadding(input.getPaddingLeft(), 0, input.getPaddingRight(), 0);
            dialog.setView(input, inset, 0, inset, 0);
            final Drawable chrome = androidx.core.content.ContextCompat.getDrawable(this,
                    R.drawable.rounded_corner_background);
            // The inset background is rebuilt with horizontal insets only, so the compact dialog
            // uses no extra vertical space. The accessibility pane title replaces the dropped
            // title.
            if (dialog.getWindow() != null && chrome instanceof android.graphics.drawable.InsetDrawable) {
                dialog.getWindow().setBackgroundDrawable(new android.graphics.drawable.InsetDrawable(
                        ((android.graphics.drawable.InsetDrawable) chrome).getDrawable(),
                        inset, 0, inset, 0));
                androidx.core.view.ViewCompat.setAccessibilityPaneTitle(dialog.getWindow().getDecorView(),
                        getString(R.string.workspace_group_name));
            }
        }
        if (dialog.getWindow() != null) {
            dialog.getWindow().setSoftInputMode(android.view.WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }
        // These fields record the dialog that is open so onSaveInstanceState can rebuild it.
        _groupEditDialog = dialog;
        _groupEditInput = input;
        _groupEditId = id;
        _groupEditBookIds = bookIds == null ? null : new ArrayList<>(bookIds);
        final boolean[] submitted = {false};
        dialog.setOnDismissListener(ignored -> {
            // Fields are cleared only if this dialog is still the one recorded. Otherwise
            // dismissing an old dialog after a new one opened would wipe the new dialog's state.
            if (_groupEditDialog == dialog) {
                _groupEditDialog = null;
                _groupEditInput = null;
                _groupEditId = null;
                _groupEditBookIds = null;
            }
        });
        // A click listener set on the positive button after show replaces AlertDialog's automatic
        // dismiss, so the dialog closes only after putGroup succeeds.
        dialog.setOnShowListener(shown -> dialog.getButton(android.app.AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            // A one-element array lets the lambda change the flag. It blocks double taps from
            // creating the group twice and is reset when putGroup fails, so the user can try
            // again.
            if (submitted[0]) return;
            submitted[0] = true;
            try {
                final WorkspaceLibrary library = new WorkspaceLibrary(_appSettings.getNotebookDirectory());
                final java.util.List<WorkspaceLibrary.Book> selected = new java.util.ArrayList<>();
                if (bookIds != null) {
                    // The chosen books are matched against the current library, so ids of books
                    // that no longer exist are dropped silently.
                    for (WorkspaceLibrary.Book item : library.books()) if (bookIds.contains(item.id)) selected.add(item);
                }
                final String group = library.putGroup(id, input.getText().toString());
                dialog.dismiss();
                net.daldania.markor.git.GitCloudScheduler.scheduleAfterLocalChange(this);
                // putGroup returns the id of the group that was created or renamed, and that id is
                // used to assign the selected books in a background batch.
                if (!selected.isEmpty()) runBookBatch(selected, "group", group);
            } catch (Exception exception) {
                submitted[0] = false;
                input.setError(getString(R.string.workspace_group_name_invalid));
            }
        }));
        dialog.show();
    }

    /**
     * Sends a bulk action from the shell. Actions that work on one book (information, chapters,
     * rename, cover) do nothing when more than one book is selected. Group asks for a target,
     * delete asks for confirmation, and any other action string goes straight to runBookBatch.
     */
    private void handleBookBatch(List books, String action) {
        if (books.isEmpty()) return;
        if ("information".equals(action)) {
            if (books.size() == 1) BookInformationActivity.open(this, (WorkspaceLibrary.Book) books.get(0));
            return;
        }
        if ("chapters".equals(action)) {
            if (books.size() == 1) {
                ChapterBookActivity.manage(this, ((WorkspaceLibrary.Book) books.get(0)).directory, _appSettings.getNotebookDirectory());
            }
            return;
        }
        if ("rename".equals(action) || "cover".equals(action)) {
            if (books.size() == 1) {
                if ("rename".equals(action)) renameBook((WorkspaceLibrary.Book) books.get(0));
                else { _coverBookId = ((WorkspaceLibrary.Book) books.get(0)).id; pickBookCover(); }
            }
            return;
        }
        if ("group".equals(action)) {
            try {
                final List<WorkspaceLibrary.Group> groups = new WorkspaceLibrary(_appSettings.getNotebookDirectory()).groups();
                final List<String> labels = new ArrayList<>();
                labels.add(getString(R.string.workspace_ungrouped));
                // Labels are ungrouped, then each group, then "new group". With groups [A, B] the
                // list is [ungrouped, A, B, new]: which 3 opens the name dialog with these books'
                // ids, which 2 assigns B, and which 0 assigns the empty id.
                for (WorkspaceLibrary.Group group : groups) labels.add(group.name);
                labels.add(getString(R.string.workspace_new_group));
                new androidx.appcompat.app.AlertDialog.Builder(this)
                        .setTitle(R.string.workspace_group_to)
                        .setItems(labels.toArray(new String[0]), (dialog, which) -> {
                            if (which == labels.size() - 1) {
                                final List<String> ids = new ArrayList<>();
                                for (Object book : books) ids.add(((WorkspaceLibrary.Book) book).id);
                                editGroup(null, "", ids);
                            } else runBookBatch(books, "group", which == 0 ? "" : groups.get(which - 1).id);
                        })
                        .show();
            } catch (Exception exception) {
                PaperNotice.makeText(this, R.string.workspace_book_action_failed, Toast.LENGTH_LONG).show();
            }
            return;
        }
        if ("delete".equals(action)) {
            new androidx.appcompat.app.AlertDialog.Builder(this, R.style.PaperDestructiveDialog)
                    .setMessage(getString(R.string.workspace_bulk_delete, books.size()))
                    .setNegativeButton(R.string.cancel, null)
                    .setPositiveButton(R.string.delete, (dialog, which) -> runBookBatch(books, action, null))
                    .show();
            return;
        }
        runBookBatch(books, action, null);
    }

    /**
     * Runs the batch on the worker, one book at a time, each inside
     * NotebookCollectionPublisher.updateBook. A failure records that book's id and the loop goes
     * on with the rest. The failed ids then go to the shell and a summary is shown.
     */
    private void runBookBatch(final List books, final String action, final String group) {
        final File repository = _appSettings.getNotebookDirectory();
        _shell.setBusy(true);
        _workspaceIo.execute(() -> {
            final Set failed = new HashSet<>();
            final WorkspaceLibrary library = new WorkspaceLibrary(repository);
            for (Object value : books) {
                final WorkspaceLibrary.Book book = (WorkspaceLibrary.Book) value;
                try {
                    // Unlike bookOperation, this path does not take the WorkspaceLibrary class
                    // lock.
                    NotebookCollectionPublisher.updateBook(repository, () -> {
                        if ("delete".equals(action)) {
                            library.remove(book);
                            // On delete, recent entries whose owned file lies inside the removed
                            // book directory are dropped, and the book's reader state and report
                            // go with them.
                            // The settings list is rewritten on the UI thread, where the other
                            // recent list updates of this screen also run.
                            runOnUiThread(() -> {
                                try {
                                    final List<RecentDocumentEntry> recents = new ArrayList<>();
                                    for (RecentDocumentEntry recent : _appSettings.getRecentDocumentEntries()) {
                                        if (!WorkspaceLibrary.inside(book.directory, WorkspaceRecentStore.ownedFile(recent))) {
                                            recents.add(recent);
                                        }
                                    }
                                    _appSettings.setRecentDocumentEntries(recents);
                                } catch (Exception recentFailure) {
                                    Log.w("BrowserActivity", "Recent list update failed", recentFailure);
                                }
                            });
                            // The recent store, reader state and collection report are cleaned up
                            // on the worker right after the library removal. The settings recent
                            // list is rewritten separately on the UI thread.
                            new WorkspaceRecentStore(this).removeDirectory(book.directory);
                            new ReaderStateStore(this).removeDocumentState(new FileDocumentSource(book.document()).getStableId());
                            NotebookCollectionCoordinator.removeReport(this, book.document());
                        } else {
                            // For "group" the group id is assigned and the pin argument is null.
                            // For any other action the group is null and the pin flag is true only
                            // for "pin", so an action such as "unpin" assigns false.
                            library.assign(book, "group".equals(action) ? group : null,
                                    "group".equals(action) ? null : Boolean.valueOf("pin".equals(action)));
                        }
                    });
                } catch (Exception exception) {
                    failed.add(book.id);
                    Log.w("BrowserActivity", "Book batch item failed", exception);
                }
            }
            runOnUiThread(() -> {
                if (isDestroyed()) return;
                _shell.bulkFinished(failed);
                if (!failed.isEmpty()) {
                    // With 5 books and 2 failures the notice reports 3 succeeded and 2 failed.
                    // When nothing fails, no notice is shown.
                    PaperNotice.makeText(this, getString(R.string.workspace_bulk_result,
                            books.size() - failed.size(), failed.size()), Toast.LENGTH_LONG).show();
                }
            });
            // A sync is scheduled even when some or all items failed, because earlier items may
            // already have changed the repository.
            net.daldania.markor.git.GitCloudScheduler.scheduleAfterLocalChange(this);
        });
    }

    private void pickBookCover() {
        try {
            // With no gallery activity the pending id is cleared, so a later unrelated result
            // cannot change this book's cover.
            _coverPicker.launch(null);
        } catch (android.content.ActivityNotFoundException noPicker) {
            _coverBookId = null;
            PaperNotice.makeText(this, R.string.workspace_gallery_unavailable, Toast.LENGTH_LONG).show();
        }
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        final String section = intent == null ? null : intent.getStringExtra(EXTRA_SECTION);
        // setIntent makes getIntent return this intent from now on. Then the tab, section and
        // directory it carries are applied to the running instance.
        setIntent(intent);
        applyWorkspaceRoute(intent);
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // diagnosticHomeReady requires window focus, so gaining or losing focus restarts or
        // cancels the delayed check.
        refreshHomeDiagnostic();
    }

    /**
     * Each call bumps the generation, cancels any pending check and, when ready, posts a new one
     * 1.5 seconds later. A notice therefore appears only after the ready conditions have held for
     * that long, and any change restarts the wait.
     */
    void refreshHomeDiagnostic() {
        if (_shell == null) return;
        _diagnosticHomeGeneration++;
        _shell.root.removeCallbacks(_diagnosticHomeCheck);
        if (diagnosticHomeReady()) _shell.root.postDelayed(_diagnosticHomeCheck, 1500);
    }

    /**
     * Every condition must hold: resumed, intro done, the shell able to show a notice, not
     * finishing or destroyed, focused, and no privacy consent pending.
     */
    private boolean diagnosticHomeReady() {
        return _shell != null && _diagnosticHomeResumed && _diagnosticIntroComplete &&
                _shell.canShowDiagnosticNotice() &&
                !isFinishing() && !isDestroyed() && hasWindowFocus() &&
                !PrivacyConsentGate.requiresConsent(_appSettings);
    }

    private void findHomeDiagnostic() {
        if (!diagnosticHomeReady()) return;
        // The generation is captured so an answer that arrives after another refresh, or after the
        // conditions stopped holding, returns false and shows nothing.
        final int generation = _diagnosticHomeGeneration;
        Diagnostics.findHomeNotice(this, notice -> {
            if (generation != _diagnosticHomeGeneration || !diagnosticHomeReady()) return false;
            // Tapping the notice clears it and offers the manual diagnostic flow for that notice.
            _shell.showDiagnosticNotice(Diagnostics.noticeText(notice), () -> {
                _shell.clearDiagnosticNotice();
                Diagnostics.offerManual(this, notice);
            });
            return true;
        });
    }

    @Override
    protected void onResume() {
        super.onResume();
        _diagnosticHomeResumed = true;
        // The recovery check is posted to run after onResume returns. It is offered at most once
        // per activity instance and never while privacy consent is still required.
        getWindow().getDecorView().post(() -> {
            if (_externalRecoveryOffered || isFinishing() || isDestroyed() ||
                    PrivacyConsentGate.requiresConsent(_appSettings)) return;
            try {
                if (ExternalSaveRecoveryActivity.journal(this).pending()) {
                    _externalRecoveryOffered = true;
                    new androidx.appcompat.app.AlertDialog.Builder(this)
                            .setTitle(R.string.external_save_recovery)
                            .setMessage(R.string.external_save_recovery_message)
                            .setNegativeButton(R.string.cancel, null)
                            .setPositiveButton(R.string.external_save_recovery_open, (dialog, which) ->
                                    startActivity(new Intent(this, ExternalSaveRecoveryActivity.class)))
                            .show();
                }
            } catch (java.io.IOException failure) {
                // An IOException while reading the recovery journal only shows a notice. Resume
                // goes on.
                PaperNotice.makeText(this, R.string.external_save_recovery_copy_failed,
                        Toast.LENGTH_LONG).show();
            }
        });
        refreshHomeDiagnostic();
        final File currentRepository = _appSettings.getNotebookDirectory();
        // When the notebook directory setting has changed, the home loader, the browser root and
        // the current folder move to the new repository. Cleanup mode and the recent filter are
        // reset, and the section returns to the notebook.
        if (!_workspaceRepository.equals(currentRepository)) {
            _workspaceRepository = currentRepository;
            _isCleanupMode = false;
            _excludeManagedRecent = false;
            _homeOpenRequest++;
            _homeLoader.attach(currentRepository, _homeObserver);
            if (_filesystemOptions != null) {
                _filesystemOptions.rootFolder = currentRepository;
            }
            if (_notebookBrowser != null) {
                _notebookBrowser.setCurrentFolder(currentRepository);
            }
            _currentSection = SECTION_NOTEBOOK;
        }
        if (_currentTab == 2) {
            // The recent list is rebuilt only outside cleanup mode, because switchSection clears
            // the selection the user is making.
            if (_adapter != null && !_isCleanupMode) {
                switchSection(_currentSection);
            }
            if (_notebookBrowser != null && SECTION_NOTEBOOK.equals(_currentSection)) {
                _notebookBrowser.reloadCurrentFolder();
            }
        }
        updateGitUi();
        // Marks the home observer visible. onPause undoes this.
        _homeLoader.setVisible(_homeObserver, true);
    }

    @Override
    protected void onStart() {
        super.onStart();
        final IntentFilter calendarChanged = new IntentFilter(Intent.ACTION_DATE_CHANGED);
        calendarChanged.addAction(Intent.ACTION_TIMEZONE_CHANGED);
        calendarChanged.addAction(Intent.ACTION_TIME_CHANGED);
        // From API 33 the flag form of registerReceiver is used so the receiver is marked not
        // exported. Older versions use the plain form.
        if (Build.VERSION.SDK_INT >= 33) registerReceiver(_calendarChanges, calendarChanged, Context.RECEIVER_NOT_EXPORTED);
        else registerReceiver(_calendarChanges, calendarChanged);
    }

    @Override
    protected void onStop() {
        unregisterReceiver(_calendarChanges);
        super.onStop();
    }

    @Override
    protected void onPause() {
        // Leaving the screen voids any cached-book open still pending.
        _homeOpenRequest++;
        _homeLoader.setVisible(_homeObserver, false);
        // With the resumed flag false, diagnosticHomeReady fails, so the refresh only cancels the
        // pending check and posts nothing.
        _diagnosticHomeResumed = false;
        refreshHomeDiagnostic();
        if (_shell != null) _shell.clearDiagnosticNotice();
        super.onPause();
    }

    @Override
    protected void onDestroy() {
        if (_restoreRecoveryDialog != null) _restoreRecoveryDialog.dismiss();
        _homeLoader.detach(_homeObserver);
        // shutdown stops new submissions and lets queued tasks finish. Their UI posts check
        // isDestroyed before touching views.
        _workspaceIo.shutdown();
        if (_homeNavigationPopup != null) {
            _homeNavigationPopup.dismiss();
            _homeNavigationPopup = null;
        }
        super.onDestroy();
    }

    @Override
    public boolean onSupportNavigateUp() {
        handleBrowserBack();
        return true;
    }

    @Override
    public void onBackPressed() {
        handleBrowserBack();
    }

    /**
     * Back is consumed by the first step that applies: close the drawer, leave shell selection, on
     * other tabs go home or ask before exiting, then on tab 2 leave cleanup, return from recent to
     * notebook, go up a folder, or else go home.
     */
    private void handleBrowserBack() {
        if ((_shell != null && _shell.closeDrawer()) || (_shell != null && _shell.exitSelection())) {
            return;
        }
        if (_currentTab != 2) {
            if (_currentTab != 0) {
                selectTab(0);
            } else {
                showExitConfirmation();
            }
            return;
        }
        if (_isCleanupMode) {
            exitCleanupMode();
        } else if (!SECTION_NOTEBOOK.equals(_currentSection)) {
            switchSection(SECTION_NOTEBOOK);
        } else if (_notebookBrowser == null || !_notebookBrowser.onBackPressed()) {
            selectTab(0);
        } else {
            // The fragment went up one folder, so the breadcrumb is rebuilt for the new current
            // folder.
            updateNotebookBreadcrumb(_notebookBrowser.getCurrentFolder());
        }
    }

    @Override
    public boolean onOptionsItemSelected(@NonNull MenuItem item) {
        int id = item.getItemId();

        // Unknown item ids fall through to the base implementation.
        if (id == R.id.action_file_cleanup) {
            enterCleanupMode();
            return true;
        } else if (id == R.id.action_browser_settings) {
            BrowserSettingsActivity.launchForResult(this);
            return true;
        } else if (id == R.id.action_git_cloud) {
            GitCloudActivity.launch(this);
            return true;
        } else if (id == R.id.action_file_browser_about) {
            showAboutDialog();
            return true;
        } else if (id == R.id.action_file_browser_feedback) {
            FeedbackActivity.launch(this, "browser");
            return true;
        }

        return super.onOptionsItemSelected(item);
    }


    private AppUpdateCoordinator.Callback createUpdateCallback() {
        // Only an available update changes state. The no-update and failure callbacks leave any
        // earlier update info and the badge as they are.
        return new AppUpdateCoordinator.Callback() {
            @Override
            public void onUpdateAvailable(AppUpdateInfo updateInfo, boolean blockingRequired) {
                _availableUpdateInfo = updateInfo;
                _availableUpdateForced = blockingRequired;
                updateAvailableBadge();
            }

            @Override
            public void onNoUpdateAvailable() {
            }

            @Override
            public void onUpdateCheckFailed() {
            }
        };
    }

    private void updateAvailableBadge() {
        // The badge follows whether update info is held. The two menu items are updated only when
        // they have been set.
        final boolean hasUpdate = _availableUpdateInfo != null;
        if (_shell != null) _shell.updateBadge(hasUpdate);
        if (_browserMoreItem != null) {
            _browserMoreItem.setIcon(hasUpdate
                    ? R.drawable.ic_more_horiz_update_badge_white_24dp
                    : R.drawable.ic_more_horiz_white_24dp);
        }
        if (_aboutItem != null) {
            _aboutItem.setIcon(hasUpdate
                    ? R.drawable.ic_fluent_about_badge_24
                    : R.drawable.ic_fluent_about_24);
            _aboutItem.setTitle(getString(R.string.reader_about_label));
        }
    }

    /**
     * Creates a blank note in the notes folder, schedules a sync and opens it in the reader. An
     * IOException from directory or file creation shows a notice and opens nothing.
     */
    private void createNewNote() {
        try {
            final WorkspaceLibrary library = new WorkspaceLibrary(_appSettings.getNotebookDirectory());
            library.ensureDirectories();
            final File note = ReaderNoteFile.createBlankNote(library.notes());
            net.daldania.markor.git.GitCloudScheduler.scheduleAfterLocalChange(this);
            ReaderActivity.launchNewNote(this, note);
        } catch (java.io.IOException failure) {
            PaperNotice.makeText(
                    this,
                    R.string.draft_create_failed,
                    Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * The section is always recorded, but the views change only on tab 2. Each call clears the
     * recent selection, even when the section stays the same, so callers use it to refresh the
     * list.
     */
    private void switchSection(String section) {
        _currentSection = section;
        if (_currentTab != 2) return;
        _selectedEntries.clear();
        final boolean notebook = SECTION_NOTEBOOK.equals(section);
        _notebookContainer.setVisibility(notebook ? View.VISIBLE : View.GONE);
        updateHomeActionButtons();
        // The notebook section hides the recent list and its empty state, shows the folder
        // breadcrumb and leaves listing to the fragment.
        if (notebook) {
            _recyclerView.setVisibility(View.GONE);
            _emptyState.setVisibility(View.GONE);
            _sectionIcon.setImageResource(R.drawable.ic_fluent_folder_24);
            updateNotebookBreadcrumb(_notebookBrowser == null ? null : _notebookBrowser.getCurrentFolder());
            updateCleanupUi();
            invalidateOptionsMenu();
            return;
        }

        _sectionIcon.setImageResource(R.drawable.ic_history_black_24dp);
        showSectionLabel(R.string.browser_recent_section_label);
        // The recent section reads its entries from the store on the UI thread each time. An empty
        // list shows the empty-state text in place of the list.
        final List<RecentDocumentEntry> entries = getEntriesForSection(section);

        _adapter.submit(entries);
        final boolean empty = entries.isEmpty();
        _recyclerView.setVisibility(empty ? View.GONE : View.VISIBLE);
        _emptyState.setVisibility(empty ? View.VISIBLE : View.GONE);
        _emptyText.setText(R.string.browser_empty_recent);
        updateCleanupUi();

    }

    private List<RecentDocumentEntry> getEntriesForSection(final String section) {
        // Sanitises the stored recents. When the managed-entry filter is on, entries the store
        // reports as managed are removed in place, which requires the sanitised list to be
        // modifiable.
        final List<RecentDocumentEntry> visible =
                BrowserScreenState.sanitizeRecentEntries(
                        new WorkspaceRecentStore(this).entries());
        if (_excludeManagedRecent) {
            final WorkspaceRecentStore store = new WorkspaceRecentStore(this);
            visible.removeIf(entry -> store.isManaged(entry));
        }
        return visible;
    }
    /**
     * A second tap on the button while the popup is open closes it. The dismiss listener resets
     * the button and the field.
     */
    private void showHomeNavigation() {
        if (_homeNavigationPopup != null) {
            _homeNavigationPopup.dismiss();
            return;
        }

        final View content = LayoutInflater.from(this)
                .inflate(R.layout.popup_browser_home_navigation, null, false);
        final PopupWindow popup = new PopupWindow(
                content,
                getResources().getDimensionPixelSize(R.dimen.browser_home_navigation_popup_width),
                ViewGroup.LayoutParams.WRAP_CONTENT,
                true);
        popup.setBackgroundDrawable(getDrawable(R.drawable.browser_file_action_popup_background));
        popup.setOutsideTouchable(true);
        popup.setElevation(dpToPx(12));
        // The field is cleared only if it still points to this popup. The button arrow and
        // selected state are reset in every case.
        popup.setOnDismissListener(() -> {
            if (_homeNavigationPopup == popup) _homeNavigationPopup = null;
            _homeNavigationButton.setSelected(false);
            _homeNavigationButton.setImageResource(R.drawable.baseline_keyboard_arrow_down_24);
        });

        bindHomeNavigationAction(
                content,
                R.id.browser__home_nav_recent,
                R.id.browser__home_nav_recent_check,
                SECTION_RECENT,
                popup,
                () -> selectHomeSection(SECTION_RECENT, popup));
        bindHomeNavigationAction(
                content,
                R.id.browser__home_nav_notebook,
                R.id.browser__home_nav_notebook_check,
                SECTION_NOTEBOOK,
                popup,
                () -> selectHomeSection(SECTION_NOTEBOOK, popup));
        bindHomeNavigationAction(
                content,
                R.id.browser__home_nav_storage,
                -1,
                null,
                popup,
                () -> {
                    popup.dismiss();
                    launchOpenDocument();
                });

        _homeNavigationPopup = popup;
        _homeNavigationButton.setSelected(true);
        _homeNavigationButton.setImageResource(R.drawable.baseline_keyboard_arrow_up_24);
        popup.showAsDropDown(_homeNavigationButton, -dpToPx(6), -dpToPx(2));
    }

    private void bindHomeNavigationAction(
            final View content,
            final int actionId,
            final int checkId,
            final String section,
            final PopupWindow popup,
            final Runnable action) {
        final View actionView = content.findViewById(actionId);
        // A null section is never selected. A check id of -1 means the row has no check mark view.
        final boolean selected = section != null && section.equals(_currentSection);
        actionView.setSelected(selected);
        if (checkId != -1) {
            content.findViewById(checkId).setVisibility(selected
                    ? View.VISIBLE
                    : View.GONE);
        }
        actionView.setOnClickListener(ignored -> action.run());
    }

    private void selectHomeSection(
            final String section,
            final PopupWindow popup) {
        popup.dismiss();
        // Cleanup mode is left before switching, because exitCleanupMode itself redraws the
        // section that was current.
        if (_isCleanupMode) exitCleanupMode();
        switchSection(section);
    }

    private void launchOpenDocument() {
        try {
            _openDocumentLauncher.launch(null);
        } catch (ActivityNotFoundException exception) {
            // Without a picker no result will come back, so the pending replacement and the
            // book-pick flag are cleared here.
            _recentReplacementState.clear();
            _pickingBook = false;
            PaperNotice.makeText(this, R.string.local_file_unreadable, Toast.LENGTH_SHORT).show();
        }
    }


    private void handleOpenDocumentResult(Intent data) {
        // The book-pick flag is read and cleared first, so every outcome below, including early
        // returns, leaves it reset.
        final boolean bookPick = _pickingBook;
        _pickingBook = false;
        final LocalFileOpenCoordinator.Result result = new LocalFileOpenCoordinator().resolve(this, data);
        if (result.failure == LocalFileOpenCoordinator.Failure.CANCELLED) {
            _recentReplacementState.clear();
            return;
        }
        if (result.failure == LocalFileOpenCoordinator.Failure.UNSUPPORTED) {
            // An unsupported format is reported as coming from the recent list when a replacement
            // was pending, and from the picker otherwise.
            final net.daldania.markor.feedback.FormatSupportRequest.Entry entry =
                    _recentReplacementState.pendingStableId() == null
                    ? net.daldania.markor.feedback.FormatSupportRequest.Entry.PICKER
                    : net.daldania.markor.feedback.FormatSupportRequest.Entry.RECENT;
            _recentReplacementState.clear();
            UnsupportedFormatDialog.show(this, result.unsupportedFormat, entry);
            return;
        }
        if (result.failure == LocalFileOpenCoordinator.Failure.MISSING_URI
                || result.failure == LocalFileOpenCoordinator.Failure.UNREADABLE) {
            _recentReplacementState.clear();
            PaperNotice.makeText(
                    this,
                    R.string.local_file_unreadable,
                    Toast.LENGTH_SHORT).show();
            return;
        }

        // A book pick accepts markdown, archive books or zip imports. The replacement id is read
        // and cleared before the type check, so a rejected file also drops the pending
        // replacement.
        if (bookPick) {
            final String replacementStableId = _recentReplacementState.pendingStableId();
            _recentReplacementState.clear();
            if (!CollectionResourceScanner.isMarkdownDocument(result.source.getDisplayName())
                    && !ArchiveBookFormat.matches(result.source.getDisplayName(),
                            result.source.getMimeType())
                    && !BookZipImport.matches(result.source.getDisplayName(),
                            result.source.getMimeType())) {
                PaperNotice.makeText(this, R.string.workspace_markdown_only,
                        Toast.LENGTH_SHORT).show();
                return;
            }
            // When re-picking for a recent entry, the entry is replaced in settings and the store
            // drops the old id before recording the new source as opened.
            if (replacementStableId != null) {
                _appSettings.replaceRecentDocument(replacementStableId, result.source);
                final WorkspaceRecentStore recentStore = new WorkspaceRecentStore(this);
                recentStore.removeStableId(replacementStableId);
                recentStore.opened(result.source);
            }
            if (!result.grantPersisted) {
                PaperNotice.makeText(
                        this,
                        R.string.local_file_permission_not_persisted,
                        Toast.LENGTH_LONG).show();
            }
            // A zip import starts its own flow. Anything else is collected into the bookshelf of
            // the current notebook directory.
            if (!BookZipImport.launch(this, result.source)) {
                NotebookCollectionCoordinator.startBookshelf(
                    this, result.source, _appSettings.getNotebookDirectory());
            }
            return;
        }

        // Outside a book pick, a zip that BookZipImport accepts still goes to the import and not
        // to the reader.
        if (BookZipImport.launch(this, result.source)) {
            _recentReplacementState.clear();
            return;
        }
        // When a replacement is pending, the reader is told which recent id to replace, and the id
        // is cleared only after the launch call.
        if (_recentReplacementState.pendingStableId() == null) {
            ReaderActivity.launch(this, result.source, result.source.getDisplayName());
        } else {
            ReaderActivity.launchReplacingRecent(
                    this,
                    result.source,
                    result.source.getDisplayName(),
                    _recentReplacementState.pendingStableId());
            _recentReplacementState.clear();
        }
        // A document opens even when its URI permission could not be kept. The user is told that
        // it may not reopen later.
        if (!result.grantPersisted) {
            PaperNotice.makeText(
                    this,
                    R.string.local_file_permission_not_persisted,
                    Toast.LENGTH_LONG).show();
        }
    }

    /**
     * Opens a recent entry in order: URI entries must pass a read probe, local files with an
     * unsupported format show the format dialog, URI sources are checked against the document type
     * policy, and only then does the reader start.
     */
    private void openRecentEntry(RecentDocumentEntry entry) {
        if (!ensureRecentUriReadable(entry, false)) {
            return;
        }
        final DocumentSource source = entry.toDocumentSource();
        final File file = source.asFile();
        if (DocumentActivity.unsupportedLocalFile(file)) {
            UnsupportedFormatDialog.show(
                    this,
                    DocumentActivity.unsupportedFormat(file),
                    net.daldania.markor.feedback.FormatSupportRequest.Entry.RECENT);
            return;
        }
        if (file == null && !net.daldania.markor.opener.LocalDocumentTypePolicy.isSupported(
                source.getDisplayName(), source.getMimeType())) {
            UnsupportedFormatDialog.show(
                    this,
                    new net.daldania.markor.opener.UnsupportedFileFormat(
                            source.getDisplayName(), source.getMimeType()),
                    net.daldania.markor.feedback.FormatSupportRequest.Entry.RECENT);
            return;
        }
        ReaderActivity.launch(this, source, entry.getDisplayName());
    }

    private void addRecentEntryToBookshelf(RecentDocumentEntry entry) {
        if (!ensureRecentUriReadable(entry, true)) return;
        NotebookCollectionCoordinator.startBookshelf(
                this, entry.toDocumentSource(), _appSettings.getNotebookDirectory());
    }

    /**
     * File entries skip the probe and return true. A URI that cannot be opened shows the reselect
     * dialog and returns false, so the caller stops.
     */
    private boolean ensureRecentUriReadable(RecentDocumentEntry entry, boolean bookPick) {
        if (entry.getKind() != RecentDocumentEntry.Kind.URI) return true;
        final boolean readable = ReaderSourcePolicy.probeReadable(
                () -> entry.toDocumentSource().openInputStream(this));
        if (readable) return true;
        showUnavailableRecentUriDialog(entry, bookPick);
        return false;
    }

    private void showUnavailableRecentUriDialog(RecentDocumentEntry entry, boolean bookPick) {
        new AlertDialog.Builder(
                this,
                R.style.Theme_AppCompat_DayNight_Dialog_Rounded)
                .setMessage(R.string.local_file_unavailable_recent)
                .setPositiveButton(R.string.local_file_reselect, (dialog, which) -> {
                    // Reselecting records the entry's stable id and the book-pick mode before the
                    // picker opens, so handleOpenDocumentResult replaces this entry with the
                    // picked document.
                    _recentReplacementState.begin(entry.toDocumentSource().getStableId());
                    _pickingBook = bookPick;
                    launchOpenDocument();
                })
                .setNegativeButton(R.string.cancel, null)
                .show();
    }




    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // The shell's state is saved first. The section, tab and pending flags go under the keys
        // onCreate reads back.
        if (_shell != null) _shell.saveState(outState);
        outState.putInt(EXTRA_TAB, _currentTab);
        outState.putBoolean("exclude_managed", _excludeManagedRecent);
        outState.putBoolean("picking_book", _pickingBook);
        outState.putString("cover_book", _coverBookId);
        outState.putString(
                "state_pending_recent_replacement_stable_id",
                _recentReplacementState.pendingStableId());
        outState.putString("state_current_section", _currentSection);
        // Group-edit state is saved only while the dialog is showing. The text and selection
        // bounds let onCreate restore the caret or range exactly.
        if (_groupEditDialog != null && _groupEditDialog.isShowing() && _groupEditInput != null) {
            final Bundle state = new Bundle();
            state.putString("id", _groupEditId);
            state.putString("text", _groupEditInput.getText().toString());
            state.putInt("start", _groupEditInput.getSelectionStart());
            state.putInt("end", _groupEditInput.getSelectionEnd());
            state.putStringArrayList("books", _groupEditBookIds);
            outState.putBundle("workspace_group_edit", state);
        }
    }

    /**
     * Starts cleanup with an empty selection and refreshes the chrome. The list itself is not
     * rebuilt.
     */
    private void enterCleanupMode() {
        _isCleanupMode = true;
        _selectedEntries.clear();
        updateCleanupUi();
        invalidateOptionsMenu();
    }

    private void exitCleanupMode() {
        _isCleanupMode = false;
        _selectedEntries.clear();
        // switchSection rebuilds the list without selection marks. updateCleanupUi then resets the
        // title and up arrow.
        switchSection(_currentSection);
        updateCleanupUi();
    }

    private void updateCleanupUi() {
        // Cleanup in the recent section uses the shared selection row, so the separate cleanup bar
        // shows only in cleanup mode outside the recent section.
        final boolean drawerCleanup = _isCleanupMode && SECTION_RECENT.equals(_currentSection);
        _cleanupActions.setVisibility(_isCleanupMode && !drawerCleanup ? View.VISIBLE : View.GONE);
        _deleteButton.setEnabled(!_selectedEntries.isEmpty());
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar == null) return;
        // In cleanup on tab 2 the title shows the selection count as a quantity string, or the
        // cleanup label when nothing is selected. Otherwise the shell restores the tab title.
        if (_isCleanupMode && _currentTab == 2) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            final int count = _selectedEntries.size();
            actionBar.setTitle(count > 0 ? getResources().getQuantityString(
                    R.plurals.item_selected, count, count) : getString(R.string.file_cleanup));
        } else {
            actionBar.setDisplayHomeAsUpEnabled(false);
            if (_shell != null) _shell.select(_currentTab);
            else actionBar.setTitle(R.string.app_name_real);
        }
        updateHomeActionButtons();
    }

    private void showExitConfirmation() {
        // No second dialog opens while one is showing. Confirming ends the task so the app also
        // leaves the recents screen.
        if (isFinishing() || _exitConfirmationDialog != null && _exitConfirmationDialog.isShowing()) return;
        final AlertDialog dialog = new AlertDialog.Builder(
                this,
                R.style.Theme_AppCompat_DayNight_Dialog_Rounded)
                .setMessage(R.string.browser_exit_confirmation)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.browser_exit_confirm, (ignored, which) -> finishAndRemoveTask())
                .create();
        dialog.setOnShowListener(ignored -> stylePrimaryDialogButton(dialog));
        dialog.setOnDismissListener(ignored -> {
            if (_exitConfirmationDialog == dialog) _exitConfirmationDialog = null;
        });
        _exitConfirmationDialog = dialog;
        dialog.show();
    }

    private void stylePrimaryDialogButton(AlertDialog dialog) {
        final Button confirm = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        // The button exists only after show, which is why this runs from the show listener. A
        // missing button is skipped.
        if (confirm == null) return;
        confirm.setBackgroundResource(R.drawable.app_primary_button);
        confirm.setTextColor(AppThemeColors.resolve(this, R.attr.mdColorOnAccent));
        confirm.setMinWidth(dpToPx(72));
        confirm.setMinHeight(dpToPx(40));
        confirm.setPadding(dpToPx(16), 0, dpToPx(16), 0);
    }

    /**
     * Adding or removing an entry rebinds the whole list, because each row reads the selection set
     * when it binds.
     */
    private void toggleSelection(RecentDocumentEntry entry) {
        if (entry == null) {
            return;
        }
        if (_selectedEntries.contains(entry)) {
            _selectedEntries.remove(entry);
        } else {
            _selectedEntries.add(entry);
        }
        _adapter.notifyDataSetChanged();
        updateCleanupUi();
    }

    private void showRecentSearchDialog() {
        MarkorDialogFactory.showSearchFilesDialog(
                this,
                _appSettings.getNotebookDirectory(),
                this::handleRecentSearchResult
        );
    }

    /**
     * A directory result, or a file flagged as one, switches to the notebook section and opens
     * that folder. A plain file opens in the document view at the given line.
     */
    private void handleRecentSearchResult(File file, Integer lineRelative0, Boolean isDir) {
        if (file == null) {
            return;
        }
        if (Boolean.TRUE.equals(isDir) || file.isDirectory()) {
            switchSection(SECTION_NOTEBOOK);
            _notebookBrowser.setCurrentFolder(file.isDirectory() ? file : file.getParentFile());
            return;
        }
        DocumentActivity.launch(this, file, null, lineRelative0);
    }

    /**
     * Shows file info for the single selected entry, as a file or through its document source.
     * With no entry or several entries selected, nothing happens.
     */
    private void showSelectedRecentFileInfo() {
        final RecentDocumentEntry entry = getSingleSelectedRecentEntry();
        if (entry == null) return;
        final File file = entry.toDocumentSource().asFile();
        if (file != null) {
            FileInfoDialog.show(file, getSupportFragmentManager());
        } else {
            FileInfoDialog.show(entry.toDocumentSource(), getSupportFragmentManager());
        }
    }

    private void renameSelectedRecentEntry() {
        final RecentDocumentEntry entry = getSingleSelectedRecentEntry();
        if (entry == null) return;
        final File file = entry.toDocumentSource().asFile();
        if (file != null) {
            showRenameDialog(file);
        } else {
            showRenameUriDialog(entry);
        }
    }

    private void collectSelectedRecentEntry() {
        final RecentDocumentEntry entry = getSingleSelectedRecentEntry();
        if (entry != null && shouldOfferRecentCollection(entry)) {
            NotebookCollectionCoordinator.start(
                    this, entry.toDocumentSource(), _appSettings.getNotebookDirectory());
        }
    }

    /**
     * Reader state moves from the source's stable id to the stable id of the collected copy, so
     * reading position carries over. The copy is added to recents and cleanup is left.
     */
    @Override
    public void onNotebookCollectionComplete(
            net.daldania.markor.model.DocumentSource source,
            NotebookCollection.Result result) {
        new ReaderStateStore(this).copyDocumentState(
                source.getStableId(),
                new FileDocumentSource(new File(GsFileUtils.getPath(result.document)))
                        .getStableId());
        _appSettings.addRecentFile(result.document);
        exitCleanupMode();
    }

    /**
     * Returns an entry only when exactly one is selected. Zero or several give null.
     */
    private RecentDocumentEntry getSingleSelectedRecentEntry() {
        return _selectedEntries.size() == 1
                ? (RecentDocumentEntry) _selectedEntries.iterator().next()
                : null;
    }

    private boolean shouldOfferRecentCollection(RecentDocumentEntry entry) {
        // The parent of the files directory is the app's private data directory. The collector
        // decides from it, the notebook directory, the source and whether the entry counts as
        // external.
        return entry != null && ReaderNotebookCollector.shouldOfferCollection(
                getFilesDir().getParentFile(),
                _appSettings.getNotebookDirectory(),
                entry.toDocumentSource(),
                hasExternalOrigin(entry));
    }

    /**
     * A null entry, a URI entry with no File, or a file outside the notebook directory all count
     * as external.
     */
    private boolean hasExternalOrigin(RecentDocumentEntry entry) {
        if (entry == null) {
            return true;
        }
        final File file = entry.toDocumentSource().asFile();
        return file == null || !isNotebookFile(file);
    }

    private boolean isNotebookFile(final File file) {
        return ReaderNotebookCollector.isSameOrChild(
                _appSettings.getNotebookDirectory(), file);
    }

    /**
     * After a successful rename the new file is added to recents and the list is rebuilt. A null
     * or non-file result changes nothing.
     */
    private void showRenameDialog(File file) {
        if (file == null || !file.isFile()) {
            return;
        }
        WrRenameDialog.newInstance(file, renamed -> {
            if (renamed != null && renamed.isFile()) {
                _appSettings.addRecentFile(renamed);
                net.daldania.markor.git.GitCloudScheduler.scheduleAfterLocalChange(this);
                switchSection(_currentSection);
            }
        }).show(getSupportFragmentManager(), "WrRenameDialog");
    }

    /**
     * Deletion is offered only for existing regular files inside the notebook directory. Anything
     * else is ignored without a message.
     */
    private void confirmDeleteFile(File file) {
        if (file == null || !file.isFile() || !isNotebookFile(file)) {
            return;
        }
        new AlertDialog.Builder(
                this,
                R.style.Theme_AppCompat_DayNight_Dialog_Rounded)
                .setTitle(R.string.confirm_delete)
                .setMessage(getString(R.string.do_you_really_want_to_delete_this_witharg, file.getName()))
                .setPositiveButton(R.string.delete, (dialog, which) -> deleteFile(file))
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    /**
     * The checks are repeated because the file may have changed between showing the dialog and the
     * tap. The file is removed from both the settings recents and the recent store only after the
     * delete succeeds.
     */
    private void deleteFile(File file) {
        if (file == null || !file.isFile() || !isNotebookFile(file)) {
            return;
        }
        if (!GsFileUtils.deleteRecursive(file)) {
            PaperNotice.makeText(
                    this,
                    getString(R.string.browser_delete_failed, 1),
                    Toast.LENGTH_SHORT).show();
            return;
        }
        _appSettings.setRecentDocuments(BrowserScreenState.removeFilePaths(
                _appSettings.getRecentDocuments(),
                Collections.singletonList(file)));
        new WorkspaceRecentStore(this).removeStableId(new FileDocumentSource(file).getStableId());
        net.daldania.markor.git.GitCloudScheduler.scheduleAfterLocalChange(this);
        switchSection(_currentSection);
    }

    private void showRecentFileActions(View anchor, RecentDocumentEntry entry) {
        if (entry == null) return;
        final File file = entry.toDocumentSource().asFile();
        // A local entry whose file no longer exists gets no menu.
        if (entry.getKind() == RecentDocumentEntry.Kind.FILE &&
                (file == null || !file.isFile())) {
            return;
        }
        final boolean uriEntry = entry.getKind() == RecentDocumentEntry.Kind.URI;
        final PopupMenu actionMenu =
                new PopupMenu(this, anchor, android.view.Gravity.END);
        // The order values 0 to 4 fix the menu order whatever the insertion order:
        // add-to-bookshelf and rename, delete, info, history, remove.
        if (CollectionResourceScanner.isMarkdownDocument(entry.getDisplayName())) {
            actionMenu.getMenu().add(
                    0, R.id.action_workspace_add_book, 0, R.string.workspace_add_book);
        }
        actionMenu.getMenu().add(
                0, R.id.action_reader_rename, 0, R.string.rename);
        actionMenu.getMenu().add(
                0, R.id.action_delete_selected_items, 1, R.string.delete);
        actionMenu.getMenu().add(
                0, R.id.action_reader_info, 2, R.string.reader_file_info_label);
        final net.daldania.markor.git.LocalVersionManager versions =
                new net.daldania.markor.git.LocalVersionManager(this);
        // Version history is offered only for local files the version manager accepts while a
        // repository exists.
        if (!uriEntry && versions.hasRepository() && versions.isEligibleFile(file)) {
            actionMenu.getMenu().add(
                    0, R.id.action_file_version_history, 3, R.string.file_version_history);
        }
        if (uriEntry) {
            actionMenu.getMenu().add(
                    0, R.id.action_browser_remove_recent, 4, R.string.browser_remove_recent);
        }
        // For a URI entry, rename is enabled only when the entry is writable and the provider
        // reports rename support for the document.
        if (uriEntry) {
            final Uri uri = Uri.parse(entry.getLocation());
            actionMenu.getMenu()
                    .findItem(R.id.action_reader_rename)
                    .setEnabled(entry.isWritable() &&
                            documentSupports(uri, DocumentsContract.Document.FLAG_SUPPORTS_RENAME));
        }
        actionMenu.setOnMenuItemClickListener(item -> {
            final int itemId = item.getItemId();
            if (itemId == R.id.action_workspace_add_book) {
                addRecentEntryToBookshelf(entry);
                return true;
            }
            if (itemId == R.id.action_reader_rename) {
                if (uriEntry) {
                    showRenameUriDialog(entry);
                } else {
                    showRenameDialog(file);
                }
                return true;
            }
            if (itemId == R.id.action_delete_selected_items) {
                // A notebook file is deleted from disk. Any other entry, including URIs and files
                // outside the notebook, is only removed from the recent lists.
                if (!uriEntry && isNotebookFile(file)) {
                    confirmDeleteFile(file);
                } else {
                    confirmRemoveRecentEntry(entry);
                }
                return true;
            }
            if (itemId == R.id.action_reader_info) {
                if (uriEntry) {
                    FileInfoDialog.show(entry.toDocumentSource(), getSupportFragmentManager());
                } else {
                    FileInfoDialog.show(file, getSupportFragmentManager());
                }
                return true;
            }
            if (itemId == R.id.action_file_version_history) {
                FileVersionHistoryActivity.launch(this, file);
                return true;
            }
            if (itemId == R.id.action_browser_remove_recent) {
                removeRecentEntry(entry);
                return true;
            }
            return false;
        });
        actionMenu.show();
    }

    /**
     * Reads the provider's flags column and tests the capability bit. A non-document URI, no row,
     * a missing or null column, or a security or argument exception all give false.
     */
    private boolean documentSupports(final Uri uri, final int capability) {
        if (uri == null || !DocumentsContract.isDocumentUri(this, uri)) return false;
        try (android.database.Cursor cursor = getContentResolver().query(
                uri, new String[]{DocumentsContract.Document.COLUMN_FLAGS}, null, null, null)) {
            if (cursor == null || !cursor.moveToFirst()) return false;
            final int index = cursor.getColumnIndex(DocumentsContract.Document.COLUMN_FLAGS);
            return index >= 0 && !cursor.isNull(index) && (cursor.getLong(index) & capability) != 0;
        } catch (SecurityException | IllegalArgumentException ignored) {
            return false;
        }
    }

    private void showRenameUriDialog(RecentDocumentEntry entry) {
        final View content = LayoutInflater.from(this).inflate(R.layout.rename__dialog, null, false);
        content.findViewById(R.id.dialog_message).setVisibility(View.GONE);
        final EditText input = content.findViewById(R.id.new_name);
        input.setHint(R.string.name);
        input.setText(entry.getDisplayName());
        input.selectAll();
        new AlertDialog.Builder(
                this,
                R.style.Theme_AppCompat_DayNight_Dialog_Rounded)
                .setTitle(R.string.rename)
                .setView(content)
                .setPositiveButton(R.string.save, (dialog, which) ->
                        renameUri(entry, input.getText().toString().trim()))
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    /**
     * An empty name or an unchanged name does nothing. The provider may return a new URI for the
     * renamed document, and a null URI is treated as failure.
     */
    private void renameUri(RecentDocumentEntry entry, String newName) {
        if (newName.isEmpty() || newName.equals(entry.getDisplayName())) return;
        try {
            final Uri uri = DocumentsContract.renameDocument(
                    getContentResolver(),
                    Uri.parse(entry.getLocation()),
                    newName);
            if (uri == null) {
                throw new IOException("Provider returned no renamed document URI");
            }
            // The recent entry is replaced by one pointing at the new URI with the new name,
            // keeping its MIME type and read and write flags.
            _appSettings.replaceRecentDocument(
                    entry.toDocumentSource().getStableId(),
                    new UriDocumentSource(
                            uri.toString(),
                            newName,
                            entry.getMimeType(),
                            entry.isReadable(),
                            entry.isWritable()));
            switchSection(_currentSection);
        } catch (Exception renameFailure) {
            PaperNotice.makeText(
                    this,
                    R.string.browser_uri_rename_failed,
                    Toast.LENGTH_SHORT).show();
        }
    }

    private void confirmRemoveRecentEntry(RecentDocumentEntry entry) {
        new AlertDialog.Builder(
                this,
                R.style.Theme_AppCompat_DayNight_Dialog_Rounded)
                .setTitle(R.string.browser_remove_recent)
                .setMessage(entry.getDisplayName())
                .setPositiveButton(R.string.browser_remove_recent, (dialog, which) ->
                        removeRecentEntry(entry))
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    /**
     * The entry is removed from both the recent store and the settings list, then the current
     * section is rebuilt.
     */
    private void removeRecentEntry(RecentDocumentEntry entry) {
        new WorkspaceRecentStore(this).remove(entry);
        _appSettings.setRecentDocumentEntries(BrowserScreenState.removeRecentEntries(
                _appSettings.getRecentDocumentEntries(),
                Collections.singletonList(entry)));
        switchSection(_currentSection);
    }

    private void confirmClearRecentEntries() {
        // The dialog opens only in the recent section and only when the list has entries.
        if (!SECTION_RECENT.equals(_currentSection) || getEntriesForSection(SECTION_RECENT).isEmpty()) return;
        final AlertDialog dialog = new AlertDialog.Builder(
                this,
                R.style.Theme_AppCompat_DayNight_Dialog_Rounded)
                .setTitle(R.string.browser_clear_recent)
                .setMessage(R.string.browser_clear_recent_confirmation)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.browser_clear_recent_confirm, (dialog1, which) -> clearRecentEntries())
                .create();
        // The positive button exists only after show, so the destructive colour and outline are
        // applied in the show listener.
        dialog.setOnShowListener(shown -> {
            final Button positive = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
            positive.setTextColor(AppThemeColors.color(this, R.color.browser_file_action_delete));
            positive.setBackgroundResource(R.drawable.browser_danger_outline_button);
        });
        dialog.show();
    }

    private void clearRecentEntries() {
        // Both recent lists are emptied. exitCleanupMode redraws the old section, then the recent
        // section is redrawn explicitly.
        new WorkspaceRecentStore(this).clear();
        _appSettings.setRecentDocumentEntries(Collections.<RecentDocumentEntry>emptyList());
        exitCleanupMode();
        switchSection(SECTION_RECENT);
    }

    private void confirmDeleteSelectedFiles() {
        if (_selectedEntries.size() == 0) {
            return;
        }
        new AlertDialog.Builder(
                this,
                R.style.Theme_AppCompat_DayNight_Dialog_Rounded)
                .setTitle(R.string.confirm_delete)
                .setMessage(R.string.browser_delete_recent_selection_message)
                .setPositiveButton(R.string.delete, (dialog, which) -> deleteSelectedFiles())
                .setNegativeButton(R.string.cancel, null)
                .show();
    }

    /**
     * Entries that are not notebook files (URIs, outside files, missing files) are only removed
     * from the lists. Notebook files are removed only when their delete succeeds. With 4 selected,
     * one URI and three notebook files of which one fails, 3 entries are removed and 1 failure is
     * reported.
     */
    private void deleteSelectedFiles() {
        final ArrayList<RecentDocumentEntry> selectedFiles = new ArrayList<>(_selectedEntries);
        if (selectedFiles.isEmpty()) {
            return;
        }

        final List<File> changedNotebookPaths = new ArrayList<>();
        final List<RecentDocumentEntry> removableEntries = new ArrayList<>();
        for (RecentDocumentEntry entry : selectedFiles) {
            final File file = entry.toDocumentSource().asFile();
            if (file == null || !file.isFile() || !isNotebookFile(file)) {
                removableEntries.add(entry);
            } else if (GsFileUtils.deleteRecursive(file)) {
                changedNotebookPaths.add(file);
                removableEntries.add(entry);
            }
        }
        // Both recent lists drop exactly the removable entries, so an entry whose delete failed
        // stays listed.
        _appSettings.setRecentDocumentEntries(BrowserScreenState.removeRecentEntries(
                _appSettings.getRecentDocumentEntries(),
                removableEntries));
        for (RecentDocumentEntry entry : removableEntries) {
            new WorkspaceRecentStore(this).remove(entry);
        }
        final int failedDeletions = selectedFiles.size() - removableEntries.size();
        if (failedDeletions > 0) {
            PaperNotice.makeText(
                    this,
                    getString(R.string.browser_delete_failed, failedDeletions),
                    Toast.LENGTH_SHORT).show();
        }
        exitCleanupMode();
        switchSection(_currentSection);
        // A sync is scheduled only when at least one notebook file was actually deleted.
        if (!changedNotebookPaths.isEmpty()) {
            net.daldania.markor.git.GitCloudScheduler.scheduleAfterLocalChange(this);
        }
    }

    @Override
    public GsFileBrowserOptions.Options getFilesystemFragmentOptions(GsFileBrowserOptions.Options optionsIn) {
        // Options are built once and cached. Later calls return the same object, and onResume
        // updates its rootFolder when the repository changes.
        if (_filesystemOptions == null) {
            _filesystemOptions = MarkorFileBrowserFactory.prepareFsViewerOpts(this, false, new GsFileBrowserOptions.SelectionListenerAdapter() {
                @Override
                public void onFsViewerConfig(GsFileBrowserOptions.Options opts) {
                    MarkorFileBrowserFactory.updateFsViewerOpts(opts, BrowserActivity.this);
                }

                @Override
                public void onFsViewerSelected(String request, File file, Integer lineRelative0) {
                    DocumentActivity.launch(BrowserActivity.this, file, null, lineRelative0);
                }

                @Override
                public int getFsViewerFolderAction(File folder) {
                    // Folder paths are compared in canonical form, so the notes folder gets the
                    // create-note action even when reached through another path. An IOException
                    // gives 0, which means no action.
                    try {
                        if (folder != null && WorkspaceLibrary.canonical(folder).equals(
                                WorkspaceLibrary.canonical(new WorkspaceLibrary(_appSettings.getNotebookDirectory()).notes()))) {
                            return R.string.workspace_create_note;
                        }
                    } catch (java.io.IOException ignored) {}
                    return 0;
                }

                @Override
                public boolean isFsViewerItemVisible(File file) {
                    final File repository = _appSettings.getNotebookDirectory();
                    try {
                        // The fixed shelf folder directly under the repository is hidden unless
                        // its repository is in the shown set. A canonical-path failure keeps the
                        // item visible.
                        return !file.getCanonicalFile()
                                .equals(new File(repository, "我的书架").getCanonicalFile())
                                || VISIBLE_SHELF_REPOSITORIES.contains(repository.getAbsolutePath());
                    } catch (final IOException ignored) {
                        return true;
                    }
                }

                @Override
                public void onFsViewerFolderAction(File folder) {
                    if (getFsViewerFolderAction(folder) != 0) createNewNote();
                }

                @Override
                public void onFsViewerDoUiUpdate(GsFileBrowserListAdapter adapter) {
                    final File repository = _appSettings.getNotebookDirectory();
                    // The shelf toggle appears only in the notebook section on the repository
                    // root, and its icon and description follow the shown set.
                    final boolean notesScreen = adapter.getCurrentFolder() != null &&
                            adapter.getCurrentFolder().equals(repository) &&
                            SECTION_NOTEBOOK.equals(_currentSection);
                    final boolean shelfVisible =
                            VISIBLE_SHELF_REPOSITORIES.contains(repository.getAbsolutePath());
                    _shelfVisibility.setVisibility(notesScreen ? View.VISIBLE : View.GONE);
                    _shelfVisibility.setImageResource(shelfVisible
                            ? R.drawable.ic_visibility_black_24dp
                            : R.drawable.ic_visibility_off_black_24dp);
                    _shelfVisibility.setContentDescription(getString(
                            shelfVisible ? R.string.workspace_hide_shelf : R.string.workspace_show_shelf));
                    // The breadcrumb, menu and selection buttons belong to the notebook section,
                    // so the rest is skipped while another section is shown.
                    if (!SECTION_NOTEBOOK.equals(_currentSection)) return;
                    updateNotebookBreadcrumb(adapter.getCurrentFolder());
                    final boolean hasSelection = adapter.areItemsSelected();
                    if (_browserMoreItem != null) _browserMoreItem.setVisible(!hasSelection);
                    updateNotebookActionButtons(adapter);
                }

                @Override
                public void onFsViewerFolderLoad(File folder) {
                    // Virtual folders are not stored as the last browsed folder, so a restart does
                    // not try to open one.
                    if (folder != null && !GsFileBrowserListAdapter.isVirtualFolder(folder)) {
                        _appSettings.setFileBrowserLastBrowsedFolder(folder);
                    }
                }

                @Override
                public void onFsViewerFilesChanged() {
                    // Changes made in the browser reload home recents and schedule a sync.
                    WorkspaceHomeLoader.recentsChanged();
                    net.daldania.markor.git.GitCloudScheduler.scheduleAfterLocalChange(BrowserActivity.this);
                }
            });
            _filesystemOptions.rootFolder = _appSettings.getNotebookDirectory();
            // Browsing resumes at the last real folder stored by onFsViewerFolderLoad.
            _filesystemOptions.startFolder = _appSettings.getFileBrowserLastBrowsedFolder();
            _filesystemOptions.doSelectFile = true;
            _filesystemOptions.doSelectFolder = true;
            _filesystemOptions.doSelectMultiple = true;
            _filesystemOptions.descModtimeInsteadOfParent = true;
            _filesystemOptions.compactNotebookMode = true;
            _filesystemOptions.showItemActions = true;
        }
        return _filesystemOptions;
    }

    @Override
    public void onFileBrowserShowAbout() {
        showAboutDialog();
    }

    @Override
    public void onFileBrowserOpenFeedback() {
        FeedbackActivity.launch(this, "file_browser");
    }


    private void updateNotebookBreadcrumb(@Nullable File currentFolder) {
        if (_breadcrumbContainer == null) {
            return;
        }
        final File rootFolder = _appSettings.getNotebookDirectory();
        // A null folder, or one outside the repository, falls back to the root.
        File targetFolder = currentFolder == null
                || (!rootFolder.equals(currentFolder) && !GsFileUtils.isChild(rootFolder, currentFolder))
                ? rootFolder : currentFolder;
        final List<File> folders = new ArrayList<>();
        final List<String> labels = new ArrayList<>();
        File accumulatedFolder = rootFolder;
        folders.add(rootFolder);
        labels.add(getString(R.string.browser_local_repository));
        final String rootPath = rootFolder.getAbsolutePath();
        if (!rootFolder.equals(targetFolder)) {
            // The relative path starts after the root plus one separator. With root /n and target
            // /n/a/b it is "a/b", giving crumbs for the root label, "a" and "b" with folders /n,
            // /n/a and /n/a/b.
            final String relativePath = targetFolder.getAbsolutePath().substring(rootPath.length() + 1);
            for (final String segment : relativePath.split(Pattern.quote(File.separator))) {
                accumulatedFolder = new File(accumulatedFolder, segment);
                folders.add(accumulatedFolder);
                labels.add(segment);
            }
        }

        _breadcrumbContainer.removeAllViews();
        for (int index = 0; index < labels.size(); index++) {
            if (index > 0) {
                // Separator crumbs get a null folder, so they stay plain text and are not
                // clickable.
                _breadcrumbContainer.addView(createBreadcrumbView("  >  ", null));
            }
            _breadcrumbContainer.addView(createBreadcrumbView(labels.get(index), folders.get(index)));
        }
        // The scroll to the end is posted, because the new crumbs are not measured until the next
        // layout pass.
        _breadcrumbScroll.post(() -> _breadcrumbScroll.fullScroll(View.FOCUS_RIGHT));
    }

    private void showSectionLabel(int labelResId) {
        // Replaces the crumbs with one plain label and scrolls back to the start.
        _breadcrumbContainer.removeAllViews();
        _breadcrumbContainer.addView(createBreadcrumbView(getString(labelResId), null));
        _breadcrumbScroll.scrollTo(0, 0);
    }

    private TextView createBreadcrumbView(final String label, final File targetFolder) {
        final TextView view = new TextView(this);
        view.setText(label);
        view.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        view.setGravity(android.view.Gravity.CENTER_VERTICAL);
        view.setSingleLine(true);
        // A crumb with a folder is coloured as a link and gets a ripple and a click that navigates
        // there. A crumb without one uses the primary text colour and has no click.
        view.setTextColor(AppThemeColors.color(
                this,
                targetFolder == null ? R.color.primary_text : R.color.accent));
        view.setPadding(dpToPx(3), 0, dpToPx(3), 0);
        view.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.MATCH_PARENT));
        if (targetFolder != null) {
            final TypedValue selectableItem = new TypedValue();
            if (getTheme().resolveAttribute(android.R.attr.selectableItemBackgroundBorderless, selectableItem, true)) {
                view.setBackgroundResource(selectableItem.resourceId);
            }
            view.setClickable(true);
            view.setFocusable(true);
            view.setContentDescription(label);
            view.setOnClickListener(ignored -> navigateToNotebookFolder(targetFolder));
        }
        return view;
    }

    private void navigateToNotebookFolder(final File targetFolder) {
        if (_notebookBrowser == null) {
            return;
        }
        // The notebook section is shown first so the navigation is visible.
        if (!SECTION_NOTEBOOK.equals(_currentSection)) {
            switchSection(SECTION_NOTEBOOK);
        }
        _notebookBrowser.setCurrentFolder(targetFolder);
    }

    private void showCreateFolderDialog() {
        // The target folder is captured when the dialog opens. If the user has browsed elsewhere
        // by the time they confirm, the browser moves back so the folder is created where the
        // dialog was opened.
        final File targetFolder = _notebookBrowser != null && _notebookBrowser.getCurrentFolder() != null
                ? _notebookBrowser.getCurrentFolder()
                : _appSettings.getNotebookDirectory();
        final android.widget.EditText input = new android.widget.EditText(this);
        input.setSingleLine(true);
        input.setHint(R.string.browser_new_folder_hint);
        new AlertDialog.Builder(
                this,
                R.style.Theme_AppCompat_DayNight_Dialog_Rounded)
                .setTitle(R.string.create_folder)
                .setView(input)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.create_folder, (dialog, which) -> {
                    if (_notebookBrowser == null || _notebookBrowser.getAdapter() == null) {
                        return;
                    }
                    if (!targetFolder.equals(_notebookBrowser.getCurrentFolder())) {
                        _notebookBrowser.setCurrentFolder(targetFolder);
                    }
                    // createDirectoryHere returns null on failure, which shows a notice. A sync is
                    // scheduled only after a successful create.
                    if (_notebookBrowser.getAdapter().createDirectoryHere(input.getText()) == null) {
                        PaperNotice.makeText(
                                this,
                                R.string.browser_create_folder_failed,
                                Toast.LENGTH_SHORT).show();
                    } else {
                        net.daldania.markor.git.GitCloudScheduler.scheduleAfterLocalChange(this);
                    }
                })
                .show();
    }

    private void updateGitUi() {
        updateHomeActionButtons();
        final net.daldania.markor.git.GitCloudConfig gitConfig =
                net.daldania.markor.git.GitCloudConfigStore.load(this);
        // With sync disabled the message stays null and the status line is hidden. Otherwise it
        // shows a running state, the branch with the last result, or the branch alone.
        String message = null;
        if (gitConfig.enabled) {
            if (_gitActionRunning) {
                message = getString(R.string.git_cloud_status_running, gitConfig.branch);
            } else if (_gitStatusMessage != null && !_gitStatusMessage.isEmpty()) {
                message = gitConfig.branch + " · " + _gitStatusMessage;
            } else {
                message = getString(R.string.git_cloud_status_enabled, gitConfig.branch);
            }
        }
        updateNotebookSelectionSubtitle();
        if (_gitStatusText != null) {
            _gitStatusText.setText(message);
            _gitStatusText.setVisibility(message == null ? View.GONE : View.VISIBLE);
        }
        invalidateOptionsMenu();
    }

    private void updateNotebookSelectionSubtitle() {
        if (_toolbar == null) return;
        final GsFileBrowserListAdapter adapter =
                _notebookBrowser == null ? null : _notebookBrowser.getAdapter();
        final boolean notebookSelectionMode = _currentTab == 2 &&
                SECTION_NOTEBOOK.equals(_currentSection) &&
                adapter != null &&
                adapter.areItemsSelected();
        // In notebook selection the subtitle reads "(selected / selectable)", for example "(2 /
        // 7)". Otherwise it is cleared.
        _toolbar.setSubtitle(notebookSelectionMode
                ? String.format(
                "(%d / %d)",
                adapter.getCurrentSelection().size(),
                adapter.getSelectableFileItemCount())
                : null);
    }

    private enum GitAction { SYNC, PULL, PUSH }

    private void updateHomeActionButtons() {
        // Skips calls that come before onCreate has bound the views.
        if (_newFolderButton == null) {
            return;
        }
        final boolean notebookMode = SECTION_NOTEBOOK.equals(_currentSection);
        final boolean recentMode = SECTION_RECENT.equals(_currentSection);
        _topActionRow.setVisibility(notebookMode || recentMode ? View.VISIBLE : View.GONE);
        setHomeActionButtonState(_newFolderButton, notebookMode, true);
        setHomeActionButtonState(_searchButton, notebookMode || recentMode, true);
        // The clear button stays visible in the recent section but is disabled and dimmed while
        // the list is empty. This reads the store on every refresh.
        setHomeActionButtonState(
                _clearRecentButton,
                recentMode,
                !getEntriesForSection(SECTION_RECENT).isEmpty());
        setHomeActionButtonState(_sortButton, notebookMode, true);
        if (notebookMode) {
            updateNotebookActionButtons(
                    _notebookBrowser == null ? null : _notebookBrowser.getAdapter());
        } else if (recentMode) {
            updateRecentActionButtons();
        } else {
            _normalActionGroup.setVisibility(View.GONE);
            _selectionActionGroup.setVisibility(View.GONE);
        }
    }

    private void updateNotebookActionButtons(
            @Nullable final GsFileBrowserListAdapter adapter) {
        // Selection mode follows the fragment's selection. Without a selection the normal button
        // group shows and the selection row is hidden.
        final boolean selectionMode = SECTION_NOTEBOOK.equals(_currentSection) &&
                adapter != null &&
                adapter.areItemsSelected();
        _normalActionGroup.setVisibility(selectionMode ? View.GONE : View.VISIBLE);
        _selectionActionGroup.setVisibility(selectionMode ? View.VISIBLE : View.GONE);
        if (!selectionMode) {
            return;
        }
        final Set<File> selection = adapter.getCurrentSelection();
        final boolean singleSelection = selection.size() == 1;
        // Copy, move and delete are hidden when the selection includes the repository root itself.
        final boolean writableSelection = !selection.isEmpty()
                && !selection.stream()
                .anyMatch(file -> _appSettings.getNotebookDirectory().equals(file));
        _selectionCopyButton.setVisibility(writableSelection ? View.VISIBLE : View.GONE);
        _selectionMoveButton.setVisibility(writableSelection ? View.VISIBLE : View.GONE);
        _selectionInfoButton.setVisibility(singleSelection ? View.VISIBLE : View.GONE);
        _selectionDeleteButton.setVisibility(writableSelection ? View.VISIBLE : View.GONE);
        _selectionRenameButton.setVisibility(View.GONE);
        // Collect shows only when every selected item is a markdown file. Its listener is replaced
        // here to build a chapter book from the selection set captured now.
        _selectionCollectButton.setVisibility(!selection.isEmpty() && selection.stream()
                .allMatch(file -> file.isFile() && CollectionResourceScanner.isMarkdownDocument(file.getName()))
                ? View.VISIBLE : View.GONE);
        _selectionCollectButton.setContentDescription(getString(R.string.book_create));
        _selectionCollectButton.setOnClickListener(ignored -> {
            final List<net.daldania.markor.model.DocumentSource> sources = new ArrayList<>();
            for (File file : selection) sources.add(new FileDocumentSource(file));
            ChapterBookActivity.launch(this, sources, _appSettings.getNotebookDirectory());
        });
    }

    private void updateRecentActionButtons() {
        // The collect button is shared with the notebook section, so its listener is reset to
        // recent collection each time.
        _selectionCollectButton.setOnClickListener(ignored -> collectSelectedRecentEntry());
        // Selection actions show only in cleanup mode with at least one entry selected. Info,
        // rename and collect also need exactly one.
        final boolean selectionMode = _isCleanupMode && !_selectedEntries.isEmpty();
        _normalActionGroup.setVisibility(selectionMode ? View.GONE : View.VISIBLE);
        _selectionActionGroup.setVisibility(selectionMode ? View.VISIBLE : View.GONE);
        if (!selectionMode) {
            return;
        }
        final RecentDocumentEntry selectedEntry = getSingleSelectedRecentEntry();
        final boolean singleSelection = selectedEntry != null;
        _selectionCopyButton.setVisibility(View.GONE);
        _selectionMoveButton.setVisibility(View.GONE);
        _selectionInfoButton.setVisibility(singleSelection ? View.VISIBLE : View.GONE);
        _selectionRenameButton.setVisibility(singleSelection ? View.VISIBLE : View.GONE);
        _selectionCollectButton.setVisibility(singleSelection && shouldOfferRecentCollection(selectedEntry)
                ? View.VISIBLE : View.GONE);
        _selectionDeleteButton.setVisibility(View.VISIBLE);
    }

    private void performNotebookSelectionAction(
            final int actionId,
            final boolean clearSelectionWhenSuccessful) {
        // The selection is cleared only when the fragment reports the action performed and the
        // caller asked for it, as the info action does.
        if (_notebookBrowser != null && _notebookBrowser.performSelectionAction(actionId)
                && clearSelectionWhenSuccessful) {
            _notebookBrowser.clearSelection();
        }
    }

    private void setHomeActionButtonState(
            final View button,
            final boolean visible,
            final boolean enabled) {
        // Disabled buttons are dimmed to 38 percent opacity as well as made unclickable.
        button.setVisibility(visible ? View.VISIBLE : View.GONE);
        button.setEnabled(enabled);
        button.setAlpha(enabled ? 1f : 0.38f);
    }

    private void runGitAction(final GitAction action) {
        // The running flag allows only one manual sync action at a time. The flag is set and the
        // status redrawn before the thread starts.
        if (_gitActionRunning) {
            return;
        }
        _gitActionRunning = true;
        _gitStatusMessage = null;
        updateGitUi();
        new Thread(() -> {
            final net.daldania.markor.git.GitCloudManager manager = new net.daldania.markor.git.GitCloudManager(this);
            // SYNC runs for any action other than PULL or PUSH. The call runs on a separate named
            // thread and the result is handed to the UI thread.
            final net.daldania.markor.git.GitSyncResult result = action == GitAction.PULL
                    ? manager.pull()
                    : action == GitAction.PUSH ? manager.push() : manager.sync();
            Log.i("BrowserActivity", "Manual Git " + action.name() + ": " + result.status + " - " + result.message);
            runOnUiThread(() -> {
                _gitActionRunning = false;
                _gitStatusMessage = result.message;
                PaperNotice.makeText(this, result.message, result.isSuccess() ? Toast.LENGTH_SHORT : Toast.LENGTH_LONG).show();
                // A status that requires the first link opens the sync settings. A success reloads
                // the current folder so pulled files appear.
                if (result.status == net.daldania.markor.git.GitSyncResult.Status.INITIAL_LINK_REQUIRED) {
                    GitCloudActivity.launch(this);
                } else if (result.isSuccess() && _notebookBrowser != null) {
                    _notebookBrowser.reloadCurrentFolder();
                }
                updateGitUi();
            });
        }, "mdviewer-git-manual").start();
    }

    private void runBottomSyncAction() {
        // When sync is not enabled, the button opens the settings screen and does not run a sync.
        if (net.daldania.markor.git.GitCloudConfigStore.load(this).enabled) {
            runGitAction(GitAction.SYNC);
            return;
        }
        GitCloudActivity.launch(this);
    }

    private void showAboutDialog() {
        // Passes any update info held by this screen to the about page, with the blocking flag.
        LocalHtmlActivity.launchAbout(this, _availableUpdateInfo, _availableUpdateForced);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Returns true without adding items. Toolbar actions on this screen come from the shell
        // and the action row.
        return true;
    }

    /**
     * Shows the recent entries in a RecyclerView. Each row reads the activity's selection and
     * cleanup state when it binds.
     */
    private final class FileListAdapter extends RecyclerView.Adapter<FileListAdapter.FileViewHolder> {
        private final List<RecentDocumentEntry> _files = new ArrayList<>();

        /**
         * Copies the given list, so later changes to the caller's list do not affect what is
         * shown.
         */
        void submit(final List<RecentDocumentEntry> files) {
            _files.clear();
            _files.addAll(files);
            notifyDataSetChanged();
        }

        @NonNull
        @Override
        public FileViewHolder onCreateViewHolder(@NonNull ViewGroup parent, int viewType) {
            View itemView = LayoutInflater.from(parent.getContext()).inflate(R.layout.opoc_filesystem_item, parent, false);
            return new FileViewHolder(itemView);
        }

        @Override
        public void onBindViewHolder(@NonNull FileViewHolder holder, int position) {
            holder.bind(_files.get(position));
        }

        @Override
        public int getItemCount() {
            return _files.size();
        }

        final class FileViewHolder extends RecyclerView.ViewHolder {
            private final View _root;
            private final CheckBox _checkbox;
            private final ImageView _icon;
            private final ImageButton _actions;
            private final TextView _title;
            private final TextView _subtitle;

            /**
             * Reuses the file-browser row layout with larger text sizes.
             */
            FileViewHolder(View itemView) {
                super(itemView);
                _root = itemView.findViewById(R.id.opoc_filesystem_item__root);
                _checkbox = itemView.findViewById(R.id.opoc_filesystem_item__checkbox);
                _icon = itemView.findViewById(R.id.opoc_filesystem_item__image);
                _actions = itemView.findViewById(R.id.opoc_filesystem_item__actions);
                _title = itemView.findViewById(R.id.opoc_filesystem_item__title);
                _subtitle = itemView.findViewById(R.id.opoc_filesystem_item__description);
                _title.setTextSize(TypedValue.COMPLEX_UNIT_SP, 18f);
                _subtitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, 14f);
            }

            void bind(final RecentDocumentEntry entry) {
                // A selected row shows a tinted check icon in place of the file-type icon and
                // hides its actions button.
                final boolean selected = _selectedEntries.contains(entry);
                _icon.setImageResource(selected
                        ? R.drawable.ic_check_black_24dp
                        : BrowserFileIconSelector.getIconResId(entry.getDisplayName()));
                if (selected) {
                    _icon.setColorFilter(AppThemeColors.color(BrowserActivity.this, R.color.accent));
                } else {
                    _icon.clearColorFilter();
                }
                _title.setText(entry.getDisplayName());
                _subtitle.setText(DocumentSourceLocationFormatter.parentLocation(
                        entry, _appSettings.getNotebookDirectory()));
                _root.setSelected(selected);

                _checkbox.setVisibility(View.GONE);
                _actions.setVisibility(selected ? View.GONE : View.VISIBLE);
                _actions.setOnClickListener(ignored -> showRecentFileActions(_actions, entry));

                // In cleanup mode a tap toggles the entry. Otherwise it opens the entry.
                _root.setOnClickListener(ignored -> {
                    if (_isCleanupMode) {
                        toggleSelection(entry);
                    } else {
                        openRecentEntry(entry);
                    }
                });
                // A long press outside cleanup enters the mode, which clears the selection, and
                // then selects this entry, so the new selection holds just this one.
                _root.setOnLongClickListener(ignored -> {
                    if (_isCleanupMode) {
                        toggleSelection(entry);
                    } else {
                        enterCleanupMode();
                        toggleSelection(entry);
                    }
                    return true;
                });
            }
        }
    }
}
