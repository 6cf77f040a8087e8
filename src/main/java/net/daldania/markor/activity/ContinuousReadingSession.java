/*
 * A process-wide session that adds up reading time across start and pause calls and starts over
 * after a pause of five minutes or more. reminder reports each newly crossed 30-minute mark once,
 * and message picks a random message index that differs from the previous pick.
 */
package net.daldania.markor.activity;

import java.util.Random;

final class ContinuousReadingSession {
    static final ContinuousReadingSession INSTANCE = new ContinuousReadingSession();
    /**
     * -1 means that no message has been picked yet.
     */
    private int lastMessage = -1;
    private long accumulated;
    /**
     * started and paused hold -1 when unset; at most one of them is set once start or pause has
     * run.
     */
    private long started = -1;
    private long paused = -1;
    private long lastThreshold;

    synchronized int message(int hour, Random random) {
        // Three choices from 6:00 to 21:59, four otherwise; the loop redraws until the pick
        // differs from the last one.
        int count = hour < 22 && hour >= 6 ? 3 : 4;
        int selected;
        do {
            selected = random.nextInt(count);
        } while (selected == lastMessage);
        return lastMessage = selected;
    }

    synchronized void start(long currentTime) {
        // Calling start while the session is running changes nothing.
        if (started >= 0)
            return;
        // Paused at 0 and restarted at 300000 ms, exactly five minutes later, the totals reset; at
        // 299999 ms they carry on.
        if (paused >= 0 && currentTime - paused >= 5 * 60 * 1000)
            resetLocked();
        started = currentTime;
        paused = -1;
    }

    synchronized void pause(long currentTime) {
        if (started < 0)
            return;
        // Clamped at zero, so a clock that moves backwards cannot reduce the total.
        accumulated += Math.max(0, currentTime - started);
        started = -1;
        paused = currentTime;
    }

    synchronized long duration(long currentTime) {
        return accumulated + (started >= 0 ? Math.max(0, currentTime - started) : 0);
    }

    synchronized boolean running() {
        return started >= 0;
    }

    synchronized long reminder(long currentTime, boolean includeMinutes) {
        // Counts whole 30-minute blocks; 65 minutes gives 2.
        long threshold = duration(currentTime) / (30 * 60 * 1000);
        if (threshold <= lastThreshold)
            return 0;
        lastThreshold = threshold;
        // The mark is used up even when 0 is returned, so a paused session or includeMinutes false
        // silences that reminder for good; with 65 minutes, a previous threshold of 1 and the
        // session running, 65 is returned.
        return includeMinutes && running() ? duration(currentTime) / 60000 : 0;
    }

    /**
     * Leaves lastMessage untouched; callers already hold the instance lock.
     */
    private void resetLocked() {
        accumulated = 0;
        lastThreshold = 0;
    }
}
