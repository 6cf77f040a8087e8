/*
 * Derives spacing, widths and item counts for the home dashboard and the cover grid from the
 * window size, and narrow windows fall back to fixed rows of three.
 */
package net.daldania.markor.activity;

final class WorkspaceLayout {
    final int margin;
    final int contentWidth;
    final int statsWidth;
    final int homeWidth;
    final int homeCount;
    final int columns;
    final int coverWidth;
    final int gap;
    final int coverGap;
    final boolean wide;
    final boolean shortWindow;

    WorkspaceLayout(int screenWidth, int screenHeight, boolean homeDashboard) {
        wide = homeDashboard && screenWidth >= 600;
        shortWindow = wide && screenHeight < 480;
        margin = wide ? (shortWindow ? 16 : 24) : 20;
        gap = shortWindow ? 16 : 24;
        coverGap = shortWindow ? 12 : 20;
        contentWidth = Math.max(1, Math.min(1440, screenWidth - margin * 2));
        statsWidth = shortWindow ? 180 : Math.min(280, Math.max(200, Math.round(contentWidth * 0.24f)));
        homeWidth = Math.max(1, contentWidth - statsWidth - gap);
        homeCount = wide ? Math.min(6, capacity(homeWidth, shortWindow ? 12 : 16)) : 3;
        columns = wide ? capacity(contentWidth, coverGap) : 3;
        coverWidth = wide ? size(contentWidth, columns, coverGap) : 0;
    }

    private int capacity(int width, int spacing) {
        // Counts how many items of the minimum width fit with spacing between them, at least one;
        // for example, width 752 with gap 20 gives 772 / 160 = 4.
        return Math.max(1, (width + spacing) / ((shortWindow ? 104 : 140) + spacing));
    }

    int size(int width, int count, int spacing) {
        // Gives each item an equal share of the width after the gaps, capped at 112 or 160; for
        // example, (752 - 3 * 20) / 4 = 173 is capped to 160.
        return Math.max(1, Math.min(shortWindow ? 112 : 160, (width - (count - 1) * spacing) / count));
    }

    int homeCoverWidth() {
        return size(homeWidth, homeCount, shortWindow ? 12 : 16);
    }
}
