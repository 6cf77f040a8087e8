/*
 * Maps any stored layout mode to one of two values: only the exact string "paged" stays paged, and
 * everything else, including null, becomes scroll.
 */
package net.daldania.markor.activity;

/** Normalizes the reader layout mode value. */
public final class ReaderPageMode {
    public static final String SCROLL = "scroll";
    public static final String PAGED = "paged";

    public static String normalize(String value) {
        return PAGED.equals(value) ? PAGED : SCROLL;
    }

    public static boolean isPaged(String value) {
        return PAGED.equals(normalize(value));
    }
}
