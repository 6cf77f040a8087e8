/*
 * Runs submitted tasks one at a time on a single worker thread, each inside a fresh
 * DiagnosticOperation for this executor's module and operation. When the submitter has a current
 * operation, the task runs wrapped in it, so the new operation takes the submitter's as its parent
 * and inherits its cancellation reason. Running operations are tracked so that shutdownNow can
 * mark them cancelled with "lifecycle"; a RuntimeException or Error thrown by a task is reported
 * to Diagnostics and rethrown.
 */
package net.daldania.markor.diagnostics;

import java.util.Collections;

import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.AbstractExecutorService;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/** Serial executor that propagates operation context across queued work. */
public final class DiagnosticExecutor extends AbstractExecutorService {
    private final String module, operation;
    private final ExecutorService delegate = Executors.newSingleThreadExecutor();
    private final Set<DiagnosticOperation> active = Collections.synchronizedSet(new HashSet<>());
    private volatile boolean lifecycleStopped;
    private DiagnosticExecutor(String module, String operation) { this.module = module; this.operation = operation; }
    public static ExecutorService single(String module, String operation) { return new DiagnosticExecutor(module, operation); }
    @Override public void execute(Runnable command) {
        // The caller's operation is read on the submitting thread, because the worker thread has
        // its own thread-local value.
        DiagnosticOperation caller = DiagnosticOperation.current();
        Runnable task = () -> { try (DiagnosticOperation owned = DiagnosticOperation.begin(module, operation)) {
            active.add(owned);
            // A task that starts after shutdownNow is marked cancelled, but its command still
            // runs.
            if (lifecycleStopped) owned.cancel("lifecycle");
            // The capture state is "cancelled" when this operation or any ancestor carries a
            // reason, otherwise "error"; the tracking entry is always removed.
            try { command.run(); } catch (RuntimeException | Error error) { Diagnostics.capture(owned, DiagnosticPolicy.reason(error, module, owned.cancellationReason()), owned.cancellationReason().isEmpty()?"error":"cancelled", error, null); throw error; } finally { active.remove(owned); }
        } };
        delegate.execute(caller == null ? task : caller.wrap(task));
    }
    @Override public void shutdown() { delegate.shutdown(); }
    /**
     * The flag is set before the cancel loop so that tasks starting afterwards see it; the loop
     * locks the set because iterating a synchronized set requires it.
     */
    @Override public List<Runnable> shutdownNow() { lifecycleStopped=true; synchronized(active){ for(DiagnosticOperation op:active) op.cancel("lifecycle"); } return delegate.shutdownNow(); }
    @Override public boolean isShutdown() { return delegate.isShutdown(); }
    @Override public boolean isTerminated() { return delegate.isTerminated(); }
    @Override public boolean awaitTermination(long timeout, TimeUnit unit) throws InterruptedException { return delegate.awaitTermination(timeout, unit); }
}
