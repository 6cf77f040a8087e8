/*
 * Per-thread operation context kept in a ThreadLocal as a chain: creating an operation makes it
 * current and links it to the operation it replaced, and close or detach restores that one. Time
 * is accumulated in milliseconds for each named phase, and a cancellation reason set on any
 * operation in the chain is visible from those beneath it. wrap moves an operation onto another
 * thread for one piece of work.
 */
package net.daldania.markor.diagnostics;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import org.json.JSONObject;

/** Request/task context propagated across helper threads and web bridge calls. */
public final class DiagnosticOperation implements AutoCloseable {
    private static final ThreadLocal<DiagnosticOperation> CURRENT = new ThreadLocal<>();
    public final String id, parentId, module, operation;
    public final long startedNanos = System.nanoTime();
    public volatile String phase = "prepare";
    public volatile String cancellation = "";
    public volatile String incidentId = "";
    private final DiagnosticOperation previous;
    private final JSONObject timings = new JSONObject();
    private long phaseStarted = startedNanos;
    public boolean measured = true;
    public JSONObject context = new JSONObject();
    public String representativeReason = "", representativePhase = "", stackEvidence = "", exceptionType = "";
    public Throwable representativeError;
    public final List<String> evidenceMissing = new ArrayList<>();

    private DiagnosticOperation(String module, String operation, String requestedId) {
        // A requested id is kept only if it is 36 characters of lowercase hex and hyphens, the
        // UUID text shape; otherwise a random UUID is used.
        this.id = requestedId.matches("[a-f0-9-]{36}") ? requestedId : UUID.randomUUID().toString();
        this.module = DiagnosticPolicy.identifier(module); this.operation = DiagnosticPolicy.identifier(operation);
        // The parent is whatever was current on the constructing thread, so operations nest by
        // creation order.
        previous = CURRENT.get(); this.parentId = previous == null ? null : previous.id;
        CURRENT.set(this); Diagnostics.breadcrumb(this, "begin");
    }

    public static DiagnosticOperation begin(String module, String operation) { return new DiagnosticOperation(module, operation, ""); }
    public static DiagnosticOperation bridge(String id) { return new DiagnosticOperation("render", "javascript", id); }
    public static DiagnosticOperation current() { return CURRENT.get(); }

    /**
     * The outgoing phase's time is recorded before the name changes, so each span is credited to
     * the phase it belonged to.
     */
    public synchronized void stage(String name) { finishPhase(); phase = DiagnosticPolicy.identifier(name); phaseStarted = System.nanoTime(); Diagnostics.breadcrumb(this, "stage"); }
    /**
     * Time is added to any earlier total under the same name, and once 64 names exist no phase
     * time is stored at all; errors are ignored.
     */
    private void finishPhase() { try { if (measured && timings.length() < 64) timings.put(phase, timings.optLong(phase) + Math.max(0, (System.nanoTime() - phaseStarted) / 1_000_000L)); } catch (Exception ignored) {} }
    /**
     * Returns a copy that also includes the running phase, e.g. a 200 ms total plus 50 ms still
     * open gives 250, without changing the stored totals.
     */
    public synchronized JSONObject phaseTimings() { try { JSONObject copy = new JSONObject(timings.toString()); if (measured) copy.put(phase, copy.optLong(phase) + Math.max(0, (System.nanoTime() - phaseStarted) / 1_000_000L)); return copy; } catch (Exception e) { return new JSONObject(); } }
    /**
     * The first reason is kept and later ones are ignored, but each call still records a
     * breadcrumb.
     */
    public synchronized void cancel(String reason) { if (cancellation.isEmpty()) cancellation = DiagnosticPolicy.identifier(reason); Diagnostics.breadcrumb(this, "cancel"); }
    /**
     * Walks up the chain, so a child with no reason of its own under a parent cancelled for
     * "lifecycle" reports "lifecycle".
     */
    public String cancellationReason() { return !cancellation.isEmpty() ? cancellation : previous == null ? "" : previous.cancellationReason(); }
    public long elapsedMs() { return Math.max(0, (System.nanoTime()-startedNanos)/1_000_000L); }
    /**
     * Does nothing unless this operation is current, so closing out of order leaves the thread's
     * context alone.
     */
    public void detach() { if (CURRENT.get() == this) { if (previous == null) CURRENT.remove(); else CURRENT.set(previous); } }

    /** Runs work with this operation as the current one, restoring the thread's previous operation afterwards. */
    public Runnable wrap(Runnable work) { return () -> {
        DiagnosticOperation old = CURRENT.get(); CURRENT.set(this);
        // Failures are captured against this operation and rethrown unchanged.
        try { work.run(); } catch (RuntimeException | Error error) { Diagnostics.capture(this, DiagnosticPolicy.reason(error, module, cancellationReason()), cancellationReason().isEmpty()?"error":"cancelled", error, null); throw error; } finally {
            if (old == null) CURRENT.remove(); else CURRENT.set(old);
        }
    }; }

    @Override public void close() { Diagnostics.breadcrumb(this, "end"); detach(); }

}
