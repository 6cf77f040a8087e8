/*
 * Counts rewarded watches in one session; a grant counts only between start and closeVideo, and
 * the third grant or a cancelled verification ends the session.
 */
package net.daldania.markor.ad;

public final class AdRewardSession {
    private int completed;
    private boolean busy;
    private boolean awarded;
    private boolean ended;

    public int getCompleted() { return completed; }

    public boolean isBusy() { return busy; }

    public boolean isEnded() { return ended; }

    /**
     * After one completed watch, nextAvailable no longer blocks a new one.
     */
    public boolean canWatch(long now, long nextAvailable) {
        return !busy && !ended && (completed > 0 || nextAvailable <= now);
    }

    public boolean start(long now, long nextAvailable) {
        if (!canWatch(now, nextAvailable)) return false;
        busy = true;
        awarded = false;
        return true;
    }

    /**
     * Adds 2, 4, then 8 hours to the later of now and active; for example, a first grant at now=0
     * returns 7,200,000. A repeat grant in the same watch returns active unchanged.
     */
    public long grant(long now, long active, boolean verifyCancelled) {
        if (!busy || awarded) return active;
        awarded = true;
        completed++;
        long base = Math.max(now, active);
        long hours = completed == 1 ? 2 : completed == 2 ? 4 : 8;
        ended = ended || verifyCancelled || completed == 3;
        return base + hours * 3600000L;
    }

    public void closeVideo() { if (busy) busy = false; }

    public void end() { ended = true; }

    public boolean needsExitConfirmation() {
        return !busy && !ended && completed > 0 && completed < 3;
    }
}
