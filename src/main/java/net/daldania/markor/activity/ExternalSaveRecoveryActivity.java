/*
 * Lists the records of an external-save journal kept in the app's no-backup files directory. For
 * each record the user can copy its draft or original into the notebook's notes folder, or check
 * it against a document they pick. onCreate builds the layout in code and calls refresh, which
 * rebuilds the list from the journal; healthy entries get three buttons, and damaged ones get a
 * fixed label and are reported once per activity instance. The verify button stores the entry id
 * in verifying and opens the document picker. onActivityResult then passes the chosen document's
 * stream to the journal's verify call.
 */
package net.daldania.markor.activity;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.IOException;
import java.io.InputStream;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.daldania.markor.R;
import net.daldania.markor.diagnostics.DiagnosticOperation;
import net.daldania.markor.diagnostics.Diagnostics;
import net.daldania.markor.git.GitCloudScheduler;
import net.daldania.markor.model.AppSettings;
import net.daldania.markor.model.ExternalSaveJournal;
import net.daldania.markor.privacy.PrivacyConsentGate;
import net.daldania.opoc.util.FileMutationLock;

public final class ExternalSaveRecoveryActivity extends MarkorBaseActivity {
    private LinearLayout list;
    private TextView message;
    /**
     * Ids of damaged entries already reported, so repeated refreshes within one activity instance
     * capture each damaged record at most once; the set is not saved across recreation.
     */
    private final Set<String> damagedReported = new HashSet<>();
    /**
     * Id of the entry waiting for a picked document; set by the verify button, restored in
     * onCreate, saved in onSaveInstanceState and cleared only after a successful verify.
     */
    private String verifying;

    /**
     * Builds a new journal over the external-save-recovery folder in the no-backup files directory
     * on every call, so each list, read, copy and verify here uses its own instance.
     */
    public static ExternalSaveJournal journal(Context context) throws IOException {
        return new ExternalSaveJournal(new java.io.File(context.getNoBackupFilesDir(), "external-save-recovery"));
    }

    @Override
    public void onCreate(Bundle bundle) {
        super.onCreate(bundle);
        // Closes at once, before any views are built, while privacy consent is still required.
        if (PrivacyConsentGate.requiresConsent(AppSettings.get(this))) {
            finish();
            return;
        }
        if (bundle != null) {
            verifying = bundle.getString("verifying");
        }
        LinearLayout root = new LinearLayout(this);
        root.setOrientation(LinearLayout.VERTICAL);
        // Converts 16dp of padding to pixels; at density 2.0 this is round(32.0) = 32.
        int p = Math.round(16 * getResources().getDisplayMetrics().density);
        root.setPadding(p, p, p, p);
        Button back = new Button(this);
        back.setText(R.string.back);
        back.setOnClickListener(v -> finish());
        root.addView(back);
        TextView title = new TextView(this);
        title.setText(R.string.external_save_recovery);
        title.setTextSize(22);
        root.addView(title);
        TextView explanation = new TextView(this);
        explanation.setText(R.string.external_save_recovery_message);
        root.addView(explanation);
        message = new TextView(this);
        root.addView(message);
        ScrollView scroll = new ScrollView(this);
        list = new LinearLayout(this);
        list.setOrientation(LinearLayout.VERTICAL);
        scroll.addView(list);
        // Width match-parent and height 0 with weight 1, so the scroll view takes all the space
        // left below the header views.
        root.addView(scroll, new LinearLayout.LayoutParams(-1, 0, 1));
        setContentView(root);
        refresh();
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        bundle.putString("verifying", verifying);
    }

    /**
     * Appends a full-width, wrap-height button to the list that runs the runnable when clicked.
     */
    private void action(final String id, int label, final Runnable runnable) {
        Button button = new Button(this);
        button.setText(label);
        button.setOnClickListener(v -> runnable.run());
        list.addView(button, new LinearLayout.LayoutParams(-1, -2));
    }

    private void refresh() {
        // Clears old rows first so each refresh rebuilds the list from the current journal instead
        // of appending duplicates.
        list.removeAllViews();
        try {
            List<ExternalSaveJournal.Entry> entries = journal(this).entries();
            if (entries.isEmpty()) {
                message.setText(R.string.external_save_recovery_empty);
                return;
            }
            for (final ExternalSaveJournal.Entry entry : entries) {
                TextView row = new TextView(this);
                // Damaged entries show a generic label instead of their name and get no action
                // buttons.
                row.setText(entry.damaged ? getString(R.string.external_save_recovery_damaged) : entry.name);
                row.setTextSize(18);
                list.addView(row);
                if (entry.damaged) {
                    // add returns false for an id already in the set, so the read below runs only
                    // the first time a damaged id is seen.
                    if (damagedReported.add(entry.id)) {
                        try {
                            // Reads the record only to get the exception to report; the result is
                            // discarded, and if the read succeeds nothing is captured.
                            journal(this).read(entry.id);
                        } catch (Exception cause) {
                            try (DiagnosticOperation operation = DiagnosticOperation.begin("recovery", "external_save_recovery")) {
                                operation.measured = false;
                                operation.stage("metadata_read");
                                Diagnostics.capture(operation, "RECOVERY_RECORD_DAMAGED", "error", cause, null);
                            }
                        }
                    }
                    continue;
                }
                // Each healthy entry gets three buttons: copy the draft (original false), copy the
                // original (original true), and verify.
                action(entry.id, R.string.external_save_recovery_draft, () -> copy(entry.id, false));
                action(entry.id, R.string.external_save_recovery_original, () -> copy(entry.id, true));
                action(entry.id, R.string.external_save_recovery_verify, () -> {
                    verifying = entry.id;
                    // The picker result comes back to onActivityResult under request code 8611,
                    // where verifying names the entry to check.
                    startActivityForResult(new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("*/*").addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION), 8611);
                });
            }
        } catch (Exception failure) {
            // A failure while listing is logged and replaces the message, and rows added before
            // the failure stay on screen.
            Diagnostics.failure("recovery", "external_save_recovery", "list_records", failure);
            message.setText(R.string.reader_external_save_copy_required);
        }
    }

    /**
     * Copies a journal record into a new Markdown file in the notebook's notes folder, then
     * schedules a sync and opens the file in the reader.
     */
    private void copy(String id, boolean original) {
        try (DiagnosticOperation operation = DiagnosticOperation.begin("recovery", "external_save_recovery")) {
            operation.stage(original ? "copy_original" : "copy_draft");
            try {
                java.io.File root = AppSettings.get(this).getNotebookDirectory();
                WorkspaceLibrary library = new WorkspaceLibrary(root);
                library.ensureDirectories();
                // The name is the localized prefix, then original- or draft-, then the first eight
                // characters of a random UUID and .md, e.g. prefix-draft-1a2b3c4d.md, so repeated
                // copies get distinct names.
                java.io.File target = new java.io.File(
                        library.notes(),
                        getString(R.string.external_save_recovery_copy_name) + "-" + (original ? "original-" : "draft-") + UUID.randomUUID().toString().substring(0, 8) + ".md"
                );
                // The notebook-wide lock is tried, not waited on; a null guard means it is held
                // elsewhere, and the copy fails with an IOException instead of blocking.
                try (FileMutationLock.Guard guard = FileMutationLock.tryAcquire(root)) {
                    if (guard == null) {
                        throw new IOException("笔记正在读写，请稍后重试");
                    }
                    journal(this).copy(id, original, target);
                }
                // Sync scheduling and the reader launch happen only after the copy succeeded and
                // the lock was released.
                GitCloudScheduler.scheduleAfterLocalChange(this);
                ReaderActivity.launch(this, target, null);
            } catch (Exception failure) {
                // Recording the result is guarded so a failure here cannot stop the failure report
                // below.
                try {
                    operation.context.put("recoveryResult", "copy_failed");
                } catch (Exception ignored) {
                }
                Diagnostics.failure("recovery", "external_save_recovery", operation.phase, failure);
                // The user stays on the list and sees the copy-failed message; no file is opened.
                message.setText(R.string.external_save_recovery_copy_failed);
            }
        }
    }

    @Override
    public void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // Acts only on the picker request started from refresh, with a chosen URI and a pending
        // entry id; a cancelled pick leaves verifying set.
        if (request == 8611 && result == RESULT_OK && data != null && data.getData() != null && verifying != null) {
            try (InputStream input = getContentResolver().openInputStream(data.getData())) {
                if (input == null) {
                    // A null stream from the resolver is treated as a read failure and reported
                    // like any other.
                    throw new IOException("无法读取所选文档");
                }
                // The journal receives the entry id, the URI string and the open stream;
                // try-with-resources closes the stream after verify returns or throws.
                journal(this).verify(verifying, data.getData().toString(), input);
                // Cleared before refresh so a later result cannot verify the same entry again; on
                // failure it stays set.
                verifying = null;
                refresh();
                message.setText(R.string.external_save_recovery_checked);
            } catch (Exception failure) {
                Diagnostics.failure("recovery", "external_save_recovery", "verify_source", failure);
                // A SourceMismatch from the journal gets its own message; every other failure,
                // including a null stream, shows the generic verify-failed text.
                message.setText(failure instanceof ExternalSaveJournal.SourceMismatch ? R.string.external_save_recovery_source_mismatch : R.string.external_save_recovery_verify_failed);
            }
        }
    }
}
