/*
 * Synchronized flags decide whether an export may start: begin succeeds only when the gate is
 * eligible, dismissed, not cancelled and not already started. retry clears started so begin can
 * succeed again.
 */
package net.daldania.markor.activity;

final class BookExportGate {
    private boolean eligible;
    private boolean dismissed;
    private boolean started;
    private boolean cancelled;

    BookExportGate(boolean eligible) {
        this.eligible = eligible;
        // A gate eligible from the start counts as dismissed; otherwise dismiss must be called as
        // well as reward.
        this.dismissed = eligible;
    }

    synchronized void reward() {
        if (!cancelled) {
            eligible = true;
        }
    }

    synchronized void dismiss() {
        dismissed = true;
    }

    synchronized void cancel() {
        // Cancelling is permanent, because reward checks cancelled before restoring eligibility.
        cancelled = true;
        eligible = false;
    }

    synchronized boolean eligible() {
        return eligible && !cancelled;
    }

    synchronized boolean begin() {
        if (cancelled || started || !eligible || !dismissed) {
            return false;
        }
        started = true;
        return true;
    }

    synchronized void retry() {
        started = false;
    }
}
