/*
 * Helpers for the reader's bookmark list. findCurrentBookmark picks the first bookmark that
 * matches the current location, sortByDocumentPosition orders bookmarks by progress, and
 * shouldShowFilledPullIcon compares two expansion states.
 */
package net.daldania.markor.activity;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

abstract class ReaderBookmarkPolicy {
    private static final float SELECTION_WINDOW_SECTIONS = .55f;

    static int findCurrentBookmark(
            final List<ReaderBookmark> bookmarks,
            final ReaderLocation currentLocation,
            final int documentLocationCount
    ) {
        if (bookmarks == null || currentLocation == null) return -1;
        // Scales the progress tolerance to about 0.55 of the gap between neighbouring locations.
        // With 12 locations it is .55 / 11 = .05. With one location or none, it is fixed at .03.
        final float selectionWindow = documentLocationCount > 1 ?
                SELECTION_WINDOW_SECTIONS / (documentLocationCount - 1f) :
                .03f;
        // Bookmarks are checked in list order and the first match wins, so list order decides
        // between bookmarks that are close together.
        for (int i = 0; i < bookmarks.size(); i++) {
            final ReaderLocation bookmarkLocation = bookmarks.get(i).location;
            // Only bookmarks in the same chapter can match.
            if (!currentLocation.chapterId.equals(bookmarkLocation.chapterId)) continue;
            // An exact text match with the same occurrence index selects the bookmark whatever the
            // progress difference.
            if (!currentLocation.text.isEmpty() &&
                    currentLocation.text.equals(bookmarkLocation.text) &&
                    currentLocation.occurrence == bookmarkLocation.occurrence)
                return i;
            if (!currentLocation.heading.isEmpty() &&
                    currentLocation.heading.equals(bookmarkLocation.heading) &&
                    Math.abs(currentLocation.progress - bookmarkLocation.progress) <= selectionWindow)
                return i;
            // Otherwise a bookmark matches when its progress is within the window.
            if (Math.abs(currentLocation.progress - bookmarkLocation.progress) <= selectionWindow)
                return i;
        }
        return -1;
    }

    /**
     * Sorts the list in place by progress. Collections.sort is stable, so bookmarks with equal
     * progress keep their relative order.
     */
    static void sortByDocumentPosition(final List<ReaderBookmark> bookmarks) {
        if (bookmarks != null)
            Collections.sort(
                    bookmarks,
                    Comparator.comparingDouble(bookmark -> bookmark.location.progress)
            );
    }

    static boolean shouldShowFilledPullIcon(
            final boolean pulledContentIsExpanded,
            final boolean targetIsExpanded
    ) {
        // The filled icon shows exactly when the pulled content's state differs from the target
        // state.
        return pulledContentIsExpanded != targetIsExpanded;
    }
}
