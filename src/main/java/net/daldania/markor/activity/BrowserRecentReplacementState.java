/*
 * Holds one pending stable entry id; begin and restore both set it, and clear resets it to null.
 */
package net.daldania.markor.activity;

final class BrowserRecentReplacementState {
    private String pendingStableId;

    void begin(String entryId) {
        pendingStableId = entryId;
    }

    void restore(String entryId) {
        pendingStableId = entryId;
    }

    void clear() {
        pendingStableId = null;
    }

    String pendingStableId() {
        return pendingStableId;
    }
}
