/*
 * An Android screen that lists stored diagnostic records and legacy diagnostic archives, and lets
 * the user take a snapshot or send, export, cancel or delete a record. The view is built in code.
 * onResume calls refresh, which reads the store and the legacy list on the Diagnostics.IO executor
 * and then rebuilds every view on the UI thread. An export opens the system create-document picker
 * with request code 601. The target is kept in the exporting field, which survives recreation
 * through saved instance state, until onActivityResult copies the archive file to the chosen URI
 * on the IO executor and shows the outcome as a notice.
 */
package net.daldania.markor.activity;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.List;

import net.daldania.markor.R;
import net.daldania.markor.diagnostics.DiagnosticArchiveV2;
import net.daldania.markor.diagnostics.DiagnosticOperation;
import net.daldania.markor.diagnostics.DiagnosticStore;
import net.daldania.markor.diagnostics.Diagnostics;
import net.daldania.markor.diagnostics.LegacyDiagnostics;
import net.daldania.markor.frontend.PaperNotice;

import org.json.JSONArray;
import org.json.JSONObject;

public final class DiagnosticRecordsActivity extends MarkorBaseActivity {
    /**
     * The screen's single vertical container inside the scroll view, which refresh clears and
     * refills.
     */
    private LinearLayout content;
    /**
     * The pending export target: an incident id, or "legacy:" followed by a legacy archive id. It
     * is null when no export is pending, which makes onActivityResult ignore picker results.
     */
    private String exporting;

    public static void launch(Activity activity) {
        activity.startActivity(new Intent(activity, DiagnosticRecordsActivity.class));
    }

    @Override
    protected void onCreate(Bundle state) {
        super.onCreate(state);
        // Restoring the pending target lets an export finish even if the activity was recreated
        // while the picker was open.
        if (state != null) {
            exporting = state.getString("exporting");
        }
        final ScrollView scroll = new ScrollView(this);
        content = new LinearLayout(this);
        content.setOrientation(LinearLayout.VERTICAL);
        // Converts 16 density-independent pixels to pixels, for example 32 px at density 2.0; the
        // cast truncates any fraction.
        final int margin = (int) (16 * getResources().getDisplayMetrics().density);
        content.setPadding(margin, margin, margin, margin);
        scroll.addView(content);
        setContentView(scroll);
        setTitle(R.string.diagnostic_title);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Refreshing on every resume picks up changes made elsewhere, such as after returning from
        // the picker.
        refresh();
    }

    @Override
    protected void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        state.putString("exporting", exporting);
    }

    private void refresh() {
        // The store listing and file checks run on the IO executor; views are only touched inside
        // runOnUiThread.
        Diagnostics.IO.execute(() -> {
            final List<JSONObject> records = new DiagnosticStore(this).list();
            final File[] legacy = LegacyDiagnostics.list(this);
            // Any one of three signals shows the storage warning: the shared problem flag, a
            // nonzero unreadable count from the store, or an emergency file in the no-backup
            // directory.
            final boolean problem = Diagnostics.collectionProblem
                    || DiagnosticStore.unreadable > 0
                    || new File(getNoBackupFilesDir(), "diagnostic-emergency.json").isFile();
            runOnUiThread(() -> {
                // The background work may finish after the user has left, so a finishing or
                // destroyed activity is not rebuilt.
                if (isFinishing() || isDestroyed()) {
                    return;
                }
                // Each refresh rebuilds the screen from scratch, so repeated refreshes never stack
                // duplicate buttons.
                content.removeAllViews();
                final TextView help = new TextView(this);
                help.setText(R.string.diagnostic_records_help);
                content.addView(help);
                if (problem) {
                    final TextView warning = new TextView(this);
                    warning.setText(R.string.diagnostic_storage_problem);
                    content.addView(warning);
                }
                final Button snapshot = new Button(this);
                snapshot.setText(R.string.diagnostic_snapshot);
                snapshot.setOnClickListener(value -> {
                    // The operation is closed by try-with-resources before refresh runs to list
                    // the new snapshot.
                    try (DiagnosticOperation operation = DiagnosticOperation.begin("feedback", "manual_snapshot")) {
                        operation.stage("user_requested");
                        Diagnostics.capture(operation, "USER_REQUESTED_SNAPSHOT",
                                "snapshot", null, null);
                    }
                    refresh();
                });
                content.addView(snapshot);
                final Button refresh = new Button(this);
                refresh.setText(R.string.diagnostic_refresh);
                refresh.setOnClickListener(value -> refresh());
                content.addView(refresh);
                for (File archive : legacy) {
                    final Button item = new Button(this);
                    item.setText(getString(R.string.diagnostic_legacy) + " · "
                            + archive.getName().substring(0, 8));
                    item.setOnClickListener(value -> {
                        // The "legacy:" prefix tells onActivityResult to build the zip through
                        // LegacyDiagnostics instead of the store, passing the 36 name characters
                        // after it as the legacy id.
                        exporting = "legacy:" + archive.getName().substring(0, 36);
                        // Legacy and record exports share request code 601; onActivityResult tells
                        // them apart only by the prefix in exporting.
                        startActivityForResult(new Intent(Intent.ACTION_CREATE_DOCUMENT)
                                .setType("application/zip")
                                .addCategory(Intent.CATEGORY_OPENABLE)
                                .putExtra(Intent.EXTRA_TITLE,
                                        "legacy-diagnostic.zip"), 601);
                    });
                    content.addView(item);
                }
                // The empty message refers to records only; legacy buttons may still appear above
                // it.
                if (records.isEmpty()) {
                    final TextView empty = new TextView(this);
                    empty.setText(R.string.diagnostic_empty);
                    content.addView(empty);
                }
                for (JSONObject record : records) {
                    try {
                        // getJSONObject throws when the incident is missing, so such a record gets
                        // no button.
                        final JSONObject report = record.getJSONObject("incident");
                        final Button item = new Button(this);
                        item.setAllCaps(false);
                        // The button text is the description, state label, performance details and
                        // batch status, plus lastError on its own line when that is non-empty.
                        item.setText(Diagnostics.describe(this, record) + "\n"
                                + stateLabel(record.optString("state"))
                                + Diagnostics.performanceDetails(this, report)
                                + batchStatus(record, records)
                                + (record.optString("lastError").isEmpty()
                                ? "" : "\n" + record.optString("lastError")));
                        item.setOnClickListener(value -> actions(record));
                        content.addView(item);
                    } catch (Exception ignored) {
                        // Records without a usable incident are skipped.
                    }
                }
            });
        });
    }

    /**
     * A missing state arrives as an empty string from optString, and it and any unknown value fall
     * to the queued label.
     */
    private String stateLabel(String state) {
        return getString(switch (state) {
            case "sent" -> R.string.diagnostic_sent;
            case "attention", "expired" -> R.string.diagnostic_attention;
            case "deferred", "pending_consent" -> R.string.diagnostic_local;
            case "cancelled" -> R.string.diagnostic_cancelled;
            default -> R.string.diagnostic_queued;
        });
    }

    /**
     * A record whose parentReportId has at least 8 characters shows as attached to that parent's
     * short id. Otherwise, if it lists related ids, the method counts listed records whose
     * parentReportId equals this incident id and whose state is "sent". For example, 3 related ids
     * with 2 sent children gives status values 2 and 3.
     */
    private String batchStatus(JSONObject record, List<JSONObject> records) {
        final String parent = record.optString("parentReportId");
        if (parent.length() >= 8) {
            return "\n" + getString(R.string.diagnostic_attached, parent.substring(0, 8));
        }
        final JSONArray children = record.optJSONArray("relatedReportIds");
        if (children == null || children.length() == 0) {
            return "";
        }
        // refresh only calls this after getJSONObject("incident") succeeded, so the incident
        // object is present here.
        final String id = record.optJSONObject("incident").optString("incidentId");
        int sent = 0;
        for (JSONObject candidate : records) {
            if (id.equals(candidate.optString("parentReportId"))
                    && "sent".equals(candidate.optString("state"))) {
                sent++;
            }
        }
        return "\n" + getString(R.string.diagnostic_batch_status, sent, children.length());
    }

    private void actions(JSONObject record) {
        try {
            final String id = record.getJSONObject("incident").getString("incidentId");
            // The dialog's which index maps to this array order: 0 send, 1 export, 2 cancel, 3
            // delete.
            final String[] items = {getString(R.string.diagnostic_send),
                    getString(R.string.diagnostic_export), getString(R.string.diagnostic_cancel),
                    getString(R.string.diagnostic_delete)};
            new AlertDialog.Builder(this)
                    .setTitle(id.substring(0, 8) + " · " + stateLabel(record.optString("state")))
                    .setItems(items, (dialog, which) -> {
                        if (which == 0) {
                            // Without a consentedAt value the manual offer flow is shown; with
                            // one, the id goes straight to Diagnostics.consent.
                            if (record.optString("consentedAt").isEmpty()) {
                                Diagnostics.offerManual(this, record);
                            } else {
                                Diagnostics.consent(id);
                            }
                        } else if (which == 1) {
                            // The id is stored before launching the picker because the result
                            // arrives later in onActivityResult.
                            exporting = id;
                            startActivityForResult(new Intent(Intent.ACTION_CREATE_DOCUMENT)
                                    .setType("application/zip")
                                    .addCategory(Intent.CATEGORY_OPENABLE)
                                    .putExtra(Intent.EXTRA_TITLE, "diagnostic-" + id + ".zip"), 601);
                        } else if (which == 2) {
                            Diagnostics.cancel(id);
                            // Refreshes so the cancelled state shows at once.
                            refresh();
                        } else {
                            new AlertDialog.Builder(this)
                                    .setMessage(R.string.diagnostic_delete_confirm)
                                    .setNegativeButton(android.R.string.cancel, null)
                                    .setPositiveButton(android.R.string.ok, (value, amount) ->
                                            Diagnostics.IO.execute(() -> {
                                                try {
                                                    new DiagnosticStore(this).deleteByUser(id);
                                                } catch (Exception ignored) {
                                                    Diagnostics.collectionProblem = true;
                                                }
                                                // The list refreshes whether or not the delete
                                                // succeeded.
                                                runOnUiThread(this::refresh);
                                            }))
                                    .show();
                        }
                    })
                    .show();
        } catch (Exception ignored) {
            // Records without a usable incident id offer no actions.
        }
    }

    @Override
    protected void onActivityResult(int code, int result, Intent data) {
        super.onActivityResult(code, result, data);
        // Ignores other request codes, cancelled pickers, results without a URI and results with
        // no pending target.
        if (code != 601 || result != Activity.RESULT_OK || data == null
                || data.getData() == null || exporting == null) {
            return;
        }
        // The target is cleared before the asynchronous copy, so a later picker result cannot
        // reuse the same id.
        final String id = exporting;
        exporting = null;
        final Uri destination = data.getData();
        Diagnostics.IO.execute(() -> {
            boolean ok = false;
            try {
                final DiagnosticStore store = new DiagnosticStore(this);
                // Legacy ids skip the store lookup. A record id no longer in the store leaves ok
                // false, which produces the attention notice.
                final JSONObject stored = id.startsWith("legacy:") ? null : store.get(id);
                if (stored != null || id.startsWith("legacy:")) {
                    final File archive = id.startsWith("legacy:")
                            ? LegacyDiagnostics.archive(this, id.substring(7))
                            : DiagnosticArchiveV2.exportSnapshot(store, stored);
                    try (OutputStream output = getContentResolver().openOutputStream(destination);
                         FileInputStream input = new FileInputStream(archive)) {
                        // openOutputStream can return null; throwing sends that case to the
                        // failure notice.
                        if (output == null) {
                            throw new IOException();
                        }
                        final byte[] buffer = new byte[8192];
                        int count;
                        // read returns -1 at the end of the file, which ends the copy; each chunk
                        // writes exactly the bytes that were read.
                        while ((count = input.read(buffer)) >= 0) {
                            output.write(buffer, 0, count);
                        }
                    }
                    ok = true;
                }
            } catch (Exception ignored) {
                // A failed export is reported by the notice below.
            }
            // The lambda needs an effectively final copy of ok, which is reassigned above.
            final boolean success = ok;
            runOnUiThread(() -> PaperNotice.makeText(this,
                    success ? R.string.diagnostic_exported : R.string.diagnostic_attention,
                    Toast.LENGTH_LONG).show());
        });
    }
}
