/*
 * Runs one ad load on a shared two-thread pool and passes its outcome to a caller-supplied
 * executor, with a diagnostic operation tracking each step. The constructor submits a FutureTask
 * that calls the Loader. Success and failure race on resolved, so only the first outcome counts,
 * and dispatch delivers that outcome under a fresh diagnostic operation. cancelled is read again
 * at delivery time, so a cancel that comes after resolution still silences the listener.
 */
package net.daldania.markor.ad;

import java.util.List;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.Executor;
import java.util.concurrent.FutureTask;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import net.daldania.markor.diagnostics.DiagnosticOperation;
import net.daldania.markor.diagnostics.DiagnosticPolicy;
import net.daldania.markor.diagnostics.Diagnostics;

final class AdLoadRequest {
    private static final AtomicInteger THREAD_NUMBER = new AtomicInteger();
    /**
     * Shared by all start overloads; the package constructor accepts any other pool instead.
     */
    private static final ThreadPoolExecutor WORKERS = newWorkerPool();
    final AtomicBoolean cancelled = new AtomicBoolean();
    /**
     * Set once by the first success or failure; every later outcome loses compareAndSet.
     */
    final AtomicBoolean resolved = new AtomicBoolean();
    private final ThreadPoolExecutor worker;
    private final Executor delivery;
    private final Listener listener;
    private final DiagnosticOperation operation;
    private final FutureTask<Void> task;

    private AdLoadRequest(ThreadPoolExecutor worker, Executor delivery, Loader loader,
                          Listener listener, String verb, DiagnosticOperation operation) {
        this.worker = worker;
        this.delivery = delivery;
        this.listener = listener;
        this.operation = operation != null ? operation : DiagnosticOperation.begin("ads", verb);
        this.operation.stage("sdk_load");
        // Tagging is best-effort: exceptions are swallowed, and detach runs either way.
        try {
            this.operation.context.put("sdkVersion", "6.3.1.300")
                    .put("channel", AdCustomerChannel.current(verb));
        } catch (Exception ignored) { } finally { this.operation.detach(); }
        task = new FutureTask<>(() -> {
            this.operation.wrap(() -> {
                // A cancel that arrives before the worker starts skips the SDK call.
                if (cancelled.get()) return;
                // A RuntimeException thrown by the loader itself becomes failure -1, with that
                // exception as the cause.
                try {
                    loader.load(new Result() {
                        @Override public void success(Object ad) {
                            // A duplicate success, or one that follows a failure or a cancel, goes
                            // to discard, so the listener still receives every ad object.
                            boolean accepted = resolved.compareAndSet(false, true);
                            dispatch("sdk_success_callback", () -> {
                                if (accepted && !cancelled.get()) listener.success(ad);
                                else listener.discard(ad);
                            });
                        }
                        @Override public void failure(int code, String message) { deliverFailure(code, message); }
                    });
                } catch (RuntimeException e) { deliverFailure(-1, e.getMessage(), e); }
            }).run();
            return null;
        });
        // With both threads busy and eight tasks queued, AbortPolicy makes execute throw, and the
        // request fails at once with -1.
        try { worker.execute(task); } catch (RuntimeException e) { deliverFailure(-1, e.getMessage(), e); }
    }

    /**
     * Threads are daemon threads, numbered by one counter shared across every pool this creates.
     */
    static ThreadPoolExecutor newWorkerPool() {
        ThreadFactory factory = runnable ->
                new Thread(runnable, "MDViewer-ad-load-" + THREAD_NUMBER.incrementAndGet()) {{
                    setDaemon(true);
                }};
        return new ThreadPoolExecutor(
                2, 2, 30, TimeUnit.SECONDS,
                new ArrayBlockingQueue<>(8),
                factory, new ThreadPoolExecutor.AbortPolicy());
    }

    static AdLoadRequest start(Executor executor, Loader loader, Listener listener) {
        return new AdLoadRequest(WORKERS, executor, loader, listener, "ad_request", null);
    }

    static AdLoadRequest start(String verb, Executor executor, Loader loader, Listener listener) {
        return new AdLoadRequest(WORKERS, executor, loader, listener, verb, null);
    }

    static AdLoadRequest start(String verb, DiagnosticOperation operation, Executor executor,
                               Loader loader, Listener listener) {
        return new AdLoadRequest(WORKERS, executor, loader, listener, verb, operation);
    }

    String incidentId() { return operation.incidentId; }
    DiagnosticOperation diagnosticOperation() { return operation; }

    AdLoadRequest(ThreadPoolExecutor worker, Executor delivery, Loader loader,
                  Listener listener) {
        this(worker, delivery, loader, listener, "ad_request", null);
    }

    private AdLoadRequest(ThreadPoolExecutor worker, Executor delivery, Loader loader,
                          Listener listener, String verb) {
        this(worker, delivery, loader, listener, verb, null);
    }

    final void deliverFailure(int code, String message) { deliverFailure(code, message, null); }

    /**
     * Resolution is claimed first, so a failure that loses the race is dropped. Diagnostics are
     * captured only when the request is not cancelled: a null cause records the SDK code and
     * reports AD_SDK_FAILED, and a thrown cause reports AD_SDK_EXCEPTION.
     */
    private void deliverFailure(int code, String message, Throwable cause) {
        if (resolved.compareAndSet(false, true)) {
            if (!cancelled.get()) {
                try { if (cause == null) { operation.context.put("sdkCode", String.valueOf(code)); operation.evidenceMissing.add("ad_sdk_exception_not_provided"); } else operation.evidenceMissing.add("sdk_error_code_not_provided"); } catch (Exception ignored) {}
                Diagnostics.capture(operation, cause == null ? "AD_SDK_FAILED" : "AD_SDK_EXCEPTION", "error", cause, null);
            }
            dispatch("sdk_failure_callback", () -> {
                // Checked again because a cancel may land between posting and running.
                if (!cancelled.get()) listener.failure(code, message);
            });
        }
    }

    /**
     * Runs the callback on the delivery executor inside a new operation that has the request's
     * verb, the given stage and context from DiagnosticPolicy.context. A rejected post is recorded
     * under callback_dispatch and then rethrown.
     */
    final void dispatch(String stage, Runnable callback) {
        try {
            delivery.execute(operation.wrap(() -> {
                try (DiagnosticOperation callbackOperation =
                             DiagnosticOperation.begin("ads", operation.operation)) {
                    callbackOperation.stage(stage);
                    callbackOperation.context = DiagnosticPolicy.context(operation.context);
                    callbackOperation.wrap(callback).run();
                }
            }));
        } catch (RuntimeException e) {
            try (DiagnosticOperation callbackOperation =
                         DiagnosticOperation.begin("ads", operation.operation)) {
                callbackOperation.stage("callback_dispatch");
                Diagnostics.failure("ads", operation.operation, "callback_dispatch", e);
            }
            throw e;
        }
    }

    /**
     * The operation is marked owner_cancelled only while unresolved. cancelled is set before the
     * interrupt so queued callbacks see it, and remove drops a task still waiting in the queue.
     */
    void cancel() {
        if (!resolved.get()) operation.cancel("owner_cancelled");
        cancelled.set(true);
        task.cancel(true);
        worker.remove(task);
    }

    interface Loader { void load(Result result); }

    interface Listener<T> extends Result<T> { void discard(T ad); }

    interface Result<T> {
        void success(T ad);

        void failure(int code, String message);
    }
}
