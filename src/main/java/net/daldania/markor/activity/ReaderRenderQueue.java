/*
 * Runs reader render jobs one at a time on a single daemon worker thread, and judges whether
 * markdown text is dense with a cheap character scan. Each job is wrapped in a diagnostic
 * operation that is staged as queued, detached, and moved to the convert stage when the worker
 * starts it. The operation is kept in a weak map under the returned Future, so cancelling can find
 * it, mark it cancelled if the job has not finished, interrupt the job and take it off the
 * executor's queue.
 */
package net.daldania.markor.activity;

import java.util.Collections;

import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

import net.daldania.markor.diagnostics.DiagnosticOperation;
import net.daldania.markor.diagnostics.DiagnosticPolicy;
import net.daldania.markor.diagnostics.Diagnostics;

import org.json.JSONObject;

@SuppressWarnings("WeakerAccess")
abstract class ReaderRenderQueue {

    /**
     * Weak keys let entries for futures that nothing references any more be collected without a
     * cancel call; the synchronized wrapper keeps put and remove consistent across threads.
     */
    private static final Map OPERATIONS = Collections.synchronizedMap(new WeakHashMap<>());

    /**
     * One core and one maximum thread over an unbounded queue, so jobs run strictly one after
     * another in submission order; the daemon flag keeps the worker from holding the process open.
     */
    private static final ThreadPoolExecutor EXECUTOR = new ThreadPoolExecutor(1, 1, 0, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<>(), runnable -> {
        Thread thread = new Thread(runnable, "MDViewerReaderRender");
        thread.setDaemon(true);
        return thread;
    });

    static boolean hasDenseMarkdown(String source) {
        int textLength = source.length();
        // Long texts are judged by samples from the start, the middle and the end.
        if (textLength <= 12288) return hasDenseMarkdown(source, 0, textLength);
        // Example: a 20000-char text gives tailStart 15904 and middleStart 7952, so the windows
        // [0,4096), [7952,12048) and [15904,20000) are scanned.
        final int sampleLength = 4096;
        int tailStart = textLength - sampleLength;
        int middleStart = tailStart / 2;
        return hasDenseMarkdown(source, 0, sampleLength)
                || hasDenseMarkdown(source, middleStart, middleStart + sampleLength)
                || hasDenseMarkdown(source, tailStart, textLength);
    }

    /**
     * Dense means four lines holding a pipe, eight ']' followed by '(' or '[', or any run of three
     * backticks or three tildes; lookahead stops at the window end, so a marker cut by the window
     * edge is not seen.
     */
    private static boolean hasDenseMarkdown(String source, int start, int end) {
        int tableCells = 0, links = 0;
        boolean tableLine = false;
        for (int index = start; index < end; index++) {
            char current = source.charAt(index);
            if (current == '\n' || current == '\r') {
                tableLine = false;
                continue;
            }
            // Only the first pipe of each line is counted
            if (current == '|' && !tableLine) {
                if (++tableCells >= 4) return true;
                tableLine = true;
            }
            if (current == ']' && index + 1 < end
                    && (source.charAt(index + 1) == '(' || source.charAt(index + 1) == '['))
                if (++links >= 8) return true;
            if ((current == '`' || current == '~') && index + 2 < end
                    && source.charAt(index + 1) == current && source.charAt(index + 2) == current)
                return true;
        }
        return false;
    }

    @SuppressWarnings("unchecked")
    static Future submit(Runnable runnable) {
        return submit(new JSONObject(), runnable);
    }

    @SuppressWarnings("unchecked")
    static Future submit(JSONObject context, Runnable runnable) {
        DiagnosticOperation operation = DiagnosticOperation.begin("render", "reader_render");
        operation.stage("queued");
        operation.context = DiagnosticPolicy.context(context);
        operation.detach();
        Future future = EXECUTOR.submit(operation.wrap(() -> {
            operation.stage("convert");
            try {
                runnable.run();
            } finally {
                Diagnostics.breadcrumb(operation, "worker_complete");
            }
        }));
        // The map entry is added after submission, so a cancel that races ahead of this put finds
        // no operation but still cancels the future.
        OPERATIONS.put(future, operation);
        return future;
    }

    static void cancel(Future future) {
        cancel(future, "owner_cancelled");
    }

    static void cancel(Future future, String cause) {
        if (future == null) return;
        DiagnosticOperation operation = (DiagnosticOperation) OPERATIONS.remove(future);
        // A finished job is not reported as cancelled, and cancel(true) interrupts a job already
        // running on the worker.
        if (operation != null && !future.isDone()) operation.cancel(cause);
        future.cancel(true);
        // The future returned by the executor is itself the queued task, so drop it from the queue too
        if (future instanceof Runnable) EXECUTOR.remove((Runnable) future);
    }
}
