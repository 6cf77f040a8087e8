/*
 * Collects the cards whose id equals a target id among the nodes that an axis reaches from the
 * anchor card. findAll picks the axis by name from a shared static table, or uses the root axis
 * when no name is given. It wraps the anchor's card data in a cached CardDataTreeNode and lets the
 * axis feed each node to a visitor that compares ids and builds an Element through ElementFactory.
 * find returns the first match in visit order, and tree navigation here always crosses data
 * groups.
 */
package com.huawei.flexiblelayout.card.interation.element.finder;

import android.text.TextUtils;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.huawei.flexiblelayout.ElementFactory;
import com.huawei.flexiblelayout.Axis;
import com.huawei.flexiblelayout.TreeNode;
import com.huawei.flexiblelayout.card.interation.Element;
import com.huawei.flexiblelayout.data.FLCardData;
import com.huawei.flexiblelayout.log.Log;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Finds elements with the given id along a named axis of the card data tree.
 */
public class IdFinder implements Finder {

    private static final String TAG = "IdFinder";

    /**
     * Keys are the accepted axis names; any other non-empty name is logged and gives an empty
     * list.
     */
    private static final Map<String, Axis> axes = new HashMap<>();

    static {
        axes.put("ancestor", new AncestorAxis(false));
        axes.put("ancestor-or-self", new AncestorAxis(true));
        axes.put("descendant", new DescendantAxis(false));
        axes.put("descendant-or-self", new DescendantAxis(true));
        axes.put("sibling", new SiblingAxis(false));
        axes.put("sibling-or-self", new SiblingAxis(true));
        axes.put("any", new RootAxis());
    }

    @NonNull
    private final String targetId;
    @Nullable
    private final String axisName;

    public IdFinder(@NonNull String targetId, @Nullable String axisName) {
        this.targetId = targetId;
        this.axisName = axisName;
    }

    @Nullable
    @Override
    public <T> Element<T> find(@NonNull Element<T> anchor) {
        List<Element<T>> elements = findAll(anchor);
        if (elements.isEmpty()) {
            return null;
        }

        return elements.get(0);
    }

    @NonNull
    @Override
    public <T> List<Element<T>> findAll(@NonNull Element<T> anchor) {
        final Axis axis;
        // Both null and empty axis names select the whole tree from its root.
        if (TextUtils.isEmpty(axisName)) {
            axis = new RootAxis();
        } else {
            axis = axes.get(axisName);
        }

        if (axis == null) {
            Log.e(TAG, "unsupported param: " + axisName);
            return Collections.emptyList();
        }

        final List<Element<T>> elementList = new ArrayList<>();
        if (!(anchor.getData() instanceof FLCardData)) {
            Log.w(TAG, "only support find with type FLCardData");
            return elementList;
        }

        axis.visit(CardDataTreeNode.from((FLCardData) anchor.getData()), node -> {
            if (TextUtils.equals(node.get().getId(), targetId)) {
                elementList.add(ElementFactory.getInstance().create(node.get()));
            }
        });

        return elementList;
    }

    private static class CardDataTreeNode implements TreeNode<FLCardData> {

        private static final String TREE_NODE_TAG = "CardDataTreeNode";

        @NonNull
        protected final FLCardData data;

        @NonNull
        public static CardDataTreeNode from(@NonNull FLCardData data) {
            // Caching the wrapper on the card under a tag makes from return the same object for
            // the same card, which the identity checks in SiblingAxis and DescendantAxis depend
            // on.
            Object node = data.getTag(TREE_NODE_TAG);
            if (node instanceof CardDataTreeNode) {
                return (CardDataTreeNode) node;
            }

            return new CardDataTreeNode(data);
        }

        protected CardDataTreeNode(@NonNull FLCardData data) {
            this.data = data;
            // Registering in the constructor means any newly built wrapper replaces the one cached
            // for its card.
            data.setTag(TREE_NODE_TAG, this);
        }

        @NonNull
        @Override
        public List<TreeNode<FLCardData>> getChildren() {
            List<TreeNode<FLCardData>> children = new ArrayList<>();

            // Passing crossGroup true lists children from every data group, so traversal is not
            // cut off at group borders.
            Iterator<FLCardData> iterator = CardDataHelper.children(data, true);
            while (iterator.hasNext()) {
                children.add(from(iterator.next()));
            }
            return children;
        }

        @Nullable
        @Override
        public TreeNode<FLCardData> getParent() {
            FLCardData parent = CardDataHelper.getParent(data, true);
            return parent != null ? from(parent) : null;
        }

        @NonNull
        @Override
        public FLCardData get() {
            return data;
        }
    }

    private static class RootAxis extends Axis {
        @Override
        public <E extends TreeNode<?>> void visit(@NonNull E node, @NonNull NodeVisitor<E> visitor) {
            // Climbs parent links to the top, then hands the root to the base Axis traversal, so
            // the result does not depend on where the anchor sits in the tree.
            TreeNode<?> root = node;
            while (root.getParent() != null) {
                root = root.getParent();
            }
            super.visit((E) root, visitor);
        }
    }

    private static class SiblingAxis extends Axis {
        private final boolean includeSelf;

        SiblingAxis(boolean includeSelf) {
            this.includeSelf = includeSelf;
        }

        @Override
        public <E extends TreeNode<?>> void visit(@NonNull E node, @NonNull NodeVisitor<E> visitor) {
            // For a node with no parent, only the node itself can be visited, and only when
            // includeSelf is set.
            if (includeSelf) {
                visitor.visit(node);
            }
            TreeNode<?> parent = node.getParent();
            if (parent == null) {
                return;
            }
            for (TreeNode<?> child : parent.getChildren()) {
                // Identity comparison works because CardDataTreeNode.from returns the cached
                // wrapper for each card.
                if (child != node) {
                    visitor.visit((E) child);
                }
            }
        }
    }

    private static class DescendantAxis extends Axis {
        private final boolean includeSelf;

        DescendantAxis(boolean includeSelf) {
            this.includeSelf = includeSelf;
        }

        @Override
        public <E extends TreeNode<?>> void visit(@NonNull E node, @NonNull NodeVisitor<E> visitor) {
            if (includeSelf) {
                super.visit(node, visitor);
            } else {
                // Runs the base traversal from the node with a wrapping visitor that skips the
                // starting node itself.
                super.visit(node, n -> {
                    if (n != node) {
                        visitor.visit(n);
                    }
                });
            }
        }
    }

    private static class AncestorAxis extends Axis {
        private final boolean includeSelf;

        AncestorAxis(boolean includeSelf) {
            this.includeSelf = includeSelf;
        }

        @Override
        public <E extends TreeNode<?>> void visit(@NonNull E node, @NonNull NodeVisitor<E> visitor) {
            if (includeSelf) {
                visitor.visit(node);
            }
            // Visits parents nearest first, up to the root. For example, for card C under B under
            // A, the order is C (only with includeSelf), then B, then A.
            TreeNode<?> current = node;
            while (current.getParent() != null) {
                current = current.getParent();
                visitor.visit((E) current);
            }
        }
    }
}
