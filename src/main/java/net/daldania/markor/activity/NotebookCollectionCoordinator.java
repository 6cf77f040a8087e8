/*
 * Imports a Markdown document and the resources it references into a notebook or bookshelf
 * repository, run by a retained, view-less fragment as a phase state machine: scan, review, copy,
 * publish and done, with error, cancelled and interrupted branches. Background steps run on one
 * shared single-thread executor and post results to the main handler, which updates fields and
 * calls render. The phase string is the shared state that decides what render shows, which buttons
 * exist and what cancelImport does. start attaches the fragment, and onCreate either begins a scan
 * or, when rebuilt from saved state, marks the import interrupted and clears leftover staging.
 */
package net.daldania.markor.activity;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.format.Formatter;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.io.File;
import java.io.IOException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.daldania.markor.R;
import net.daldania.markor.diagnostics.DiagnosticOperation;
import net.daldania.markor.diagnostics.Diagnostics;
import net.daldania.markor.format.ArchiveBookFormat;
import net.daldania.markor.frontend.PaperNotice;
import net.daldania.markor.git.GitCloudScheduler;
import net.daldania.markor.git.NotebookCollectionPublisher;
import net.daldania.markor.model.DocumentSource;
import net.daldania.markor.model.FileDocumentSource;
import net.daldania.markor.model.RecentDocumentEntry;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public final class NotebookCollectionCoordinator extends Fragment {
  /**
   * Static and single-threaded, so every scan, copy and staging cleanup from any instance runs one
   * at a time in submission order, and a cleanup cannot overlap a copy into the same staging
   * directory.
   */
  private static final ExecutorService EXECUTOR = Executors.newSingleThreadExecutor();
  /**
   * Background results are posted here so that plan, graph, result, error and progress are
   * assigned on the main thread, where render reads them.
   */
  private final Handler main = new Handler(Looper.getMainLooper());
  /**
   * One cancellation is shared by scan, copy and publish; the catch blocks check its reason() to
   * tell a cancellation apart from a real failure.
   */
  private final NotebookCollection.Cancellation cancel = new NotebookCollection.Cancellation();
  /**
   * Paths whose copy failed with a ResourceFailure; a snapshot is handed to each non-bookshelf
   * scan, and the set is cleared when a new directory tree is picked.
   */
  private final Set<String> failed = new HashSet<>();
  private Context context;
  private DocumentSource source;
  private File notebook, repository;
  private Uri tree;
  private NotebookCollection.Plan plan;
  private NotebookCollection.Result result;
  /**
   * Volatile because fail reads it on the executor thread to label the diagnostic, while the main
   * thread changes it.
   */
  private volatile String phase = "idle";
  private String progress = "", error = "";
  private AlertDialog dialog;
  private long lastProgress;
  /**
   * Set once the result has been handed off, so a later render on resume does not launch the
   * reader or notify the Host a second time.
   */
  private boolean bookshelf, delivered;
  private BookImportGraph graph;
  private String bookId, bookTitle = "";

  BookImportGraph graph() { return graph; }
  String phase() { return phase; }
  String reviewWarning() { return error == null ? "" : error; }
  String bookTitle() { return bookTitle; }
  void setBookTitle(String value) { bookTitle = value; }
  /**
   * Publish and interrupted get fixed texts and error returns the stored message; any other phase
   * shows a copying or scanning heading above the latest throttled progress text.
   */
  String statusText() {
    if (phase.equals("publish")) return getString(R.string.collection_waiting_for_repository);
    if (phase.equals("interrupted")) return getString(R.string.workspace_import_interrupted);
    if (phase.equals("error")) return error;
    return (phase.equals("copy") ? getString(R.string.collection_copying) : getString(R.string.collection_scanning)) + "\n" + progress;
  }
  void chooseRoot() { pick(); }
  void rescan() { error = ""; scan(); }
  /**
   * While a worker is running, only the cancellation is signalled and the worker's catch path
   * moves the phase on; in any other phase the fragment is removed at once.
   */
  void cancelImport() {
    if (phase.equals("scan") || phase.equals("copy") || phase.equals("publish")) cancel.cancel(); else finish();
  }
  /**
   * Ignored unless a graph exists, the phase is review and the title is not blank.
   */
  void submitImport() { if (graph != null && phase.equals("review") && !bookTitle.trim().isEmpty()) copy(); }

  /**
   * Implemented by the hosting activity to receive the finished result in non-bookshelf mode, at
   * most once per fragment.
   */
  interface Host {
    void onNotebookCollectionComplete(DocumentSource source, NotebookCollection.Result result);
  }

  /**
   * The tag lookup makes a repeated call a no-op while an import is attached; commitNow adds the
   * fragment synchronously, so a call straight after already finds it.
   */
  static void start(FragmentActivity activity, DocumentSource source, File notebook) {
    if (activity.getSupportFragmentManager().findFragmentByTag("notebook-collection") != null) return;
    Fragment fragment = new NotebookCollectionCoordinator();
    Bundle arguments = new Bundle();
    arguments.putSerializable("source", source);
    arguments.putString("notebook", notebook.getAbsolutePath());
    fragment.setArguments(arguments);
    activity.getSupportFragmentManager().beginTransaction()
        .add(fragment, "notebook-collection").commitNow();
  }

  /**
   * Routes without creating the fragment: archive books open in the EPUB reader, non-Markdown
   * files only get a notice, a known book (matched first by its owned file, then by source
   * identity) is opened or reported unavailable, and anything else goes to ChapterBookActivity as
   * a one-document list.
   */
  static void startBookshelf(FragmentActivity activity, DocumentSource source, File repository) {
    if (ArchiveBookFormat.matches(source.getDisplayName(), source.getMimeType())) { EpubReaderActivity.launch(activity, source); return; }
    if (!CollectionResourceScanner.isMarkdownDocument(source.getDisplayName())) { PaperNotice.makeText(activity, R.string.workspace_markdown_only, Toast.LENGTH_SHORT).show(); return; }
    WorkspaceLibrary library = new WorkspaceLibrary(repository);
    WorkspaceLibrary.Book existing = library.byDocument(WorkspaceRecentStore.ownedFile(RecentDocumentEntry.fromDocumentSource(source)));
    if (existing == null) existing = library.bySource(WorkspaceRecentStore.identity(source));
    if (existing != null) {
      PaperNotice.makeText(activity, existing.available() ? R.string.workspace_book_exists : R.string.workspace_book_unavailable, Toast.LENGTH_SHORT).show();
      if (existing.available()) ReaderActivity.launchBook(activity, existing.document(), existing.title);
      return;
    }
    ChapterBookActivity.launch(activity, Collections.singletonList(source), repository);
  }

  @Override
  public void onCreate(@Nullable Bundle state) {
    super.onCreate(state);
    // Retained, so fields and the running worker survive a configuration change; a non-null state
    // here therefore means a fresh instance whose earlier work is gone.
    setRetainInstance(true);
    // The application context is kept so background lambdas and posted runnables never hold the
    // activity.
    context = requireContext().getApplicationContext();
    source = (DocumentSource) requireArguments().getSerializable("source");
    notebook = new File(requireArguments().getString("notebook"));
    // Without a repository argument the notebook directory doubles as the repository.
    repository = new File(requireArguments().getString("repository", notebook.getAbsolutePath()));
    bookshelf = requireArguments().getBoolean("bookshelf", false);
    // A new id per import; its first eight characters later suffix the published bookshelf folder
    // name.
    bookId = UUID.randomUUID().toString();
    WorkspaceMetadata.configure(context);
    // Drops a Markdown extension case-insensitively, with an optional trailing .txt:
    // "Notes.MD.txt" becomes "Notes" and "readme.text" becomes "readme".
    bookTitle = source.getDisplayName().replaceFirst("(?i)\\.(md|markdown|mdown|mkd|mkdn|mdwn|mdx|text|rmd)(\\.txt)?$", "");
    if (state != null) bookTitle = state.getString("book_title", bookTitle);
    // After recreation nothing is scanned again; the user sees the interrupted message, and
    // staging left by the lost worker is cleaned in the background.
    if (state != null) { phase = "interrupted"; cleanup(); } else scan();
  }

  @Override
  public void onSaveInstanceState(Bundle state) {
    super.onSaveInstanceState(state);
    state.putBoolean("started", true);
    state.putString("book_title", bookTitle);
  }

  @Override
  public void onResume() {
    super.onResume();
    render();
  }

  @Override
  public void onPause() {
    dismiss();
    super.onPause();
  }

  @Override
  public void onDestroy() {
    // Stops the worker unless it already finished, and drops pending posts so they never run
    // against a destroyed fragment.
    if (!phase.equals("done")) cancel.cancel("lifecycle");
    main.removeCallbacksAndMessages(null);
    super.onDestroy();
  }

  private File staging() {
    // One staging directory beside the repository, shared by all imports; cleanOrphans removes
    // whatever an earlier run left behind.
    return new File(repository.getParentFile(), ".mdviewer-collection-v1");
  }

  /**
   * Queued on the executor so it runs after any earlier queued work; a failure is only logged.
   */
  private void cleanup() { EXECUTOR.execute(() -> { try { NotebookCollection.cleanOrphans(staging()); } catch (IOException error) { Diagnostics.failure("import", "notebook_collection", "cleanup_staging", error); } }); }

  private void scan() {
    phase = "scan"; render();
    EXECUTOR.execute(() -> {
      try (DiagnosticOperation operation = DiagnosticOperation.begin("import", "notebook_collection")) {
        operation.stage("scan"); operation.context = Diagnostics.resourceContext("document_collection", source.getDisplayName(), source.getStableId());
        try {
          if (bookshelf) new WorkspaceLibrary(repository).ensureDirectories();
          // Orphans are cleared before every scan so the copy that follows starts from an empty
          // staging area.
          NotebookCollection.cleanOrphans(staging());
          if (!bookshelf) {
            // Assets come from the picked tree when there is one, else from the folder of a
            // file-backed source, else none, so references cannot be resolved locally.
            NotebookCollection.Assets assets = tree != null ? new CollectionTreeAssets(context.getContentResolver(), tree)
                : source.asFile() != null ? NotebookCollection.files(source.asFile().getAbsoluteFile().getParentFile()) : null;
            NotebookCollection.Plan scanned = NotebookCollection.scan(source.getDisplayName(), () -> source.openInputStream(context),
                assets, cancel, this::progress, new HashSet<>(failed));
            main.post(() -> { plan = scanned; phase = "review"; render(); });
          } else {
            File entryParent = WorkspaceRecentStore.ownedFile(RecentDocumentEntry.fromDocumentSource(source));
            // The browse root is the repository when the entry file already sits inside it,
            // otherwise the entry's own folder, and null when the source is not an owned file.
            File root = entryParent == null ? null : WorkspaceLibrary.inside(repository, entryParent) ? repository : entryParent.getAbsoluteFile().getParentFile();
            CollectionTreeAssets treeAssets = tree == null ? null : new CollectionTreeAssets(context.getContentResolver(), tree);
            String rootName = treeAssets != null ? treeAssets.fileRoot() : root == null ? null : root.getAbsolutePath();
            String entryRelative = source.getDisplayName();
            // The entry's path relative to the root is needed for the graph; a picked tree or root
            // that does not contain the main document aborts the scan through fail.
            if (treeAssets != null && source.getContentUri() != null) {
              entryRelative = treeAssets.relative(source.getContentUri());
              if (entryRelative == null) throw new IOException("Selected directory does not contain the main document");
            } else if (entryParent != null && rootName != null) {
              if (!WorkspaceLibrary.inside(new File(rootName), entryParent)) throw new IOException("Selected directory does not contain the main document");
              entryRelative = BookImportGraph.relativeFile(new File(rootName), entryParent);
            }
            NotebookCollection.Assets browsedAssets = treeAssets != null ? treeAssets : root != null ? NotebookCollection.files(root) : null;
            File browsedRoot = root;
            // Maps a linked document to its path relative to the browsed root, or null when it lies outside
            BookImportGraph imported = BookImportGraph.scan(source.getDisplayName(), entryRelative, () -> source.openInputStream(context), browsedAssets,
                rootName, original -> {
                  // A picked tree resolves the link itself; otherwise the link must map to an
                  // owned file inside the browsed root to yield a relative path.
                  if (treeAssets != null) return treeAssets.relative(original);
                  File linked = WorkspaceRecentStore.ownedFile(RecentDocumentEntry.uri(original, "", "", true, false));
                  return linked != null && browsedRoot != null && WorkspaceLibrary.inside(browsedRoot, linked)
                      ? BookImportGraph.relativeFile(browsedRoot, linked) : null;
                },
                cancel, this::progress);
            // Exclusions made on the previous graph are carried into the rescanned one, so a
            // rescan keeps the user's choices.
            main.post(() -> { if (graph != null) imported.excluded.addAll(graph.excluded); graph = imported; phase = "review"; render(); });
          }
        } catch (Exception error) {
          // A set cancel reason marks the diagnostic operation cancelled before fail decides
          // between the cancelled and error phases.
          if (!cancel.reason().isEmpty()) operation.cancel(cancel.reason()); fail(error); }
      }
    });
  }

  private void copy() {
    phase = "copy"; render();
    EXECUTOR.execute(() -> {
      try (DiagnosticOperation operation = DiagnosticOperation.begin("import", "notebook_collection")) {
        operation.stage("copy"); operation.context = Diagnostics.resourceContext("document_collection", source.getDisplayName(), source.getStableId());
        NotebookCollection.Result completed;
        try {
          // The bookshelf plan is built from the graph only now, so exclusions made during review
          // are applied.
          if (bookshelf) plan = graph.plan();
          // The callback runs once staging is filled; for a bookshelf it writes book metadata into
          // staging and names the folder as the safe title, a dash, then the first eight
          // characters of bookId.
          completed = NotebookCollection.execute(plan, notebook, staging(), cancel, this::progress, (staged, parent, requestedName) -> {
            if (bookshelf) {
              WorkspaceLibrary.Book book = WorkspaceLibrary.initialize(staged, plan.entry, WorkspaceRecentStore.identity(source), bookId);
              book.title = bookTitle.trim(); WorkspaceLibrary.save(book); requestedName = ReaderNotebookCollector.safeDisplayName(bookTitle.trim()) + "-" + bookId.substring(0, 8);
            }
            // The publish phase is posted before publishing starts, so the dialog shows the
            // waiting-for-repository text while publish runs.
            operation.stage("publish"); main.post(() -> { phase = "publish"; render(); });
            return NotebookCollectionPublisher.publish(staged, notebook, parent, requestedName, cancel, cancel::check); }, bookshelf);
        } catch (NotebookCollection.ResourceFailure failure) {
          Diagnostics.failure("import", "notebook_collection", "resource_copy", failure);
          // A resource that changed during copy is remembered, a warning is set and a new scan
          // runs, so review shows the updated plan instead of an error.
          main.post(() -> { failed.add(failure.path);
            error = context.getString(R.string.collection_changed);
            scan(); });
          return;
        } catch (Exception error) { if (!cancel.reason().isEmpty()) operation.cancel(cancel.reason()); fail(error); return; }
        // Failures after a successful copy are only logged; the import still reaches done.
        try { saveReport(completed); } catch (Exception error) { Diagnostics.failure("import", "notebook_collection", "save_import_report", error); }
        try { GitCloudScheduler.scheduleAfterLocalChange(context); }
        catch (RuntimeException error) {
          Diagnostics.failure("import", "notebook_collection", "schedule_history", error);
        }
        main.post(() -> { result = completed; phase = "done"; render(); });
      }
    });
  }

  /**
   * Runs on the executor thread and throttles updates to one per 150 ms; for example a call 100 ms
   * after the last shown one is dropped.
   */
  private void progress(String text, long bytes) {
    long now = SystemClock.uptimeMillis();
    if (now - lastProgress < 150) return;
    lastProgress = now;
    String message = text + "\n" + Formatter.formatFileSize(context, bytes);
    main.post(() -> {
      progress = message;
      // The bookshelf view is re-rendered, while the dialog only has its message replaced in place
      // rather than being rebuilt.
      if (bookshelf) render();
      else if (dialog != null && (phase.equals("copy") || phase.equals("scan")
        || phase.equals("publish")))
        dialog.setMessage(phase.equals("publish") ? getString(R.string.collection_waiting_for_repository) : message);
    });
  }

  /**
   * Logs against the phase that failed, then posts the outcome: cancelled when a reason is set,
   * else error with the most specific message available.
   */
  private void fail(Exception error) {
    Diagnostics.failure("import", "notebook_collection", phase, error);
    main.post(() -> {
    phase = cancel.reason().isEmpty() ? "error" : "cancelled";
    this.error = error instanceof NotebookCollectionPublisher.RepositoryBusyException
        ? context.getString(R.string.collection_repository_busy)
        : "document_changed".equals(error.getMessage())
        ? context.getString(R.string.collection_document_changed)
        : bookshelf ? context.getString(R.string.workspace_import_error, error.getMessage()) : context.getString(R.string.collection_failed);
    render(); });
  }

  private void dismiss() { if (dialog != null) { dialog.dismiss(); dialog = null; } }
  /**
   * In bookshelf mode the hosting activity is closed too; removal is skipped once state is saved,
   * because a commit after that point throws.
   */
  private void finish() {
    if (bookshelf && getActivity() != null) getActivity().finish();
    dismiss();
    if (isAdded() && !getParentFragmentManager().isStateSaved())
      getParentFragmentManager().beginTransaction().remove(this).commit();
  }

  /**
   * Counts images against other resources and found against missing; with five resources, three of
   * them images and one missing, it reports 3 images, 2 others and 4 found, then one paragraph per
   * problem resource.
   */
  private String summary(boolean reportOnly) {
    StringBuilder builder = new StringBuilder();
    int images = 0; for (NotebookCollection.Resource resource : plan.resources) if (resource.reference.image) images++;
    builder.append(getString(R.string.collection_summary, images, plan.resources.size() - images,
        plan.resources.size() - plan.missing(), Formatter.formatFileSize(context, plan.bytes())));
    if (!error.isEmpty()) builder.append("\n\n").append(error);
    for (NotebookCollection.Resource resource : plan.resources)
      if (resource.problem != CollectionResourceScanner.Problem.NONE)
        builder.append("\n\n").append(resource.reference.original).append("\n").append(problem(context, resource.problem));
    // Directory help appears only in the review summary, where the choose-directory button is
    // offered.
    if (!reportOnly && plan.missing() > 0) builder.append("\n\n").append(getString(R.string.collection_directory_help));
    return builder.toString();
  }

  /**
   * NONE and any value not listed fall through to the unreadable text.
   */
  static String problem(Context context, CollectionResourceScanner.Problem value) {
    return context.getString(switch (value) {
      case OUTSIDE_ROOT -> R.string.collection_outside; case MARKDOWN -> R.string.collection_markdown;
      case UNSUPPORTED -> R.string.collection_unsupported; case MISSING -> R.string.collection_missing;
      case CHANGED -> R.string.collection_changed; default -> R.string.collection_unreadable;
    });
  }

  /**
   * Does nothing unless resumed; onResume calls it again, so a state change made while paused is
   * shown on return.
   */
  private void render() {
    if (!isResumed() || getActivity() == null || getActivity().isFinishing()) return;
    if (bookshelf && getActivity() instanceof BookImportActivity) {
      if (phase.equals("cancelled")) { finish(); return; }
      if (phase.equals("done") && !delivered) {
        delivered = true;
        // Reading state moves from the source's id to the new document's id, so progress in the
        // reader carries over to the imported copy.
        new ReaderStateStore(context).copyDocumentState(source.getStableId(), new FileDocumentSource(result.document).getStableId());
        net.daldania.markor.activity.ReaderActivity.launchBook(requireActivity(), result.document, bookTitle);
        PaperNotice.makeText(context, R.string.workspace_added, Toast.LENGTH_SHORT).show();
        finish();
      } else ((BookImportActivity) getActivity()).showImport(this);
      return;
    }
    // The dialog is rebuilt on each call, so the old one is dismissed first.
    dismiss();
    // No dialog is shown while idle or while the system picker is open.
    if (phase.equals("idle") || phase.equals("picker")) return;
    if (phase.equals("cancelled")) { finish(); return; }
    AlertDialog.Builder builder = new AlertDialog.Builder(requireContext(), R.style.Theme_AppCompat_DayNight_Dialog_Rounded)
        .setTitle(bookshelf ? R.string.workspace_add_book : R.string.reader_collect_to_notebook_label);
    if (phase.equals("scan") || phase.equals("copy") || phase.equals("publish")) builder.setMessage(statusText())
        .setNegativeButton(R.string.cancel, (value, which) -> cancel.cancel())
        .setOnCancelListener(value -> cancel.cancel());
    else if (phase.equals("review")) {
      // The start button is relabelled as partial when resources are missing, and a neutral button
      // offers picking a directory that may contain them.
      builder.setMessage(summary(false)).setPositiveButton(plan.missing() > 0 ? R.string.collection_partial_action : R.string.collection_start,
              (value, which) -> copy()).setNegativeButton(R.string.cancel, (value, which) -> finish())
          .setOnCancelListener(value -> finish());
      if (plan.missing() > 0) builder.setNeutralButton(R.string.collection_choose_directory, (value, which) -> pick());
    } else if (phase.equals("done")) {
      if (!delivered && bookshelf) { delivered = true; new ReaderStateStore(context).copyDocumentState(source.getStableId(), new FileDocumentSource(result.document).getStableId()); ReaderActivity.launch(requireActivity(), result.document, result.document.getName()); }
      else if (!delivered && getActivity() instanceof Host) { delivered = true;
        ((Host) getActivity()).onNotebookCollectionComplete(source, result); }
      // A complete import ends with a notice; missing resources instead produce a report dialog
      // that closes the fragment on OK.
      if (result.missing.isEmpty()) {
        PaperNotice.makeText(context, bookshelf ? R.string.workspace_added : R.string.reader_collect_to_notebook_success,
            Toast.LENGTH_SHORT).show(); finish(); return;
      }
      builder.setTitle(getString(R.string.collection_partial_complete, result.missing.size()))
          .setMessage(summary(true)).setPositiveButton(android.R.string.ok, (value, which) -> finish())
          .setOnCancelListener(value -> finish());
    } else builder.setMessage(phase.equals("interrupted") ? getString(R.string.collection_interrupted) : error)
        .setPositiveButton(android.R.string.ok, (value, which) -> finish()).setOnCancelListener(value -> finish());
    // Touches outside cannot close the dialog; only its buttons or the back key, through the
    // cancel listeners, can.
    dialog = builder.create(); dialog.setCanceledOnTouchOutside(false); dialog.show();
  }

  private void pick() {
    // The picker phase makes render show nothing while the system picker is in front.
    phase = "picker";
    Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE)
        .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    // On API 26 and later, for the external storage provider, the picker opens at the document's
    // folder: an id "primary:Notes/a.md" gives "primary:Notes"; an id without a slash after its
    // first character gets no hint.
    if (Build.VERSION.SDK_INT >= 26 && source.getContentUri() != null) {
      android.net.Uri uri = android.net.Uri.parse(source.getContentUri());
      if ("com.android.externalstorage.documents".equals(uri.getAuthority())) try {
        String documentId = android.provider.DocumentsContract.getDocumentId(uri);
        int separator = documentId.lastIndexOf('/');
        if (separator > 0) intent.putExtra(android.provider.DocumentsContract.EXTRA_INITIAL_URI,
            android.provider.DocumentsContract.buildDocumentUri(uri.getAuthority(), documentId.substring(0, separator)));
      } catch (IllegalArgumentException ignored) { }
    }
    // If no app handles the picker, the import returns to review with the unreadable message.
    try { startActivityForResult(intent, 4201); }
    catch (ActivityNotFoundException error) { phase = "review"; this.error = getString(R.string.collection_unreadable); render(); }
  }

  @Override
  public void onActivityResult(int request, int result, @Nullable Intent data) {
    super.onActivityResult(request, result, data);
    if (request != 4201) return;
    // A cancelled or empty pick returns to review with the plan unchanged.
    if (result != Activity.RESULT_OK || data == null || data.getData() == null) { phase = "review"; render(); return; }
    tree = data.getData();
    // A new tree starts clean: earlier copy failures and warnings no longer apply to it.
    failed.clear();
    error = "";
    scan();
  }

  /**
   * Stores the document path, the creation time and each missing reference with its problem name;
   * commit writes synchronously, which is acceptable on the executor thread.
   */
  private void saveReport(NotebookCollection.Result value) throws JSONException {
    JSONArray missing = new JSONArray();
    for (NotebookCollection.Resource resource : value.missing)
      missing.put(new JSONObject().put("reference", resource.reference.original)
          .put("reason", resource.problem.name()));
    JSONObject report = new JSONObject().put("document", value.document.getAbsolutePath())
        .put("createdAt", System.currentTimeMillis()).put("missing", missing);
    context.getSharedPreferences("collection_reports", Context.MODE_PRIVATE).edit()
        .putString(reportKey(value.document), report.toString()).commit();
  }

  /**
   * saveReport and removeReport both derive the key here, so a path written through an app-data
   * alias still matches on removal.
   */
  private static String reportKey(File document) {
    return ReaderNotebookCollector.normalizeAndroidAppDataAlias(document.getAbsolutePath());
  }

  static void removeReport(Context context, File document) {
    context.getSharedPreferences("collection_reports", Context.MODE_PRIVATE).edit()
        .remove(reportKey(document)).apply();
  }
}
