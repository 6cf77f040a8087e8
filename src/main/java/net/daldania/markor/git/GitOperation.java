/*
 * Tracks the Git operation running on the current thread, with its name, phase, start time and
 * matching DiagnosticOperation. Creating one makes it current and remembers the prior one, and
 * close() restores that, so operations nest. begin and close must run on the same thread, as with
 * try-with-resources.
 */
package net.daldania.markor.git;

import net.daldania.markor.diagnostics.DiagnosticOperation;

/**
 * Tracks one Git operation on the current thread.
 */
final class GitOperation implements AutoCloseable {
    private static final ThreadLocal<GitOperation> CURRENT = new ThreadLocal<>();

    final String name;
    final long started = System.nanoTime();
    final DiagnosticOperation diagnostic;
    String phase = "prepare";
    private final GitOperation previous;

    private GitOperation(String name) {
        this.name = name;
        previous = CURRENT.get();
        CURRENT.set(this);
        diagnostic = DiagnosticOperation.begin("git", name);
    }

    static GitOperation begin(String name) {
        return new GitOperation(name);
    }

    static GitOperation current() {
        return CURRENT.get();
    }

    /**
     * Does nothing when no operation is active, so staging code can call it outside a sync.
     */
    static void stage(String phase) {
        if (CURRENT.get() != null) {
            CURRENT.get().phase = phase;
            CURRENT.get().diagnostic.stage(phase);
        }
    }

    long elapsedMs() {
        // Example: 2,500,000,000 ns since start gives 2500 ms.
        return (System.nanoTime() - started) / 1_000_000L;
    }

    @Override
    public void close() {
        diagnostic.close();
        if (previous == null) {
            CURRENT.remove();
        } else {
            CURRENT.set(previous);
        }
    }
}
