/*
 * Runs one book export, as a zip package or an EPUB, as a state machine keyed by the string
 * `phase`. The book is prepared on a shared background executor, then an optional warning dialog
 * is shown, then a reward-video gate, then the file is written and handed to a share chooser.
 * Background results return through the main-thread handler and are dropped unless `alive()` still
 * matches the same Cancellation token, so a cancelled or replaced run cannot change state. The
 * task id, book path, format, gate eligibility and output path are stored in private
 * SharedPreferences so that `restore()` can pick the task up in a recreated activity. `attach()`
 * and `detach()` move the dialogs between activity instances.
 */
package net.daldania.markor.activity;

import android.app.ProgressDialog;
import android.content.ClipData;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;

import java.io.File;
import java.io.IOException;
import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.daldania.markor.R;
import net.daldania.markor.ad.RewardVideoAdController;
import net.daldania.markor.diagnostics.DiagnosticOperation;
import net.daldania.markor.diagnostics.Diagnostics;
import net.daldania.markor.frontend.PaperNotice;
import net.daldania.markor.model.AppSettings;

final class BookShareController {
    /**
     * A single thread shared by every instance, so cache cleanup, preparation and writing run one
     * at a time in the order they were submitted.
     */
    private static final ExecutorService IO = Executors.newSingleThreadExecutor();
    /**
     * Points at the most recently started or restored controller; `start()` cancels it if it is
     * still busy, and `restore()` backs off while it is busy.
     */
    private static WeakReference<BookShareController> active = new WeakReference<>(null);
    final Handler main = new Handler(Looper.getMainLooper());
    private final android.content.Context context;
    private final SharedPreferences journal;
    private ReaderActivity activity;
    BookExportGate gate;
    private NotebookCollection.Cancellation cancellation;
    private BookPackageExporter.Prepared prepared;
    private BookEpubExporter.Prepared epubPrepared;
    private File book;
    private File output;
    private String task;
    /**
     * Takes the values "preparing", "warning", "prompt", "ad", "resumeReward", "writing", "failed"
     * and "ready"; `showState()` picks the dialog from it.
     */
    String phase = "";
    private String error = "";
    private boolean busy, disposed, epub;
    private List<String> warnings = Collections.emptyList();
    private long lastProgress;
    private AlertDialog dialog;
    private ProgressDialog progress;

    BookShareController(ReaderActivity activity) {
        this.activity = activity;
        context = activity.getApplicationContext();
        journal = context.getSharedPreferences("book-export-task", android.content.Context.MODE_PRIVATE);
        // Cleanup is queued on the shared executor before any preparation or write that this
        // controller submits later.
        recover(context);
    }

    boolean isBusy() {
        return busy;
    }

    static void recover(android.content.Context context) {
        java.io.File directory = new java.io.File(context.getCacheDir(), "book-share");
        IO.execute(() -> {
            java.io.File[] files = directory.listFiles();
            if (files != null) for (java.io.File file : files) {
                // Deletes unfinished ".part" files and any file older than 86,400,000 ms (24
                // hours); subdirectories are left alone.
                if (file.isFile() && (file.getName().endsWith(".part") || System.currentTimeMillis() - file.lastModified() > 86_400_000L))
                    file.delete();
            }
        });
    }

    /**
     * Resumes a journaled task only for the same book directory, and only when no other live
     * controller is mid-export; a file that still exists becomes "ready", otherwise the work was
     * lost and the task is shown as interrupted.
     */
    void restore(WorkspaceLibrary.Book book) {
        BookShareController current = active.get();
        if (current != null && current != this && current.busy && !current.disposed) return;
        if (book == null || !book.directory.getAbsolutePath().equals(journal.getString("book", null))) return;
        task = journal.getString("task", null);
        if (task == null) return;
        active = new WeakReference<>(this);
        this.book = book.directory;
        epub = journal.getBoolean("epub", false);
        // The saved eligibility is restored, so a reward earned before the activity was recreated
        // is not requested again.
        gate = new BookExportGate(journal.getBoolean("eligible", false));
        busy = true;
        cancellation = new NotebookCollection.Cancellation();
        String path = journal.getString("output", null);
        java.io.File file = path == null ? null : new java.io.File(path);
        if (file != null && file.isFile()) {
            output = file;
            phase = "ready";
        } else {
            phase = "failed";
            error = context.getString(R.string.book_export_interrupted);
        }
        showState();
    }

    void start(WorkspaceLibrary.Book book) {
        start(book, false);
    }

    /**
     * Ignored while an export runs or after `destroy()`. Each run gets a fresh UUID, a
     * non-eligible gate and a new Cancellation token, and is journaled before preparation so that
     * `restore()` can find it.
     */
    void start(WorkspaceLibrary.Book book, boolean epub) {
        if (busy || disposed) return;
        BookShareController current = active.get();
        if (current != null && current != this && current.busy) current.cancel();
        active = new WeakReference<>(this);
        this.epub = epub;
        this.book = book.directory;
        task = UUID.randomUUID().toString();
        gate = new BookExportGate(false);
        busy = true;
        output = null;
        cancellation = new NotebookCollection.Cancellation();
        persist();
        prepare();
    }

    final void persist() {
        if (task == null) return;
        // `commit()` writes synchronously, so the journal is on disk before the next step runs.
        journal.edit().putString("task", task).putString("book", book.getAbsolutePath()).putBoolean("epub", epub)
                .putBoolean("eligible", gate.eligible()).putString("output", output == null ? null : output.getAbsolutePath()).commit();
    }

    /**
     * Reads the book again from disk; EPUB preparation builds on the zip package's prepared
     * result, and a non-empty warning list sends the flow to the warning dialog instead of
     * straight to the prompt.
     */
    private void prepare() {
        phase = "preparing";
        showState();
        NotebookCollection.Cancellation done = cancellation;
        IO.execute(() -> {
            try {
                WorkspaceLibrary.Book current = WorkspaceLibrary.read(book);
                BookPackageExporter.Prepared result = BookPackageExporter.prepare(current, done,
                        (message, amount) -> update(done, message));
                BookEpubExporter.Prepared epubResult = epub
                        ? BookEpubExporter.prepare(result, done) : null;
                main.post(() -> {
                    if (!alive(done)) return;
                    prepared = result;
                    epubPrepared = epubResult;
                    warnings = epubResult == null ? result.warnings
                            : new ArrayList<>(epubResult.warnings);
                    phase = warnings.isEmpty() ? "prompt" : "warning";
                    showState();
                });
            } catch (Exception e) {
                failed(e, done);
            }
        });
    }

    /**
     * Shows nothing while detached, disposed or idle; otherwise it first dismisses any open
     * dialog, so at most one dialog is visible at a time.
     */
    private void showState() {
        if (activity == null || disposed || !busy) return;
        dismissUi();
        if (phase.equals("preparing") || phase.equals("writing") || phase.equals("ad")) {
            progress = new ProgressDialog(activity);
            boolean epub = this.epub;
            progress.setTitle(epub ? R.string.book_share_epub : R.string.book_share_zip);
            progress.setMessage(context.getString(phase.equals("ad") ? R.string.book_export_ad_wait : R.string.book_share_preparing));
            progress.setIndeterminate(true);
            // During "ad" the dialog has no cancel button and cannot be dismissed, so only the ad
            // callbacks can move the flow on.
            progress.setCancelable(!phase.equals("ad"));
            if (!phase.equals("ad")) {
                progress.setButton(ProgressDialog.BUTTON_NEGATIVE, context.getString(R.string.cancel), (listener, which) -> cancel());
                progress.setOnCancelListener(dialog -> cancel());
            }
            progress.show();
        } else if (phase.equals("warning")) {
            StringBuilder message = new StringBuilder(context.getString(R.string.book_export_warning)).append("\n\n");
            // Duplicate warnings are collapsed in first-seen order. The length check runs before
            // each append, so the text can pass 2400 characters by one warning before the ellipsis
            // is added.
            for (String warning : new LinkedHashSet<>(warnings)) {
                if (message.length() > 2400) {
                    message.append("…");
                    break;
                }
                message.append(warning).append('\n');
            }
            dialog = new AlertDialog.Builder(activity).setTitle(R.string.book_export_check).setMessage(message)
                    .setNegativeButton(R.string.cancel, (listener, which) -> cancel())
                    .setPositiveButton(R.string.book_share_continue, (listener, which) -> {
                        phase = "prompt";
                        showState();
                    })
                    .setOnCancelListener(listener -> cancel()).show();
        } else if (phase.equals("prompt")) {
            // An already-eligible gate (for example on a retry after a reward) skips the reward
            // dialog.
            if (gate.eligible()) {
                write();
                return;
            }
            int title = epub ? R.string.book_share_epub : R.string.book_share_zip;
            dialog = new AlertDialog.Builder(activity).setTitle(title)
                    .setMessage(R.string.book_export_reward_message)
                    .setNegativeButton(R.string.cancel, (listener, which) -> cancel())
                    .setPositiveButton(R.string.book_export_watch, (listener, which) -> watch())
                    .setOnCancelListener(listener -> cancel()).show();
        } else if (phase.equals("resumeReward")) {
            int title = epub ? R.string.book_share_epub : R.string.book_share_zip;
            dialog = new AlertDialog.Builder(activity).setTitle(title)
                    .setMessage(R.string.book_export_resume_reward)
                    .setPositiveButton(R.string.book_share_continue, (listener, which) -> {
                        gate.dismiss();
                        write();
                    })
                    .setNegativeButton(R.string.cancel, (listener, which) -> cancel())
                    .setOnCancelListener(listener -> cancel()).show();
        } else if (phase.equals("failed")) {
            dialog = new AlertDialog.Builder(activity).setTitle(R.string.reader_share_failed_cn)
                    .setMessage(error).setNegativeButton(R.string.cancel, (listener, which) -> cancel())
                    .setPositiveButton(R.string.book_export_retry, (listener, which) -> {
                        // Retrying prepares from scratch, but keeps the same token and task id.
                        gate.retry();
                        prepare();
                    }).setOnCancelListener(listener -> cancel()).show();
        } else if (phase.equals("ready")) {
            dialog = new AlertDialog.Builder(activity).setTitle(R.string.book_export_ready)
                    .setPositiveButton(R.string.reader_share_label, (listener, which) -> share())
                    .setNegativeButton(R.string.cancel, (listener, which) -> cancel())
                    .setOnCancelListener(listener -> cancel()).show();
        }
    }

    /**
     * Each callback posts to the main thread and acts only if the run is still alive and still in
     * "ad", so late callbacks after a cancel or phase change do nothing. Rewarded and compensated
     * outcomes both journal the gate's eligibility before advancing.
     */
    private void watch() {
        phase = "ad";
        showState();
        NotebookCollection.Cancellation done = cancellation;
        new RewardVideoAdController().loadAndShow(activity, new AppSettings(activity),
                epub ? "book_epub_reward_export" : "book_zip_reward_export",
                new RewardVideoAdController.FlowCallback() {
                    private void granted() {
                        main.post(() -> {
                            if (!alive(done) || !phase.equals("ad")) return;
                            gate.reward();
                            persist();
                            advance();
                        });
                    }

                    @Override
                    public void onRewarded() {
                        granted();
                    }

                    @Override
                    public void onCompensated() {
                        granted();
                    }

                    @Override
                    public void onCancelled() {
                        main.post(() -> {
                            if (alive(done) && phase.equals("ad")) cancel();
                        });
                    }

                    @Override
                    public void onVideoDismissed() {
                        main.post(() -> {
                            if (!alive(done) || !phase.equals("ad")) return;
                            gate.dismiss();
                            advance();
                        });
                    }

                    @Override
                    public void onFailed(String message) {
                        failed(new IOException(message), done);
                    }
                });
    }

    /**
     * Writes only when an activity is attached and the gate allows it; otherwise `phase` stays
     * "ad" and `attach()` later turns it into "resumeReward".
     */
    final void advance() {
        if (activity != null && gate.eligible()) write();
    }

    private void write() {
        // The gate decides whether a write may begin; when it refuses, nothing changes.
        if (!gate.begin()) return;
        phase = "writing";
        showState();
        NotebookCollection.Cancellation done = cancellation;
        IO.execute(() -> {
            try {
                java.io.File cache = new java.io.File(context.getCacheDir(), "book-share");
                java.io.File result = epub
                        ? BookEpubExporter.write(epubPrepared, cache, done, (m, a) -> update(done, m))
                        : BookPackageExporter.write(prepared, cache, done, (m, a) -> update(done, m));
                main.post(() -> {
                    // The run was cancelled or replaced while writing, so the finished file is
                    // deleted instead of being kept.
                    if (!alive(done)) {
                        result.delete();
                        return;
                    }
                    output = result;
                    gate.cancel();
                    phase = "ready";
                    prepared = null;
                    epubPrepared = null;
                    // Journals the output path, so a recreated activity can offer the file as
                    // "ready"; without an activity, sharing waits for the "ready" dialog that
                    // `attach()` shows.
                    persist();
                    if (activity != null) share();
                });
            } catch (Exception e) {
                failed(e, done);
            }
        });
    }

    /**
     * Shares through FileProvider under the "<package>.provider" authority. The read grant is
     * carried by both the stream extra and the ClipData. The export counts as finished, and its
     * journal is cleared, only after the chooser starts; on an exception the flow stays "ready" so
     * the user can try again.
     */
    private void share() {
        if (activity == null || output == null) return;
        dismissUi();
        try {
            Uri uri = FileProvider.getUriForFile(activity, context.getPackageName() + ".provider", output);
            Intent send = new Intent(Intent.ACTION_SEND)
                    .setType(epub ? "application/epub+zip" : "application/zip")
                    .putExtra(Intent.EXTRA_STREAM, uri).addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            send.setClipData(ClipData.newRawUri("book", uri));
            activity.startActivity(Intent.createChooser(send, context.getString(R.string.reader_share_label)));
            busy = false;
            clearJournal();
        } catch (Exception e) {
            Diagnostics.failure("export", "book_export", "share_intent", e);
            phase = "ready";
            PaperNotice.makeText(activity, R.string.reader_share_failed_cn, 1).show();
            showState();
        }
    }

    /**
     * Throttles progress to one post per 200 ms: calls at 0, 150 and 260 ms post the first and the
     * third, and drop the second.
     */
    private void update(NotebookCollection.Cancellation done, String message) {
        long now = SystemClock.uptimeMillis();
        if (now - lastProgress < 200L) return;
        lastProgress = now;
        main.post(() -> {
            if (alive(done) && progress != null)
                progress.setMessage(context.getString(R.string.book_share_preparing) + "\n" + message);
        });
    }

    /**
     * Compares token identity: `start()` creates a new token and `cancel()` clears `busy`, so
     * callbacks from an older or cancelled run fail this check.
     */
    final boolean alive(NotebookCollection.Cancellation done) {
        return !disposed && busy && done == cancellation;
    }

    void attach(ReaderActivity next) {
        activity = next;
        // The reward already arrived but `advance()` could not write while detached, so the user
        // is asked to continue instead of being shown the ad wait.
        if (phase.equals("ad") && gate != null && gate.eligible()) phase = "resumeReward";
        showState();
    }

    private void dismissUi() {
        if (dialog != null) {
            dialog.dismiss();
            dialog = null;
        }
        if (progress != null) {
            progress.dismiss();
            progress = null;
        }
    }

    void detach() {
        dismissUi();
        activity = null;
    }

    /**
     * Records the diagnostic on the calling thread using the current phase. A failure whose token
     * carries a cancel reason is then treated as a cancellation rather than shown as an error;
     * otherwise the "failed" state is journaled.
     */
    final void failed(Exception e, NotebookCollection.Cancellation done) {
        try (DiagnosticOperation diagnostic = DiagnosticOperation.begin("export", epub ? "book_epub_export" : "book_zip_export")) {
            diagnostic.measured = false;
            diagnostic.stage(phase);
            diagnostic.context = Diagnostics.resourceContext("book", epub ? "book.epub" : "book.zip", book == null ? null : book.getAbsolutePath());
            if (!done.reason().isEmpty()) diagnostic.cancel(done.reason());
            Diagnostics.failure("export", diagnostic.operation, phase, e);
        }
        main.post(() -> {
            if (!alive(done)) return;
            if (!done.reason().isEmpty()) {
                cancel();
                return;
            }
            error = e.getMessage();
            phase = "failed";
            persist();
            showState();
        });
    }

    private void clearJournal() {
        // Clears the journal only while it still holds this controller's task, so a newer task
        // saved by another controller is kept.
        if (task != null && task.equals(journal.getString("task", null))) journal.edit().clear().commit();
    }

    final void cancel() {
        cancel("user");
    }

    /**
     * Clearing `busy` makes `alive()` false for every pending callback; a file already written
     * stays in the cache.
     */
    private void cancel(String reason) {
        if (cancellation != null) cancellation.cancel(reason);
        if (gate != null) gate.cancel();
        busy = false;
        prepared = null;
        epubPrepared = null;
        dismissUi();
        clearJournal();
    }

    /**
     * Cancels with the "lifecycle" reason; `disposed` then blocks any further `start()` and every
     * dialog.
     */
    void destroy() {
        cancel("lifecycle");
        disposed = true;
        detach();
    }
}
