/*
 * Holds a single pending close record: the object that closed and its task id. consume returns
 * true only when a different instance in the same task reads it, and it clears the record either
 * way. stopped clears the record if the instance that stopped is the one that recorded it.
 */
package net.daldania.markor.activity;

final class RatingReturnEvent {
    private Object source;
    private int taskId;

    void closed(final Object source, final int taskId) {
        this.source = source;
        this.taskId = taskId;
    }

    boolean consume(final Object instance, final int currentTaskId) {
        if (source == null) return false;
        final boolean changed = source != instance && taskId == currentTaskId;
        // Cleared whatever the result, so a second consume returns false until closed is called
        // again.
        source = null;
        return changed;
    }

    void stopped(final Object instance) {
        if (source == instance) source = null;
    }
}
