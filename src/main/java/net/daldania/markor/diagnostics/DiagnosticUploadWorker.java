package net.daldania.markor.diagnostics;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.BackoffPolicy;
import androidx.work.Constraints;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.NetworkType;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import net.daldania.markor.feedback.FeedbackSubmitter;

import org.json.JSONObject;

/**
 * Delivers one consented report: creates the feedback, uploads the frozen archive and checks
 * the server's receipt against the archive hash. A related report is uploaded into its parent's
 * feedback once the parent is sent. Every step is saved on the report, so a later run goes on
 * where the last one stopped.
 */
public final class DiagnosticUploadWorker extends Worker {
    /**
     * Reports in these states have consent and still wait for delivery.
     */
    private static final List<String> PENDING = Arrays.asList("queued", "creating", "uploading", "verifying", "retry_wait");
    /**
     * After this many failed attempts a report needs the user's attention.
     */
    private static final int MAX_ATTEMPTS = 8;

    public DiagnosticUploadWorker(@NonNull Context context, @NonNull WorkerParameters parameters) {
        super(context, parameters);
    }

    /**
     * One unique work per report, kept while it is pending, so repeated consents and resumes add
     * no second upload. The first run waits for the report's nextAttemptAt.
     */
    static void schedule(Context context, JSONObject row) {
        String id = DiagnosticReview.id(row);
        if (id.isEmpty()) return;
        long delay = Math.max(0, row.optLong("nextAttemptAt") - System.currentTimeMillis());
        OneTimeWorkRequest request = new OneTimeWorkRequest.Builder(DiagnosticUploadWorker.class)
                .setConstraints(new Constraints.Builder().setRequiredNetworkType(NetworkType.CONNECTED).build())
                .setInitialDelay(delay, TimeUnit.MILLISECONDS)
                .setBackoffCriteria(BackoffPolicy.EXPONENTIAL, 30, TimeUnit.SECONDS)
                .setInputData(new Data.Builder().putString("report", id).build())
                .build();
        WorkManager.getInstance(context).enqueueUniqueWork("diagnostic-upload-" + id, ExistingWorkPolicy.KEEP, request);
    }

    /**
     * Schedules every consented report still waiting for delivery. Related reports are left until
     * their parent is sent.
     */
    static void reconcile(Context context) {
        DiagnosticStore store = new DiagnosticStore(context);
        for (JSONObject row : store.list()) {
            if (!row.optString("consentedAt").isEmpty() && PENDING.contains(row.optString("state"))
                    && store.childCanDeliver(row)) {
                schedule(context, row);
            }
        }
    }

    @NonNull
    @Override
    public Result doWork() {
        Context context = getApplicationContext();
        DiagnosticStore store = new DiagnosticStore(context);
        String id = getInputData().getString("report");
        JSONObject row = id == null ? null : store.get(id);
        if (row == null || row.optString("consentedAt").isEmpty() || !PENDING.contains(row.optString("state"))
                || !store.childCanDeliver(row)) {
            return Result.success();
        }
        // Retry-After asked for a later time than WorkManager's backoff allows.
        if (row.optLong("nextAttemptAt") > System.currentTimeMillis()) {
            return Result.retry();
        }
        try {
            File archive = Diagnostics.prepareSubmission(store, row);
            DiagnosticTransport transport = new DiagnosticTransport(row.getString("endpoint"), FeedbackSubmitter.TOKEN);
            String parentId = row.optString("parentReportId");
            String feedbackId;
            if (parentId.isEmpty()) {
                feedbackId = row.optString("feedbackId");
                if (feedbackId.isEmpty()) {
                    store.saveDelivery(row.put("state", "creating"));
                    // The report id is the idempotency key, so a create whose reply was lost
                    // gives back the same feedback.
                    DiagnosticTransport.Reply created = transport.create(row.getJSONObject("createPayload"), id);
                    if (!created.ok()) return failed(store, row, created);
                    feedbackId = created.body.optString("id");
                    if (feedbackId.isEmpty()) return failed(store, row, new DiagnosticTransport.Reply(502, created.body, 0, "CREATE_REPLY_WITHOUT_ID"));
                    row.put("feedbackId", feedbackId);
                }
            } else {
                JSONObject parent = store.get(parentId);
                feedbackId = parent == null ? "" : parent.optString("feedbackId");
                if (feedbackId.isEmpty()) return failed(store, row, new DiagnosticTransport.Reply(0, new JSONObject(), 0, "PARENT_FEEDBACK_UNKNOWN"));
            }
            store.saveDelivery(row.put("state", "uploading"));
            String sha256 = row.getString("archiveSha256");
            DiagnosticTransport.Reply uploaded = parentId.isEmpty()
                    ? transport.upload(feedbackId, id, archive, sha256)
                    : transport.uploadRelated(feedbackId, id, archive, sha256, new JSONObject(
                    row.getJSONObject("createPayload").getJSONObject("diagnostic").toString()).put("parentReportId", parentId));
            if (!uploaded.ok()) return failed(store, row, uploaded);
            store.saveDelivery(row.put("state", "verifying"));
            DiagnosticTransport.Reply receipt = transport.receipt(id);
            if (!receipt.ok()) return failed(store, row, receipt);
            if (!sha256.equals(receipt.body.optString("archiveSha256"))) {
                // A receipt for other bytes is not retried; the user may send the report again.
                String reason = DiagnosticPolicy.reason(new IOException("receipt mismatch"), "diagnostic_upload", null);
                store.saveDelivery(row.put("state", "attention").put("lastError", reason));
                return Result.success();
            }
            store.saveDelivery(row.put("state", "sent").put("sentAt", Diagnostics.iso(System.currentTimeMillis()))
                    .put("lastError", ""));
            // Related reports were waiting for this one.
            if (parentId.isEmpty() && !DiagnosticReview.relatedIds(row).isEmpty()) reconcile(context);
            return Result.success();
        } catch (Exception problem) {
            // saveDelivery refuses once the user cancelled; the report is then left as it is.
            JSONObject current = store.get(id);
            if (current == null || !PENDING.contains(current.optString("state")) || !store.childCanDeliver(current)) {
                return Result.success();
            }
            return failed(store, row, new DiagnosticTransport.Reply(0, new JSONObject(), 0,
                    DiagnosticPolicy.reason(problem, "diagnostic_upload", null), DiagnosticPolicy.stacks(problem)));
        }
    }

    /**
     * No reply, a timeout, 429 and server errors are retried, at the earliest after the
     * server's Retry-After or after 30 s doubling per attempt (at most 6 h). Other statuses and
     * the last attempt leave the report for the user's attention.
     */
    private Result failed(DiagnosticStore store, JSONObject row, DiagnosticTransport.Reply reply) {
        try {
            int attempts = row.optInt("attempts") + 1;
            boolean retry = (reply.status == 0 || reply.status == 408 || reply.status == 429 || reply.status >= 500)
                    && attempts < MAX_ATTEMPTS;
            long backoff = Math.min(6L * 60L * 60L * 1000L, 30000L << Math.min(attempts - 1, 20));
            row.put("attempts", attempts).put("lastError", reply.reason)
                    .put("state", retry ? "retry_wait" : "attention")
                    .put("nextAttemptAt", retry ? System.currentTimeMillis() + Math.max(reply.retryAfterMs, backoff) : 0);
            if (!reply.stack.isEmpty()) row.put("lastDeliveryStack", reply.stack);
            store.saveDelivery(row);
            return retry ? Result.retry() : Result.success();
        } catch (Exception notSaved) {
            // Cancelled meanwhile, or the store cannot be written: nothing is left to deliver.
            return Result.success();
        }
    }
}
