/*
 * Converts between a position inside one chapter and a fraction of the whole book, weighting each
 * chapter by its weight field with a minimum of 1. fraction adds the weights before the chapter
 * plus the read part of it, and locate walks the weights back down to find the chapter and the
 * position inside it.
 */
package net.daldania.markor.activity;

import java.util.List;

abstract class BookProgress {
    /**
     * Example: weights 2, 0 and 3 count as 2, 1 and 3, total 6; halfway through the third gives (2
     * + 1 + 1.5) / 6 = 0.75. An unknown id returns 0.
     */
    static float fraction(List<BookChapter> chapters, String chapterId, float fraction) {
        double total = 0, before = 0, current = 0;
        boolean found = false;
        for (BookChapter chapter : chapters) {
            final double weight = Math.max(1, chapter.weight);
            total += weight;
            if (chapter.id.equals(chapterId)) {
                current = weight * clamp(fraction);
                found = true;
            } else if (!found) {
                before += weight;
            }
        }
        return found ? (float) ((before + current) / total) : 0;
    }

    /**
     * With those weights, 0.75 gives value 4.5: subtract 2 and 1, leaving 1.5 < 3, so the third
     * chapter at 0.5. A value exactly on a boundary goes to the later chapter, and the last
     * chapter absorbs anything left over.
     */
    static Position locate(List<BookChapter> chapters, float globalFraction) {
        if (chapters.isEmpty()) {
            return null;
        }
        double total = 0;
        for (BookChapter chapter : chapters) total += Math.max(1, chapter.weight);
        double value = clamp(globalFraction) * total;
        for (int index = 0; index < chapters.size(); index++) {
            final BookChapter chapter = chapters.get(index);
            final double weight = Math.max(1, chapter.weight);
            if (value < weight || index == chapters.size() - 1) {
                return new Position(chapter, clamp((float) (value / weight)), index);
            }
            value -= weight;
        }
        throw new IllegalStateException();
    }

    /**
     * NaN maps to 0; other values are limited to the range 0 to 1.
     */
    private static float clamp(float value) {
        if (Float.isNaN(value)) {
            return 0;
        }
        return Math.max(0, Math.min(1, value));
    }

    static final class Position {
        final BookChapter chapter;
        final float fraction;
        final int index;

        Position(BookChapter chapter, float fraction, int index) {
            this.chapter = chapter;
            this.fraction = fraction;
            this.index = index;
        }
    }
}
