/*
 * Walks the card data tree, optionally staying inside one data group: children returns an iterator
 * over a node's child cards, and getParent returns the parent card. With crossGroup false, both
 * compare the data group that FLDataSource.findDataGroup reports for each card. A parent in
 * another group then reads as no parent, and child iteration ends at the first child outside the
 * node's group.
 */
package com.huawei.flexiblelayout.card.interation.element.finder;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.huawei.flexiblelayout.data.FLCardData;
import com.huawei.flexiblelayout.data.FLDataGroup;
import com.huawei.flexiblelayout.data.FLDataSource;
import com.huawei.flexiblelayout.data.FLNodeData;

import java.util.Collections;
import java.util.Iterator;
import java.util.NoSuchElementException;

public class CardDataHelper {

    private static final String TAG = "CardDataHelper";

    @NonNull
    public static Iterator<FLCardData> children(@NonNull FLCardData data, boolean crossGroup) {
        // Only node data has children, so any other card yields an empty iterator.
        if (!(data instanceof FLNodeData)) {
            return Collections.emptyIterator();
        }
        return new CardDataIterator((FLNodeData) data, crossGroup);
    }

    @Nullable
    public static FLCardData getParent(@NonNull FLCardData data, boolean crossGroup) {
        FLCardData parent = data.getParent();
        if (crossGroup) {
            return parent;
        }
        // Two group lookups decide the result; if the groups differ, the parent is hidden just as
        // if the card were a root.
        if (parent == null || !isSameDataGroup(data, parent)) {
            return null;
        }

        return parent;
    }

    private static boolean isSameDataGroup(@NonNull FLCardData data, @NonNull FLCardData parent) {
        FLDataGroup group = FLDataSource.findDataGroup(data);
        FLDataGroup parentGroup = FLDataSource.findDataGroup(parent);
        return group == parentGroup;
    }

    private static class CardDataIterator implements Iterator<FLCardData> {

        @NonNull
        private final FLNodeData node;
        private final boolean crossGroup;
        /**
         * The child count is read once at construction, so children added after the iterator is
         * created are not iterated.
         */
        private final int size;
        private final FLDataGroup dataGroup;
        private int index = 0;
        private int lastIndex = -1;
        private boolean flag = false;

        CardDataIterator(@NonNull FLNodeData node, boolean crossGroup) {
            this.node = node;
            this.crossGroup = crossGroup;
            this.size = node.getSize();
            this.dataGroup = FLDataSource.findDataGroup(node);
        }

        /**
         * hasNext caches its answer per index: lastIndex records the index last checked and flag
         * its result. Repeated hasNext calls, or the one inside next, therefore do not look up the
         * group again until index moves.
         */
        @Override
        public boolean hasNext() {
            int lastIndex = this.lastIndex;
            int index = this.index;
            if (lastIndex == index) {
                return flag;
            }

            this.lastIndex = index;
            if (index >= size) {
                flag = false;
                return false;
            }

            if (crossGroup) {
                flag = true;
                return true;
            }

            // Without crossGroup, a child from another group returns false and so ends the
            // iteration; later children of this node's own group are not reached.
            FLCardData child = node.getChild(index);
            flag = dataGroup == FLDataSource.findDataGroup(child);
            return flag;
        }

        @Override
        public FLCardData next() {
            if (!hasNext()) {
                throw new NoSuchElementException("CardDataHelper illegal call of next");
            }

            return node.getChild(index++);
        }
    }
}
