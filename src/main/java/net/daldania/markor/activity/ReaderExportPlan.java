/*
 * Splits a rendered content strip into pages for a long-image export. Every page ends at a
 * caller-supplied boundary and adds the same footer height. create walks down from the top,
 * picking cuts first from preferred boundaries and then from safe ones. resizeRemaining replans
 * from one page onward under a new maximum height, keeping the earlier pages as they are.
 */
package net.daldania.markor.activity;


import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

final class ReaderExportPlan {
    final List<Page> pages;
    final int maxHeight;
    final boolean splitRequired;

    private ReaderExportPlan(List<Page> pages, int maxHeight, boolean splitRequired) {
        this.pages = Collections.unmodifiableList(pages);
        this.maxHeight = maxHeight;
        this.splitRequired = splitRequired;
    }

    /**
     * Takes the byte budget divided by 8, subtracts reserved rows times width, caps the result at
     * 8,000,000 pixels and divides it into rows. For example, width 1000, 10 reserved rows and
     * 40,000,000 bytes give 4,990,000 pixels, so 4,990 rows. Throws when not even one row fits.
     */
    static int maxHeight(int width, int reservedRows, long maximumPngBytes) {
        if (width <= 0 || reservedRows <= 0) {
            throw new IllegalArgumentException("dimensions");
        }
        long maxPixels = maximumPngBytes / 8L;
        long safePixels = Math.min(8000000L, maxPixels - (long) reservedRows * width);
        if (safePixels < width) {
            throw new IllegalArgumentException("memory");
        }
        return (int) Math.min(Integer.MAX_VALUE, safePixels / width);
    }

    static ReaderExportPlan create(int width, int contentHeight, int footerHeight, int maxHeight,
            boolean workbook, List<Integer> preferred, List<Integer> safe) {
        if (width <= 0 || contentHeight <= 0 || footerHeight < 0 || maxHeight <= footerHeight
                || (long) maxHeight * width > 8000000L) {
            throw new IllegalArgumentException("budget");
        }
        int pageBudget = maxHeight - footerHeight;
        boolean splitRequired = contentHeight > pageBudget;
        // Split pages also limit the painted span to four times the width. With width 500 and a
        // budget of 4000, cuts are searched up to start + 2000 first, then up to start + 4000.
        boolean split = workbook || splitRequired;
        preferred = sorted(preferred);
        safe = sorted(safe);
        List<Page> result = new ArrayList<>();
        int start = 0;
        while (start < contentHeight) {
            int pageEnd = (int) Math.min(contentHeight, start + (long) pageBudget);
            int paintEnd = split
                    ? (int) Math.min(pageEnd, start + Math.min(pageBudget, (long) width * 4L)) : pageEnd;
            // Cuts are tried in this order: the last preferred cut in (start, paintEnd], then the
            // first preferred cut from paintEnd up to pageEnd, then the same two steps for safe
            // cuts. If no cut is in range, the method throws instead of making an oversized page.
            int cut = contentHeight <= paintEnd ? contentHeight : lastBetween(preferred, start, paintEnd);
            if (cut <= start) cut = firstBetween(preferred, paintEnd, pageEnd);
            if (cut <= start) cut = lastBetween(safe, start, paintEnd);
            if (cut <= start) cut = firstBetween(safe, paintEnd, pageEnd);
            if (cut <= start) throw new IllegalArgumentException("boundary");
            result.add(new Page(width, start, cut, footerHeight));
            start = cut;
        }
        return new ReaderExportPlan(result, maxHeight, splitRequired);
    }

    /**
     * Shifts the boundaries after the affected page's start to zero-based offsets and plans the
     * rest in split mode. It then shifts those pages back and places them after the unchanged
     * earlier pages. splitRequired compares the full content height with the new budget.
     */
    ReaderExportPlan resizeRemaining(int affectedIndex, int newMaximumHeight,
            List<Integer> preferred, List<Integer> safe) {
        int remainingStart = pages.get(affectedIndex).start;
        int fixedEnd = pages.get(pages.size() - 1).end;
        List<Integer> suffixPreferred = new ArrayList<>();
        List<Integer> suffixSafe = new ArrayList<>();
        for (int value : preferred) if (value > remainingStart) suffixPreferred.add(value - remainingStart);
        for (int value : safe) if (value > remainingStart) suffixSafe.add(value - remainingStart);
        Page old = pages.get(affectedIndex);
        ReaderExportPlan suffix = create(old.width, fixedEnd - remainingStart, old.footer,
                newMaximumHeight, true, suffixPreferred, suffixSafe);
        List<Page> merged = new ArrayList<>(pages.subList(0, affectedIndex));
        for (Page page : suffix.pages) {
            merged.add(new Page(page.width, page.start + remainingStart,
                    page.end + remainingStart, page.footer));
        }
        return new ReaderExportPlan(merged, newMaximumHeight,
                fixedEnd > newMaximumHeight - old.footer);
    }

    private static List<Integer> sorted(List<Integer> values) {
        ArrayList<Integer> result = new ArrayList<>(values);
        Collections.sort(result);
        return result;
    }

    private static int lastBetween(List<Integer> values, int exclusiveStart, int inclusiveEnd) {
        int index = Collections.binarySearch(values, inclusiveEnd);
        // On a miss, -index - 2 is the insertion point minus one, which is the largest value below
        // inclusiveEnd. Both helpers rely on the lists that create has sorted.
        if (index < 0) index = -index - 2;
        return index >= 0 && values.get(index) > exclusiveStart ? values.get(index) : -1;
    }

    private static int firstBetween(List<Integer> values, int exclusiveStart, int inclusiveEnd) {
        int index = Collections.binarySearch(values, exclusiveStart);
        if (index < 0) index = -index - 1;
        return index < values.size() && values.get(index) <= inclusiveEnd ? values.get(index) : -1;
    }

    static final class Page {
        final int width, start, end, footer;

        Page(int width, int start, int end, int footer) {
            this.width = width;
            this.start = start;
            this.end = end;
            this.footer = footer;
        }

        int height() { return end - start + footer; }
    }
}
