/*
 * Runs an incremental file search dialog. Each edit of the query cancels pending work, waits
 * SEARCH_DELAY_MS, searches on a single background thread, and posts the hits back to the main
 * thread. A generation counter shared by the text listener, the worker and the dismiss listener
 * decides which results may still be shown, so an older, slower search cannot replace the results
 * of a newer one. search walks the folder tree breadth first and collects name matches and,
 * through searchLines, line matches. Picking a line hit stores its SearchOpenTarget before handing
 * the file and line to the caller's callback.
 */
package net.daldania.markor.frontend;

import android.app.Activity;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

import net.daldania.markor.R;
import net.daldania.markor.frontend.filesearch.SearchOpenTarget;
import net.daldania.opoc.util.GsFileUtils;
import net.daldania.opoc.wrapper.GsTextWatcherAdapter;

/** Dialogs of the app that are shared by several screens. */
public final class MarkorDialogFactory {
    /** Receives the picked search result; the line is zero-based and null for a name match. */
    public interface SearchCallback {
        /**
         * isDirectory is false for every line hit; for a name hit it is taken from the file
         * itself.
         */
        void callback(File file, Integer lineRelative0, Boolean isDirectory);
    }

    private static final int MAX_RESULTS = 200;
    /**
     * 2 * 1024 * 1024 = 2,097,152 bytes. Larger files can still match by name, but their lines are
     * not read.
     */
    private static final long MAX_SEARCHED_FILE_BYTES = 2 * 1024 * 1024;
    private static final long SEARCH_DELAY_MS = 300;

    /** One name or line that contains the query. */
    static final class SearchHit {
        final File file;
        /**
         * Null for a name match. A line match sets it, carrying the line, a column range and the
         * line's fingerprint.
         */
        final SearchOpenTarget target;
        final String label;

        SearchHit(final File file, final SearchOpenTarget target, final String label) {
            this.file = file;
            this.target = target;
            this.label = label;
        }

        @Override
        public String toString() {
            // An ArrayAdapter with simple_list_item_1 shows each hit by its toString, so the label
            // is the row text.
            return label;
        }
    }

    /**
     * Searches the names and the text of the files below searchDir while the user types. A picked
     * line match is registered with SearchOpenTarget, so the reader can find the spot again.
     */
    public static void showSearchFilesDialog(final Activity activity, final File searchDir, final SearchCallback callback) {
        final View content = activity.getLayoutInflater().inflate(R.layout.search_files_dialog, null, false);
        final EditText query = content.findViewById(R.id.search_files_dialog__query);
        final TextView status = content.findViewById(R.id.search_files_dialog__status);
        final ListView results = content.findViewById(R.id.search_files_dialog__results);
        final ArrayAdapter<SearchHit> adapter = new ArrayAdapter<>(activity, android.R.layout.simple_list_item_1);
        results.setAdapter(adapter);
        // A single thread runs the searches one at a time, in order. An outdated search stops
        // early through its cancelled check.
        final ExecutorService worker = Executors.newSingleThreadExecutor();
        final Handler mainThread = new Handler(Looper.getMainLooper());
        // Each keystroke starts a new generation; results of older ones are dropped.
        final AtomicInteger generation = new AtomicInteger();
        final AlertDialog dialog = new AlertDialog.Builder(activity, R.style.Theme_AppCompat_DayNight_Dialog_Rounded)
                .setTitle(R.string.search)
                .setView(content)
                .setNegativeButton(R.string.cancel, null)
                .create();
        // Dismissing bumps the generation so that a running search stops and its results are
        // dropped. It also removes a delayed start that has not fired yet and shuts the worker
        // down.
        dialog.setOnDismissListener(ignored -> {
            generation.incrementAndGet();
            // Passing null removes every callback posted to this handler, which is the one created
            // for this dialog.
            mainThread.removeCallbacksAndMessages(null);
            worker.shutdownNow();
        });
        query.addTextChangedListener(GsTextWatcherAdapter.after(text -> {
            // Example: typing "ab" quickly gives generations 1 and 2. The delayed start of 1 is
            // removed; if it had already begun, its walk stops once it sees 2, and its post is
            // skipped.
            final int current = generation.incrementAndGet();
            final String term = text.toString().trim();
            // Drops a start scheduled by the previous keystroke that has not fired yet, so a burst
            // of typing leads to one search after a 300 ms pause.
            mainThread.removeCallbacksAndMessages(null);
            adapter.clear();
            status.setText(term.isEmpty() ? "" : activity.getString(R.string.search_files_running));
            // An empty or all-space query clears the list and the status and starts nothing.
            if (term.isEmpty()) return;
            mainThread.postDelayed(() -> worker.execute(() -> {
                final List<SearchHit> hits = search(searchDir, term, () -> generation.get() != current);
                mainThread.post(() -> {
                    // The generation is checked again on the main thread, because a newer
                    // keystroke may arrive between the search finishing and this post running.
                    if (generation.get() != current) return;
                    adapter.clear();
                    adapter.addAll(hits);
                    status.setText(hits.isEmpty() ? activity.getString(R.string.file_browser_no_matches)
                            : activity.getString(R.string.search_files_result_count, hits.size()));
                });
            }), SEARCH_DELAY_MS);
        }));
        results.setOnItemClickListener((parent, view, position, id) -> {
            final SearchHit hit = adapter.getItem(position);
            dialog.dismiss();
            if (hit.target != null) {
                // The target is registered before the callback runs.
                SearchOpenTarget.remember(hit.file, hit.target);
                callback.callback(hit.file, hit.target.line, false);
            } else {
                callback.callback(hit.file, null, hit.file.isDirectory());
            }
        });
        dialog.show();
    }

    /**
     * Name matches come first, then matching lines, up to MAX_RESULTS. Hidden files and folders
     * are skipped, and only text files up to 2 MB are read. Matching ignores case.
     */
    static List<SearchHit> search(final File searchDir, final String term, final java.util.function.BooleanSupplier cancelled) {
        // Names and lines are kept in two lists so that the joined result puts every name hit
        // before any line hit.
        final List<SearchHit> names = new ArrayList<>(), lines = new ArrayList<>();
        // The term is folded with the default locale, as the names and lines are below, so both
        // sides fold the same way.
        final String folded = term.toLowerCase();
        final String root = GsFileUtils.getPath(searchDir);
        final Deque<File> pending = new ArrayDeque<>();
        pending.add(searchDir);
        // The limit is checked once per folder, not per child, so one folder's children can push
        // the name hits past MAX_RESULTS; the final cut trims that.
        while (!pending.isEmpty() && !cancelled.getAsBoolean() && names.size() + lines.size() < MAX_RESULTS) {
            // poll takes from the head and add appends to the tail, so each level of folders is
            // searched before the next level down.
            final File[] children = pending.poll().listFiles();
            // listFiles gives null for a folder that cannot be listed; such folders are skipped.
            if (children == null) continue;
            for (final File child : children) {
                // A name starting with a dot is hidden. A hidden folder is neither matched nor
                // entered.
                if (child.getName().startsWith(".")) continue;
                final String path = GsFileUtils.getPath(child);
                // Example: with root /s, the path /s/notes/a.md becomes notes/a.md. A path that
                // does not start with the root is shown in full.
                final String relative = path.startsWith(root) ? path.substring(root.length()).replaceFirst("^/", "") : path;
                // Folders can match by name too, and they are still descended into.
                if (child.getName().toLowerCase().contains(folded)) {
                    names.add(new SearchHit(child, null, relative));
                }
                if (child.isDirectory()) {
                    pending.add(child);
                } else if (child.length() <= MAX_SEARCHED_FILE_BYTES && GsFileUtils.isTextFile(child)) {
                    // The line limit is what remains after the name hits found so far. A file
                    // stops being read once the line list reaches that limit.
                    searchLines(child, relative, folded, lines, MAX_RESULTS - names.size());
                }
            }
        }
        names.addAll(lines);
        // Example: 150 name hits and 80 line hits make 230. The cut keeps the first 200, which are
        // all 150 names and 50 lines.
        return names.size() > MAX_RESULTS ? new ArrayList<>(names.subList(0, MAX_RESULTS)) : names;
    }

    private static void searchLines(final File file, final String relative, final String folded, final List<SearchHit> hits, final int limit) {
        // Files are decoded as UTF-8 whatever their actual encoding.
        try (BufferedReader reader = new BufferedReader(new InputStreamReader(new FileInputStream(file), StandardCharsets.UTF_8))) {
            String line;
            // number counts from 0, which matches the zero-based line handed to the callback.
            for (int number = 0; (line = reader.readLine()) != null && hits.size() < limit; number++) {
                // The reader sees the first line without a byte order mark, so columns count
                // from after it.
                if (number == 0 && line.startsWith("\uFEFF")) line = line.substring(1);
                // Only the first match on a line becomes a hit.
                final int start = line.toLowerCase().indexOf(folded);
                if (start < 0) continue;
                // The match was found in the lowercased copy. originalRange turns that position
                // into the range the target stores for the line itself.
                final int[] range = SearchOpenTarget.originalRange(line, start, folded.length());
                // The label shows the line number from 1, so line index 4 appears as notes/a.md:5,
                // followed by the trimmed line.
                hits.add(new SearchHit(file, new SearchOpenTarget(number, range[0], range[1], SearchOpenTarget.fingerprint(line)),
                        relative + ":" + (number + 1) + "  " + line.trim()));
            }
        } catch (IOException ignored) {
            // An unreadable file simply has no matching lines.
        }
    }
}
