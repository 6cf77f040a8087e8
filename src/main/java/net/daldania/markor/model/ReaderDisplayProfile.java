/*
 * Two display profiles, each with a lowercase suffix string; fromPageMode yields READING when
 * ReaderPageMode.isPaged accepts the mode and BROWSE otherwise.
 */
package net.daldania.markor.model;

import net.daldania.markor.activity.ReaderPageMode;

public enum ReaderDisplayProfile {
    BROWSE("browse"), READING("reading");

    private final String _preferenceSuffix;

    ReaderDisplayProfile(String preferenceSuffix) {
        _preferenceSuffix = preferenceSuffix;
    }

    public String getPreferenceSuffix() {
        return _preferenceSuffix;
    }

    public static ReaderDisplayProfile fromPageMode(String pageMode) {
        return ReaderPageMode.isPaged(pageMode) ? READING : BROWSE;
    }
}
