package net.daldania.markor.activity;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Trace;
import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.function.Consumer;

import net.daldania.markor.git.RepositoryRestoreJournal;
import net.daldania.markor.model.RecentDocumentEntry;

import org.json.JSONException;
import lombok.SneakyThrows;

public final class WorkspaceHomeLoader implements Application.ActivityLifecycleCallbacks {
    interface Observer {
        void changed(State state, int mask);
    }

    @FunctionalInterface
    private interface Read {
        Object run() throws IOException, JSONException;
    }

    // 首页各段的位掩码。
    private static final class Mask {
        static final int SHELF = 1;
        static final int RECENTS = 2;
        static final int STATISTICS = 4;
        /**
         * Equal to SHELF | RECENTS | STATISTICS (1 | 2 | 4).
         */
        static final int ALL = 7;
    }

    static final class State {
        final File repository;
        /**
         * Volatile because worker threads poll it. The other mutable fields are changed only on
         * the main thread.
         */
        private volatile boolean cancelled;
        private boolean frameShown;
        private boolean visible;
        private boolean prefetched;
        private boolean initialized;
        private boolean scheduled;
        private boolean maintaining;
        private boolean maintenanceNeeded = true;
        /**
         * A new State starts with every section queued and maintenance requested.
         */
        private int pending = Mask.ALL;
        private int running;
        private int unpublished;
        private Seeds seeds;
        WorkspaceLibrary.Shelf shelf;
        WorkspaceHomeSnapshot.Recents recents;
        WorkspaceHomeSnapshot.Statistics statistics;
        List<WorkspaceHomeSnapshot.Card> cards = Collections.emptyList();
        boolean cachedCards;
        boolean restorePending;
        boolean seeding;
        int loaded;
        int failed;

        State(File repository) {
            this.repository = repository;
        }
    }

    private static final class Seeds {
        final String manual;
        final List books;

        Seeds(String manual, List books) {
            this.manual = manual;
            this.books = books;
        }

        boolean pending() {
            // True when a manual revision or any built-in book still needs importing.
            return manual != null || !books.isEmpty();
        }
    }

    static final class ShelfRead {
        final WorkspaceLibrary.Shelf shelf;
        final List<WorkspaceHomeSnapshot.Card> cards;
        final Seeds seeds;

        ShelfRead(WorkspaceLibrary.Shelf shelf, List<WorkspaceHomeSnapshot.Card> cards, Seeds seeds) {
            this.shelf = shelf;
            this.cards = cards;
            this.seeds = seeds;
        }
    }

    private final Handler main = new Handler(Looper.getMainLooper());
    /**
     * Three readers let the shelf, recents and statistics sections load in parallel.
     */
    private final ExecutorService readers = Executors.newFixedThreadPool(3,
            runnable -> new Thread(runnable, "workspace-read"));
    /**
     * A single low-priority thread keeps maintenance passes serialized and behind UI work.
     */
    private final ExecutorService maintenance = Executors.newSingleThreadExecutor(
            runnable -> new Thread(() -> {
                android.os.Process.setThreadPriority(android.os.Process.THREAD_PRIORITY_BACKGROUND);
                runnable.run();
            }, "workspace-maintenance"));
    /**
     * Snapshot reads and writes share one thread, so they never overlap.
     */
    private final ExecutorService snapshots = Executors.newSingleThreadExecutor(
            runnable -> new Thread(runnable, "workspace-snapshot"));
    private final Context context;
    private final Set<Activity> startedActivities = Collections.newSetFromMap(new IdentityHashMap<>());
    private final Runnable enterBackground = () -> wasBackground = true;
    private Observer observer;
    private State active;
    private boolean wasBackground;
    private static volatile WorkspaceHomeLoader instance;

    private WorkspaceHomeLoader(Application context) {
        this.context = context;
        context.registerActivityLifecycleCallbacks(this);
    }

    static WorkspaceHomeLoader get(Context context) {
        WorkspaceHomeLoader loader = instance;
        if (loader != null) return loader;
        // Double-checked on the volatile field. Only the application context is kept, so no
        // activity is retained.
        synchronized (WorkspaceHomeLoader.class) {
            if (instance == null) {
                instance = new WorkspaceHomeLoader((Application) context.getApplicationContext());
            }
            return instance;
        }
    }

    private static File key(File repository) {
        // The path is normalized so that different paths to the same repository share one State.
        return new File(ReaderNotebookCollector.normalizeAndroidAppDataAlias(repository.getAbsolutePath()));
    }

    private State activate(File repository) {
        File key = key(repository);
        // Switching repository cancels the old state, so its in-flight work ends without writing
        // back.
        if (active == null || !active.repository.equals(key)) {
            // 防滑动预载丢弃的是未来首页；其 IO 允许完成，但禁止写进当前首页状态。
            if (active != null) active.cancelled = true;
            active = new State(key);
        }
        return active;
    }

    void prefetch(File repository) {
        // 已有首页显示时，其他仓库的预载不能抢占当前状态。
        if (observer != null && active != null && !active.repository.equals(key(repository))) return;
        State state = activate(repository);
        state.prefetched = true;
        schedule(state);
    }

    void attach(File repository, Observer observer) {
        State state = activate(repository);
        this.observer = observer;
        state.prefetched = false;
        state.visible = true;
        state.unpublished = 0;
        // The observer receives everything currently held, which covers anything buffered, so
        // unpublished is reset.
        observer.changed(state, Mask.ALL);
        schedule(state);
    }

    void setVisible(Observer observer, boolean visible) {
        if (this.observer != observer) return;
        active.prefetched = false;
        if (active.visible == visible) return;
        active.visible = visible;
        if (visible) {
            int mask = active.unpublished;
            active.unpublished = 0;
            // A negative first value marks the shown statistics for republishing. If a read is
            // already running, its result will be published anyway, and queueing another would
            // make read() drop it.
            if (active.statistics != null && active.statistics.forDisplay(System.currentTimeMillis(), TimeZone.getDefault())[0] < 0) {
                mask |= Mask.STATISTICS;
                if ((active.running & Mask.STATISTICS) == 0) active.pending |= Mask.STATISTICS;
            }
            if (mask != 0) publish(active, mask);
            // While a restore is still pending, everything reruns with maintenance so the journal
            // is checked again.
            if (active.restorePending) invalidate(active, Mask.ALL, true);
            else schedule(active);
        }
    }

    /**
     * The state stays active, and later publications are buffered in unpublished.
     */
    void detach(Observer observer) {
        if (this.observer != observer) return;
        active.visible = false;
        this.observer = null;
    }

    void firstFrame(Observer observer) {
        if (this.observer != observer) return;
        active.frameShown = true;
        schedule(active);
    }

    void calendarChanged(Observer observer) {
        if (this.observer != observer) return;
        observer.changed(active, Mask.STATISTICS);
        invalidate(active, Mask.STATISTICS, false);
    }

    static void booksChanged(File repository) {
        changed(repository, Mask.SHELF, false);
    }

    static void statisticsChanged(File repository) {
        changed(repository, Mask.STATISTICS, false);
    }

    public static void recentsChanged() {
        changed(null, Mask.RECENTS, false);
    }

    public static void worktreeChanged(File repository) {
        changed(repository, Mask.ALL, true);
    }

    static void chapterSaved(File repository, File saved) {
        if (saved != null && WorkspaceLibrary.inside(new File(repository, "\u6211\u7684\u4e66\u67b6"), saved)) {
            // Mask 0 rereads nothing and only requests maintenance.
            changed(repository, 0, true);
        }
    }

    private static void changed(File repository, int mask, boolean maintain) {
        WorkspaceHomeLoader self = instance;
        if (self == null) return;
        File target = repository == null ? null : key(repository);
        // Posted so that State is changed only on the main thread. A null target matches any
        // repository.
        self.main.post(() -> {
            State state = self.active;
            if (state == null || (target != null && !state.repository.equals(target))) return;
            self.invalidate(state, mask, maintain);
        });
    }

    private void invalidate(State state, int mask, boolean maintenance) {
        state.pending |= mask;
        if (maintenance) state.maintenanceNeeded = true;
        schedule(state);
    }

    private void schedule(State state) {
        // A cancelled state never runs again. A hidden state runs only while it is prefetched.
        if (state.cancelled || (!state.visible && !state.prefetched)) return;
        // 书架段读完后才允许做耗时维护。
        if (state.seeding && ((state.running | state.pending) & Mask.SHELF) == 0) maintainAfterFrame(state);
        // Only one read batch runs at a time. Each finished read calls back here, so later
        // invalidations wait instead of overlapping.
        if (state.scheduled || state.running != 0) return;
        if (state.pending == 0) {
            maintainAfterFrame(state);
            return;
        }
        state.scheduled = true;
        main.post(() -> {
            state.scheduled = false;
            if (state.cancelled || (!state.visible && !state.prefetched)) return;
            // Everything queued so far runs as one batch. Invalidations after this point go back
            // into pending.
            int mask = state.pending;
            state.pending = 0;
            state.running = mask;
            debug("read_start mask=" + mask);
            // 恢复未完成时工作树可能仍在被写入，不读取快照。
            snapshots.execute(() -> {
                if (state.cancelled) return;
                boolean restoring = RepositoryRestoreJournal.hasPending(state.repository);
                // The disk snapshot is read only before the first batch, so it never overwrites
                // newer in-memory sections.
                WorkspaceHomeSnapshot snapshot = state.initialized || restoring
                        ? null : WorkspaceHomeSnapshot.read(context, state.repository);
                main.post(() -> startReads(state, mask, restoring, snapshot));
            });
        });
    }

    private void startReads(State state, int mask, boolean restoring, WorkspaceHomeSnapshot snapshot) {
        if (state.cancelled) return;
        state.initialized = true;
        // While a restore is pending, all sections are cleared and published empty. This batch's
        // mask is dropped, and reads resume only after a later invalidation.
        if (restoring) {
            state.restorePending = true;
            state.running = 0;
            state.cards = Collections.emptyList();
            state.cachedCards = false;
            state.recents = null;
            state.statistics = null;
            state.shelf = null;
            state.seeding = false;
            state.loaded = 0;
            state.failed = 0;
            state.maintenanceNeeded = true;
            publish(state, Mask.ALL);
            // An invalidation that arrived during the journal check reschedules, which checks the
            // journal again.
            if (state.pending != 0) schedule(state);
            return;
        }
        if (state.restorePending) {
            // 恢复结束后三段都重新从磁盘读取。
            state.restorePending = false;
            state.running = Mask.ALL;
            publish(state, Mask.ALL);
            mask = Mask.ALL;
        }
        if (snapshot != null) {
            state.cards = snapshot.cards;
            // cachedCards is set only for a non-empty cached list. The first real shelf read
            // clears it.
            state.cachedCards = !state.cards.isEmpty();
            state.recents = snapshot.recents;
            state.statistics = snapshot.statistics;
            publish(state, Mask.ALL);
        }
        if ((mask & Mask.SHELF) != 0) {
            read(state, Mask.SHELF, () -> loadBooks(state),
                    value -> applyShelfRead(state, (ShelfRead) value));
        }
        if ((mask & Mask.RECENTS) != 0) {
            read(state, Mask.RECENTS, () -> loadRecents(state),
                    value -> setRecents(state, (WorkspaceHomeSnapshot.Recents) value));
        }
        if ((mask & Mask.STATISTICS) != 0) {
            read(state, Mask.STATISTICS, () -> {
                long now = System.currentTimeMillis();
                TimeZone zone = TimeZone.getDefault();
                long[] totals = new ReadingStatisticsStore(context, state.repository).readTotals(now, zone);
                return new WorkspaceHomeSnapshot.Statistics(totals, now, zone);
            }, value -> setStatistics(state, (WorkspaceHomeSnapshot.Statistics) value));
        }
    }

    private static void applyShelfRead(State state, ShelfRead read) {
        // 书架损坏且读不到书时保留当前可展示的书架。
        if (read.shelf.books.isEmpty() && read.shelf.damaged) {
            state.failed |= Mask.SHELF;
            return;
        }
        state.shelf = read.shelf;
        state.cards = read.cards;
        state.cachedCards = false;
        state.seeds = read.seeds;
        state.seeding = read.seeds != null && read.seeds.pending();
        if (state.seeding) state.maintenanceNeeded = true;
        // Null seeds means the built-in check threw. The shelf is still shown but flagged as
        // failed.
        if (read.seeds == null) state.failed |= Mask.SHELF;
    }

    private static void setRecents(State state, WorkspaceHomeSnapshot.Recents recents) {
        state.recents = recents;
    }

    private static void setStatistics(State state, WorkspaceHomeSnapshot.Statistics statistics) {
        state.statistics = statistics;
    }

    @SneakyThrows
    private ShelfRead loadBooks(State state) {
        WorkspaceLibrary.Shelf shelf = new WorkspaceLibrary(state.repository).loadShelf();
        Seeds seeds = null;
        try {
            String manual = BuiltinManualBookSeeder.packagedRevision(context);
            // 手册已是打包版本时无需导入。
            if (!BuiltinManualBookSeeder.needsSeed(context, state.repository, manual)) manual = null;
            seeds = new Seeds(manual, BuiltinBooksSeeder.pending(context, state.repository));
        } catch (IOException e) {
            Log.w("WorkspaceHome", "Cannot check built-in content", e);
        }
        List<WorkspaceHomeSnapshot.Card> cards = new ArrayList<>();
        for (WorkspaceLibrary.Book book : shelf.books) {
            // At most 6 cards are built, and building stops early once cancelled.
            if (state.cancelled || cards.size() == 6) break;
            cards.add(WorkspaceHomeSnapshot.Card.fromBook(context, book));
        }
        return new ShelfRead(shelf, cards, seeds);
    }

    private WorkspaceHomeSnapshot.Recents loadRecents(State state) {
        WorkspaceLibrary library = new WorkspaceLibrary(state.repository);
        WorkspaceRecentStore store = new WorkspaceRecentStore(context);
        store.rememberRepository(state.repository);
        List<RecentDocumentEntry> notes = new ArrayList<>();
        List<RecentDocumentEntry> raw = new ArrayList<>();
        for (RecentDocumentEntry entry : store.entries()) {
            if (library.isNote(WorkspaceRecentStore.ownedFile(entry))) {
                // Keeps the first 3 notes and the first 2 unmanaged other entries in store order,
                // and stops once both lists are full.
                if (notes.size() < 3) notes.add(entry);
            } else if (raw.size() < 2 && !store.isManaged(entry, state.repository)) raw.add(entry);
            if (raw.size() == 2 && notes.size() == 3) break;
        }
        return new WorkspaceHomeSnapshot.Recents(raw, notes);
    }

    private void read(State state, int mask, Read source, Consumer consumer) {
        readers.execute(() -> {
            if (state.cancelled) return;
            Trace.beginSection("WorkspaceHome read " + mask);
            Object value = null;
            try {
                value = source.run();
            } catch (Exception e) {
                Log.w("WorkspaceHome", "Workspace section read failed " + mask, e);
            } finally {
                Trace.endSection();
            }
            Object result = value;
            main.post(() -> {
                if (state.cancelled) return;
                state.running &= ~mask;
                // A section invalidated again while its read ran has its result dropped. The
                // queued read will replace it, so stale data is never published.
                if ((state.pending & mask) == 0) {
                    // Null covers both a thrown exception and a source that returned null.
                    if (result == null) state.failed |= mask;
                    else {
                        state.failed &= ~mask;
                        state.loaded |= mask;
                        consumer.accept(result);
                    }
                    publish(state, mask);
                    debug("read_finished section=" + mask + " ok=" + (result != null));
                }
                // The snapshot is written only after every section of this batch has returned.
                if (state.running == 0) saveSnapshot(state);
                // This runs the next queued batch, or maintenance when nothing is queued.
                schedule(state);
            });
        });
    }

    private void saveSnapshot(State state) {
        // Nothing is stored before any section has loaded, during a restore, or while more reads
        // are queued.
        if (state.loaded == 0 || state.restorePending || state.pending != 0) return;
        // The fields are captured on the main thread, and the writer thread sees only this copy.
        WorkspaceHomeSnapshot snapshot = new WorkspaceHomeSnapshot(state.cards, state.recents, state.statistics);
        snapshots.execute(() -> {
            // This is checked again on the writer thread because a restore can begin after the
            // save was queued.
            if (state.cancelled || RepositoryRestoreJournal.hasPending(state.repository)) return;
            try {
                snapshot.write(context, state.repository);
            } catch (Exception e) {
                Log.w("WorkspaceHome", "Cannot store home snapshot", e);
            }
        });
    }

    private void publish(State state, int mask) {
        // While hidden or detached, changes are buffered until setVisible flushes them.
        if (observer == null || !state.visible) {
            state.unpublished |= mask;
        }
        else observer.changed(state, mask);
    }

    void resolve(State state, WorkspaceHomeSnapshot.Card card, Consumer<WorkspaceLibrary.Book> consumer) {
        readers.execute(() -> {
            WorkspaceLibrary.Book book = null;
            try {
                if (!state.cancelled && !RepositoryRestoreJournal.hasPending(state.repository)) {
                    book = new WorkspaceLibrary(state.repository).resolveHomeBook(card.folder, card.id);
                }
            } catch (Exception ignored) {
            }
            WorkspaceLibrary.Book result = book;
            main.post(() -> {
                if (state.cancelled || !state.visible) return;
                // A card that no longer resolves, or a failed lookup, triggers a shelf reread. The
                // consumer still receives null.
                if (result == null) invalidate(state, Mask.SHELF, false);
                consumer.accept(result);
            });
        });
    }

    private void maintainAfterFrame(State state) {
        if (!state.frameShown || !state.visible || state.restorePending
                || state.maintaining || !state.maintenanceNeeded || state.shelf == null) return;
        // This is cleared before the pass starts, so any invalidation during the run requests
        // another pass.
        state.maintenanceNeeded = false;
        state.maintaining = true;
        Seeds seeds = state.seeds;
        // The worker gets its own copy of the book list, taken on the main thread.
        List<WorkspaceLibrary.Book> currentBooks = new ArrayList<>(state.shelf.books);
        maintenance.execute(() -> maintain(state, seeds, currentBooks));
    }

    private void maintain(State state, Seeds seeds, List<WorkspaceLibrary.Book> currentBooks) {
        boolean seeding = seeds != null && seeds.pending();
        boolean seeded = false;
        boolean verified = false;
        boolean failed = false;
        Trace.beginSection("WorkspaceHome maintenance");
        try {
            if (canMaintain(state)) {
                File repository = state.repository;
                try {
                    ChapterBookImporter.recover(repository, new NotebookCollection.Cancellation());
                } catch (Exception e) {
                    Log.w("WorkspaceHome", "Chapter recovery deferred", e);
                }
                // Checked again after recovery because cancellation or a restore may have started
                // meanwhile.
                if (canMaintain(state)) {
                    new WorkspaceLibrary(repository).ensureDirectories();
                    if (seeding) {
                        debug("seed_start");
                        if (seeds.manual != null) {
                            seeded = BuiltinManualBookSeeder.seed(
                                    context, repository, seeds.manual, currentBooks);
                        }
                        if (canMaintain(state)) {
                            seeded |= BuiltinBooksSeeder.seed(context, repository, seeds.books, currentBooks);
                        }
                    }
                    if (canMaintain(state)) new ReadingStatisticsStore(context, repository).flushPending();
                }
                // Weight checks also run when seeding was skipped. The loop stops on cancel or
                // restore.
                ChapterWeightChecks weightChecks = new ChapterWeightChecks(context, repository);
                for (WorkspaceLibrary.Book book : currentBooks) {
                    if (!canMaintain(state)) break;
                    try {
                        verified |= weightChecks.refresh(book, () -> state.cancelled);
                    } catch (Exception e) {
                        Log.w("WorkspaceHome", "Chapter weight verification deferred", e);
                    }
                }
            }
        } catch (Exception e) {
            failed = true;
            Log.w("WorkspaceHome", "Workspace maintenance deferred", e);
        } finally {
            Trace.endSection();
            boolean restoring = RepositoryRestoreJournal.hasPending(state.repository);
            boolean seedsAdditive = seeded;
            boolean manualFailed = seeding && failed;
            boolean refresh = verified;
            main.post(() -> {
                if (state.cancelled) return;
                state.maintaining = false;
                // A restore found at the end overrides the other outcomes and triggers a full
                // reread with maintenance.
                if (restoring) {
                    invalidate(state, Mask.ALL, true);
                } else if (seedsAdditive) {
                    // Seeded books change the shelf and can change recents.
                    invalidate(state, Mask.SHELF | Mask.RECENTS, false);
                } else if (seeding) {
                    // Seeding ended without additions, so only the shelf is republished to leave
                    // the seeding state.
                    state.seeding = false;
                    if (manualFailed) state.failed |= Mask.SHELF;
                    publish(state, Mask.SHELF);
                }
                // Verification changes need a shelf reread only when no broader reread was just
                // queued.
                if (refresh && !restoring && !seedsAdditive) {
                    invalidate(state, Mask.SHELF, false);
                }
                schedule(state);
            });
        }
    }

    private static boolean canMaintain(State state) {
        return !state.cancelled && !RepositoryRestoreJournal.hasPending(state.repository);
    }

    void retry(State state, int mask) {
        if (state.cancelled) return;
        invalidate(state, mask, true);
    }

    @Override
    public void onActivityStarted(Activity activity) {
        main.removeCallbacks(enterBackground);
        startedActivities.add(activity);
        // Returning from background rereads every section and reruns maintenance.
        if (wasBackground && active != null) invalidate(active, Mask.ALL, true);
        wasBackground = false;
    }

    @Override
    public void onActivityStopped(Activity activity) {
        // An identity set counts each started activity once. A configuration change does not count
        // as leaving.
        if (startedActivities.remove(activity) && startedActivities.isEmpty() && !activity.isChangingConfigurations()) {
            // Background is recorded only after 500 ms with no activity started, so moving between
            // activities does not cause a full reload.
            main.postDelayed(enterBackground, 500);
        }
    }

    @Override
    public void onActivityCreated(Activity activity, Bundle savedInstanceState) {
    }

    @Override
    public void onActivityResumed(Activity activity) {
    }

    @Override
    public void onActivityPaused(Activity activity) {
    }

    @Override
    public void onActivitySaveInstanceState(Activity activity, Bundle outState) {
    }

    @Override
    public void onActivityDestroyed(Activity activity) {
    }

    static void debug(String message) {
    }
}
