/*
 * Adapts card data to the XPathNode interface that XPathQuery navigates. Each card gets one
 * wrapper, cached on the card by tag, unless the card supplies its own through
 * CardDataXPathNodeProvider. Children and parent come from CardDataHelper across data groups, and
 * a card with no parent reports a detached node above it. The only attribute exposed is id.
 */
package com.huawei.flexiblelayout.card.interation.xpath;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.huawei.flexiblelayout.card.interation.element.finder.CardDataHelper;
import com.huawei.flexiblelayout.data.FLCardData;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class CardDataXPathNode implements XPathNode<FLCardData> {

    private static final String TAG = "CardDataXPathNode";

    @NonNull
    private final FLCardData data;

    @NonNull
    public static CardDataXPathNode from(@NonNull FLCardData data) {
        Object node = data.getTag(TAG);
        if (node instanceof CardDataXPathNode) {
            return (CardDataXPathNode) node;
        }

        // Provider-created nodes are cached only if their construction sets the tag, as this
        // class's constructor does.
        if (data instanceof CardDataXPathNodeProvider) {
            return ((CardDataXPathNodeProvider) data).createXPathNode();
        }

        return new CardDataXPathNode(data);
    }

    protected CardDataXPathNode(@NonNull FLCardData data) {
        this.data = data;
        data.setTag(TAG, this);
    }

    @NonNull
    @Override
    public FLCardData get() {
        return data;
    }

    @NonNull
    @Override
    public List<XPathNode<FLCardData>> getChildren() {
        List<XPathNode<FLCardData>> children = new ArrayList<>();

        Iterator<FLCardData> iterator = CardDataHelper.children(data, true);
        while (iterator.hasNext()) {
            children.add(from(iterator.next()));

        }
        return children;
    }

    @Nullable
    @Override
    public XPathNode<FLCardData> getParent() {
        FLCardData parent = CardDataHelper.getParent(data, true);
        if (parent == null) {
            // A parentless card gets a detached parent whose only child is this node, and the same
            // detached node is returned on every call.
            return DetachedXPathNode.of(this);
        }
        return from(parent);
    }

    @Nullable
    @Override
    public Object getAttribute(@NonNull String key) {
        if ("id".equals(key)) {
            return data.getId();
        }
        return null;
    }

    @NonNull
    @Override
    public String getType() {
        return data.getType();
    }
}
