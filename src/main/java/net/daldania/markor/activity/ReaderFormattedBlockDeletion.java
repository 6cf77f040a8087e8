/*
 * Takes the source ranges of blocks and a block id, and computes the source span to remove plus
 * the id to focus afterward. Blocks are sorted by start. A sole block removes the whole source,
 * the first block removes up to the next block's start, and the last removes from the previous
 * block's end. A middle block removes from the previous block's end to its own end. All offsets
 * are clamped to the source length.
 */
package net.daldania.markor.activity;

import java.util.Comparator;

import java.util.ArrayList;
import java.util.List;

/**
 * Calculates the editable-source range to delete for one formatted block.
 */
abstract class ReaderFormattedBlockDeletion {
    static final class BlockRange {
        final String id;
        final int start;
        final int end;
        final boolean editable;

        BlockRange(String id, int start, int end, boolean editable) {
            this.id = id;
            this.start = start;
            this.end = end;
            this.editable = editable;
        }
    }

    static final class DeleteRange {
        final int start;
        final int end;
        final String focusId;

        DeleteRange(int start, int end, String focusId) {
            this.start = start;
            this.end = end;
            this.focusId = focusId;
        }
    }

    /**
     * Returns null for an unknown id, a non-editable block, or an empty or null source. With
     * duplicate ids, the first one in start order wins. For example, ranges a[0,10), b[10,25) and
     * c[25,40) with target b give a delete span of [10,25) and focus c.
     */
    static DeleteRange calculate(String source, List<BlockRange> ranges, String blockId) {
        int length = source == null ? 0 : source.length();
        List<BlockRange> ordered = new ArrayList<>(ranges);
        ordered.sort(Comparator.comparingInt((BlockRange range) -> range.start));
        int target = -1;
        for (int index = 0; index < ordered.size(); index += 1) {
            if (ordered.get(index).id.equals(blockId)) {
                target = index;
                break;
            }
        }
        if (target < 0 || !ordered.get(target).editable || length == 0) {
            return null;
        }
        if (ordered.size() == 1) {
            return new DeleteRange(0, length, null);
        }
        if (target == 0) {
            return new DeleteRange(0, clamp(ordered.get(1).start, length),
                    nextEditable(ordered, 1, 1));
        }
        if (target == ordered.size() - 1) {
            return new DeleteRange(clamp(ordered.get(target - 1).end, length), length,
                    nextEditable(ordered, target - 1, -1));
        }
        return new DeleteRange(clamp(ordered.get(target - 1).end, length),
                clamp(ordered.get(target).end, length),
                nextEditable(ordered, target + 1, 1));
    }

    /**
     * Walks from start in the given direction to find an editable block. If none is found, it
     * falls back to the first editable block in start order, or returns null when there is none.
     */
    private static String nextEditable(List<BlockRange> ranges, int start, int direction) {
        int index = start;
        while (index >= 0 && index < ranges.size()) {
            if (ranges.get(index).editable) {
                return ranges.get(index).id;
            }
            index += direction;
        }
        for (BlockRange range : ranges) {
            if (range.editable) {
                return range.id;
            }
        }
        return null;
    }

    private static int clamp(int value, int length) {
        return Math.max(0, Math.min(length, value));
    }
}
