/*
 * Builds a screen for reviewing Markdown documents, or a single archive, before they become a book
 * in the repository, and for managing the chapters of an existing book. Static launchers put the
 * selection, the archive or the book path into the intent. onCreate restores or creates a State
 * that survives configuration changes, builds the views in code and, on a fresh launch, starts a
 * scan. The scan, append, duplicate check and publish steps all go through run(), which marks the
 * State busy, works on one shared background thread, records diagnostics and failure messages, and
 * then posts render() back to the main thread. render() reads the State to decide whether to hand
 * off to the EPUB reader, finish after a commit, show a pending dialog, or refresh the widgets and
 * the chapter list.
 */
package net.daldania.markor.activity;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.ColorStateList;
import android.content.res.Configuration;
import android.database.Cursor;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Typeface;
import android.graphics.drawable.GradientDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.OpenableColumns;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatEditText;
import androidx.appcompat.widget.AppCompatImageButton;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.ItemTouchHelper;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.util.Objects;

import java.io.File;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.daldania.markor.R;
import net.daldania.markor.diagnostics.DiagnosticOperation;
import net.daldania.markor.diagnostics.Diagnostics;
import net.daldania.markor.format.ArchiveBookFormat;
import net.daldania.markor.frontend.AppThemeColors;
import net.daldania.markor.frontend.PaperEditText;
import net.daldania.markor.frontend.PaperNotice;
import net.daldania.markor.frontend.filebrowser.MarkorFileBrowserFactory;
import net.daldania.markor.git.GitCloudScheduler;
import net.daldania.markor.model.DocumentSource;
import net.daldania.markor.model.FileDocumentSource;
import net.daldania.markor.model.UriDocumentSource;
import net.daldania.opoc.frontend.filebrowser.GsFileBrowserListAdapter;
import net.daldania.opoc.frontend.filebrowser.GsFileBrowserOptions;

import org.json.JSONException;
import org.json.JSONObject;

public final class ChapterBookActivity extends MarkorBaseActivity {
    /**
     * One static single-thread executor serves every instance, so jobs run one at a time in
     * submission order. A release queued by onDestroy therefore runs only after any job already in
     * flight has returned.
     */
    private static final ExecutorService IO = Executors.newSingleThreadExecutor();
    /**
     * Intent extra keys. EXTRA_TRACK_COMPLETION is set by launchZip when the caller is a
     * DocumentActivity. It is read when the EPUB reader returns, to decide whether to open shelf
     * tab 1 before finishing.
     */
    private static final String EXTRA_ZIP = "zipSource", EXTRA_REPOSITORY = "repository",
            EXTRA_BOOK = "book", EXTRA_TRACK_COMPLETION = "returnToShelf";
    /**
     * All screen data lives in this object so that onRetainCustomNonConfigurationInstance can hand
     * it to the recreated activity. Background jobs write into it, and render() reads it on the
     * main thread.
     */
    private State state;
    private EditText title;
    private Button add, save, sort;
    private ImageButton more;
    private RecyclerView list;
    private Rows adapter;
    private ItemTouchHelper touch;
    private TextView status, chapterCount, zipInfo, orderHint, summary;
    private ProgressBar progressBar;
    private ImageView zipCover;
    /**
     * Theme colors are resolved once in buildReviewPage and read by the text, icon, outline and
     * divider builders, so they must be set before any of those helpers run.
     */
    private int foreground, secondary, surface, stroke, accent;

    /**
     * If any selected item is an archive, the whole batch is diverted. A lone archive opens in the
     * EPUB reader, and an archive mixed with other items shows a notice and opens nothing. For
     * example, [notes.md, book.epub] gives the notice, while [book.epub] opens the reader. Only a
     * selection with no archive reaches this screen.
     */
    static void launch(Activity owner, List sources, File repository) {
        for (Object item : sources) {
            DocumentSource source = (DocumentSource) item;
            if (ArchiveBookFormat.matches(source.getDisplayName(), source.getMimeType())) {
                if (sources.size() != 1) {
                    PaperNotice.makeText(owner, R.string.epub_select_one, Toast.LENGTH_LONG).show();
                } else {
                    EpubReaderActivity.launch(owner, source);
                }
                return;
            }
        }
        // The list is copied into an ArrayList so the Serializable putExtra overload is used and
        // onCreate's instanceof ArrayList check accepts it.
        owner.startActivity(new Intent(owner, ChapterBookActivity.class)
                .putExtra("sources", new ArrayList(sources)).putExtra(EXTRA_REPOSITORY, repository.getAbsolutePath()));
    }

    /**
     * Opens this screen for a single archive. A read grant on the archive's content URI is
     * forwarded only when this process itself holds that grant, because the intent can only pass
     * on what the caller already has.
     */
    static void launchZip(Activity owner, DocumentSource source, File repository) {
        Intent intent = new Intent(owner, ChapterBookActivity.class)
                .putExtra(EXTRA_ZIP, source).putExtra(EXTRA_REPOSITORY, repository.getAbsolutePath())
                .putExtra(EXTRA_TRACK_COMPLETION, owner instanceof DocumentActivity);
        Uri uri = source.getContentUri() == null ? null : Uri.parse(source.getContentUri());
        // The permission is checked for this app's own pid and uid. Only when it is granted is the
        // URI attached as ClipData with the read flag, which is how the grant travels with the
        // intent.
        if (uri != null && owner.checkUriPermission(uri, android.os.Process.myPid(),
                android.os.Process.myUid(), Intent.FLAG_GRANT_READ_URI_PERMISSION) == PackageManager.PERMISSION_GRANTED) {
            intent.setClipData(ClipData.newRawUri("zip", uri));
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        // If starting fails with a SecurityException while a grant was attached, the start is
        // retried once with the ClipData and the grant flag removed. If no grant was attached, a
        // retry would be identical, so the exception is rethrown.
        try {
            owner.startActivity(intent);
        } catch (SecurityException error) {
            if ((intent.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) == 0) {
                throw error;
            }
            intent.setClipData(null);
            intent.setFlags(intent.getFlags() & ~Intent.FLAG_GRANT_READ_URI_PERMISSION);
            owner.startActivity(intent);
        }
    }

    /**
     * Opens the screen for an existing book directory. A non-null state.book switches the heading,
     * the save label and the "existing files" source choice.
     */
    static void manage(Activity owner, File book, File repository) {
        owner.startActivity(new Intent(owner, ChapterBookActivity.class)
                .putExtra(EXTRA_BOOK, book.getAbsolutePath()).putExtra(EXTRA_REPOSITORY, repository.getAbsolutePath()));
    }

    /**
     * A non-null retained State means a configuration change recreated the activity. That State is
     * reused as is, including any job still running. Otherwise a State is built from the intent,
     * overlaid with the saved bundle after process death.
     */
    @Override protected void onCreate(Bundle saved) {
        super.onCreate(saved);
        boolean first = (state = (State) getLastCustomNonConfigurationInstance()) == null;
        if (first) {
            state = new State();
            state.zipSource = (DocumentSource) getIntent().getSerializableExtra(EXTRA_ZIP);
            // A user's earlier choice to treat the archive as an ordinary zip survives process
            // death.
            if (saved != null) {
                state.ordinaryZip = saved.getBoolean("ordinaryZip");
            }
            state.repository = new File(getIntent().getStringExtra(EXTRA_REPOSITORY));
            String book = getIntent().getStringExtra(EXTRA_BOOK);
            state.book = book == null ? null : new File(book);
            // After process death the bundle's list takes precedence over the intent extra,
            // because onSaveInstanceState writes the sources appended since launch.
            Object selected = saved == null ? getIntent().getSerializableExtra("sources") : saved.getSerializable("sources");
            // Anything that is not an ArrayList, and any element that is not a DocumentSource, is
            // skipped without error.
            if (selected instanceof ArrayList) {
                for (Object item : (ArrayList<?>) selected) {
                    if (item instanceof DocumentSource) {
                        state.sources.add((DocumentSource) item);
                    }
                }
            }
            if (saved != null) {
                Bundle trees = saved.getBundle("sourceTrees");
                if (trees != null) {
                    state.sourceTrees.putAll(trees);
                }
                Object pending = saved.getSerializable("pendingSources");
                if (pending instanceof ArrayList) {
                    for (Object item : (ArrayList<?>) pending) {
                        if (item instanceof DocumentSource) {
                            state.pendingSources.add((DocumentSource) item);
                        }
                    }
                }
            }
            // A book committed before process death is read again from its directory. If that
            // fails, completed stays null and the screen does not auto-finish.
            if (saved != null && saved.getString("completedBook") != null) {
                try { state.completed = WorkspaceLibrary.read(new File(saved.getString("completedBook")));
                } catch (Exception ignored) {}
            }
            // Title precedence: the saved title, then the archive name without its last extension,
            // then defaultTitle. For example, "Notes.v2.zip" gives "Notes.v2", because the regex
            // strips only the final ".zip".
            state.title = saved == null ? (state.zipSource == null
                    ? defaultTitle(state.sources) : state.zipSource.getDisplayName().replaceFirst("\\.[^.]+$", ""))
                    : saved.getString("title", "");
            // The prepared draft is never saved, so a restored screen has chapters to show only
            // after a rescan. Setting interrupted keeps save disabled until a rebuild succeeds and
            // clears the flag.
            if (saved != null) {
                ArrayList<String> reviewed = saved.getStringArrayList("reviewed");
                if (reviewed != null) {
                    state.reviewed.addAll(reviewed);
                }
                ArrayList<String> excluded = saved.getStringArrayList("excluded");
                if (excluded != null) {
                    state.excluded.addAll(excluded);
                }
                if (saved.getString("tree") != null) {
                    state.tree = Uri.parse(saved.getString("tree"));
                }
                state.interrupted = true;
                state.message = getString(R.string.workspace_import_interrupted);
            }
        }
        WorkspaceMetadata.configure(getApplicationContext());
        buildReviewPage();
        // A new activity has no dialogs on screen. Resetting these flags lets render() show a
        // pending mismatch, error, duplicate or completion dialog again.
        state.dialogShown = state.completeShown = false;
        // State.update posts to this callback from the worker. onDestroy clears it so a destroyed
        // activity is never redrawn.
        state.changed = this::render;
        render();
        // Only a fresh launch scans on its own. A restored screen waits for the user to choose
        // rescan from the options menu.
        if (first && saved == null) {
            rebuild();
        }
    }
    /**
     * The whole layout is built in code. In landscape the content row splits 40/60, with the
     * metadata in a ScrollView beside the chapter list. In portrait everything stacks in one
     * column, and the list takes the remaining height through its zero-height weight.
     */
    private void buildReviewPage() {
        foreground = AppThemeColors.color(this, R.color.primary_text);
        secondary = AppThemeColors.color(this, R.color.secondary_text);
        surface = AppThemeColors.color(this, R.color.app_paper);
        stroke = AppThemeColors.color(this, R.color.app_stroke);
        accent = AppThemeColors.color(this, R.color.app_teal);
        if (getSupportActionBar() != null) {
            getSupportActionBar().hide();
        }
        // Resize mode shrinks the window when the keyboard opens, keeping the bottom bar with the
        // save button on screen.
        getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        LinearLayout root = column();
        root.setBackgroundColor(surface);
        root.setFocusableInTouchMode(true);
        setContentView(root);
        LinearLayout bar = new LinearLayout(this);
        bar.setGravity(Gravity.CENTER_VERTICAL);
        bar.setPadding(dp(4), 0, dp(4), 0);
        // The raw -1 and -2 used throughout are MATCH_PARENT and WRAP_CONTENT.
        root.addView(bar, new LinearLayout.LayoutParams(-1, dp(56)));
        // The back arrow goes through onBackPressed, so while a job is running it cancels the job
        // instead of closing the screen.
        bar.addView(icon(R.drawable.ic_arrow_back_white_24dp, R.string.cancel, this::onBackPressed));
        TextView heading = text(20, foreground); heading.setTypeface(null, Typeface.BOLD);
        heading.setText(state.book == null ? R.string.book_review_add : R.string.book_manage_chapters);
        bar.addView(heading, new LinearLayout.LayoutParams(0, -2, 1));
        bar.addView(more = icon(R.drawable.ic_more_horiz_black_24dp, R.string.book_review_options, this::showOptions));
        boolean landscape = getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE;
        LinearLayout content = new LinearLayout(this); content.setOrientation(landscape ? LinearLayout.HORIZONTAL : LinearLayout.VERTICAL);
        root.addView(content, new LinearLayout.LayoutParams(-1, 0, 1));
        LinearLayout meta = column(); meta.setPadding(dp(20), dp(16), dp(20), 0);
        if (landscape) { ScrollView left = new ScrollView(this); left.addView(meta); content.addView(left, new LinearLayout.LayoutParams(0, -1, .4f)); }
        else content.addView(meta, new LinearLayout.LayoutParams(-1, -1));
        meta.addView(zipInfo = text(13, secondary));
        zipCover = new ImageView(this); zipCover.setAdjustViewBounds(true); zipCover.setMaxHeight(dp(100));
        meta.addView(zipCover, new LinearLayout.LayoutParams(dp(72), dp(100)));
        LinearLayout field = new LinearLayout(this); meta.addView(field);
        TextView label = text(14, secondary); label.setText(R.string.book_review_name); field.addView(label);
        title = new AppCompatEditText(this); title.setSingleLine(true); title.setTextSize(18); title.setTextColor(foreground);
        title.setHintTextColor(secondary); title.setHint(R.string.book_review_name); title.setText(state.title);
        title.setPadding(dp(12), dp(10), dp(12), dp(10)); title.setBackground(outline(surface));
        // A generated id is needed so setLabelFor can link the label to the field for
        // accessibility services.
        title.setId(View.generateViewId()); label.setLabelFor(title.getId());
        LinearLayout.LayoutParams nameLayout = new LinearLayout.LayoutParams(-1, -2); nameLayout.topMargin = dp(8); nameLayout.bottomMargin = dp(20);
        title.setMinHeight(dp(48)); meta.addView(title, nameLayout);
        title.addTextChangedListener(new TextWatcher() {
            @Override public void beforeTextChanged(CharSequence c, int a, int n, int b) {}
            @Override public void onTextChanged(CharSequence c, int a, int b, int n) {
                // State.title is kept in sync on every keystroke, so render() and submit see the
                // typed value. The save button is re-evaluated here with the same conditions
                // render() uses, so a blank title disables it immediately.
                state.title = c.toString(); if (save != null) save.setEnabled(!state.busy && state.draft != null && !state.draft.chapters.isEmpty() && !state.interrupted && !state.title.trim().isEmpty());
            }
            @Override public void afterTextChanged(Editable e) {}
        });
        LinearLayout chapters = new LinearLayout(this); chapters.setGravity(Gravity.CENTER_VERTICAL); meta.addView(chapters);
        chapterCount = text(18, foreground); chapterCount.setTypeface(null, Typeface.BOLD); chapters.addView(chapterCount, new LinearLayout.LayoutParams(0, -2, 1));
        chapters.addView(add = action(R.string.book_review_more_files, this::chooseSource));
        LinearLayout order = new LinearLayout(this); order.setGravity(Gravity.CENTER_VERTICAL); meta.addView(order);
        orderHint = text(13, secondary); orderHint.setText(R.string.book_review_order_hint); order.addView(orderHint, new LinearLayout.LayoutParams(0, -2, 1));
        order.addView(sort = action(R.string.book_review_sort, this::sortChapters)); divider(meta);
        list = new RecyclerView(this); list.setLayoutManager(new LinearLayoutManager(this)); adapter = new Rows(); list.setAdapter(adapter);
        if (landscape) content.addView(list, new LinearLayout.LayoutParams(0, -1, .6f)); else meta.addView(list, new LinearLayout.LayoutParams(-1, 0, 1));
        // Only up and down drags are allowed, with no swipe directions. Long-press drag is
        // disabled, so a drag starts only from the handle's touch listener in Rows.
        touch = new ItemTouchHelper(new ItemTouchHelper.SimpleCallback(ItemTouchHelper.UP | ItemTouchHelper.DOWN, 0) {
            @Override public boolean isLongPressDragEnabled() { return false; }
            @Override public void onSwiped(RecyclerView.ViewHolder h, int d) {}
            @Override public boolean onMove(RecyclerView r, RecyclerView.ViewHolder a, RecyclerView.ViewHolder b) {
                // Moves are refused while busy, because the worker may be replacing or filling the
                // draft. A position of -1 (NO_POSITION) occurs during layout changes and is
                // rejected.
                if (state.busy) return false; int from = a.getBindingAdapterPosition(), to = b.getBindingAdapterPosition();
                // Each callback swaps two neighbouring rows, so dragging from index 0 to 3
                // produces the swaps 0↔1, 1↔2 and 2↔3 and shifts the rows in between.
                if (from < 0 || to < 0) return false; Collections.swap(state.draft.chapters, from, to); adapter.notifyItemMoved(from, to); return true; }
            // notifyItemMoved does not rebind rows, so the two-digit numbers would be stale after
            // a drop. A full refresh redraws every row number.
            @Override public void clearView(RecyclerView r, RecyclerView.ViewHolder h) { super.clearView(r, h); adapter.notifyDataSetChanged(); }
        });
        touch.attachToRecyclerView(list);
        status = text(13, secondary); status.setPadding(0, dp(8), 0, dp(8)); status.setMaxLines(3); status.setEllipsize(TextUtils.TruncateAt.END);
        // Tapping the status line reopens the mismatch dialog when a resource directory is needed,
        // and otherwise opens the options menu. It is ignored while busy.
        status.setOnClickListener(v -> { if (state.busy) return; if (state.directoryMismatch) showDirectoryMismatch(); else showOptions(); });
        meta.addView(status);
        progressBar = new ProgressBar(this, null, android.R.attr.progressBarStyleHorizontal); progressBar.setIndeterminate(true);
        meta.addView(progressBar, new LinearLayout.LayoutParams(-1, dp(3))); divider(root);
        LinearLayout bottom = column(); bottom.setPadding(dp(20), dp(10), dp(20), dp(16)); root.addView(bottom);
        bottom.addView(summary = text(13, secondary));
        save = action(state.book == null ? R.string.book_review_add : R.string.book_review_save, this::submit);
        save.setTextColor(AppThemeColors.resolve(this, R.attr.mdColorOnAccent)); save.setTextSize(17);
        save.setTypeface(null, Typeface.BOLD); save.setBackground(outline(accent));
        // The first matching state set wins: {-state_enabled} matches a disabled button and gives
        // the stroke color, and the empty set matches everything else and gives the accent.
        save.setBackgroundTintList(new ColorStateList(new int[][]{{-android.R.attr.state_enabled}, {}}, new int[]{stroke, accent}));
        LinearLayout.LayoutParams saveLayout = new LinearLayout.LayoutParams(-1, dp(52)); saveLayout.topMargin = dp(8); bottom.addView(save, saveLayout);
    }
    private LinearLayout column() { LinearLayout v = new LinearLayout(this); v.setOrientation(LinearLayout.VERTICAL); return v; }
    private TextView text(int size, int color) { TextView view = new TextView(this); view.setTextSize(size); view.setTextColor(color); return view; }
    private GradientDrawable outline(int fill) {
        GradientDrawable background = new GradientDrawable(); background.setColor(fill);
        background.setCornerRadius(dp(6)); background.setStroke(dp(1), stroke); return background; }
    private void divider(LinearLayout parent) { View line = new View(this); line.setBackgroundColor(stroke);
        parent.addView(line, new LinearLayout.LayoutParams(-1, dp(1))); }
    /**
     * Builds a text button with the theme's selectable background for touch feedback. The height
     * is at least 48dp for a usable touch target, and the minimum width is zeroed so short labels
     * do not stretch.
     */
    private Button action(int label, Runnable run) {
        Button button = new AppCompatButton(this); button.setText(label); button.setAllCaps(false); button.setTextSize(14);
        button.setTextColor(accent); button.setMinHeight(dp(48)); button.setMinimumHeight(dp(48)); button.setMinWidth(0);
        button.setMinimumWidth(0); button.setPadding(dp(8), 0, dp(8), 0);
        TypedValue value = new TypedValue();
        getTheme().resolveAttribute(android.R.attr.selectableItemBackground, value, true);
        button.setBackgroundResource(value.resourceId); button.setOnClickListener(v -> run.run()); return button; }
    /**
     * Builds a borderless 48dp square icon button tinted with the secondary color. Its content
     * description is the given string resource.
     */
    private ImageButton icon(int resource, int text, Runnable run) {
        ImageButton button = new AppCompatImageButton(this); button.setImageResource(resource);
        button.setImageTintList(ColorStateList.valueOf(secondary)); button.setContentDescription(getString(text));
        button.setBackgroundColor(Color.TRANSPARENT); button.setLayoutParams(new LinearLayout.LayoutParams(dp(48), dp(48)));
        button.setOnClickListener(v -> run.run()); return button; }

    /**
     * After confirmation, the manual order is replaced by a sort on chapter file names using
     * BookChapter.compareNames. Ties are broken by the source string, so equal names from
     * different sources still get a stable order.
     */
    private void sortChapters() {
        if (state.busy || state.draft == null) return;
        new AlertDialog.Builder(this).setMessage(R.string.book_review_sort_confirm).setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.book_review_sort, (d, w) -> {
                    Collections.sort(state.draft.chapters, (left, right) -> {
                        int names = BookChapter.compareNames(new File(left.path).getName(), new File(right.path).getName());
                        return names != 0 ? names : left.source.compareTo(right.source);
                    });
                    render();
                }).show();
    }

    /**
     * The two menus have different items, so the same index means different actions. The archive
     * menu has only warnings (0) and rescan (1). The document menu has warnings (0), choose
     * resource root (1) and rescan (2).
     */
    private void showOptions() {
        if (state.busy) {
            return;
        }
        AlertDialog.Builder menu;
        if (state.zipSource != null) {
            menu = new AlertDialog.Builder(this).setTitle(R.string.book_review_options).setItems(new String[]{
                    getString(R.string.book_review_warnings), getString(R.string.workspace_import_rescan)
            }, (d, which) -> {
                if (which == 1) {
                    rebuild();
                } else {
                    // Shows state.message if it is set. Otherwise it shows the "ready" text when
                    // there is no draft or no warnings, or else the draft's warnings one per line.
                    new AlertDialog.Builder(this).setMessage(!state.message.isEmpty() ? state.message :
                            state.draft == null || state.draft.warnings.isEmpty() ? getString(R.string.book_review_ready)
                                    : TextUtils.join("\n", state.draft.warnings))
                            .setPositiveButton(android.R.string.ok, null).show();
                }
            });
        } else {
            menu = new AlertDialog.Builder(this).setTitle(R.string.book_review_options).setItems(new String[]{
                    getString(R.string.book_review_warnings), getString(R.string.workspace_import_root),
                    getString(R.string.workspace_import_rescan)
            }, (d, which) -> {
                if (which == 0) {
                    new AlertDialog.Builder(this).setTitle(R.string.book_review_warnings).setMessage(!state.message.isEmpty() ? state.message :
                            state.draft == null || state.draft.warnings.isEmpty() ? getString(R.string.book_review_ready)
                                    : TextUtils.join("\n", state.draft.warnings))
                            .setPositiveButton(android.R.string.ok, null).show();
                } else if (which == 1) {
                    pickResourceTree();
                } else {
                    rebuild();
                }
            });
        }
        menu.show();
    }

    /**
     * Picks a title. No sources gives "untitled", and one source gives its name without extension.
     * Several sources give the name of their shared parent folder, but only if every one resolves
     * to a local file in that same folder. For example, trip/a.md and trip/b.md give "trip", while
     * any content-URI source whose asFile is null gives "untitled".
     */
    private String defaultTitle(List sources) {
        if (sources.isEmpty()) {
            return getString(R.string.book_untitled);
        }
        if (sources.size() == 1) {
            return ((DocumentSource) sources.get(0)).getDisplayName().replaceFirst("\\.[^.]+$", "");
        }
        File first = ((DocumentSource) sources.get(0)).asFile();
        File parent = first == null ? null : first.getParentFile();
        for (Object item : sources) {
            File path = ((DocumentSource) item).asFile();
            if (path == null || !Objects.equals(parent, path.getParentFile())) {
                return getString(R.string.book_untitled);
            }
        }
        return parent == null ? getString(R.string.book_untitled) : parent.getName();
    }

    /**
     * A plain rescan uses the last chosen resource tree and still honours the per-source trees
     * recorded by earlier appends.
     */
    private void rebuild() {
        rebuild(state.tree, true);
    }

    /**
     * Scans all sources plus pending ones into a new Prepared on the worker, then merges it with
     * the previous draft to keep the user's order and renames. When fallbackToTrees is false,
     * imageRoot applies to every source, and the per-source tree map is cleared after success.
     */
    private void rebuild(Uri imageRoot, boolean fallbackToTrees) {
        if (state.busy) {
            return;
        }
        // Captured before the job starts because a successful scan clears state.interrupted. The
        // archive's own title is adopted only on a first, uninterrupted scan with no restored
        // review, so a typed or restored title is never overwritten.
        boolean interrupted = state.interrupted;
        state.metadataError = false;
        state.dialogShown = false;
        // The source list is snapshotted on the main thread so appends made during the scan do not
        // change what this job imports.
        ArrayList combined = new ArrayList(state.sources);
        combined.addAll(state.pendingSources);
        run("scan", () -> {
            ChapterBookImporter.recover(state.repository, state.cancel);
            ChapterBookImporter.Prepared draft = new ChapterBookImporter.Prepared(state.repository, state.book);
            try {
                if (state.zipSource != null) {
                    BookPackageFormat.Description zip = BookZipImport.prepare(getApplicationContext(), draft,
                            state.zipSource, state.ordinaryZip, state.cancel,
                            (message, done) -> progress(message, done));
                    if (zip != null && state.draft == null && state.reviewed.isEmpty() && !interrupted) {
                        state.title = zip.title;
                    }
                } else if (!fallbackToTrees || state.sourceTrees.isEmpty()) {
                    ChapterBookImporter.add(getApplicationContext(), draft, combined, imageRoot,
                            state.cancel, (message, done) -> progress(message, done));
                } else {
                    // Sources are grouped by the tree recorded for their stable id, which may be
                    // null for none. Ids with no recorded tree fall back to imageRoot. For
                    // example, a and b recorded with T1 and c unrecorded give {T1: [a, b],
                    // imageRoot: [c]}. LinkedHashMap imports the groups in first-seen order and,
                    // like HashMap, accepts a null key.
                    Map groups = new LinkedHashMap();
                    for (Object item : combined) {
                        DocumentSource source = (DocumentSource) item;
                        String id = source.getStableId();
                        Uri tree;
                        if (state.sourceTrees.containsKey(id)) {
                            String stored = state.sourceTrees.getString(id);
                            tree = stored == null ? null : Uri.parse(stored);
                        } else {
                            tree = imageRoot;
                        }
                        ((List) groups.computeIfAbsent(tree, ignored -> new ArrayList())).add(source);
                    }
                    for (Object item : groups.entrySet()) {
                        Map.Entry group = (Map.Entry) item;
                        ChapterBookImporter.add(getApplicationContext(), draft, (List) group.getValue(),
                                (Uri) group.getKey(), state.cancel, (message, done) -> progress(message, done));
                    }
                }
                // An EPUB result replaces the draft and skips all merging. render() then sees
                // epubSource and starts the reader.
                if (draft.epubSource != null) {
                    ChapterBookImporter.release(state.draft);
                    state.draft = draft;
                    return;
                }
                // Chapters the user removed stay out after a rescan. The exclusion key is
                // "source|digest", the same form editChapter adds.
                draft.chapters.removeIf(chapter -> isExcluded(this, chapter));
                ChapterBookImporter.Prepared old = state.draft;
                // For each old chapter, in the old order, the new chapter with the same source and
                // digest is kept. The old title carries over only if the user renamed it, meaning
                // it differs from its initially scanned title or has no initial entry. New
                // chapters with no match go to the end. For example, old [B, A'] with A renamed
                // and a new scan [A, B, C] gives [B, A', C].
                if (old != null) { // Keep the reviewed order and titles the user changed.
                    List preserved = new ArrayList();
                    for (BookChapter previous : old.chapters) {
                        for (BookChapter current : draft.chapters) {
                            // Matching needs the digest too, so a document whose content changed
                            // counts as a new chapter at the end, and its old position and rename
                            // are lost.
                            if (previous.source.equals(current.source) && previous.digest.equals(current.digest)) {
                                BookChapter created = old.initial.get(previous.id);
                                if (created == null || !previous.title.equals(created.title)) {
                                    current.title = previous.title;
                                }
                                preserved.add(current);
                                break;
                            }
                        }
                    }
                    for (BookChapter added : draft.chapters) {
                        if (!preserved.contains(added)) {
                            preserved.add(added);
                        }
                    }
                    draft.chapters.clear();
                    draft.chapters.addAll(preserved);
                }
                // With no old draft after process death, the JSON saved by onSaveInstanceState
                // carries the order and titles. It is matched the same way, except that saved
                // titles always win. The list is cleared so it applies only once.
                if (old == null && !state.reviewed.isEmpty()) {
                    List preserved = new ArrayList();
                    for (Object item : state.reviewed) {
                        JSONObject reviewed = new JSONObject((String) item);
                        for (BookChapter current : draft.chapters) {
                            if (current.source.equals(reviewed.getString("source")) &&
                                    current.digest.equals(reviewed.getString("digest"))) {
                                current.title = reviewed.getString("title");
                                preserved.add(current);
                                break;
                            }
                        }
                    }
                    for (BookChapter added : draft.chapters) {
                        if (!preserved.contains(added)) {
                            preserved.add(added);
                        }
                    }
                    draft.chapters.clear();
                    draft.chapters.addAll(preserved);
                    state.reviewed.clear();
                }
                // The old draft is released only after the new one is installed, so the adapter
                // never sees a released draft.
                state.draft = draft; state.interrupted = false;
                ChapterBookImporter.release(old); state.tree = imageRoot;
                if (!fallbackToTrees) {
                    state.sourceTrees.clear();
                }
                // Synchronized because sourceName iterates the list on the main thread while rows
                // are bound.
                synchronized (state.sources) { state.sources.addAll(state.pendingSources); }
                state.pendingSources.clear(); state.directoryMismatch = false;
                // For an existing book, the title is loaded from the book only on the first scan,
                // so later rescans keep edits.
                if (state.book != null && old == null) {
                    state.title = WorkspaceLibrary.read(state.book).title;
                }
                state.message = "";
                // When the baseline changed, chapters are compared by id across the initial maps.
                // For example, old ids {1, 2, 3} and new ids {2, 3, 4}, with 3 retitled, give 1
                // created, 1 removed and 1 changed. A change in order alone also counts as
                // changed.
                if (old != null && !old.baseline.equals(draft.baseline)) {
                    int created = 0, removed = 0, changed = 0;
                    for (BookChapter chapter : draft.initial.values()) {
                        BookChapter previous = old.initial.get(chapter.id);
                        if (previous == null) {
                            created++;
                        } else if (!previous.title.equals(chapter.title) || previous.order != chapter.order) {
                            changed++;
                        }
                    }
                    for (String id : old.initial.keySet()) {
                        if (!draft.initial.containsKey(id)) {
                            removed++;
                        }
                    }
                    state.message = getString(R.string.book_refreshed_diff, created, removed, changed);
                }
            } catch (Exception failed) {
                ChapterBookImporter.release(draft);
                throw failed;
            }
        });
    }

    /**
     * Used as the removeIf predicate in rebuild. It checks the "source|digest" key against the
     * user's removals.
     */
    public static boolean isExcluded(ChapterBookActivity owner, BookChapter chapter) {
        return owner.state.excluded.contains(chapter.source + "|" + chapter.digest);
    }

    /**
     * Progress is throttled to at most one UI update per 200 ms of uptime. Messages inside that
     * window are dropped, not queued.
     */
    private void progress(String message, long total) {
        long now = SystemClock.uptimeMillis(); if (now - state.progressAt < 200) {
            return; } state.progressAt = now;
        state.progress = message;
        state.update();
    }

    /**
     * Lets job bodies throw the checked IO and JSON exceptions that run() catches.
     */
    private interface Work { void run() throws IOException, JSONException; }

    /**
     * Ignores new requests while a job is running. Each job gets a fresh Cancellation, so an
     * earlier cancel cannot stop it. Buttons are disabled by the render() call before the work is
     * queued.
     */
    private void run(String stage, Work work) {
        if (state.busy) {
            return;
        }
        state.busy = true;
        state.progress = "";
        state.cancel = new NotebookCollection.Cancellation();
        render();
        State operation = state;
        // The outer finally clears busy and posts a redraw even if opening or closing the
        // diagnostic throws.
        IO.execute(() -> {
            try {
                try (DiagnosticOperation diagnostic = DiagnosticOperation.begin("import", "chapter_book")) {
                    operation.diagnostic = diagnostic;
                    diagnostic.stage(stage);
                    JSONObject context = diagnostic.context = Diagnostics.resourceContext(
                            operation.zipSource == null ? "document_collection" : "archive",
                            operation.zipSource == null ? "collection.md" : operation.zipSource.getDisplayName(),
                            operation.zipSource == null ? operation.repository.getAbsolutePath()
                                    : operation.zipSource.getStableId());
                    try {
                        context.put("itemCount", operation.sources.size());
                        work.run();
                    } catch (BookImportGraph.ResourceDirectoryMismatch mismatch) {
                        operation.directoryMismatch = true;
                        operation.dialogShown = false;
                        operation.message = getString(R.string.book_resource_directory_mismatch, mismatch.documentName);
                        Diagnostics.signal("import", "chapter_book", stage, "INVALID_RESOURCE_DIRECTORY");
                    } catch (BookZipImport.NoMarkdownChapters invalid) {
                        operation.directoryMismatch = false;
                        operation.message = invalid.getMessage();
                        Diagnostics.signal("import", "chapter_book", stage, "INVALID_ZIP_NO_MARKDOWN");
                    } catch (Exception failed) {
                        operation.directoryMismatch = false;
                        // A failed append drops its pending sources so a later rescan does not
                        // import them anyway.
                        if (stage.equals("append_chapters")) {
                            operation.pendingSources.clear();
                        }
                        // A non-empty reason marks the failure as a cancellation.
                        if (!operation.cancel.reason().isEmpty()) {
                            diagnostic.cancel(operation.cancel.reason());
                        }
                        Diagnostics.failure("import", "chapter_book", stage, failed);
                        // A metadata error makes render() offer to import the archive as an
                        // ordinary zip.
                        operation.metadataError = failed instanceof BookPackageFormat.InvalidMetadata;
                        // Falls back to a generic failure string when the exception carries no
                        // message.
                        operation.message = failed.getMessage() == null
                                ? getString(R.string.workspace_book_action_failed) : failed.getMessage();
                    } finally {
                        operation.diagnostic = null;
                    }
                }
            } finally {
                // Busy is cleared before the update is posted so render() sees the finished state
                // and enables the controls.
                operation.busy = false;
                operation.update();
            }
        });
    }

    /**
     * An archive is accepted only as the single pick on a new, empty book screen, and then this
     * screen is replaced by the reader. Otherwise a notice is shown. Other picks replace any
     * pending batch. They start a full scan when no draft exists yet, and otherwise an incremental
     * append.
     */
    private void append(List sources) {
        if (state.busy || sources.isEmpty()) return;
        for (Object item : sources) {
            DocumentSource source = (DocumentSource) item;
            if (ArchiveBookFormat.matches(source.getDisplayName(), source.getMimeType())) {
                if (sources.size() == 1 && state.book == null && state.sources.isEmpty()) {
                    EpubReaderActivity.launch(this, source); finish();
                } else PaperNotice.makeText(this, R.string.epub_select_one, Toast.LENGTH_LONG).show();
                return;
            }
        }
        state.directoryMismatch = false; state.pendingSources.clear();
        // The title follows the first batch only while it is still the default "untitled" of a
        // new, empty book.
        if (state.book == null && state.sources.isEmpty() && state.title.equals(getString(R.string.book_untitled))) {
            state.title = defaultTitle(sources);
        }
        state.pendingSources.addAll(sources);
        if (state.draft == null) rebuild(); else appendPending(state.tree);
    }

    /**
     * Imports only the pending batch into the existing draft. The first batch sets the book's
     * tree. A batch whose root differs from the book's tree has that root recorded per source id,
     * with null stored as a null value, so a later rebuild groups those sources under it.
     * Exclusions are lifted for every chapter now in the draft, so a re-added file returns.
     */
    private void appendPending(Uri imageRoot) {
        List added = new ArrayList(state.pendingSources);
        run("append_chapters", () -> {
            ChapterBookImporter.add(getApplicationContext(), state.draft, added, imageRoot,
                    state.cancel, (message, done) -> progress(message, done));
            if (state.sources.isEmpty()) state.tree = imageRoot;
            if (!Objects.equals(state.tree, imageRoot)) {
                for (Object item : added) {
                    DocumentSource source = (DocumentSource) item;
                    state.sourceTrees.putString(source.getStableId(), imageRoot == null ? null : imageRoot.toString());
                }
            }
            synchronized (state.sources) { state.sources.addAll(added); }
            state.pendingSources.clear();
            for (BookChapter chapter : state.draft.chapters) {
                state.excluded.remove(chapter.source + "|" + chapter.digest);
            }
            state.directoryMismatch = false; state.message = "";
        });
    }

    /**
     * After a mismatch during an append into an existing draft, only that append is retried with
     * the chosen root. Otherwise everything is rescanned with this root applied to all sources.
     */
    private void useResourceTree(Uri imageRoot) {
        if (state.directoryMismatch && state.draft != null && !state.pendingSources.isEmpty()) {
            appendPending(imageRoot);
        } else rebuild(imageRoot, false);
    }

    /**
     * Request 7211 is matched in onActivityResult, which persists the grant and applies the chosen
     * tree.
     */
    private void pickResourceTree() {
        startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION),
                7211);
    }

    /**
     * Setting dialogShown keeps render() from opening a second copy. The neutral choice continues
     * with no resource directory by passing null.
     */
    private void showDirectoryMismatch() {
        state.dialogShown = true;
        new AlertDialog.Builder(this).setMessage(state.message)
                .setPositiveButton(R.string.workspace_import_root, (d, w) -> pickResourceTree())
                .setNeutralButton(R.string.book_without_resource_directory, (d, w) -> useResourceTree(null))
                .setNegativeButton(R.string.cancel, (d, w) -> dismissDirectoryMismatch())
                .setOnCancelListener(d -> dismissDirectoryMismatch()).show();
    }

    /**
     * Cancelling discards the pending batch. The status message returns to the interruption note
     * when the screen was restored and not yet rescanned.
     */
    private void dismissDirectoryMismatch() {
        state.directoryMismatch = false; state.pendingSources.clear();
        state.message = state.interrupted ? getString(R.string.workspace_import_interrupted) : "";
        render();
    }

    /**
     * Choice 0 browses the repository, and choice 1 opens the system picker with multi-select
     * under request 7210. Choice 2 browses the book's own folder and is available only when
     * managing an existing book.
     */
    private void chooseSource() {
        new AlertDialog.Builder(this).setItems(new String[]{getString(R.string.workspace_local_repository),
                getString(R.string.workspace_system_directory), getString(R.string.book_existing_files)}, (d, which) -> {
            if (which == 1) {
                startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT).setType("*/*")
                        .addCategory(Intent.CATEGORY_OPENABLE).putExtra(Intent.EXTRA_ALLOW_MULTIPLE, true)
                        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_PERSISTABLE_URI_PERMISSION),
                        7210);
            } else if (which != 2 || state.book != null) {
                pickLocal(which == 2 ? state.book : state.repository);
            } else PaperNotice.makeText(this, R.string.book_no_existing, Toast.LENGTH_SHORT).show();
        }).show();
    }

    /**
     * Shows a full-screen multi-select file dialog locked to root. The filter shows only items
     * inside root: folders, Markdown documents, and archives only while this is a new book with no
     * sources, since an archive must be the sole pick.
     */
    private void pickLocal(File root) {
        MarkorFileBrowserFactory.showFileDialog(new GsFileBrowserOptions.SelectionListenerAdapter() {
            private GsFileBrowserListAdapter picker;
            private void dismissPicker() {
                // dismissAfterCallback is false, so the dialog is found by its fragment tag and
                // dismissed here on every outcome.
                Fragment fragment = getSupportFragmentManager().findFragmentByTag("FilesystemViewerCreator");
                if (fragment instanceof DialogFragment) {
                    ((DialogFragment) fragment).dismiss();
                }
            }
            @Override public void onFsViewerCancel(String requestTag) { dismissPicker(); }
            // Keeps the most recent list adapter so the neutral "select all" button can act on it.
            @Override public void onFsViewerDoUiUpdate(GsFileBrowserListAdapter sender) { picker = sender; }
            @Override public void onFsViewerNeutralButtonPressed(File currentFolder) {
                if (picker != null) {
                    picker.selectAll();
                }
            }
            @Override public void onFsViewerConfig(GsFileBrowserOptions.Options options) {
                options.startFolder = options.rootFolder = root; options.restrictNavigationToRoot = true;
                options.doSelectFile = true; options.doSelectFolder = false; options.doSelectMultiple = true;
                options.okButtonEnable = true; options.dismissAfterCallback = false;
                options.neutralButtonText = R.string.book_select_all; options.fullScreenMode = true;
                options.titleText = R.string.book_add_chapters; options.newDirButtonEnable = false;
            }
            @Override public void onFsViewerSelected(String requestTag, File file, Integer position) {
                dismissPicker(); append(Collections.singletonList(new FileDocumentSource(file))); }
            @Override public void onFsViewerMultiSelected(String requestTag, File... files) {
                dismissPicker(); List selected = new ArrayList();
                // Folders that come back from a multi-selection are skipped.
                for (File file : files) if (file.isFile()) selected.add(new FileDocumentSource(file));
                append(selected);
            }
        }, getSupportFragmentManager(), this, (context, file) ->
                WorkspaceLibrary.inside(root, file) && (file.isDirectory() || CollectionResourceScanner
                        .isMarkdownDocument(file.getName())
                        || state.book == null && state.sources.isEmpty()
                        && ArchiveBookFormat.matches(file.getName(), null)));
    }

    /**
     * Request 7212 is the EPUB reader started by render(). Returning from it finishes this screen,
     * first opening shelf tab 1 if the launcher asked to track completion. Request 7211 delivers a
     * resource tree. Request 7210 delivers documents, with multiple picks in ClipData and a single
     * pick in getData.
     */
    @Override protected void onActivityResult(int code, int result, Intent data) {
        super.onActivityResult(code, result, data);
        if (code == 7212) {
            if (getIntent().getBooleanExtra(EXTRA_TRACK_COMPLETION, false)) {
                BrowserActivity.launchTab(this, 1);
            }
            finish();
        } else if (result == RESULT_OK && data != null && code == 7211 && data.getData() != null) {
            Uri uri = data.getData(); persistGrant(uri, data); useResourceTree(uri);
        } else if (result == RESULT_OK && data != null && code == 7210) {
            List selected = new ArrayList();
            if (data.getClipData() != null) {
                for (int index = 0; index < data.getClipData().getItemCount(); index++) addUri(data.getClipData().getItemAt(index).getUri(), data, selected);
            } else if (data.getData() != null) addUri(data.getData(), data, selected);
            append(selected);
        }
    }

    /**
     * A persistable read permission is taken only when the result carried a read grant.
     * takePersistableUriPermission throws SecurityException when no persistable grant was offered,
     * and that case is ignored so the one-time grant is still used.
     */
    private void persistGrant(Uri uri, Intent data) {
        try {
            if ((data.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0) {
                getContentResolver().takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
            }
        } catch (SecurityException ignored) {
        }
    }

    /**
     * The name starts as the URI's last path segment and is replaced by the provider's display
     * name when the query succeeds. Only Markdown documents, or archives matched by name or MIME
     * type, are added. Anything else shows a notice and is skipped.
     */
    private void addUri(Uri uri, Intent data, List sources) {
        persistGrant(uri, data); String name = uri.getLastPathSegment();
        try (Cursor cursor = getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                name = cursor.getString(0);
            }
        } catch (Exception ignored) {}
        if (name == null || (!CollectionResourceScanner.isMarkdownDocument(name)
                && !ArchiveBookFormat.matches(name, getContentResolver().getType(uri)))) {
            PaperNotice.makeText(this, R.string.workspace_markdown_only, Toast.LENGTH_LONG).show();
        } else sources.add(new UriDocumentSource(uri.toString(), name, getContentResolver().getType(uri), true, false));
    }

    /**
     * An archive import first runs a duplicate check on the worker. The draft's fingerprint is
     * compared with each library book whose title equals the trimmed title. render() then shows
     * the resulting message, and confirming calls publish. Other imports publish directly.
     */
    private void submit() {
        if (state.zipSource != null && state.draft != null) {
            run("validate_duplicate", () -> {
                File cover = state.draft.coverPath == null ? null : new File(state.draft.payload, state.draft.coverPath);
                String fingerprint = BookPackageFormat.fingerprint(state.draft.payload, state.draft.chapters,
                        state.title, cover, state.draft.author, state.draft.language, state.cancel);
                boolean sameTitle = false, duplicate = false;
                for (WorkspaceLibrary.Book book : new WorkspaceLibrary(state.repository).books()) {
                    state.cancel.check();
                    if (!book.title.equals(state.title.trim())) {
                        continue;
                    }
                    sameTitle = true;
                    try {
                        duplicate |= fingerprint.equals(BookPackageFormat.fingerprint(book.directory,
                                BookChapters.list(book), book.title, book.cover(), book.author(), book.language(),
                                state.cancel));
                    } catch (InterruptedIOException canceled) {
                        // A cancellation is rethrown so run() records it. Any other error reading
                        // a book only skips that book.
                        throw canceled;
                    } catch (Exception ignored) {
                        // An unreadable book is skipped.
                    }
                }
                // Three outcomes: the same title and fingerprint is a duplicate, a same-titled
                // book with a different fingerprint is "same name", and no same-titled book gives
                // a plain confirmation.
                state.duplicateMessage = getString(duplicate ? R.string.book_zip_duplicate
                        : sameTitle ? R.string.book_zip_same_name : R.string.book_zip_confirm);
                state.dialogShown = false;
            });
            return;
        }
        publish();
    }
    /**
     * Refuses to run while busy, without chapters, or with a blank title. If there are warnings,
     * they must be confirmed first. A successful commit sets state.completed, which makes the next
     * render() finish the screen, and a cloud sync is scheduled after the local change.
     */
    private void publish() {
        if (state.busy || state.draft == null || state.draft.chapters.isEmpty()) return;
        if (state.title.trim().isEmpty()) { title.setError(getString(R.string.workspace_import_name)); return; }
        Runnable commit = () -> run("publish", () -> {
            state.completed = ChapterBookImporter.commit(getApplicationContext(), state.draft, state.title, state.cancel);
            GitCloudScheduler.scheduleAfterLocalChange(getApplicationContext());
        });
        if (state.draft.warnings.isEmpty()) commit.run();
        else new AlertDialog.Builder(this).setTitle(R.string.book_review_warnings).setMessage(TextUtils.join("\n", state.draft.warnings))
                .setNegativeButton(R.string.cancel, null).setPositiveButton(R.string.save, (d, w) -> commit.run()).show();
    }
    /**
     * The order of checks matters: EPUB hand-off, then completion, then at most one dialog, then
     * the widgets. The early returns skip the widget updates because the screen is leaving.
     */
    private void render() {
        if (isDestroyed() || isFinishing()) return;
        // readingEpub makes sure the reader is started only once, although render() runs after
        // every update.
        if ((!state.busy && state.draft != null && state.draft.epubSource != null)) {
            if (!state.readingEpub) {
                state.readingEpub = true;
                startActivityForResult(new Intent(this, EpubReaderActivity.class)
                        .putExtra("EXTRA_DOCUMENT_SOURCE", new FileDocumentSource(state.draft.epubSource))
                        .putExtra("epubOriginalName", state.zipSource.getDisplayName()),
                        7212);
            }
            return;
        }
        // Completion comes either from a committed import or from a draft marked committed. An
        // archive import shows a one-time, non-cancelable choice between reading and the shelf. A
        // new book opens in the reader. Managing an existing book just returns RESULT_OK.
        if (state.completed != null || state.draft != null && state.draft.committed) {
            WorkspaceLibrary.Book book = state.completed;
            if (book == null) try { book = WorkspaceLibrary.read(state.book); } catch (Exception ignored) {}
            if (state.zipSource != null && book != null) {
                if (!state.completeShown) { state.completeShown = true;
                    WorkspaceLibrary.Book finished = book;
                    new AlertDialog.Builder(this).setTitle(R.string.book_zip_success)
                            .setPositiveButton(R.string.book_zip_read, (d, which) -> {
                                ReaderActivity.launchBook(this, finished.document(), finished.title); finish(); })
                            .setNegativeButton(R.string.book_zip_shelf, (d, which) -> { BrowserActivity.launchTab(this, 1); finish(); })
                            .setCancelable(false).show();
                }
                return;
            }
            if (state.book == null && book != null) {
                ReaderActivity.launchBook(this, book.document(), book.title);
            }
            setResult(RESULT_OK); finish(); return;
        }
        // Each dialog requires idle and no dialog already shown, and each sets dialogShown, so one
        // render() opens at most one. A mismatch comes before a metadata error, which comes before
        // a duplicate prompt.
        if (!state.busy && !state.dialogShown && state.directoryMismatch) {
            showDirectoryMismatch();
        }
        if (!state.busy && !state.dialogShown && state.metadataError) {
            state.dialogShown = true;
            new AlertDialog.Builder(this).setTitle(R.string.book_zip_metadata_error).setMessage(state.message)
                    .setNegativeButton(R.string.cancel, null).setPositiveButton(R.string.book_zip_as_ordinary, (d, which) -> {
                        state.ordinaryZip = true; rebuild();
                    }).show();
        }
        if (!state.busy && !state.dialogShown && !state.duplicateMessage.isEmpty()) {
            // The message is consumed before showing, so the prompt appears only once.
            state.dialogShown = true; String message = state.duplicateMessage; state.duplicateMessage = "";
            new AlertDialog.Builder(this).setMessage(message).setNegativeButton(R.string.cancel, null)
                    .setPositiveButton(R.string.book_zip_save_copy, (d, which) -> publish()).show();
        }
        zipInfo.setVisibility(state.zipSource == null ? View.GONE : View.VISIBLE);
        // "Checking" shows while busy. "Identified" shows only for a zip-imported draft not forced
        // to ordinary whose payload contains package/mdviewer-package.json. Everything else shows
        // "ordinary".
        zipInfo.setText(state.busy ? R.string.book_zip_checking : state.draft == null || !state.draft.zipImport || state.ordinaryZip ? R.string.book_zip_ordinary
                : new File(state.draft.payload, "package/mdviewer-package.json").isFile() ? R.string.book_zip_identified : R.string.book_zip_ordinary);
        File cover = state.draft == null || state.draft.coverPath == null ? null : new File(state.draft.payload, state.draft.coverPath);
        zipCover.setVisibility(cover == null ? View.GONE : View.VISIBLE);
        // The cover is decoded only when its file changes, tracked through the view tag. A
        // bounds-only pass sizes the sample. For example, 1200×1800 gives 1800/300 = 6, and the
        // decoder then uses the largest power of two not above it, 4.
        if (cover != null && !cover.equals(zipCover.getTag())) {
            BitmapFactory.Options size = new BitmapFactory.Options(); size.inJustDecodeBounds = true;
            BitmapFactory.decodeFile(cover.getAbsolutePath(), size);
            size.inSampleSize = Math.max(1, Math.max(size.outWidth, size.outHeight) / 300);
            size.inJustDecodeBounds = false; zipCover.setImageBitmap(BitmapFactory.decodeFile(cover.getAbsolutePath(), size));
            zipCover.setTag(cover);
        }
        add.setVisibility(state.zipSource == null ? View.VISIBLE : View.GONE);
        // The title field is left alone while focused so a redraw does not reset the cursor during
        // typing.
        if (!title.hasFocus() && !title.getText().toString().equals(state.title)) {
            title.setText(state.title);
        }
        int count = state.draft == null ? 0 : state.draft.chapters.size();
        chapterCount.setText(getString(R.string.book_review_chapters, count));
        summary.setText(getString(R.string.book_review_total, count));
        boolean attention = !state.message.isEmpty() || state.draft != null && !state.draft.warnings.isEmpty();
        status.setText(state.busy ? getString(R.string.collection_scanning) + "\n" + state.progress
                : state.directoryMismatch ? state.message : attention ? getString(R.string.book_review_attention) : "");
        status.setVisibility(state.busy || attention ? View.VISIBLE : View.GONE);
        progressBar.setVisibility(state.busy ? View.VISIBLE : View.GONE);
        // Sorting needs at least two chapters. Saving needs chapters, no interruption and a
        // non-blank title.
        title.setEnabled(!state.busy); add.setEnabled(!state.busy); more.setEnabled(!state.busy); sort.setEnabled(!state.busy && count > 1); save.setEnabled(!state.busy && count > 0 && !state.interrupted && !state.title.trim().isEmpty());
        adapter.notifyDataSetChanged();
    }

    /**
     * Passes the same State, including a running job, to the activity recreated after a
     * configuration change.
     */
    @Override public Object onRetainCustomNonConfigurationInstance() { return state; }
    /**
     * Chapter order and titles are written as JSON only when idle with a draft. While busy, the
     * previously saved list is written unchanged. The draft itself is never saved, which is why a
     * restored screen is marked interrupted.
     */
    @Override protected void onSaveInstanceState(Bundle out) {
        super.onSaveInstanceState(out); if (!state.busy && state.draft != null) {
            state.reviewed.clear(); for (BookChapter chapter : state.draft.chapters) try { state.reviewed.add(chapter.json().toString()); } catch (JSONException ignored) {}
        }
        if (state.completed != null) {
            out.putString("completedBook", state.completed.directory.getAbsolutePath());
        }
        out.putBoolean("ordinaryZip", state.ordinaryZip);
        out.putStringArrayList("reviewed", state.reviewed); out.putString("title", state.title);
        out.putSerializable("sources", new ArrayList(state.sources));
        out.putSerializable("pendingSources", new ArrayList(state.pendingSources));
        out.putBundle("sourceTrees", new Bundle(state.sourceTrees));
        out.putStringArrayList("excluded", new ArrayList(state.excluded));
        if (state.tree != null) {
            out.putString("tree", state.tree.toString());
        }
    }

    /**
     * Detaching the callback stops redraws of this instance. Only a real finish, not a
     * configuration change, cancels the job with reason "lifecycle" and queues the draft's
     * release. The single-thread executor runs that release after the cancelled job returns.
     */
    @Override protected void onDestroy() {
        state.changed = null;
        if (isFinishing()) { state.cancel.cancel("lifecycle");
            State old = state; IO.execute(() -> ChapterBookImporter.release(old.draft)); }
        super.onDestroy();
    }
    @Override public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            onBackPressed(); return true;
        } return super.onOptionsItemSelected(item);
    }
    /**
     * While a job runs, back only requests cancellation, and the screen stays until the user
     * presses back again when idle.
     */
    @Override public void onBackPressed() { if (state.busy) state.cancel.cancel(); else finish(); }

    /**
     * Converts dp to pixels with rounding. For example, 48 at density 2.75 gives 132.
     */
    private int dp(int value) { return Math.round(value * getResources().getDisplayMetrics().density); }
    /**
     * For archives, shows the entry path without its leading "package/". For documents, shows the
     * display name of the source whose identity matches the chapter. If none matches, it falls
     * back to the path's file name.
     */
    private String sourceName(BookChapter chapter) {
        if (state.zipSource != null) {
            return chapter.path.replaceFirst("^package/", "");
        }
        synchronized (state.sources) {
            for (Object source : state.sources) {
                DocumentSource document = (DocumentSource) source;
                if (WorkspaceRecentStore.identity(document).equals(chapter.source)) {
                    return document.getDisplayName();
                }
            }
        }
        return new File(chapter.path).getName();
    }

    /**
     * The rename dialog replaces the positive button's handler after showing, so an empty name
     * keeps the dialog open with an error. Removal is refused for the last chapter, and the
     * "source|digest" key is added to the exclusions so rescans keep the chapter out. Moving up or
     * down at either end does nothing.
     */
    private void editChapter(BookChapter chapter) {
        new AlertDialog.Builder(this).setTitle(chapter.title).setItems(new String[]{getString(R.string.book_rename_chapter), getString(R.string.book_move_up),
                getString(R.string.book_move_down), getString(R.string.book_remove_chapter)}, (d, which) -> {
            if (which == 0) {
                EditText editor = new PaperEditText(this); editor.setText(chapter.title);
                AlertDialog dialog = new AlertDialog.Builder(this).setTitle(R.string.book_rename_chapter).setView(editor)
                        .setNegativeButton(R.string.cancel, null).setPositiveButton(R.string.save, null).create();
                dialog.setOnShowListener(ignored -> {
                    dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(button -> {
                        if (editor.getText().toString().trim().isEmpty()) {
                            editor.setError(getString(R.string.workspace_import_name));
                        } else {
                            chapter.title = editor.getText().toString().trim();
                            dialog.dismiss();
                            render();
                        }
                    });
                });
                dialog.show();
            } else if (which == 3) {
                new AlertDialog.Builder(this, R.style.PaperDestructiveDialog).setMessage(R.string.book_remove_chapter_confirm)
                        .setNegativeButton(R.string.cancel, null).setPositiveButton(R.string.book_remove_chapter, (prompt, choice) -> {
                            if (state.draft.chapters.size() <= 1) {
                                PaperNotice.makeText(this, R.string.book_keep_one_chapter, Toast.LENGTH_SHORT).show();
                            } else {
                                state.draft.chapters.remove(chapter);
                                state.draft.sources.remove(chapter.source + "|" + chapter.digest);
                                state.excluded.add(chapter.source + "|" + chapter.digest);
                                render();
                            }
                        }).show();
            } else {
                // Choice 1 moves up by one and choice 2 moves down by one. The bounds check turns
                // a move past either end into a no-op.
                int target = state.draft.chapters.indexOf(chapter) + (which == 1 ? -1 : 1);
                if (target >= 0 && target < state.draft.chapters.size()) {
                    Collections.swap(state.draft.chapters, state.draft.chapters.indexOf(chapter), target);
                }
                render();
            }
        }).show();
    }

    /**
     * Reads the chapter list under its own lock. The count is zero until a draft exists.
     */
    private final class Rows extends RecyclerView.Adapter<Rows.Row> {
        @Override public int getItemCount() { if (state.draft == null) return 0; synchronized (state.draft.chapters) { return state.draft.chapters.size(); } }
        @Override public Row onCreateViewHolder(ViewGroup parent, int type) {
            LinearLayout row = column();
            row.setLayoutParams(new RecyclerView.LayoutParams(-1, -2));
            return new Row(row);
        }

        @Override public void onBindViewHolder(Row row, int index) {
            BookChapter chapter; synchronized (state.draft.chapters) { chapter = state.draft.chapters.get(index); }
            // Rows are numbered from one, padded to two digits, so the first row shows "01".
            row.number.setText(String.format(Locale.getDefault(), "%02d", index + 1));
            row.label.setText(chapter.title);
            row.file.setText(sourceName(chapter));
            row.file.setContentDescription(sourceName(chapter));
            row.menu.setEnabled(!state.busy);
            row.handle.setEnabled(!state.busy);
            row.menu.setOnClickListener(view -> { if (!state.busy) editChapter(chapter); });
            // The drag starts on ACTION_DOWN from the handle. Returning false lets the same touch
            // still deliver the handle's click, which opens the chapter menu.
            row.handle.setOnTouchListener((view, event) -> {
                if (event.getActionMasked() == MotionEvent.ACTION_DOWN && !state.busy) {
                    touch.startDrag(row);
                }
                return false;
            });
            row.handle.setOnClickListener(view -> { if (!state.busy) editChapter(chapter); });
        }

        /**
         * Builds a row with a 32dp number column, a weighted title and file name, and menu and
         * handle buttons. Their no-op actions are replaced by the listeners set in
         * onBindViewHolder.
         */
        final class Row extends RecyclerView.ViewHolder {
            final TextView number, label, file;
            final ImageButton menu, handle;
            Row(LinearLayout view) {
                super(view);
                LinearLayout content = new LinearLayout(ChapterBookActivity.this);
                content.setGravity(Gravity.CENTER_VERTICAL);
                content.setPadding(0, dp(12), 0, dp(12));
                view.addView(content);
                number = text(14, secondary);
                content.addView(number, new LinearLayout.LayoutParams(dp(32), -2));
                LinearLayout texts = column();
                content.addView(texts, new LinearLayout.LayoutParams(0, -2, 1));
                label = text(16, foreground);
                label.setMaxLines(2); label.setEllipsize(TextUtils.TruncateAt.END);
                texts.addView(label);
                file = text(12, secondary);
                file.setSingleLine(true);
                file.setEllipsize(TextUtils.TruncateAt.MIDDLE);
                file.setPadding(0, dp(5), 0, 0);
                texts.addView(file);
                menu = icon(R.drawable.ic_more_horiz_black_24dp, R.string.book_review_chapter_actions, () -> {});
                content.addView(menu);
                handle = icon(R.drawable.ic_drag_handle_black_24dp, R.string.book_review_drag, () -> {});
                content.addView(handle);
                divider(view);
            }
        }
    }
    /**
     * Shared between the main thread and the worker. busy marks a running job. dialogShown and
     * completeShown stop repeat dialogs. sourceTrees maps a source's stable id to a tree URI
     * string or null. excluded holds "source|digest" keys of removed chapters.
     */
    private static final class State {
        File repository;
        File book;
        DocumentSource zipSource;
        boolean ordinaryZip, interrupted, busy, dialogShown,
                completeShown, readingEpub, metadataError, directoryMismatch;
        String message = "", duplicateMessage = "", progress = "", title = "";
        Uri tree;
        long progressAt;
        /**
         * Starts with a Cancellation so back and onDestroy can call it before any job has run.
         */
        NotebookCollection.Cancellation cancel = new NotebookCollection.Cancellation();
        ChapterBookImporter.Prepared draft;
        final ArrayList sources = new ArrayList(), pendingSources = new ArrayList(), reviewed = new ArrayList();
        final Bundle sourceTrees = new Bundle();
        final Set excluded = new HashSet();
        WorkspaceLibrary.Book completed;
        Runnable changed;
        /**
         * Volatile because the worker writes it while another thread may read it.
         */
        volatile DiagnosticOperation diagnostic;

        /**
         * Each update posts a redraw to the main looper. It is skipped if the activity detached
         * the callback in onDestroy.
         */
        void update() { new Handler(Looper.getMainLooper()).post(() -> {
            if (changed != null) changed.run(); }); }
    }
}
