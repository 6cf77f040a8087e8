/*
 * Builds and drives the reader's navigation panel with three tabs: table of contents, bookmarks
 * and full-text search. The host activity pushes data in through contents, bookmarks, bookmark,
 * current and results. The panel sends "go", "bookmark", "search" and "cancelSearch" commands back
 * through host.command. create builds the view tree, render rebuilds it on every tab switch, and
 * populate recomputes the visible rows and status note from the active tab's list. The view fields
 * are valid only between create and detach, and populate and results do nothing once root is null.
 */
package net.daldania.markor.activity;

import android.app.Activity;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.daldania.markor.R;
import net.daldania.markor.frontend.PaperNotice;
import net.daldania.markor.model.ReaderBackgroundStyle;

import org.json.JSONArray;
import org.json.JSONObject;

final class ArchiveNavigation {
    private enum Tab {CONTENTS, BOOKMARKS, SEARCH}

    private final EpubReaderActivity host;
    private final Runnable collapse;
    /**
     * shown is what the adapter displays and is rebuilt by populate from contents, marks or hits,
     * so list click positions and adapter positions both index into it.
     */
    private final List<JSONObject> contents = new ArrayList<>(), marks = new ArrayList<>(), hits = new ArrayList<>(), shown = new ArrayList<>();
    private final int[] tabLabels = {R.string.table_of_contents, R.string.reader_bookmarks, R.string.archive_search};
    private LinearLayout root;
    private EditText input;
    private Rows adapter;
    private ListView list;
    private TextView note, button;
    private Tab tab = Tab.CONTENTS;
    /**
     * section is the path of the chapter currently open in the reader; contents rows with that
     * path are highlighted and scrolled to.
     */
    private String section = "", filter = "", query = "";
    /**
     * request identifies the latest search; it is bumped on each new search and each cancel, so
     * batches tagged with an older id are ignored by results.
     */
    private int request, primary, secondary, accent;
    private boolean searching;

    ArchiveNavigation(EpubReaderActivity host, Runnable collapse) {
        this.host = host;
        this.collapse = collapse;
    }

    void save(Bundle b) {
        b.putString("archive.navTab", tab.name());
        b.putString("archive.query", query);
        b.putString("archive.filter", filter);
    }

    /**
     * A saved tab name that matches no Tab constant is swallowed, so tab keeps its current value
     * instead of failing the restore.
     */
    void restore(Bundle b) {
        try {
            tab = Tab.valueOf(b.getString("archive.navTab", "CONTENTS"));
        } catch (IllegalArgumentException unknown) {
        }
        query = b.getString("archive.query", "");
        filter = b.getString("archive.filter", "");
    }

    /**
     * Replaces target's contents with the object entries of rows, skipping entries that are not
     * JSON objects; a null array just leaves target empty.
     */
    private static void copy(List<JSONObject> target, JSONArray rows) {
        target.clear();
        for (int i = 0; rows != null && i < rows.length(); i++) {
            JSONObject row = rows.optJSONObject(i);
            if (row != null) target.add(row);
        }
    }

    void contents(JSONArray epub3, JSONArray epub2) {
        copy(contents, epub3);
        // Fall back to the second table when the first one is empty
        if (contents.isEmpty()) copy(contents, epub2);
    }

    void bookmarks(JSONArray rows) {
        copy(marks, rows);
    }

    /**
     * Any bookmark with the same id is removed first, so an add replaces an existing entry rather
     * than duplicating it, and for a "remove" action that removal is the whole change; every other
     * action counts as an add.
     */
    void bookmark(JSONObject event) {
        JSONObject bookmark = event.optJSONObject("bookmark");
        if (bookmark == null) return;
        String id = bookmark.optString("id");
        for (int i = 0; i < marks.size(); i++) {
            if (id.equals(marks.get(i).optString("id"))) {
                marks.remove(i);
                break;
            }
        }
        boolean removed = "remove".equals(event.optString("action"));
        if (!removed) marks.add(bookmark);
        // The list is refreshed only while the bookmarks tab is on screen; otherwise marks is
        // simply read again the next time populate runs.
        if (root != null && tab == Tab.BOOKMARKS) populate(false);
        PaperNotice.makeText(host, removed ? R.string.reader_bookmark_removed : R.string.reader_bookmark_added, Toast.LENGTH_SHORT).show();
    }

    /**
     * Unchanged paths return early; a change only alters highlighting, not which rows are shown,
     * so notifying the adapter is enough without repopulating.
     */
    void current(String path) {
        if (path.equals(section)) return;
        section = path;
        if (adapter != null && tab == Tab.CONTENTS) adapter.notifyDataSetChanged();
    }

    /**
     * Colours are read before render because label, action and the row views all use primary,
     * secondary and accent.
     */
    View create() {
        ReaderBackgroundStyle style = host.getActiveReaderDisplaySettings().getBackgroundStyle();
        primary = style.getTextColor();
        secondary = style.getSecondaryTextColor();
        accent = style.getAccentColor();
        root = new LinearLayout(host);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(style.getBackgroundColor());
        root.setPadding(dp(12), 0, dp(12), 0);
        root.setFocusableInTouchMode(true);
        render();
        return root;
    }

    /**
     * Discards every child and rebuilds the header, tabs, controls, note and list for the current
     * tab; input is reset so the bookmarks tab, which has no text field, leaves hideKeyboard and
     * search with nothing to act on.
     */
    private void render() {
        root.removeAllViews();
        LinearLayout head = line();
        TextView title = label(host.getString(R.string.reader_navigation), 22);
        title.setTypeface(null, Typeface.BOLD);
        head.addView(title, weighted());
        head.addView(action(host.getString(R.string.close), v -> collapse.run()));
        root.addView(head, ViewGroup.LayoutParams.MATCH_PARENT, dp(50));
        LinearLayout tabs = line();
        for (Tab item : Tab.values()) {
            TextView text = action(host.getString(tabLabels[item.ordinal()]), v -> {
                if (tab == item) return;
                // A running search is cancelled before the switch so the host stops working and
                // any later batches fail the request check.
                cancelSearch();
                hideKeyboard();
                tab = item;
                render();
            });
            text.setTextColor(item == tab ? accent : secondary);
            text.setSelected(item == tab);
            tabs.addView(text, weighted());
        }
        root.addView(tabs, ViewGroup.LayoutParams.MATCH_PARENT, dp(42));
        LinearLayout controls = line();
        input = null;
        if (tab == Tab.BOOKMARKS) {
            button = action(host.getString(R.string.archive_add_bookmark), v -> host.command("bookmark", ArchiveReadingChrome.args("action", "add")));
            controls.addView(button);
        } else {
            input = new EditText(host);
            input.setSingleLine(true);
            input.setTextSize(15);
            input.setTextColor(primary);
            input.setHintTextColor(secondary);
            input.setHint(tab == Tab.SEARCH ? R.string.archive_search_hint : R.string.archive_filter_toc);
            input.setContentDescription(host.getString(tab == Tab.SEARCH ? R.string.archive_search_hint : R.string.archive_filter_toc));
            // The text is set before the watcher is attached below, so restoring the saved query
            // or filter does not cancel a search or clear hits.
            input.setText(tab == Tab.SEARCH ? query : filter);
            input.setImeOptions(tab == Tab.SEARCH ? EditorInfo.IME_ACTION_SEARCH : EditorInfo.IME_ACTION_DONE);
            controls.addView(input, weighted());
            if (tab == Tab.SEARCH) {
                button = action(host.getString(R.string.search), v -> search());
                controls.addView(button);
                input.setOnEditorActionListener((v, action, event) -> {
                    if (action == EditorInfo.IME_ACTION_SEARCH) {
                        search();
                        return true;
                    }
                    return false;
                });
            }
            input.addTextChangedListener(new TextWatcher() {
                @Override
                public void beforeTextChanged(CharSequence s, int start, int count, int after) {
                }

                @Override
                public void onTextChanged(CharSequence s, int start, int before, int count) {
                    // Editing the search text cancels any running search and drops old hits, but a
                    // new search starts only from the button or the keyboard search action.
                    if (tab == Tab.SEARCH) {
                        cancelSearch();
                        query = s.toString();
                        hits.clear();
                    } else {
                        filter = s.toString();
                    }
                    populate(false);
                }

                @Override
                public void afterTextChanged(Editable s) {
                }
            });
        }
        root.addView(controls, ViewGroup.LayoutParams.MATCH_PARENT, dp(48));
        note = label("", 13);
        note.setTextColor(secondary);
        note.setPadding(dp(6), 0, dp(6), 0);
        root.addView(note, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        list = new ListView(host);
        adapter = new Rows();
        list.setAdapter(adapter);
        list.setOnItemClickListener((parent, view, index, id) -> go(shown.get(index)));
        root.addView(list, new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, 0, 1f));
        // Passing true scrolls the list to the row for the current section on a fresh render.
        populate(true);
    }

    /**
     * For contents, a case-insensitive substring match on the trimmed filter keeps rows, and an
     * empty filter keeps every row because any title contains "". select records the first kept
     * row whose path is the current section.
     */
    private void populate(boolean current) {
        if (root == null || adapter == null) return;
        shown.clear();
        int select = -1;
        if (tab == Tab.CONTENTS) {
            String filter = this.filter.trim().toLowerCase(Locale.ROOT);
            for (JSONObject row : contents) {
                if (!row.optString("title").toLowerCase(Locale.ROOT).contains(filter)) continue;
                if (select < 0 && section.equals(row.optString("path"))) select = shown.size();
                shown.add(row);
            }
        } else if (tab == Tab.BOOKMARKS) {
            shown.addAll(marks);
            // Newest bookmarks come first; a bookmark without createdAt compares as 0 and sorts
            // last.
            shown.sort((left, right) -> Long.compare(right.optLong("createdAt"), left.optLong("createdAt")));
        } else {
            shown.addAll(hits);
        }
        adapter.notifyDataSetChanged();
        if (current && select >= 0) list.setSelection(select);
        if (tab == Tab.SEARCH) {
            note.setText(searching ? host.getString(R.string.archive_search_running, hits.size())
                    : hits.isEmpty() ? host.getString(R.string.archive_search_idle) : host.getString(R.string.archive_search_done, hits.size()));
        } else {
            // An empty list explains itself: no bookmarks, a book with no contents at all, or a
            // filter that excluded every contents entry.
            note.setText(shown.isEmpty() ? host.getString(tab == Tab.BOOKMARKS ? R.string.reader_bookmark_empty
                    : contents.isEmpty() ? R.string.reader_toc_empty : R.string.archive_no_toc_matches) : "");
        }
        note.setVisibility(note.getText().length() == 0 ? View.GONE : View.VISIBLE);
    }

    /**
     * Contents rows carry no location, so one is built from path and fragment at progress 0, and
     * rows with an empty path are ignored. Bookmark and search rows use their stored location;
     * only search hits pass a non-zero matchLength.
     */
    private void go(JSONObject row) {
        JSONObject location = row.optJSONObject("location");
        if (tab == Tab.CONTENTS) {
            String path = row.optString("path");
            if (path.isEmpty()) return;
            location = ArchiveReadingChrome.args("epubPath", path, "epubFragment", row.optString("fragment"), "progress", 0);
        }
        if (location == null) return;
        int length = tab == Tab.SEARCH ? row.optInt("length", 0) : 0;
        collapse.run();
        host.command("go", ArchiveReadingChrome.args("location", location, "matchLength", length));
    }

    /**
     * The raw text stays in query so the field restores exactly, while the host receives the
     * trimmed text. A blank query clears the hits and shows the idle note without contacting the
     * host.
     */
    private void search() {
        if (input == null || tab != Tab.SEARCH) return;
        query = input.getText().toString();
        hideKeyboard();
        cancelSearch();
        hits.clear();
        if (query.trim().isEmpty()) {
            populate(false);
            return;
        }
        searching = true;
        populate(false);
        // Pre-increment gives the new search a fresh id. For example, with request at 3 and a
        // search running, cancelSearch moves it to 4 and this sends 5.
        host.command("search", ArchiveReadingChrome.args("query", query.trim(), "request", ++request));
    }

    /**
     * Hits can arrive in several batches, each appended in order. A batch is accepted only while
     * the search tab is attached, a search is running, and its request id matches the latest one.
     */
    void results(JSONObject data) {
        if (tab != Tab.SEARCH || root == null || !searching || data.optInt("request", -1) != request) return;
        JSONArray rows = data.optJSONArray("hits");
        for (int i = 0; rows != null && i < rows.length(); i++) {
            JSONObject row = rows.optJSONObject(i);
            if (row != null) hits.add(row);
        }
        searching = !data.optBoolean("done");
        populate(false);
        // On the final batch the note is rewritten with the host's total, defaulting to the number
        // of hits collected, and shows a partial message when errors were reported.
        if (!searching) {
            int errors = data.optInt("errors", 0);
            int total = data.optInt("total", hits.size());
            note.setText(errors == 0 ? host.getString(R.string.archive_search_done, total)
                    : host.getString(R.string.archive_search_partial, total, errors));
        }
    }

    /**
     * Does nothing when idle. Bumping request means batches already in flight fail the id check in
     * results even if they arrive after the cancel.
     */
    private void cancelSearch() {
        if (!searching) return;
        searching = false;
        ++request;
        host.command("cancelSearch", new JSONObject());
    }

    void detach() {
        cancelSearch();
        // The keyboard is hidden before input is cleared, because hideKeyboard needs the field's
        // window token.
        hideKeyboard();
        root = null;
        input = null;
        list = null;
        adapter = null;
    }

    private void hideKeyboard() {
        if (input == null || input.getWindowToken() == null) return;
        InputMethodManager manager = (InputMethodManager) host.getSystemService(Activity.INPUT_METHOD_SERVICE);
        if (manager != null) manager.hideSoftInputFromWindow(input.getWindowToken(), 0);
    }

    /**
     * Renders shown for whichever tab is active; each row is a text label plus a delete button
     * that is visible only on the bookmarks tab.
     */
    private final class Rows extends BaseAdapter {
        @Override
        public int getCount() {
            return shown.size();
        }

        @Override
        public JSONObject getItem(int position) {
            return shown.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        @Override
        public boolean isEnabled(int position) {
            // Contents entries without a path cannot be clicked, which matches go ignoring them.
            return tab != Tab.CONTENTS || !getItem(position).optString("path").isEmpty();
        }

        @Override
        public View getView(int position, View convert, ViewGroup parent) {
            // Recycled rows were built by this method, so child 0 is always the label and child 1
            // the delete button, which the lookups below rely on.
            LinearLayout row = (LinearLayout) convert;
            if (row == null) {
                row = line();
                row.setMinimumHeight(dp(48));
                TextView text = label("", 16);
                text.setMaxLines(3);
                text.setEllipsize(TextUtils.TruncateAt.END);
                row.addView(text, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1f));
                ImageButton delete = new ImageButton(host);
                delete.setImageResource(R.drawable.ic_delete_black_24dp);
                delete.setBackgroundColor(Color.TRANSPARENT);
                delete.setColorFilter(secondary);
                delete.setContentDescription(host.getString(R.string.reader_bookmark_delete));
                delete.setFocusable(false);
                row.addView(delete, dp(44), dp(44));
            }
            JSONObject item = getItem(position);
            TextView text = (TextView) row.getChildAt(0);
            View delete = row.getChildAt(1);
            boolean active = tab == Tab.CONTENTS && section.equals(item.optString("path"));
            text.setTextColor(active ? accent : primary);
            text.setTypeface(null, active ? Typeface.BOLD : Typeface.NORMAL);
            String title = item.optString("title");
            // Search hits show their title with the matching text on a second line.
            text.setText(tab == Tab.SEARCH ? title + "\n" + item.optString("text") : title);
            // Depth is clamped to 0..8 at 12 dp per level plus a 6 dp base. For example, depth 2
            // gives 30 dp, depth 12 is capped at 102 dp, and a negative depth gives 6 dp.
            int indent = (tab == Tab.CONTENTS ? Math.min(8, Math.max(0, item.optInt("depth"))) * 12 : 0) + 6;
            text.setPadding(dp(indent), dp(7), 0, dp(7));
            delete.setVisibility(tab == Tab.BOOKMARKS ? View.VISIBLE : View.GONE);
            // The listener is replaced on every bind because a recycled row may now show a
            // different bookmark.
            delete.setOnClickListener(v -> host.command("bookmark", ArchiveReadingChrome.args("action", "remove", "id", item.optString("id"))));
            return row;
        }
    }

    private LinearLayout line() {
        LinearLayout value = new LinearLayout(host);
        value.setGravity(Gravity.CENTER_VERTICAL);
        return value;
    }

    private LinearLayout.LayoutParams weighted() {
        return new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.MATCH_PARENT, 1f);
    }

    private TextView label(String value, int size) {
        TextView text = new TextView(host);
        text.setText(value);
        text.setTextColor(primary);
        text.setTextSize(size);
        text.setGravity(Gravity.CENTER_VERTICAL);
        return text;
    }

    private TextView action(String value, View.OnClickListener click) {
        TextView text = label(value, 15);
        text.setTextColor(accent);
        text.setGravity(Gravity.CENTER);
        text.setMinHeight(dp(40));
        text.setPadding(dp(8), 0, dp(8), 0);
        text.setOnClickListener(click);
        text.setFocusable(true);
        return text;
    }

    /**
     * Converts density-independent units to pixels with rounding. For example, at density 2.625,
     * 12 becomes 31.5 and rounds to 32.
     */
    private int dp(int value) {
        return Math.round(value * host.getResources().getDisplayMetrics().density);
    }
}
