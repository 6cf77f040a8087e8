/*
 * Keeps diagnostic incident reports as JSON files in a no-backup directory, one file per
 * 36-character id, and runs their lifecycle from local capture through consent and delivery to
 * cancellation, expiry and eviction. Most methods synchronize on one static LOCK and call one
 * another while holding it, which works because Java monitors are reentrant. Consent given on a
 * parent report is copied onto its related reports by syncRelatedConsent, which many mutating
 * paths run first. admit and reserve evict the oldest records that no consented batch still needs,
 * keeping the store under 32 records and MAX_BYTES, and trim deletes or expires records older than
 * MAX_AGE.
 */
package net.daldania.markor.diagnostics;

import android.content.Context;
import android.util.AtomicFile;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

public final class DiagnosticStore {
    /**
     * 32L << 20 is 33,554,432 bytes (32 MiB), the cap on the combined size of every file in the
     * directory.
     */
    public static final long MAX_BYTES = 32L << 20;
    /**
     * Seven days in milliseconds: 7 × 24 × 60 × 60 × 1000 = 604,800,000.
     */
    public static final long MAX_AGE = 7L * 24L * 60L * 60L * 1000L;
    /**
     * Static, so every store instance serializes on the same monitor.
     */
    private static final Object LOCK = new Object();
    /**
     * Set by each list() call to the number of ids whose record failed to load; admit counts these
     * toward the 32-record limit.
     */
    public static volatile int unreadable;
    public final File directory;
    public DiagnosticStore(Context context) { directory = new File(context.getNoBackupFilesDir(), "diagnostics-v2"); }
    public JSONObject get(String id) {
        synchronized (LOCK) {
            // Any id not exactly 36 characters from [a-f0-9-] gives null before a path is built.
            // Missing files, records over 3 << 20 = 3,145,728 bytes and bad JSON also end as null.
            try { if (id.matches("[a-f0-9-]{36}")) try (InputStream input = new AtomicFile(new File(directory, id + ".json")).openRead()) { return new JSONObject(read(input, 3 << 20)); } }
            catch (Exception ignored) { }
            return null;
        }
    }
    public List<JSONObject> list() {
        synchronized (LOCK) {
            List<JSONObject> out = new ArrayList<>();
            unreadable = 0;
            Set<String> seen = new HashSet<>();
            // The filter also accepts .json.bak and .json.new names, so an id is still found when
            // only a backup or an in-progress write exists.
            File[] files = directory.listFiles((dir, name) -> name.matches("[a-f0-9-]{36}\\.json(?:\\.bak|\\.new)?"));
            if (files != null) for (File file : files) {
                String id = file.getName().substring(0, 36);
                // seen ensures each id is loaded once, even when several of its files match.
                if (seen.add(id)) {
                    JSONObject report = get(id);
                    if (report == null) unreadable++; else out.add(report);
                }
            }
            // Newest createdAt first; a record without createdAt counts as 0 and sorts last, so
            // callers walking from the end reach the oldest records first.
            out.sort((a, b) -> Long.compare(b.optLong("createdAt"), a.optLong("createdAt")));
            return out;
        }
    }
    public void save(JSONObject report) throws Exception {
        synchronized (LOCK) {
        String id = report.getJSONObject("incident").getString("incidentId");
        // The id is checked before it becomes part of a file name.
        if (!id.matches("[a-f0-9-]{36}")) throw new IOException("Invalid incident ID");
        if (!directory.isDirectory() && !directory.mkdirs()) throw new IOException("Diagnostic storage unavailable");
        AtomicFile store = new AtomicFile(new File(directory, id + ".json"));
        FileOutputStream output = null;
        // AtomicFile writes to a separate file and only replaces the record in finishWrite;
        // failWrite drops a partial write and leaves the earlier record in place.
        try { output = store.startWrite(); output.write(report.toString().getBytes(StandardCharsets.UTF_8)); store.finishWrite(output); }
        catch (Exception error) { if (output != null) store.failWrite(output); throw error; }
        }
    }
    void deferPendingSilentRecords() {
        synchronized (LOCK) {
            // A failure on one record is ignored so the remaining records are still processed.
            for (JSONObject report : list()) try { if (deferPendingSilentRecord(report)) save(report); } catch (Exception ignored) { }
        }
    }

    /**
     * Returns true only when it changed the report to deferred: the record must be
     * pending_consent, have no consentedAt, and carry a performance reason or a resource system
     * exit. Checked JSON exceptions leave through sneakyThrow.
     */
    static boolean deferPendingSilentRecord(JSONObject report) {
        try {
            if (!"pending_consent".equals(report.optString("state")) || !report.optString("consentedAt").isEmpty()) return false;
            JSONObject incident = report.optJSONObject("incident");
            if (incident == null) return false;
            String reason = incident.optString("reasonCode");
            if (!DiagnosticReview.isPerformance(reason) && !DiagnosticPolicy.isResourceSystemExit(reason, incident.optString("outcome"))) return false;
            report.put("state", "deferred");
            return true;
        } catch (Throwable error) { throw sneakyThrow(error); }
    }

    List<JSONObject> history(JSONObject report) {
        // Drops candidates that any consented report already lists, so one related report can't
        // join two batches.
        synchronized (LOCK) { syncRelatedConsent(); List<JSONObject> all = list(); Set<String> consumed = claimedReportIds(all); List<JSONObject> candidates = DiagnosticReview.candidates(report, all, System.currentTimeMillis()), out = new ArrayList<>(); for (JSONObject item : candidates) if (!consumed.contains(DiagnosticReview.id(item))) out.add(item); return out; }
    }

    boolean authorizeSelection(String id, List<String> selected, String endpointHash) {
        try {
            synchronized (LOCK) {
                syncRelatedConsent();
                // Rejects the request unless the report is local, severe, no older than MAX_AGE
                // and not already claimed by another consented report.
                JSONObject report = get(id); if (!DiagnosticReview.isLocal(report) || !DiagnosticReview.isSevere(report.optJSONObject("incident")) || System.currentTimeMillis() - report.optLong("createdAt") > MAX_AGE || claimedReportIds(list()).contains(id)) return false;
                Set<String> allowed = new HashSet<>(); for (JSONObject item : history(report)) allowed.add(DiagnosticReview.id(item));
                // At most 31 related ids. Duplicates are caught by comparing the list size with
                // its set size: ["x","x"] gives 2 against 1, so the call returns false.
                if (selected.size() > 31 || selected.size() != new HashSet<>(selected).size() || !allowed.containsAll(selected)) return false;
                report.put("consentedAt", Diagnostics.iso(System.currentTimeMillis())).put("endpoint", endpointHash).put("state", "queued").put("attempts", 0).put("nextAttemptAt", 0); if (!selected.isEmpty()) report.put("relatedReportIds", new JSONArray(selected));
                save(report);
                // Runs again after the save so the consent just written reaches the selected
                // related reports.
                syncRelatedConsent();
                return true;
            }
        } catch (Throwable error) { throw sneakyThrow(error); }
    }

    private static Set<String> claimedReportIds(List<JSONObject> all) {
        // Union of related ids across every report that has consentedAt.
        Set<String> claimed = new HashSet<>(); for (JSONObject report : all) if (!report.optString("consentedAt").isEmpty()) claimed.addAll(DiagnosticReview.relatedIds(report)); return claimed;
    }

    void syncRelatedConsent() {
        synchronized (LOCK) {
            for (JSONObject parent : list()) {
                // Only parents carrying consent push state to their related reports.
                if (parent.optString("consentedAt").isEmpty()) continue;
                for (String id : DiagnosticReview.relatedIds(parent)) {
                    JSONObject candidate = get(id); if (candidate == null) continue;
                    try {
                        // A local child takes the parent's consent time and endpoint, gets its
                        // attempts reset, and becomes cancelled if the batch has stopped,
                        // otherwise queued. A child already linked to a stopped parent is
                        // cancelled unless it is sent, cancelled or expired.
                        if (DiagnosticReview.isLocal(candidate)) save(candidate.put("parentReportId", DiagnosticReview.id(parent)).put("consentedAt", parent.getString("consentedAt")).put("endpoint", parent.getString("endpoint")).put("state", isBatchStopped(parent) ? "cancelled" : "queued").put("attempts", 0).put("nextAttemptAt", 0));
                        else if (isBatchStopped(parent) && DiagnosticReview.id(parent).equals(candidate.optString("parentReportId")) && !Arrays.asList("sent", "cancelled", "expired").contains(candidate.optString("state"))) save(candidate.put("state", "cancelled"));
                    } catch (Exception error) { Diagnostics.collectionProblem = true; }
                }
            }
        }
    }

    /**
     * A null parent counts as stopped, so a child whose parent record can't be read is treated as
     * belonging to a halted batch.
     */
    static boolean isBatchStopped(JSONObject parent) { return parent == null || parent.optBoolean("relatedCancelled") || Arrays.asList("cancelled", "expired").contains(parent.optString("state")); }
    /**
     * A child with a parent may deliver only once that parent is sent, not stopped, and still
     * lists the child's id.
     */
    boolean childCanDeliver(JSONObject child) { String parentId = child.optString("parentReportId"); if (parentId.isEmpty()) return true; JSONObject parent = get(parentId); return !isBatchStopped(parent) && "sent".equals(parent.optString("state")) && DiagnosticReview.relatedIds(parent).contains(DiagnosticReview.id(child)); }
    /**
     * True for a report that already has consent or that no consented report has claimed.
     */
    boolean mayAuthorize(String id) { synchronized (LOCK) { syncRelatedConsent(); JSONObject report = get(id); return report != null && (!report.optString("consentedAt").isEmpty() || !claimedReportIds(list()).contains(id)); } }
    boolean markNoticeShown(String id) {
        try {
            synchronized (LOCK) {
                JSONObject report = get(id);
                if (!Diagnostics.canOfferAutomatically(report)) return false;
                // Recorded only for reports Diagnostics.canOfferAutomatically accepts; otherwise
                // the call returns false and nothing is saved.
                save(report.put("noticeShown", true));
                return true;
            }
        } catch (Throwable error) { throw sneakyThrow(error); }
    }

    /**
     * relatedCancelled stops the batch even when the state is kept, because sent and expired
     * reports keep their state. The sync that follows then cancels the related reports.
     */
    void cancel(String id) { try { synchronized (LOCK) { JSONObject report = get(id); if (report != null) { if (!DiagnosticReview.relatedIds(report).isEmpty()) report.put("relatedCancelled", true); if (!Arrays.asList("sent", "expired").contains(report.optString("state"))) report.put("state", "cancelled"); save(report); syncRelatedConsent(); } } } catch (Throwable error) { throw sneakyThrow(error); } }
    /**
     * After cancel, any related report still local means the cancellation didn't reach it, so the
     * call throws and keeps the parent instead of deleting it.
     */
    public void deleteByUser(String id) throws Exception { synchronized (LOCK) { cancel(id); JSONObject report = get(id); if (report != null) for (String relatedId : DiagnosticReview.relatedIds(report)) { JSONObject related = get(relatedId); if (related != null && DiagnosticReview.isLocal(related)) throw new IOException("Related cancellation not saved"); } delete(id); } }

    private boolean neededByBatch(JSONObject report, Set<String> newBatch) {
        // A local report in the claimed set must stay so its consent can still be applied.
        if (DiagnosticReview.isLocal(report) && newBatch.contains(DiagnosticReview.id(report))) return true;
        if (isBatchStopped(report)) return false;
        for (String id : DiagnosticReview.relatedIds(report)) {
            JSONObject related = get(id);
            // A report is kept while any related report it lists is neither sent, cancelled nor
            // expired.
            if (related != null && !Arrays.asList("sent", "cancelled", "expired").contains(related.optString("state"))) return true;
        }
        return false;
    }

    /**
     * Folds the heartbeat into the first local, unclaimed MAIN_LOOP_STALLED record with the same
     * releaseId and screen, and returns that record's id. When none matches, the report is
     * admitted as new; if admit finds no room, the result is "".
     */
    String addHeartbeat(JSONObject report, String episode) {
        try {
            synchronized (LOCK) {
                trim();
                List<JSONObject> all = list();
                Set<String> consented = claimedReportIds(all);
                JSONObject incident = report.getJSONObject("incident");
                String occurredAt = incident.getString("occurredAt");
                for (JSONObject existing : all) {
                    if (!DiagnosticReview.isLocal(existing) || consented.contains(DiagnosticReview.id(existing))) continue;
                    JSONObject context = existing.getJSONObject("incident");
                    if (!"MAIN_LOOP_STALLED".equals(context.optString("reasonCode")) || !incident.optString("releaseId").equals(context.optString("releaseId")) || !incident.optString("screen").equals(context.optString("screen"))) continue;
                    // repeatCount starts from 1 when absent and is capped at 1,000,000.
                    context.put("repeatCount", Math.min(1_000_000, context.optInt("repeatCount", 1) + 1));
                    existing.put("heartbeatEpisode", episode);
                    // New stacks replace the old ones: clearing first makes
                    // updateHeartbeatEvidence see an empty current value, so it stamps
                    // stackSampledAt and keeps only the new text.
                    if (!report.optString("stacks").isEmpty()) existing.put("stacks", "");
                    updateHeartbeatEvidence(existing, incident.getJSONObject("context").optLong("stallMs"), report.optString("stacks"), occurredAt, 0, "");
                    save(existing);
                    return DiagnosticReview.id(existing);
                }
                report.put("heartbeatEpisode", episode);
                incident.put("lastOccurrenceAt", occurredAt);
                if (!report.optString("stacks").isEmpty()) incident.put("stackSampledAt", occurredAt);
                return admit(report) ? DiagnosticReview.id(report) : "";
            }
        } catch (Throwable error) { throw sneakyThrow(error); }
    }

    void updateHeartbeat(String id, String episode, long stallMs, String stacks, long occurredAt, long firstFrameMs, String firstFrameSource) {
        try {
            synchronized (LOCK) {
                JSONObject report = get(id);
                // Ignored unless the record is local, belongs to the same heartbeat episode and is
                // unclaimed.
                if (!DiagnosticReview.isLocal(report) || !episode.equals(report.optString("heartbeatEpisode")) || claimedReportIds(list()).contains(id)) return;
                updateHeartbeatEvidence(report, stallMs, stacks, Diagnostics.iso(occurredAt), firstFrameMs, firstFrameSource);
                save(report);
            }
        } catch (Throwable error) { throw sneakyThrow(error); }
    }

    private static void updateHeartbeatEvidence(JSONObject report, long stallMs, String stacks, String occurredAt, long firstFrameMs, String firstFrameSource) {
        try {
            JSONObject incident = report.getJSONObject("incident"), context = incident.getJSONObject("context");
            // Compares the timestamps as text, which follows time order only when both strings use
            // one format and zone.
            if (occurredAt.compareTo(incident.optString("lastOccurrenceAt", incident.getString("occurredAt"))) > 0) incident.put("lastOccurrenceAt", occurredAt);
            if (stallMs > context.optLong("stallMs")) context.put("stallMs", stallMs);
            if (!stacks.isEmpty()) {
                String current = report.optString("stacks");
                if (current.isEmpty()) incident.put("stackSampledAt", occurredAt);
                String merged = current + stacks;
                // Capped at 262,144 characters; the head is kept, so earlier samples survive and
                // later text is cut.
                report.put("stacks", merged.length() > 262144 ? merged.substring(0, 262144) : merged);
                JSONArray missing = incident.getJSONArray("missingEvidence"), retained = new JSONArray();
                // The heartbeat_stack_unavailable marker is removed once stacks are present; other
                // missingEvidence entries are kept.
                for (int i = 0; i < missing.length(); i++) if (!"heartbeat_stack_unavailable".equals(missing.optString(i))) retained.put(missing.get(i));
                incident.put("missingEvidence", retained);
            }
            // Only a positive value at least as large as the stored one replaces it; passing 0
            // leaves the first-frame fields as they are.
            if (firstFrameMs >= context.optLong("firstFrameMs") && firstFrameMs > 0) context.put("firstFrameMs", firstFrameMs).put("firstFrameMethod", firstFrameSource);
        } catch (Throwable error) { throw sneakyThrow(error); }
    }

    void recordRepeat(String id, long occurredAt) {
        try {
            synchronized (LOCK) {
                JSONObject report = get(id);
                // Claimed or non-local reports keep their repeat count.
                if (!DiagnosticReview.isLocal(report) || claimedReportIds(list()).contains(id)) return;
                JSONObject incident = report.getJSONObject("incident");
                incident.put("repeatCount", Math.min(1_000_000, incident.optInt("repeatCount", 1) + 1));
                incident.put("lastOccurrenceAt", Diagnostics.iso(occurredAt));
                save(report);
            }
        } catch (Throwable error) { throw sneakyThrow(error); }
    }

    public void saveDelivery(JSONObject report) throws Exception {
        synchronized (LOCK) {
            JSONObject current = get(report.getJSONObject("incident").getString("incidentId"));
            // Re-reads the stored record so a cancellation or expiry saved after the caller loaded
            // the report is not overwritten.
            if (current == null || "cancelled".equals(current.optString("state")) || "expired".equals(current.optString("state")) || !childCanDeliver(current)) throw new IOException("Delivery no longer authorized");
            save(report);
        }
    }
    public boolean admit(JSONObject report) throws Exception {
        synchronized (LOCK) {
        // At most 32 records; the new record's size is estimated as three bytes per character.
        trim(); List<JSONObject> items = list(); long total = size(); Set<String> newBatch = claimedReportIds(items);
        // Walks from the oldest record and skips any a batch still needs or that has consent and
        // is not yet sent, cancelled or expired. Example: 30 readable records plus 2 unreadable
        // gives 32, so at least one old record must go; the size is measured again after each
        // delete.
        for (int index=items.size()-1;(items.size()+unreadable>=32||total+report.toString().length()*3L>MAX_BYTES)&&index>=0;index--){JSONObject old=items.get(index);if(neededByBatch(old,newBatch)||(!old.optString("consentedAt").isEmpty()&&!Arrays.asList("sent","cancelled","expired").contains(old.optString("state"))))continue;delete(old.getJSONObject("incident").getString("incidentId"));items.remove(index);total=size();}
        // If eviction could not make room, the report is not saved and false is returned.
        if(items.size()+unreadable>=32||total+report.toString().length()*3L>MAX_BYTES)return false;
        save(report);
        return true;
        }
    }
    public void trim() throws Exception {
        synchronized (LOCK) {
            syncRelatedConsent();
            for (JSONObject report : list()) if (System.currentTimeMillis() - report.optLong("createdAt") > MAX_AGE) {
                String id = report.getJSONObject("incident").getString("incidentId");
                // Stale records are deleted unless they have consent and are still in progress.
                // Those are kept as expired, with their zip files removed.
                if (report.optString("consentedAt").isEmpty() || "sent".equals(report.optString("state")) || "expired".equals(report.optString("state"))) delete(id);
                else {
                    save(report.put("state", "expired").put("lastError", "RETENTION_EXPIRED"));
                    new File(directory, id + ".zip").delete();
                    new File(directory, id + ".export.zip").delete();
                }
            }
        }
    }
    /**
     * An invalid id is ignored without error.
     */
    public void delete(String id) { synchronized (LOCK) { if (id.matches("[a-f0-9-]{36}")) { new AtomicFile(new File(directory, id + ".json")).delete(); new File(directory, id + ".zip").delete(); new File(directory, id + ".export.zip").delete(); } } }
    /**
     * Deletes the oldest evictable records until required more bytes fit, never the membership
     * record, and throws DIAGNOSTIC_QUOTA_FULL if they still don't fit.
     */
    public void reserve(String membership, long required) throws Exception { synchronized (LOCK) { trim(); List<JSONObject> items = list(); Set<String> newBatch = claimedReportIds(items); for (JSONObject old : reversed(items)) { if (size()+required <= MAX_BYTES) return; if (!membership.equals(DiagnosticReview.id(old)) && !neededByBatch(old, newBatch) && (old.optString("consentedAt").isEmpty() || Arrays.asList("sent", "cancelled", "expired").contains(old.optString("state")))) delete(DiagnosticReview.id(old)); } if (size()+required > MAX_BYTES) throw new IOException("DIAGNOSTIC_QUOTA_FULL"); } }
    /**
     * Reverses the list in place and returns it, so the caller's list becomes oldest first.
     */
    private static List<JSONObject> reversed(List<JSONObject> items) { Collections.reverse(items); return items; }
    /**
     * Counts every file in the directory, including zips and AtomicFile backups; an unreadable
     * directory counts as 0.
     */
    public long size() { File[] files = directory.listFiles(); long total = 0; if (files != null) for (File file : files) total += file.length(); return total; }
    /**
     * The length check rejects an oversized file before it is opened.
     */
    public static String read(File file, int maximum) throws IOException { if (file.length() > maximum) throw new IOException("Diagnostic size limit"); try (InputStream input = new FileInputStream(file)) { return read(input, maximum); } }
    /**
     * Counts bytes in 4096-byte chunks and throws as soon as the total passes maximum, so a file
     * that grows after the length check is still capped.
     */
    private static String read(InputStream input, int maximum) throws IOException { try (ByteArrayOutputStream output = new ByteArrayOutputStream()) { byte[] buffer = new byte[4096]; int total = 0, length; while ((length = input.read(buffer)) >= 0) { total += length; if (total > maximum) throw new IOException("Diagnostic size limit"); output.write(buffer, 0, length); } return new String(output.toByteArray(), StandardCharsets.UTF_8); } }

    // Rethrows a checked exception unchanged without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable error) throws T { throw (T) error; }
}
