/*
 * Builds the whole workspace screen in code and keeps it in step with loaded data and selection
 * state. The root frame holds a main column with the toolbar, four swappable pages, bottom
 * navigation and a bulk-action panel, plus a scrim and a slide-in drawer. The constructor takes
 * over the activity's existing toolbar and file-browser view. After that, select picks the visible
 * page, bindHome passes loaded home data to the render methods, and updateLayout rebuilds the home
 * arrangement whenever the width class changes. Selection fields (selecting, chosen, selected,
 * busy) are shared by the shelf grid, home cards and bulk panel, and most changes to them end in
 * renderShelf so toolbar buttons and panels agree. Cover bitmaps are decoded on one background
 * thread into a byte-bounded cache and posted back to the UI thread.
 */
package net.daldania.markor.activity;

import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.PorterDuff;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.LruCache;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.CheckBox;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import androidx.appcompat.content.res.AppCompatResources;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.widget.TextViewCompat;
import androidx.recyclerview.widget.GridLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.daldania.markor.R;
import net.daldania.markor.frontend.AppThemeColors;
import net.daldania.markor.model.RecentDocumentEntry;

/**
 * Exposes its main views as package fields so the owning activity can reach pages, navigation,
 * drawer and toolbar controls directly.
 */
final class WorkspaceShell {
    /**
     * Static, so one decoding thread serves every shell instance and covers load one at a time in
     * submission order; results are posted back only if the target view is still attached and the
     * activity is alive.
     */
    private static final ExecutorService COVERS = Executors.newSingleThreadExecutor(r -> new Thread(r, "workspace-covers"));
    /**
     * pages and nav share indices 0 home, 1 shelf, 2 files, 3 tools, the same numbers select and
     * Actions.select use; drawerRows follows the five drawer items built in the constructor, with
     * index 2 carrying the sync-now button and index 4 the about label.
     */
    final View[] pages = new View[4], drawerRows = new View[5];
    /**
     * stats[0], stats[1] and stats[2] show today, this week and total reading time, matching the
     * three values renderStatistics receives.
     */
    final TextView[] nav = new TextView[4], stats = new TextView[3];
    final FrameLayout root, body, drawer; final LinearLayout main, recentBooks, recentFiles, notes; private LinearLayout groupBar, bulkPanel, navigation;
    final RecyclerView shelf; final ScrollView home; final View scrim; final WorkspaceFileViewport fileViewport; final TextView sync, about;
    final Actions actions; final BrowserActivity activity; final Toolbar toolbar; final ImageButton more;
    /**
     * homeState is the last State given to bindHome and stays null until the first bind, which
     * every render path treats as still loading; layout is replaced by updateLayout once a real
     * width is known.
     */
    private WorkspaceHomeLoader.State homeState; private WorkspaceLayout layout;
    /**
     * Theme colours are resolved once in the constructor; views built later reuse these values
     * rather than reading the theme again.
     */
    private final int paper, ink, teal, action, muted, surface, card, stroke, dialog, onAccent;
    /**
     * Read once at construction: below 400dp of screen height, the group chip bar is hidden while
     * selecting so the grid keeps room.
     */
    private final boolean compactHeight;
    /**
     * fitNotes is kept as a field so scheduleNoteFit can remove a pending post by the same
     * Runnable instance before posting again; selected holds the ids of the home books captured
     * when selection starts on the home tab.
     */
    private final Runnable fitNotes = this::fitVisibleNotes; private final List selected = new ArrayList<>();
    private boolean busy, selecting, drawerOpen, hasUpdate; private View diagnosticNotice;
    /**
     * updateLayout stores its last wide:short:width key here and returns early when a new call
     * produces the same key.
     */
    private String selectionKey = "";
    /**
     * Cards for the home "recent books" row, taken from the State whenever bindHome receives shelf
     * data.
     */
    private List homeCards = Collections.emptyList();
    /**
     * Failure families are bit flags: 1 for the book shelf, 2 for recent files and notes, 4 for
     * statistics, the same bits bindHome takes in parts.
     */
    private boolean homeFailed(int family) { return homeState != null && (homeState.failed & family) != 0; }
    /** 书架已加载、未在填充且没有故障时，空书架才是真的空。 */
    private boolean reliableEmpty(int family) { return homeState != null && homeState.shelf != null && !homeState.seeding && !homeFailed(family); }
    /**
     * Tapping the retry text asks the activity to reload only the family that failed.
     */
    private TextView retry(int family) { return empty(R.string.workspace_load_retry, () -> actions.retryHome(family)); }
    /** 加载中的占位条。 */
    private View loadingBar() {
        // The fill keeps muted's RGB bits and swaps in a fixed low alpha, so the placeholder
        // follows the theme colour but stays faint.
        View bar = new View(activity);
        bar.setBackground(shape((muted & 0xffffff) | 0x23000000, 6));
        // Hidden from accessibility because the enclosing placeholder row carries the single
        // "loading" description.
        bar.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        return bar;
    }
    /**
     * Fills recentBooks with homeCount cover-shaped grey bars while book data is not yet usable,
     * sized like real covers at a 2:3 ratio.
     */
    private void bookPlaceholders() {
        LinearLayout row = row();
        row.setContentDescription(activity.getString(R.string.workspace_loading));
        row.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES);
        // Wide layouts in a tall window use 16dp gaps; everything else uses 12dp, matching the
        // spacing renderRecentBooks gives real cards.
        int gap = layout.wide && !layout.shortWindow ? 16 : 12;
        // In narrow mode the width in dp is the screen width minus two gaps and 40dp of margins,
        // divided by the count: on a 1080px screen at density 2.625 with gap 12 and homeCount 3,
        // (1080 − 168) / 2.625 / 3 truncates to 115dp, giving bars 173dp tall.
        int width = layout.wide ? layout.homeCoverWidth() : Math.max(1,
                (int) ((activity.getResources().getDisplayMetrics().widthPixels - dp(gap * 2 + 40))
                        / activity.getResources().getDisplayMetrics().density / layout.homeCount));
        for (int i = 0; i < layout.homeCount; i++) {
            // Narrow bars get width 0 and weight 1 so they share the row evenly; the computed
            // width still sets their height, so they keep roughly the cover proportion.
            LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(layout.wide ? dp(width) : 0,
                    dp(Math.round(width * 1.5f)), layout.wide ? 0 : 1);
            if (i > 0) p.leftMargin = dp(gap);
            row.addView(loadingBar(), p);
        }
        recentBooks.addView(row, new LinearLayout.LayoutParams(-1, -2));
    }
    /**
     * homeBook is the first available card view on home, used by firstBookVisible; pendingState
     * holds the Bundle from restoreState until shelf data arrives; sizeOf returns byte counts, so
     * the 8 MiB limit bounds decoded memory rather than the number of covers.
     */
    private View homeBook; private Bundle pendingState; private final LruCache covers = new LruCache<String, Bitmap>(8 * 1024 * 1024) {
        @Override protected int sizeOf(String key, Bitmap value) { return value.getByteCount(); }
    };
    /**
     * all and groups hold the full book and group lists from the last shelf bind; books.entries is
     * the filtered, sorted subset the grid shows.
     */
    final BookAdapter books = new BookAdapter(); private List all = new ArrayList<>(); private List groups = new ArrayList<>();
    /**
     * chosen holds ids ticked during selection; tab is the group filter, with "*" meaning all
     * books and "" meaning ungrouped; policyWidth and policyHeight are the dp width and the
     * largest screen height seen at that width.
     */
    private final Set chosen = new HashSet<>(); private String tab = "*"; private int selectedTab, policyWidth, policyHeight;
    private TextView addBook, chooseBooks, choose, cancelChoose, rename; private View chooseRow, groupScroll;

    /**
     * Callbacks into the activity: select receives page indices 0–3, drawer receives drawer row
     * indices 1–4 or 5 for sync now, and bulk receives the selected books plus an action id such
     * as "pin", "delete" or "rename".
     */
    interface Actions { void select(int tab); void open(RecentDocumentEntry file, boolean note); void addBook(); void bulk(List books, String action); void recentFiles(); void notes(); void groups(); void drawer(int id); void newNote(); void openBook(WorkspaceLibrary.Book book); void openHomeBook(WorkspaceHomeSnapshot.Card card); void retryHome(int family); }

    /**
     * Must be called while the toolbar still sits in a container that itself has a parent, since
     * both are detached; files must contain the browser__top_controls view handed to the file
     * viewport.
     */
    WorkspaceShell(BrowserActivity activity, View files, Toolbar toolbar, Actions actions) {
        this.activity = activity; paper = AppThemeColors.color(activity, R.color.app_paper); ink = AppThemeColors.resolve(activity, R.attr.mdColorHeading);
        teal = AppThemeColors.resolve(activity, R.attr.mdColorWorkspaceAccent); action = AppThemeColors.resolve(activity, R.attr.mdColorWorkspaceAction);
        muted = AppThemeColors.resolve(activity, R.attr.mdColorWorkspaceMuted); surface = AppThemeColors.resolve(activity, R.attr.mdColorSurface);
        card = AppThemeColors.resolve(activity, R.attr.mdColorCard); stroke = AppThemeColors.color(activity, R.color.app_stroke);
        dialog = AppThemeColors.resolve(activity, R.attr.mdColorDialog); onAccent = AppThemeColors.resolve(activity, R.attr.mdColorOnAccent);
        Configuration initial = activity.getResources().getConfiguration();
        // An initial layout from the configuration lets the first render size placeholders before
        // updateLayout runs with a measured width.
        layout = new WorkspaceLayout(initial.screenWidthDp, initial.screenHeightDp, initial.orientation == Configuration.ORIENTATION_LANDSCAPE);
        compactHeight = activity.getResources().getConfiguration().screenHeightDp < 400;
        this.actions = actions; this.toolbar = toolbar; root = new FrameLayout(activity); root.setId(R.id.workspace__root); root.setBackgroundColor(paper);
        main = column(); main.setId(R.id.workspace__main); root.addView(main, match());
        // Removes the toolbar from its old container and then removes that container from its own
        // parent, so the old header leaves the activity's view tree before the toolbar is reused
        // here.
        ViewGroup oldToolbar = (ViewGroup) toolbar.getParent(); oldToolbar.removeView(toolbar); ((ViewGroup) oldToolbar.getParent()).removeView(oldToolbar);
        toolbar.setBackgroundColor(paper); toolbar.setTitleTextColor(ink); toolbar.setSubtitle(null); toolbar.setContentInsetsRelative(dp(16), dp(8)); toolbar.setLogo(null);
        // headerBox stacks the toolbar above the page body; it is not added to main here but given
        // to WorkspaceFileViewport, and that viewport is what main receives.
        LinearLayout headerBox = column(); headerBox.addView(toolbar, new LinearLayout.LayoutParams(-1, -2));
        toolbar.setMinimumHeight(dp(60)); more = new ImageButton(activity); more.setId(R.id.workspace__more); more.setImageResource(R.drawable.ic_more_horiz_black_24dp);
        more.setColorFilter(ink); more.setBackgroundColor(0); more.setContentDescription(activity.getString(R.string.more));
        // The more button opens the drawer; updateBadge later swaps its image and tint.
        toolbar.addView(more, new Toolbar.LayoutParams(dp(48), dp(48), Gravity.END | Gravity.CENTER_VERTICAL)); more.setOnClickListener(v -> setDrawer(true));
        body = new FrameLayout(activity); headerBox.addView(body, new LinearLayout.LayoutParams(-1, 0, 1));
        // The existing file-browser view becomes page 2 without being rebuilt, keeping its own
        // state and listeners.
        pages[2] = files; files.setId(R.id.workspace__files); body.addView(files, match());
        fileViewport = new WorkspaceFileViewport(activity, headerBox, toolbar, (LinearLayout) files.findViewById(R.id.browser__top_controls));
        main.addView(fileViewport, new LinearLayout.LayoutParams(-1, 0, 1));

        // The home page scrolls vertically; content, created next, is the column that updateLayout
        // later rearranges.
        home = new ScrollView(activity); home.setId(R.id.workspace__home); home.setFillViewport(true); home.setNestedScrollingEnabled(true); pages[0] = home;
        content = column(); content.setPadding(dp(20), dp(8), dp(20), dp(12)); home.addView(content);
        statRow = row(); statRow.setPadding(0, dp(12), 0, dp(14)); statRow.setBackground(shape(card, 12));
        for (int i = 0; i < 3; i++) { LinearLayout cell = column(); cell.setGravity(Gravity.CENTER); cell.setPadding(dp(4), 0, dp(4), 0);
            TextView label = text(activity.getString(i == 0 ? R.string.workspace_today : i == 1 ? R.string.workspace_week : R.string.workspace_total), 12, muted);
            // Each value is bold serif, limited to one line, with a minimum height of one 22sp
            // line so cells keep their height when the text shrinks.
            stats[i] = new AppCompatTextView(activity); stats[i].setTextSize(22); stats[i].setTextColor(ink); stats[i].setGravity(Gravity.CENTER); label.setGravity(Gravity.CENTER); stats[i].setTypeface(Typeface.create("serif", Typeface.BOLD)); stats[i].setMaxLines(1); stats[i].setMinHeight(stats[i].getLineHeight());
            // Auto-sizing between 12sp and 22sp in 1sp steps lets long durations shrink instead of
            // wrapping in narrow cells; updateLayout switches this off for wide layouts.
            TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(stats[i], 12, 22, 1, TypedValue.COMPLEX_UNIT_SP); cell.addView(stats[i], new LinearLayout.LayoutParams(-1, -2)); cell.addView(label); statRow.addView(cell, new LinearLayout.LayoutParams(0, -2, 1)); }
        content.addView(statRow, new LinearLayout.LayoutParams(-1, -2));
        // The "view all" link of the books section switches to the shelf tab, index 1.
        shelfSection = section(R.string.workspace_recent_books, () -> actions.select(1)); content.addView(shelfSection);
        recentBooks = row(); recentBooks.setGravity(Gravity.TOP); recentBooks.setBaselineAligned(false); recentBooks.setId(R.id.workspace__recent_books); content.addView(recentBooks);
        fileSection = section(R.string.workspace_recent_files, actions::recentFiles); content.addView(fileSection);
        recentFiles = column(); recentFiles.setId(R.id.workspace__recent_files); content.addView(recentFiles);
        // noteArea groups the notes heading, list, divider and new-note row so updateLayout can
        // move them as a single block.
        noteArea = column(); noteArea.addView(section(R.string.workspace_recent_notes, actions::notes)); notes = column(); notes.setId(R.id.workspace__notes); noteArea.addView(notes);
        noteArea.addView(noteDivider());
        // The row frame is the focusable, described target; the inner label is hidden from
        // accessibility so the action is not announced twice.
        FrameLayout newNoteRow = new FrameLayout(activity); newNoteRow.setId(R.id.workspace__new_note); newNoteRow.setMinimumHeight(dp(48));
        newNoteRow.setBackgroundResource(R.drawable.toolbox_feature_row_background);
        newNoteRow.setContentDescription(activity.getString(R.string.workspace_new_note)); newNoteRow.setFocusable(true);
        newNoteRow.setOnClickListener(v -> actions.newNote());
        TextView newNote = text(activity.getString(R.string.workspace_new_note), 15, teal); newNote.setGravity(Gravity.CENTER); newNote.setPadding(dp(6), dp(12), dp(6), dp(12));
        newNote.setCompoundDrawablesRelative(noteDrawable(R.drawable.ic_workspace_add_box_24, teal), null, null, null);
        newNote.setCompoundDrawablePadding(dp(10));
        newNote.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO);
        newNoteRow.addView(newNote, new FrameLayout.LayoutParams(-2, -2, Gravity.CENTER));
        noteArea.addView(newNoteRow, new LinearLayout.LayoutParams(-1, -2));
        LinearLayout.LayoutParams notePanel = new LinearLayout.LayoutParams(-1, -2); notePanel.topMargin = dp(12); content.addView(noteArea, notePanel);
        body.addView(home, match());

        // Shelf page, index 1: a horizontally scrolling group chip bar above the book grid.
        LinearLayout shelfPage = column(); shelfPage.setId(R.id.workspace__shelf); pages[1] = shelfPage;
        // "Select" enters selection mode with no book chosen; a long press instead starts
        // selection with the pressed book already chosen.
        addBook = toolbarButton(activity.getString(R.string.workspace_pick_book), R.drawable.ic_baseline_add_24, actions::addBook); addBook.setId(R.id.workspace__add_book); chooseBooks = toolbarButton(activity.getString(R.string.workspace_select), R.drawable.ic_check_circle_24dp, () -> { selecting = true; renderShelf(); });
        LinearLayout toolbarActions = row(); toolbarActions.addView(addBook); toolbarActions.addView(chooseBooks);
        // Toggles all: when the chosen count equals the size of the current selection set it
        // clears chosen, otherwise it adds every id; selectionBooks means the home books on tab 0
        // and the filtered shelf on other tabs.
        choose = button(activity.getString(R.string.workspace_select_all), () -> { if (chosen.size() == selectionBooks().size()) chosen.clear(); else for (WorkspaceLibrary.Book book : (List<WorkspaceLibrary.Book>) selectionBooks()) chosen.add(book.id); renderShelf(); });
        cancelChoose = button(activity.getString(R.string.cancel), this::exitSelection);
        choose.setTextColor(action); cancelChoose.setTextColor(action);
        // Rename acts on whatever selected() returns; renderShelf shows it only on the shelf tab
        // with exactly one chosen book.
        rename = toolbarButton(activity.getString(R.string.workspace_rename_book), R.drawable.ic_edit_black_24dp, () -> actions.bulk(selected(), "rename"));
        toolbarActions.addView(rename); toolbarActions.addView(choose); toolbarActions.addView(cancelChoose);
        // These toolbar actions are added once, aligned to the end; select and renderShelf decide
        // whether the row is visible.
        chooseRow = toolbarActions; toolbar.addView(chooseRow, new Toolbar.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.END | Gravity.CENTER_VERTICAL));
        HorizontalScrollView scroll = new HorizontalScrollView(activity); groupScroll = scroll; scroll.setHorizontalScrollBarEnabled(false);
        groupBar = row(); groupBar.setPadding(dp(16), 0, dp(16), 0); scroll.addView(groupBar); shelfPage.addView(scroll);
        // The three-column grid is provisional; updateLayout sets the span count from
        // layout.columns.
        shelf = new RecyclerView(activity); shelf.setLayoutManager(new GridLayoutManager(activity, 3)); shelf.setAdapter(books);
        ((GridLayoutManager) shelf.getLayoutManager()).setSpanSizeLookup(new GridLayoutManager.SpanSizeLookup() { @Override public int getSpanSize(int pos) { return books.entries.isEmpty() ? ((GridLayoutManager) shelf.getLayoutManager()).getSpanCount() : 1; } });
        shelf.setPadding(dp(12), dp(12), dp(12), dp(20)); shelf.setClipToPadding(false); shelfPage.addView(shelf, new LinearLayout.LayoutParams(-1, 0, 1)); body.addView(shelfPage, match());

        // Tools page, index 3, is inflated from the toolbox layout with its own toolbar removed
        // because the shared toolbar is used; each tool row starts its activity directly.
        LinearLayout toolsPage = (LinearLayout) activity.getLayoutInflater().inflate(R.layout.activity_toolbox, null, false);
        toolsPage.removeView(toolsPage.findViewById(R.id.toolbox__toolbar)); toolsPage.setId(R.id.workspace__tools); pages[3] = toolsPage;
        toolsPage.findViewById(R.id.toolbox__wechat_writing_assistant).setOnClickListener(v -> WechatWritingAssistantActivity.launch(activity));
        toolsPage.findViewById(R.id.toolbox__markdown_mindmap).setOnClickListener(v -> MarkdownMindMapActivity.launch(activity));
        toolsPage.findViewById(R.id.toolbox__mermaid_to_image).setOnClickListener(v -> MermaidToImageActivity.launch(activity));
        toolsPage.findViewById(R.id.toolbox__math_formula_assistant).setOnClickListener(v -> MathFormulaAssistantActivity.launch(activity));
        body.addView(toolsPage, match());

        View divider = new View(activity); divider.setBackgroundColor(stroke); main.addView(divider, new LinearLayout.LayoutParams(-1, dp(1)));
        navigation = row(); navigation.setId(R.id.workspace__bottom_nav); navigation.setBackgroundColor(surface);
        int[] labels = {R.string.workspace_home, R.string.workspace_shelf, R.string.workspace_files, R.string.workspace_tools};
        int[] icons = {R.drawable.ic_home_black_24dp, R.drawable.ic_reader_reading_mode_24dp, R.drawable.ic_fluent_folder_24, R.drawable.ic_fluent_toolbox_24};
        int[] ids = {R.id.workspace__nav_home, R.id.workspace__nav_shelf, R.id.workspace__nav_files, R.id.workspace__nav_tools};
        for (int i = 0; i < 4; i++) { final int index = i; TextView item = button(activity.getString(labels[i]), () -> actions.select(index));
            // Each icon is mutated so the per-tab tint applied in select does not change the
            // drawable shared with other users of the same resource.
            nav[i] = item; item.setId(ids[i]); item.setTextSize(12); Drawable icon = AppCompatResources.getDrawable(activity, icons[i]).mutate(); icon.setBounds(0, 0, dp(23), dp(23)); item.setCompoundDrawables(null, icon, null, null);
            item.setCompoundDrawablePadding(dp(3)); item.setPadding(0, dp(7), 0, dp(5)); navigation.addView(item, new LinearLayout.LayoutParams(0, -2, 1)); }
        main.addView(navigation, new LinearLayout.LayoutParams(-1, -2));
        // The bulk panel starts hidden; renderShelf swaps it with the navigation bar while
        // selecting.
        bulkPanel = column(); bulkPanel.setPadding(dp(4), dp(4), dp(4), dp(6)); GradientDrawable bulkBg = shape(paper, 12); bulkBg.setStroke(dp(1), stroke); bulkPanel.setBackground(bulkBg); bulkPanel.setVisibility(View.GONE); main.addView(bulkPanel, new LinearLayout.LayoutParams(-1, -2));

        // The scrim covers main while the drawer is open, and tapping it closes the drawer.
        scrim = new View(activity); scrim.setId(R.id.workspace__scrim); scrim.setBackgroundColor(0x770e1824); scrim.setVisibility(View.GONE); root.addView(scrim, match());
        scrim.setOnClickListener(v -> setDrawer(false));
        // 300dp is only the starting width; the first root layout resizes the drawer to 80% of the
        // root width.
        drawer = new FrameLayout(activity); drawer.setId(R.id.workspace__drawer); drawer.setBackgroundColor(dialog); drawer.setVisibility(View.GONE); root.addView(drawer, new FrameLayout.LayoutParams(dp(300), -1, Gravity.RIGHT));
        ScrollView drawerScroll = new ScrollView(activity); drawer.addView(drawerScroll, match()); LinearLayout drawerColumn = column(); drawerColumn.setPadding(dp(24), dp(12), dp(16), dp(24)); drawerScroll.addView(drawerColumn);
        LinearLayout drawerHead = row(); drawerHead.addView(text(activity.getString(R.string.app_name_real), 20, ink), new LinearLayout.LayoutParams(0, -2, 1));
        ImageButton close = new ImageButton(activity); close.setImageResource(R.drawable.baseline_close_24); close.setColorFilter(ink); close.setBackgroundColor(0); close.setContentDescription(activity.getString(R.string.workspace_close_drawer)); close.setOnClickListener(v -> setDrawer(false));
        drawerHead.addView(close, new LinearLayout.LayoutParams(dp(48), dp(48))); drawerColumn.addView(drawerHead);
        int[] drawerItems = {R.string.workspace_create_note, R.string.settings, R.string.workspace_git_cloud, R.string.workspace_feedback, R.string.workspace_about};
        TextView sync = null, about = null;
        // Row 0 creates a note directly; rows 1–4 close the drawer and pass their index to
        // actions.drawer.
        for (int i = 0; i < 5; i++) { ViewGroup row = column(); drawerRows[i] = row; LinearLayout item = row(); final int id = i;
            TextView label = button(activity.getString(drawerItems[i]), () -> { setDrawer(false); if (id == 0) actions.newNote(); else actions.drawer(id); }); label.setGravity(Gravity.CENTER_VERTICAL); label.setTextColor(ink);
            item.addView(label, new LinearLayout.LayoutParams(0, dp(64), 1));
            // The sync-now button in row 2 calls actions.drawer(5) without closing the drawer,
            // unlike the row label.
            if (i == 2) { sync = button(activity.getString(R.string.workspace_sync_now), () -> actions.drawer(5)); sync.setTextSize(13); item.addView(sync); }
            // The about label is kept so updateBadge can append the update notice to it.
            if (i == 4) about = label; row.addView(item); View line = new View(activity); line.setBackgroundColor(stroke); row.addView(line, new LinearLayout.LayoutParams(-1, dp(1))); drawerColumn.addView(row); }
        // The loop fills locals first because the final fields sync and about can only be assigned
        // once.
        this.sync = sync; this.about = about;
        // On every root layout the drawer width is set to 80% of the root width, and an open
        // drawer shifts main by the same amount; for a 1080px root that is 864px, with main at
        // translationX −864, so rotation keeps the two aligned.
        root.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, or, ob) -> { int direct = Math.round((r - l) * 0.8f); if (drawer.getLayoutParams().width != direct) { drawer.getLayoutParams().width = direct; drawer.requestLayout(); } if (drawerOpen) main.setTranslationX(-direct); });
        // Runs on every layout pass; updateLayout returns early unless the width class or width
        // really changed.
        root.addOnLayoutChangeListener((v, l, t, r, b, ol, ot, or, ob) -> updateLayout(r - l));
        // Posted so the first updateLayout sees a measured root width; the render calls here draw
        // placeholders because homeState is still null.
        root.post(() -> updateLayout(root.getWidth())); renderRecentBooks();
        renderRecents(); renderStatistics(null);
    }

    void select(int index) {
        // Switching to another tab ends selection mode; while busy, exitSelection leaves selection
        // as it is.
        if (index != selectedTab) exitSelection(); selectedTab = index;
        fileViewport.selectFiles(index == 2);
        // The home flag passed to the file viewport requires the home tab, a short window and no
        // selection; setDrawer, updateLayout and renderShelf compute the same condition.
        fileViewport.selectHome(selectedTab == 0 && layout.shortWindow && !selecting);
        // The select and cancel toolbar row belongs to the shelf tab, and to the home tab only
        // while home cards are being selected.
        if (chooseRow != null) chooseRow.setVisibility(selectedTab == 1 || (selectedTab == 0 && selecting) ? View.VISIBLE : View.GONE);
        for (int i = 0; i < pages.length; i++) {
            pages[i].setVisibility(i == selectedTab ? View.VISIBLE : View.GONE); nav[i].setSelected(i == selectedTab);
            // Index 1 of getCompoundDrawables is the top icon set in the constructor, so icon and
            // label take the same tint.
            nav[i].setTextColor(i == selectedTab ? teal : muted); nav[i].getCompoundDrawables()[1].setTint(i == selectedTab ? teal : muted);
        }
        int[] titles = {R.string.app_name_real, R.string.workspace_shelf_title, R.string.workspace_files_title, R.string.workspace_tools_title};
        activity.getSupportActionBar().setTitle(titles[selectedTab]); toolbar.setSubtitle(null);
        toolbar.setTitleMarginStart(selectedTab == 1 ? 0 : dp(24));
        // More is offered only on the home and files tabs, and never during selection.
        more.setVisibility(!selecting && (selectedTab == 0 || selectedTab == 2) ? View.VISIBLE : View.GONE);
        for (int i = 0; i < drawerRows.length; i++) {
            // Settings (row 1) is always shown; the files tab adds rows 0 and 2, and every other
            // tab shows rows 3 and 4 instead.
            boolean visible = i == 1 || (selectedTab == 2 ? i == 0 || i == 2 : i == 3 || i == 4);
            drawerRows[i].setVisibility(visible ? View.VISIBLE : View.GONE);
        }
        // Called again because the badge image depends on selectedTab, not only on the stored
        // update flag.
        updateBadge(hasUpdate);
        // Only the home tab shows a logo, tinted with the accent colour; other tabs clear it.
        if (selectedTab == 0) { Drawable logo = AppCompatResources.getDrawable(activity, R.drawable.ic_browser_app_logo_header).mutate(); logo.setTint(teal); toolbar.setLogo(logo); }
        else toolbar.setLogo(null);
        // Posted to run after the title and logo set above have been applied; it restyles every
        // TextView child of the toolbar as a two-line bold serif title and resizes every ImageView
        // child except more, which includes the logo, to 34dp.
        toolbar.post(() -> { for (int i = 0; i < toolbar.getChildCount(); i++) { View child = toolbar.getChildAt(i);
            if (child instanceof TextView) { TextView title = (TextView) child; title.setTextSize(22); title.setTypeface(Typeface.create("serif", Typeface.BOLD)); title.setSingleLine(false); title.setMaxLines(2); title.setEllipsize(null); }
            if (child instanceof ImageView && child != more) { ViewGroup.LayoutParams p = child.getLayoutParams(); p.width = p.height = dp(34); child.setLayoutParams(p); } } });
    }
    /**
     * Returns true when it consumed the request by closing an open drawer, so callers can stop
     * handling a back press.
     */
    boolean closeDrawer() { if (!drawerOpen) return false; setDrawer(false); return true; }
    /**
     * The drawer visibility check also blocks the notice during a close animation, when drawerOpen
     * is already false but the drawer is hidden only when the animation ends.
     */
    boolean canShowDiagnosticNotice() { return selectedTab == 0 && !drawerOpen && drawer.getVisibility() != View.VISIBLE && !selecting && !busy && diagnosticNotice == null; }
    /**
     * Builds a card with the message, a review action and a close action, and inserts it at the
     * top of the home content.
     */
    void showDiagnosticNotice(int messageRes, Runnable view) { LinearLayout bar = column(); bar.setBackground(shape(card, 12)); bar.setPadding(dp(12), dp(8), dp(12), dp(4));
        bar.addView(text(activity.getString(messageRes), 15, ink)); LinearLayout actions = row();
        actions.addView(button(activity.getString(R.string.diagnostic_notice_review), view), new LinearLayout.LayoutParams(0, -2, 1));
        actions.addView(button(activity.getString(R.string.diagnostic_notice_close), this::clearDiagnosticNotice)); bar.addView(actions);
        // The notice is kept in a field so updateLayout can put it back at index 0 after clearing
        // content, and so a second notice is refused while one is shown.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2); params.bottomMargin = dp(8); content.addView(bar, 0, params); diagnosticNotice = bar; }
    void clearDiagnosticNotice() { if (diagnosticNotice == null) return; content.removeView(diagnosticNotice); diagnosticNotice = null; }
    /**
     * Stores the flag so select can re-apply it on tab changes; the badge image appears only on
     * the home tab, while the about row shows the update suffix on any tab.
     */
    void updateBadge(boolean available) { hasUpdate = available; boolean homeNotice = available && selectedTab == 0; more.clearColorFilter(); more.setImageResource(homeNotice ? R.drawable.ic_workspace_more_badge : R.drawable.ic_more_horiz_black_24dp);
        // With the badge image only layer 0 is tinted, so the badge layer keeps its own colour;
        // the plain image is tinted as a whole.
        if (homeNotice && more.getDrawable() instanceof LayerDrawable) ((LayerDrawable) more.getDrawable()).getDrawable(0).mutate().setColorFilter(ink, PorterDuff.Mode.SRC_IN); else more.setColorFilter(ink);
        about.setText(activity.getString(R.string.workspace_about) + (available ? " · " + activity.getString(R.string.workspace_update_available) : ""));
        more.setContentDescription(activity.getString(R.string.more) + (homeNotice ? " · " + activity.getString(R.string.workspace_update_available) : "")); }

    /**
     * Notifies the activity both now and again after the close animation ends, because
     * canShowDiagnosticNotice depends on drawer visibility, which becomes GONE only at that point.
     */
    void setDrawer(boolean open) { drawerOpen = open; activity.refreshHomeDiagnostic();
        // Running animations are cancelled so a quick reopen or reclose starts from the current
        // positions.
        fileViewport.selectHome(!open && selectedTab == 0 && layout.shortWindow && !selecting); main.animate().cancel(); drawer.animate().cancel(); scrim.animate().cancel();
        // On open the drawer starts shifted right by its own width and the scrim starts
        // transparent, and main is hidden from accessibility so focus stays inside the drawer.
        if (open) { drawer.setVisibility(View.VISIBLE); scrim.setVisibility(View.VISIBLE); drawer.setTranslationX(drawer.getWidth()); scrim.setAlpha(0); main.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS); }
        // main slides left by 80% of the root width, the same width the layout listener gives the
        // drawer.
        main.animate().translationX(open ? -root.getWidth() * 0.8f : 0).setDuration(240).start();
        drawer.animate().translationX(open ? 0 : drawer.getWidth()).setDuration(240).withEndAction(() -> {
            // Rechecks drawerOpen so the end action of a close that was followed by a reopen does
            // not hide the drawer.
            if (!drawerOpen) { drawer.setVisibility(View.GONE); scrim.setVisibility(View.GONE); activity.refreshHomeDiagnostic(); }
        }).start();
        // Accessibility for main is restored at the start of the close animation, not at its end.
        scrim.animate().alpha(open ? 1 : 0).setDuration(240).start(); if (!open) main.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_AUTO); }

    /** parts 位：1 书架，2 最近文件与笔记，4 统计。 */
    void bindHome(WorkspaceHomeLoader.State state, int parts) {
        // Precedence groups this as (a previous, different State) or (a pending restore while
        // books are already shown); either case drops selection, the group filter, pendingState
        // and both scroll positions so stale ids and offsets are not applied to new data.
        if (this.homeState != null && this.homeState != state || state.restorePending && !all.isEmpty()) {
            selecting = false; busy = false; tab = "*"; selected.clear(); chosen.clear(); pendingState = null;
            home.scrollTo(0, 0); shelf.scrollToPosition(0);
        }
        homeState = state;
        if ((parts & 1) != 0) {
            homeCards = state.cards;
            // A State without shelf data yields empty lists; renderShelf and the adapter then show
            // loading, empty or retry cells according to homeState.
            this.all = state.shelf == null ? Collections.emptyList() : state.shelf.books;
            this.groups = state.shelf == null ? Collections.emptyList() : state.shelf.groups;
            renderShelf();
        }
        if ((parts & 2) != 0) renderRecents();
        if ((parts & 4) != 0) renderStatistics(state.statistics);
        // Bits 1 and 2 both change the home page height, so either one triggers a fresh check of
        // how many notes fit.
        if ((parts & 3) != 0) scheduleNoteFit();
        final Bundle restore = pendingState;
        // Saved scroll positions wait until shelf data exists, since the grid has nothing to
        // scroll before that; pendingState is cleared so they are applied once.
        if (restore != null && state.shelf != null) { pendingState = null;
            // The posted restore does nothing if a newer State was bound before it ran.
            home.post(() -> { if (homeState != state) return; restoreScroll(home, restore.getInt("workspace_home_scroll")); shelf.getLayoutManager().onRestoreInstanceState(restore.getParcelable("workspace_shelf_scroll")); }); }
    }
    /** 首页第一本可用书是否实际可见。 */
    boolean firstBookVisible() { return homeBook != null && homeBook.isShown() && homeBook.isClickable()
            && homeBook.getGlobalVisibleRect(new Rect()); }
    private void renderStatistics(WorkspaceHomeSnapshot.Statistics stats) {
        // A null Statistics object becomes three −1 values, which the loop shows as loading
        // dashes.
        long[] values = stats == null ? new long[] {-1, -1, -1} : stats.forDisplay(
                System.currentTimeMillis(), TimeZone.getDefault());
        boolean failed = homeFailed(4);
        for (int i = 0; i < 3; i++) {
            // Listeners are cleared first because the same views are reused on every call, and
            // only failed values get a retry listener again.
            TextView view = this.stats[i]; view.setOnClickListener(null); view.setClickable(false);
            if (values[i] < 0) {
                view.setText("—"); view.setContentDescription(activity.getString(failed
                        ? R.string.workspace_load_retry : R.string.workspace_loading));
                if (failed) view.setOnClickListener(v -> actions.retryHome(4));
            } else {
                // Values are durations in milliseconds; the formatter receives a zero-minute
                // string and the minute, hour and hour-minute templates and builds the short
                // visible text.
                view.setText(ReaderReadingDurationFormatter.format(values[i],
                        activity.getString(R.string.workspace_minutes_compact, 0),
                        activity.getString(R.string.workspace_minutes_compact),
                        activity.getString(R.string.workspace_hours_compact),
                        activity.getString(R.string.workspace_hours_minutes_compact)));
                // The spoken description uses whole minutes: 5,400,000 ms is 90 minutes, which is
                // 60 or more, so it reads as 1 hour 30 minutes, while 2,700,000 ms stays as 45
                // minutes.
                long minutes = values[i] / 60_000L;
                view.setContentDescription(minutes < 60 ? activity.getString(R.string.workspace_minutes,
                        minutes) : activity.getString(R.string.workspace_hours_minutes,
                        minutes / 60, minutes % 60));
            }
        }
    }

    /**
     * Shows at most two recent files and three notes; without a State both lists are null and
     * render as placeholders.
     */
    private void renderRecents() { WorkspaceHomeSnapshot.Recents r = homeState == null ? null : homeState.recents;
        renderEntries(recentFiles, r == null ? null : r.files, 2, false); renderEntries(notes, r == null ? null : r.notes, 3, true); }
    /**
     * Removing a pending fit before posting means several binds in one frame measure only once.
     */
    private void scheduleNoteFit() { home.removeCallbacks(fitNotes); home.post(fitNotes); }
    /** 窄屏时实测首页高度，放不下三条笔记就只显示两条。 */
    private void fitVisibleNotes() {
        if (layout.wide || homeState == null || homeState.recents == null || homeState.recents.notes.size() < 3
                || home.getWidth() <= 0 || home.getHeight() <= 0) return;
        List notes = homeState.recents.notes;
        // Three notes produce five children (three items and two dividers); fewer means an earlier
        // fit trimmed the list to two, so all three are restored before measuring again.
        if (this.notes.getChildCount() < 5) renderEntries(this.notes, notes, 3, true);
        View content = home.getChildAt(0);
        // Measures the content at the page's exact width with unlimited height to learn its
        // natural height; if it exceeds the visible page, the list is redrawn with two notes.
        content.measure(View.MeasureSpec.makeMeasureSpec(home.getWidth(), View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        if (content.getMeasuredHeight() > home.getHeight()) renderEntries(this.notes, notes, 2, true);
    }

    /**
     * Saves the tab, group filter, selection mode, chosen and home-selected ids, and scroll
     * positions for the home page, shelf grid and tools page under fixed keys that restoreState
     * and bindHome read back.
     */
    void saveState(Bundle state) { state.putInt("workspace_selection_tab", selectedTab); state.putString("shelf_group", tab); state.putBoolean("shelf_selecting", selecting);
        state.putStringArrayList("shelf_selected", new ArrayList<>(chosen)); state.putInt("workspace_home_scroll", home.getScrollY());
        state.putStringArrayList("workspace_home_selection", new ArrayList<>(selected));
        state.putParcelable("workspace_shelf_scroll", shelf.getLayoutManager().onSaveInstanceState());
        state.putInt("workspace_tools_scroll", ((ScrollView) pages[3].findViewById(R.id.toolbox__scroll)).getScrollY()); }
    /**
     * A missing tab key defaults to the shelf tab; nothing is redrawn here, so callers are
     * expected to call select or bind data afterwards for the restored values to show.
     */
    void restoreState(Bundle state) { selectedTab = state.getInt("workspace_selection_tab", 1); tab = state.getString("shelf_group", "*"); selecting = state.getBoolean("shelf_selecting", false);
        chosen.clear(); if (state.getStringArrayList("shelf_selected") != null) chosen.addAll(state.getStringArrayList("shelf_selected"));
        selected.clear(); if (state.getStringArrayList("workspace_home_selection") != null) selected.addAll(state.getStringArrayList("workspace_home_selection"));
        // Home and shelf scroll wait in pendingState for shelf data; the tools scroll is applied
        // by restoreScroll at the next layout in which that page is shown.
        pendingState = state; restoreScroll((ScrollView) pages[3].findViewById(R.id.toolbox__scroll), state.getInt("workspace_tools_scroll")); }

    /**
     * Rebuilds the home book cards from visibleHomeCards; homeBook is reset first so it always
     * refers to a card of the current build.
     */
    private void renderRecentBooks() { LinearLayout line = null; homeBook = null; recentBooks.removeAllViews();
        recentBooks.setOrientation(layout.wide ? LinearLayout.VERTICAL : LinearLayout.HORIZONTAL); List cardsList = visibleHomeCards();
        // Empty-list order: a failed book load shows retry, a confirmed empty shelf shows an
        // add-book prompt, and anything else is still loading and shows placeholders.
        if (cardsList.isEmpty()) { if (homeFailed(1)) recentBooks.addView(retry(1));
            else if (reliableEmpty(1)) recentBooks.addView(empty(R.string.workspace_books_empty, actions::addBook), new LinearLayout.LayoutParams(-1, dp(96)));
            else bookPlaceholders(); return; }
        if (!layout.wide) {
            // More than three narrow cards only happens while selecting more than three home
            // books; they are laid out in rows of three.
            if (cardsList.size() > 3) { recentBooks.setOrientation(LinearLayout.VERTICAL);
                for (int i = 0; i < cardsList.size(); i++) { int column = i % 3; if (column == 0) { line = row(); line.setGravity(Gravity.TOP); recentBooks.addView(line, new LinearLayout.LayoutParams(-1, -2)); }
                    LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, -2, 1); if (column > 0) params.leftMargin = dp(12); line.addView(homeBookView((WorkspaceHomeSnapshot.Card) cardsList.get(i)), params); }
                // Pads the last row with invisible weighted views so its cards keep the width of
                // full rows: five cards leave 5 % 3 = 2 and add one filler, four cards add two,
                // and six add none.
                for (int i = cardsList.size() % 3; i > 0 && i < 3; i++) { LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, 0, 1); params.leftMargin = dp(12); line.addView(new View(activity), params); }
                return; }
            // Three or fewer narrow cards always fill three slots, with zero-height fillers
            // standing in for missing cards.
            for (int i = 0; i < 3; i++) { LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(0, -2, 1); if (i > 0) p.leftMargin = dp(12);
                if (i < cardsList.size()) recentBooks.addView(homeBookView((WorkspaceHomeSnapshot.Card) cardsList.get(i)), p); else { p.height = 0; recentBooks.addView(new View(activity), p); } } return; }
        // Wide layouts place fixed-width covers in rows of homeCount.
        for (int i = 0; i < cardsList.size(); i++) {
            if (i % layout.homeCount == 0) { line = row(); line.setGravity(Gravity.TOP); line.setBaselineAligned(false);
                recentBooks.addView(line, new LinearLayout.LayoutParams(-1, -2)); }
            LinearLayout.LayoutParams p = new LinearLayout.LayoutParams(dp(layout.homeCoverWidth()), -2);
            if (i % layout.homeCount > 0) p.leftMargin = dp(layout.shortWindow ? 12 : 16);
            // Cards in the last row lose their bottom padding; with homeCount 4 and six cards, (6
            // − 1) / 4 = 1, so cards 4 and 5 are in that row.
            View item = homeBookView((WorkspaceHomeSnapshot.Card) cardsList.get(i)); if (i / layout.homeCount == (cardsList.size() - 1) / layout.homeCount) item.setPadding(item.getPaddingLeft(), item.getPaddingTop(), item.getPaddingRight(), 0); line.addView(item, p); } }
    /**
     * Returns the Book objects behind the home row: during a home selection, books from all whose
     * ids were captured in selected, in the order of all; otherwise the first homeCount books of
     * all.
     */
    private List homeBooks() { List selected = new ArrayList<>();
        if (selecting && !this.selected.isEmpty()) { for (WorkspaceLibrary.Book book : (List<WorkspaceLibrary.Book>) all) if (this.selected.contains(book.id)) selected.add(book);
            return selected; }
        selected.addAll(all.subList(0, Math.min(layout.homeCount, all.size()))); return selected; }
    /** 多选时显示首页选中的卡片；否则显示前 homeCount 本。 */
    private List visibleHomeCards() {
        // homeCards is filtered by the ids captured when selection began, so the home row keeps
        // the same books while ticks change.
        if (selecting && !selected.isEmpty()) { List visible = new ArrayList<>();
            for (WorkspaceHomeSnapshot.Card card : (List<WorkspaceHomeSnapshot.Card>) homeCards) if (selected.contains(card.id)) visible.add(card);
            return visible; }
        // Outside selection this returns a subList view of homeCards, not a copy.
        return homeCards.subList(0, Math.min(layout.homeCount, homeCards.size())); }
    private View homeBookView(WorkspaceHomeSnapshot.Card book) {
        // Home cards locate their files under a fixed shelf folder inside the repository; an empty
        // cover name means no image is loaded and the drawn title cover stays.
        File folder = new File(new File(homeState.repository, "我的书架"), book.folder);
        File cover = book.cover.isEmpty() ? null : new File(folder, book.cover);
        // A long press starts selection only if the card's id is among homeBooks; otherwise the
        // press does nothing.
        View view = bookView(book.id, book.title, cover, folder, book.progress, book.available, false, true,
                () -> actions.openHomeBook(book), () -> { for (WorkspaceLibrary.Book entry : (List<WorkspaceLibrary.Book>) homeBooks()) if (entry.id.equals(book.id)) { beginSelection(entry); break; } });
        // Only available books can become homeBook, so firstBookVisible ignores unavailable ones.
        if (homeBook == null && book.available) homeBook = view; return view; }
    private void beginSelection(WorkspaceLibrary.Book book) {
        // Entering selection from home snapshots the current home book ids first; visibleHomeCards
        // and homeBooks then keep that set fixed until selection ends.
        if (selectedTab == 0 && !selecting) { selected.clear(); for (WorkspaceLibrary.Book entry : (List<WorkspaceLibrary.Book>) homeBooks()) selected.add(entry.id); }
        selecting = true; chosen.add(book.id); renderShelf(); }
    /**
     * Ignores calls before the root has a width, and converts the pixel width to dp.
     */
    private void updateLayout(int currentWidth) { if (currentWidth <= 0) return;
        Configuration c = activity.getResources().getConfiguration(); int width = Math.round(currentWidth / activity.getResources().getDisplayMetrics().density);
        // The height used for the layout policy resets when the width changes and otherwise only
        // grows, so at a width of 411dp a screen height that drops from 780 to 500 still counts as
        // 780.
        if (policyWidth != width) { policyWidth = width; policyHeight = c.screenHeightDp; }
        policyHeight = Math.max(policyHeight, c.screenHeightDp);
        WorkspaceLayout next = new WorkspaceLayout(width, policyHeight,
                c.orientation == Configuration.ORIENTATION_LANDSCAPE);
        String key = next.wide + ":" + next.shortWindow + ":" + width;
        // Rebuilding is skipped unless wide, short or the exact dp width changed.
        if (selectionKey.equals(key)) return; selectionKey = key; GridLayoutManager manager =
                (GridLayoutManager) shelf.getLayoutManager(); int top = Math.max(0, manager.findFirstVisibleItemPosition());
        // When the first position is not a real book, as with the placeholder cell, no id is
        // recorded and the later search keeps the raw position.
        String id = top < books.entries.size() ? ((WorkspaceLibrary.Book) books.entries.get(top)).id : ""; View anchor = manager.findViewByPosition(top);
        int offset = anchor == null ? 0 : anchor.getTop() - shelf.getPaddingTop(); layout = next;
        // Wide stats get up to three lines at a fixed 22sp with auto-size off; narrow stats go
        // back to one auto-sized line.
        for (TextView stat : stats) { stat.setMaxLines(layout.wide ? 3 : 1);
            if (layout.wide) { TextViewCompat.setAutoSizeTextTypeWithDefaults(stat, TextViewCompat.AUTO_SIZE_TEXT_TYPE_NONE); stat.setTextSize(22); }
            else TextViewCompat.setAutoSizeTextTypeUniformWithConfiguration(stat, 12, 22, 1, TypedValue.COMPLEX_UNIT_SP); }
        View[] homeSections = {statRow, shelfSection, recentBooks, fileSection, recentFiles, noteArea};
        // Each section is detached from the wrapper the previous arrangement put it in, since a
        // view with a parent cannot be added elsewhere and clearing content would not detach
        // children of nested wrappers.
        for (View section : homeSections) if (section.getParent() instanceof ViewGroup) ((ViewGroup) section.getParent()).removeView(section);
        // Wide content is layout.contentWidth dp centred; narrow content is the current width
        // minus 40dp.
        content.removeAllViews(); content.setPadding(0, dp(8), 0, dp(12)); content.setLayoutParams(new FrameLayout.LayoutParams(layout.wide ? dp(layout.contentWidth) : currentWidth - dp(40), -2, Gravity.CENTER_HORIZONTAL | Gravity.TOP));
        // Wide arrangement: a top row with the stats stacked in a fixed-width column beside the
        // books section, then a bottom row with recent files and notes side by side.
        if (layout.wide) { statRow.setOrientation(LinearLayout.VERTICAL); statRow.setGravity(Gravity.CENTER_VERTICAL);
            for (int i = 0; i < statRow.getChildCount(); i++) statRow.getChildAt(i).setLayoutParams(new LinearLayout.LayoutParams(-1, -2));
            LinearLayout topRow = row(); topRow.setGravity(Gravity.TOP); topRow.setBaselineAligned(false); topRow.addView(statRow, new LinearLayout.LayoutParams(dp(layout.statsWidth), -1));
            ViewGroup right = column(); right.addView(shelfSection); right.addView(recentBooks); LinearLayout.LayoutParams rightParams = new LinearLayout.LayoutParams(0, -1, 1); rightParams.leftMargin = dp(layout.gap); topRow.addView(right, rightParams); content.addView(topRow);
            LinearLayout bottom = row(); bottom.setGravity(Gravity.TOP); bottom.setBaselineAligned(false); ViewGroup leftColumn = column(); leftColumn.addView(fileSection); leftColumn.addView(recentFiles); bottom.addView(leftColumn, new LinearLayout.LayoutParams(0, -2, 1));
            // Recents are redrawn so file and note rows are rebuilt for the new arrangement.
            LinearLayout.LayoutParams noteParams = new LinearLayout.LayoutParams(0, -2, 1); noteParams.leftMargin = dp(layout.gap); bottom.addView(noteArea, noteParams); content.addView(bottom); renderRecents(); }
        else { statRow.setOrientation(LinearLayout.HORIZONTAL); statRow.setGravity(Gravity.TOP);
            for (int i = 0; i < statRow.getChildCount(); i++) statRow.getChildAt(i).setLayoutParams(new LinearLayout.LayoutParams(0, -2, 1));
            for (View section : homeSections) content.addView(section, new LinearLayout.LayoutParams(-1, -2));
            ((LinearLayout.LayoutParams) noteArea.getLayoutParams()).topMargin = dp(12); }
        // removeAllViews also removed the diagnostic notice, so it is put back at the top.
        if (diagnosticNotice != null) content.addView(diagnosticNotice, 0);
        // Wide grids are centred by padding: with a 2000px width, density 2, margin 24 and
        // contentWidth 800, (2000 − 1696) / 2 = 152px plus 48px gives 200px on each side.
        int sidePadding = layout.wide ? dp(layout.margin) + Math.max(0, (currentWidth - dp(layout.contentWidth + layout.margin * 2)) / 2) : dp(12);
        shelf.setPadding(sidePadding, dp(12), sidePadding, dp(20)); manager.setSpanCount(layout.columns); renderRecentBooks(); books.notifyDataSetChanged(); scheduleNoteFit();
        // Finds the recorded book in the refreshed entries and scrolls it back to its old offset;
        // if it is gone, the old position is used.
        int target = top; for (int i = 0; i < books.entries.size(); i++) if (((WorkspaceLibrary.Book) books.entries.get(i)).id.equals(id)) { target = i; break; }
        manager.scrollToPositionWithOffset(target, offset); fileViewport.selectHome(selectedTab == 0 && layout.shortWindow && !selecting); }

    /**
     * Waits for a layout pass in which the view is shown and only then scrolls and removes the
     * listener, so a tab restored while hidden gets its position when first shown; requestLayout
     * ensures such a pass is scheduled.
     */
    private void restoreScroll(ScrollView view, int y) { view.getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() { @Override public void onGlobalLayout() { if (!view.isShown()) return; view.getViewTreeObserver().removeOnGlobalLayoutListener(this); view.scrollTo(0, y); } }); view.requestLayout(); }

    private LinearLayout statRow, shelfSection, fileSection, noteArea, content;

    /**
     * A null list means not loaded: it shows retry if the recents family failed, otherwise up to
     * two loading bars.
     */
    private void renderEntries(LinearLayout container, List entries, int limit, boolean note) {
        container.removeAllViews(); if (entries == null) { if (homeFailed(2)) container.addView(retry(2));
            else { LinearLayout placeholder = column(); placeholder.setContentDescription(activity.getString(R.string.workspace_loading));
            placeholder.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_YES); for (int i = 0; i < Math.min(2, limit); i++) { LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(dp(note ? 152 : 130), dp(12)); params.topMargin = params.bottomMargin = dp(16);
            placeholder.addView(loadingBar(), params); } container.addView(placeholder); } return; }
        // An empty list shows a prompt whose tap creates a note or opens recent files.
        if (entries.isEmpty()) { container.addView(empty(note ? R.string.workspace_notes_empty : R.string.workspace_files_empty, note ? actions::newNote : actions::recentFiles)); return; }
        for (int i = 0; i < Math.min(limit, entries.size()); i++) { RecentDocumentEntry entry = (RecentDocumentEntry) entries.get(i);
            // Shows at most limit entries; notes keep to one line and files may take two, both
            // ending with an ellipsis.
            TextView item = button(entry.getDisplayName(), () -> actions.open(entry, note)); item.setGravity(Gravity.CENTER_VERTICAL); item.setTextColor(ink); item.setMaxLines(note ? 1 : 2);
            item.setEllipsize(TextUtils.TruncateAt.END);
            item.setCompoundDrawablePadding(dp(10));
            Drawable icon = AppCompatResources.getDrawable(activity, note ? R.drawable.ic_fluent_new_note_24 : R.drawable.ic_insert_drive_file_black_24dp).mutate();
            icon.setTint(teal); icon.setBounds(0, 0, dp(22), dp(22));
            // Notes get a note icon at the start, a chevron at the end and a divider before every
            // row except the first, so three notes make five children, the count fitVisibleNotes
            // checks.
            if (note) { item.setCompoundDrawablesRelative(noteDrawable(R.drawable.ic_workspace_note_24, teal), null, noteDrawable(R.drawable.baseline_chevron_right_24, muted), null);
            item.setCompoundDrawablePadding(dp(14)); item.setPadding(0, dp(8), 0, dp(8)); item.setMinHeight(dp(52)); item.setContentDescription(entry.getDisplayName());
            if (i > 0) container.addView(noteDivider()); }
            else item.setCompoundDrawables(icon, null, null, null);
            container.addView(item, new LinearLayout.LayoutParams(-1, -2)); } }
    private View noteDivider() { View line = new View(activity); line.setBackgroundColor(stroke);
        line.setLayoutParams(new LinearLayout.LayoutParams(-1, dp(1)));
        line.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO); return line; }

    /**
     * Mutated before tinting so the tint does not spread to other users of the same drawable
     * resource.
     */
    private Drawable noteDrawable(int resource, int tint) { Drawable icon = AppCompatResources.getDrawable(activity, resource).mutate();
        icon.setTint(tint); icon.setBounds(0, 0, dp(24), dp(24)); return icon; }

    /**
     * Shelf cards show a title, use the book's read percentage and mark pinned books, unlike
     * compact home cards.
     */
    private View shelfBookView(WorkspaceLibrary.Book book) { return bookView(book.id, book.title, book.cover(), book.directory, BookChapters.percentRead(activity, book), book.available(), book.pinned, false, () -> actions.openBook(book), () -> beginSelection(book)); }

    /**
     * Builds one book card for both home and shelf: a cover area with badge, selection overlay and
     * checkbox or pin, plus an optional title.
     */
    private View bookView(String id, String bookTitle, File cover, File directory, int percent, boolean available,
                          boolean highlighted, boolean compactTitle, Runnable open, Runnable begin) {
        LinearLayout item = new LinearLayout(activity) {
            @Override protected void onMeasure(int widthSpec, int heightSpec) {
                // In wide layouts the card width is capped at 118dp in short windows and 166dp
                // otherwise, so a large grid cell does not stretch the cover.
                if (layout.wide) widthSpec = MeasureSpec.makeMeasureSpec(
                        Math.min(MeasureSpec.getSize(widthSpec), dp((layout.shortWindow ? 112 : 160) + 6)), MeasureSpec.EXACTLY);
                super.onMeasure(widthSpec, heightSpec);
            }
        };
        item.setOrientation(LinearLayout.VERTICAL); item.setPadding(dp(3), 0, dp(3), dp(14));
        if (layout.wide && !compactTitle) item.setPadding(0, 0, 0, dp(14));
        FrameLayout coverContainer = new FrameLayout(activity) {
            @Override protected void onMeasure(int widthSpec, int heightSpec) {
                int measuredWidth = MeasureSpec.getSize(widthSpec);
                // The cover area is always 1.5 times as tall as it is wide: a 120px-wide card gets
                // a 180px cover.
                super.onMeasure(MeasureSpec.makeMeasureSpec(measuredWidth, MeasureSpec.EXACTLY),
                        MeasureSpec.makeMeasureSpec(Math.round(measuredWidth * 1.5f), MeasureSpec.EXACTLY));
            }
        };
        item.addView(coverContainer, new LinearLayout.LayoutParams(-1, -2));
        // The title cover is added first so it shows when there is no image, while the bitmap
        // loads, and when decoding fails.
        coverContainer.addView(new BookCoverView(activity, bookTitle), match());
        if (cover != null) { ImageView image = new ImageView(activity); image.setScaleType(ImageView.ScaleType.CENTER_CROP); coverContainer.addView(image, match());
            // Decoding runs on the cover thread; the bitmap is set only if the ImageView is still
            // attached and the activity is not destroyed, since a re-render may have dropped the
            // card meanwhile.
            COVERS.execute(() -> { Bitmap bitmap = loadCover(directory, cover); if (bitmap != null) root.post(() -> { if (image.getParent() != null && !activity.isDestroyed()) image.setImageBitmap(bitmap); }); }); }
        // A dark overlay marks chosen books during selection.
        if (selecting && chosen.contains(id)) { View overlay = new View(activity); overlay.setBackground(shape(0x48000000, 3));
            overlay.setImportantForAccessibility(View.IMPORTANT_FOR_ACCESSIBILITY_NO); coverContainer.addView(overlay, match()); }
        if (!compactTitle) { TextView title = text(bookTitle, 14, ink); title.setLines(2); title.setEllipsize(TextUtils.TruncateAt.END); title.setPadding(0, dp(6), 0, 0); item.addView(title); }
        // Titled cards that are available show only "NN%" on the badge; compact home cards and
        // unavailable books show the full status string.
        String status = available ? activity.getString(R.string.workspace_book_progress, percent) : activity.getString(R.string.workspace_book_unavailable);
        TextView badge = text(!compactTitle && available ? String.format(Locale.getDefault(), "%d%%", percent) : status, 11, Color.WHITE);
        badge.setGravity(Gravity.END); badge.setMaxLines(2); badge.setEllipsize(TextUtils.TruncateAt.END);
        badge.setPadding(dp(6), dp(3), dp(6), dp(3)); badge.setBackground(shape(0xbb14213d, 4));
        FrameLayout.LayoutParams badgeParams = new FrameLayout.LayoutParams(-2, -2, Gravity.END | Gravity.BOTTOM);
        badgeParams.setMargins(dp(4), 0, dp(4), dp(4)); coverContainer.addView(badge, badgeParams);
        // Unavailable books are dimmed, and the description combines title and status for screen
        // readers.
        item.setAlpha(available ? 1 : 0.55f); item.setContentDescription(bookTitle + ", " + status);
        item.setFocusable(true);
        // During selection a tap toggles the id, since add returns false when it is already
        // present and it is then removed, and taps are ignored while busy; outside selection a tap
        // opens the book.
        item.setOnClickListener(v -> { if (selecting) { if (!busy) { if (!chosen.add(id)) chosen.remove(id); renderShelf(); } } else open.run(); });
        // Returns true so the long press is consumed and no click follows; while busy it does
        // nothing.
        item.setOnLongClickListener(v -> { if (!busy) begin.run(); return true; });
        if (selecting) { CheckBox check = new CheckBox(activity); check.setButtonTintList(null); check.setButtonDrawable(bookCheckDrawable());
            check.setBackgroundColor(0); check.setPadding(0, 0, 0, 0); check.setMinWidth(0); check.setMinHeight(0);
            // The checkbox only displays state; it is neither clickable nor focusable, so taps
            // reach the card's own listener.
            check.setChecked(chosen.contains(id)); check.setClickable(false); check.setFocusable(false);
            FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(dp(24), dp(24), Gravity.BOTTOM | Gravity.START);
            params.setMargins(dp(4), 0, dp(4), dp(4)); coverContainer.addView(check, params); item.setSelected(chosen.contains(id)); }
        else if (!compactTitle && highlighted) { TextView pin = text(activity.getString(R.string.workspace_pin), 10, Color.WHITE); pin.setBackground(shape(0xcc14213d, 3)); coverContainer.addView(pin, new FrameLayout.LayoutParams(-2, -2, Gravity.END | Gravity.TOP)); }
        return item;
    }

    /** 圆形勾选标记。 */
    private Drawable bookCheckDrawable() {
        // Unchecked and checked states share the same outlined circle face; only the checked state
        // adds the check icon on top.
        GradientDrawable unchecked = shape(dialog, 2); unchecked.setShape(GradientDrawable.OVAL);
        unchecked.setSize(dp(24), dp(24)); unchecked.setStroke(dp(1), stroke);
        GradientDrawable checkedFace = shape(dialog, 2); checkedFace.setShape(GradientDrawable.OVAL);
        checkedFace.setSize(dp(24), dp(24)); checkedFace.setStroke(dp(1), stroke);
        Drawable check = AppCompatResources.getDrawable(activity, R.drawable.ic_workspace_check_24).mutate();
        LayerDrawable checked = new LayerDrawable(new Drawable[] {checkedFace, check});
        StateListDrawable state = new StateListDrawable();
        // The checked state is added before the empty state set because StateListDrawable takes
        // the first matching entry and an empty set matches every state.
        state.addState(new int[] {android.R.attr.state_checked}, checked);
        state.addState(new int[] {}, unchecked);
        return state;
    }

    /**
     * Runs on the cover thread and returns null instead of throwing. The cover must lie inside the
     * book directory, which must lie inside its parent, and must be a regular file of at most 16
     * MiB.
     */
    private Bitmap loadCover(File bookDir, File file) {
        if (!(WorkspaceLibrary.inside(bookDir.getParentFile(), bookDir) && WorkspaceLibrary.inside(bookDir, file)
                && file.isFile() && file.length() <= 16L * 1024 * 1024)) return null;
        // The key includes modification time and length, so a replaced cover file gets a new cache
        // entry instead of the old bitmap.
        String key = file.getAbsolutePath() + ":" + file.lastModified() + ":" + file.length(); Bitmap bitmap = (Bitmap) covers.get(key); if (bitmap != null) return bitmap;
        // A bounds-only decode reads the image size without allocating pixels; a non-positive size
        // means the file could not be read as an image.
        try { BitmapFactory.Options boundsOptions = new BitmapFactory.Options(); boundsOptions.inJustDecodeBounds = true; BitmapFactory.decodeFile(file.getPath(), boundsOptions);
            if (boundsOptions.outWidth <= 0 || boundsOptions.outHeight <= 0) return null;
            BitmapFactory.Options decodeOptions = new BitmapFactory.Options(); decodeOptions.inSampleSize = 1;
            while (Math.max(boundsOptions.outWidth, boundsOptions.outHeight) / decodeOptions.inSampleSize > 512) decodeOptions.inSampleSize *= 2;
            bitmap = BitmapFactory.decodeFile(file.getPath(), decodeOptions); if (bitmap != null) covers.put(key, bitmap); return bitmap; }
        catch (RuntimeException | OutOfMemoryError ignored) { return null; }
    }

    /**
     * A section header: a bold serif title filling the row, with a "view all" link at the end that
     * runs the given action.
     */
    private LinearLayout section(int label, Runnable action) { LinearLayout row = row(); TextView title = text(activity.getString(label), 18, ink);
        title.setTypeface(Typeface.create("serif", Typeface.BOLD)); row.addView(title, new LinearLayout.LayoutParams(0, -2, 1));
        TextView all = button(activity.getString(R.string.workspace_view_all), action); all.setTextSize(12); row.addView(all); return row; }
    /**
     * Empty and retry messages share this muted, tappable style; the action either retries a load
     * or leads to adding content.
     */
    private TextView empty(int text, Runnable retry) { TextView view = button(activity.getString(text), retry); view.setTextColor(muted); view.setGravity(Gravity.CENTER_VERTICAL); view.setTextSize(14); return view; }
    private TextView text(String value, int size, int color) { TextView view = new TextView(activity); view.setText(value); view.setTextSize(size); view.setTextColor(color); return view; }
    /**
     * Toolbar actions are single-line, muted, at least 48dp tall and carry an 18dp start icon
     * tinted to match.
     */
    private TextView toolbarButton(String text, int icon, Runnable action) { TextView view = button(text, action); view.setTextSize(14); view.setTextColor(muted); view.setSingleLine(true); view.setMinHeight(dp(48)); Drawable drawable = AppCompatResources.getDrawable(activity, icon).mutate(); drawable.setTint(muted); drawable.setBounds(0, 0, dp(18), dp(18)); view.setCompoundDrawablesRelative(drawable, null, null, null); view.setCompoundDrawablePadding(dp(4)); return view; }
    /**
     * The base tappable text used everywhere here: centred, focusable, at least 48dp tall, with
     * the row ripple background.
     */
    private TextView button(String text, Runnable action) { TextView view = text(text, 15, teal); view.setGravity(Gravity.CENTER); view.setMinHeight(dp(48)); view.setPadding(dp(6), dp(4), dp(6), dp(4)); view.setBackgroundResource(R.drawable.toolbox_feature_row_background); view.setFocusable(true); view.setOnClickListener(v -> action.run()); return view; }
    private LinearLayout column() { LinearLayout layout = new LinearLayout(activity); layout.setOrientation(LinearLayout.VERTICAL); return layout; }
    private LinearLayout row() { LinearLayout layout = new LinearLayout(activity); layout.setGravity(Gravity.CENTER_VERTICAL); return layout; }
    private GradientDrawable shape(int color, int radius) { GradientDrawable out = new GradientDrawable(); out.setColor(color); out.setCornerRadius(dp(radius)); return out; }
    private FrameLayout.LayoutParams match() { return new FrameLayout.LayoutParams(-1, -1); }
    /**
     * Rounds to whole pixels: at density 2.625, dp(16) is 42.
     */
    private int dp(int value) { return Math.round(value * activity.getResources().getDisplayMetrics().density); }
    /**
     * Returns false when not selecting, so back handling can continue; while busy it returns true
     * without leaving, so a running bulk action keeps its selection.
     */
    boolean exitSelection() { if (!selecting) return false; if (busy) return true; selecting = false; chosen.clear(); selected.clear(); renderShelf(); return true; }
    /**
     * Every busy change re-renders so buttons, chips and cards pick up the enabled state.
     */
    void setBusy(boolean value) { busy = value; renderShelf(); }
    /**
     * Replaces chosen with the ids passed back after a bulk action; selection mode stays on only
     * if some remain.
     */
    void bulkFinished(Set selected) { busy = false; chosen.clear(); chosen.addAll(selected); selecting = !selected.isEmpty(); renderShelf(); }
    /**
     * Home selections act on the home books; shelf selections act on the books the current group
     * filter shows.
     */
    private List selectionBooks() { return selectedTab == 0 ? homeBooks() : books.entries; }
    /**
     * Returns chosen books in display order and skips chosen ids that are not in the current set.
     */
    private List selected() { List out = new ArrayList<>(); for (WorkspaceLibrary.Book book : (List<WorkspaceLibrary.Book>) selectionBooks()) if (chosen.contains(book.id)) out.add(book); return out; }
    /**
     * Chips are disabled while selecting or busy; the active filter is shown in accent colour and
     * bold, and choosing one re-filters and scrolls the grid to the top.
     */
    private void groupChip(String id, String label) { TextView chip = button(label, () -> { tab = id; renderShelf(); shelf.scrollToPosition(0); }); chip.setEnabled(!selecting && !busy); chip.setTextColor(tab.equals(id) ? teal : action); chip.setTypeface(chip.getTypeface(), tab.equals(id) ? Typeface.BOLD : Typeface.NORMAL); chip.setBackgroundColor(0); groupBar.addView(chip); }
    private void renderShelf() {
        // Returns until the constructor has created both the group bar and the bulk panel.
        if (groupBar == null || bulkPanel == null) return;
        Set valid = new HashSet<>(); for (WorkspaceLibrary.Group group : (List<WorkspaceLibrary.Group>) groups) valid.add(group.id);
        // 书架已加载时，已不存在的分组筛选回到全部。
        if (homeState != null && homeState.shelf != null && !tab.equals("*") && !tab.isEmpty() && !valid.contains(tab)) tab = "*";
        // "All books" and "Ungrouped" chips always come first, then one chip per group, then the
        // manage-groups button.
        groupBar.removeAllViews(); groupChip("*", activity.getString(R.string.workspace_all_books)); groupChip("", activity.getString(R.string.workspace_ungrouped));
        for (WorkspaceLibrary.Group group : (List<WorkspaceLibrary.Group>) groups) groupChip(group.id, group.name);
        TextView manage = button(activity.getString(R.string.workspace_groups), actions::groups); manage.setEnabled(!selecting && !busy); manage.setTextColor(action); manage.setBackgroundColor(0); groupBar.addView(manage);
        // A book's group counts only if it still exists; otherwise the book is treated as
        // ungrouped, so books of a deleted group appear under "Ungrouped".
        books.entries = new ArrayList<>(); for (WorkspaceLibrary.Book book : (List<WorkspaceLibrary.Book>) all) if ((tab.equals("*") || tab.equals(valid.contains(book.groupId) ? book.groupId : ""))) books.entries.add(book);
        // Pinned books sort first, then by the later of opened and added time, newest first, then
        // by id so ties keep a fixed order: a book opened at 200 and added at 100 ranks by 200 and
        // comes after one ranked by 300.
        books.entries.sort(Comparator.comparing(WorkspaceShell::isNotPinned).thenComparing((a, b) -> Long.compare(Math.max(b.openedAt, b.addedAt), Math.max(a.openedAt, a.addedAt))).thenComparing(WorkspaceShell::bookId));
        // Chosen ids are pruned to the current selection set only once shelf data exists, so ids
        // restored from saved state are kept until real books arrive.
        if (homeState != null && homeState.shelf != null) { Set currentBooks = new HashSet<>(); for (WorkspaceLibrary.Book book : (List<WorkspaceLibrary.Book>) selectionBooks()) currentBooks.add(book.id); chosen.retainAll(currentBooks); }
        renderRecentBooks(); fileViewport.selectHome(selectedTab == 0 && layout.shortWindow && !selecting); chooseRow.setVisibility(selectedTab == 1 || (selectedTab == 0 && selecting) ? View.VISIBLE : View.GONE);
        // Rename appears only on the shelf tab, while selecting, with exactly one book chosen.
        more.setVisibility(!selecting && (selectedTab == 0 || selectedTab == 2) ? View.VISIBLE : View.GONE); rename.setVisibility(selectedTab == 1 && selecting && chosen.size() == 1 ? View.VISIBLE : View.GONE); rename.setEnabled(!busy);
        addBook.setVisibility(selecting ? View.GONE : View.VISIBLE);
        addBook.setEnabled(!selecting && !busy); addBook.setAlpha(addBook.isEnabled() ? 1 : 0.4f);
        // Hides the group bar on short screens during selection.
        groupScroll.setVisibility(compactHeight && selecting ? View.GONE : View.VISIBLE); books.notifyDataSetChanged();
        // Entering selection needs loaded shelf data and no running bulk action.
        chooseBooks.setVisibility(selecting ? View.GONE : View.VISIBLE); chooseBooks.setEnabled(!busy && homeState != null && homeState.shelf != null); choose.setVisibility(selecting ? View.VISIBLE : View.GONE); cancelChoose.setVisibility(selecting ? View.VISIBLE : View.GONE);
        // The toggle reads "deselect all" only when the set is non-empty and every book in it is
        // chosen.
        choose.setText(chosen.size() == selectionBooks().size() && !selectionBooks().isEmpty()? R.string.workspace_deselect_all : R.string.workspace_select_all); choose.setEnabled(!busy && !selectionBooks().isEmpty());
        cancelChoose.setEnabled(!busy);
        choose.setAlpha(choose.isEnabled() ? 1 : .4f); cancelChoose.setAlpha(busy ? .4f : 1);
        // During selection the bulk panel replaces the bottom navigation, and its buttons are
        // rebuilt on every render.
        navigation.setVisibility(selecting ? View.GONE : View.VISIBLE); bulkPanel.setVisibility(selecting ? View.VISIBLE : View.GONE); bulkPanel.removeAllViews();
        // allPinned starts false for an empty selection and stays true only if every chosen book
        // is pinned, in which case the first action becomes unpin.
        if (selecting) { boolean allPinned = !selected().isEmpty(); for (WorkspaceLibrary.Book book : (List<WorkspaceLibrary.Book>) selected()) allPinned &= book.pinned;
            String[] actionIds = {allPinned ? "unpin" : "pin", "information", "chapters", "group", "cover", "delete"}; int[] labels = {allPinned ? R.string.workspace_unpin : R.string.workspace_pin, R.string.book_information, R.string.book_manage_chapters, R.string.workspace_group_to, R.string.book_info_cover, R.string.delete};
            int[] icons = {R.drawable.ic_workspace_push_pin_24, R.drawable.ic_info_black_24dp, R.drawable.ic_format_list_numbered_black_24dp, R.drawable.ic_fluent_folder_24, R.drawable.ic_browser_file_type_png, R.drawable.ic_fluent_delete_24}; LinearLayout line = null;
            for (int i = 0; i < actionIds.length; i++) { if (i == 0) { line = row(); bulkPanel.addView(line, new LinearLayout.LayoutParams(-1, -2)); } String actionId = actionIds[i];
                // For a single archive book the chapters action is skipped with continue;
                // actionIds, labels and icons stay aligned because all three are read with the
                // same index.
                if (actionId.equals("chapters") && selected().size() == 1 && ((WorkspaceLibrary.Book) selected().get(0)).isArchiveBook()) continue;
                // The information, chapters and cover actions need exactly one chosen book. The
                // others need at least one.
                TextView button = button(activity.getString(labels[i]), () -> actions.bulk(selected(), actionId)); int color = actionId.equals("delete") ? AppThemeColors.color(activity, R.color.browser_file_action_delete) : action; button.setTextColor(color); button.setTextSize(12); button.setMaxLines(2); button.setMinHeight(dp(64)); button.setPadding(dp(2), dp(6), dp(2), dp(6)); Drawable icon = AppCompatResources.getDrawable(activity, icons[i]).mutate(); icon.setTint(color); icon.setBounds(0, 0, dp(24), dp(24)); button.setCompoundDrawables(null, icon, null, null); button.setCompoundDrawablePadding(dp(6)); boolean single = actionId.equals("information") || actionId.equals("chapters") || actionId.equals("cover"); button.setEnabled(!busy && !chosen.isEmpty() && (!single || chosen.size() == 1)); button.setAlpha(button.isEnabled() ? 1 : .4f); button.setMinWidth(0); line.addView(button, new LinearLayout.LayoutParams(0, -2, 1)); } }
    }

    /**
     * Final tie-breaker for the shelf sort, so equal pin state and times still give a fixed order.
     */
    private static String bookId(WorkspaceLibrary.Book book) {

        return book.id;
    }

    /**
     * Boxed Boolean so Comparator.comparing can use it: pinned books map to false, which sorts
     * before true.
     */
    private static Boolean isNotPinned(WorkspaceLibrary.Book book) {

        return !book.pinned;
    }

    /**
     * Reports at least one item so an empty shelf still gets a full-width cell for its loading,
     * empty or retry message.
     */
    private final class BookAdapter extends RecyclerView.Adapter { List entries = new ArrayList<>(); @Override public int getItemCount() { return Math.max(1, entries.size()); }
        /**
         * Holders are bare FrameLayouts; each bind clears them and builds a fresh card, so holders
         * keep nothing between binds.
         */
        @Override public RecyclerView.ViewHolder onCreateViewHolder(ViewGroup parent, int type) { FrameLayout frame = new FrameLayout(activity); frame.setLayoutParams(new RecyclerView.LayoutParams(-1, -2)); frame.setPadding(dp(6), 0, dp(6), 0); return new RecyclerView.ViewHolder(frame) {}; }
        @Override public void onBindViewHolder(RecyclerView.ViewHolder holder, int position) { FrameLayout container = (FrameLayout) holder.itemView; container.removeAllViews();
            // Wide grids drop the side padding and centre a card of fixed layout.coverWidth in its
            // cell.
            if (layout.wide && !entries.isEmpty()) { container.setPadding(0, 0, 0, 0); container.addView(shelfBookView((WorkspaceLibrary.Book) entries.get(position)), new FrameLayout.LayoutParams(dp(layout.coverWidth), -2, Gravity.CENTER_HORIZONTAL | Gravity.TOP)); return; }
            container.setPadding(dp(6), 0, dp(6), 0);
            if (!entries.isEmpty()) { container.addView(shelfBookView((WorkspaceLibrary.Book) entries.get(position))); return; }
            // The empty cell uses the same order as the home row: retry on a failed book load, an
            // add-book prompt when the shelf is confirmed empty, loading text otherwise.
            if (homeFailed(1)) container.addView(retry(1));
            else if (reliableEmpty(1)) container.addView(empty(R.string.workspace_books_empty, actions::addBook));
            else container.addView(text(activity.getString(R.string.workspace_loading), 14, muted)); } }
}
