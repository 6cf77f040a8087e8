/*
 * Tracks a renderer's ready and destroyed flags, where destruction is final: afterwards markReady
 * and destroy return false and isReady stays false.
 */
package net.daldania.markor.activity;

final class ReaderRendererLifecycle {
    private boolean ready;
    private boolean destroyed;

    boolean markReady() {
        if (destroyed) return false;
        ready = true;
        return true;
    }

    boolean isReady() {
        return ready && !destroyed;
    }

    boolean isDestroyed() {
        return destroyed;
    }

    boolean destroy() {
        if (destroyed) return false;
        destroyed = true;
        ready = false;
        return true;
    }
}
