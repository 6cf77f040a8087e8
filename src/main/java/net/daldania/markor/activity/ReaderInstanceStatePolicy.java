/*
 * Decides whether a dirty draft is small enough to be kept inline: the source and document lengths
 * together must be at most 65536.
 */
package net.daldania.markor.activity;

abstract class ReaderInstanceStatePolicy {
    static boolean inlineDraft(boolean dirty, int sourceLength, int documentLength) {
        // The lengths are widened to long so that adding two large ints cannot overflow.
        return dirty && (long) sourceLength + (long) documentLength <= 65536L;
    }
}
