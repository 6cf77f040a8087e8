/*
 * Evaluates an XPath-style expression against the card tree and turns each selected card into an
 * Element. findAll wraps the anchor card in a CardDataXPathNode, runs an XPathQuery from it, and
 * keeps the results in the query's order. find returns the first of them, or null.
 */
package com.huawei.flexiblelayout.card.interation.element.finder;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.huawei.flexiblelayout.ElementFactory;
import com.huawei.flexiblelayout.card.interation.Element;
import com.huawei.flexiblelayout.card.interation.xpath.CardDataXPathNode;
import com.huawei.flexiblelayout.card.interation.xpath.XPathNode;
import com.huawei.flexiblelayout.card.interation.xpath.XPathQuery;
import com.huawei.flexiblelayout.data.FLCardData;
import com.huawei.flexiblelayout.log.Log;
import com.huawei.flexiblelayout.parser.expr.ExprException;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public class XPathFinder implements Finder {

    private static final String TAG = "XPathFinder";

    @NonNull
    private final String expression;

    public XPathFinder(@NonNull String expression) {
        this.expression = expression;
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
        List<Element<T>> elementList = new ArrayList<>();
        if (!(anchor.getData() instanceof FLCardData)) {
            Log.w(TAG, "only support find with type FLCardData");
            return elementList;
        }

        XPathNode<FLCardData> node = CardDataXPathNode.from((FLCardData) anchor.getData());

        Collection<XPathNode<FLCardData>> result;
        // The expression is parsed on every call; an ExprException from parsing or evaluation is
        // logged and yields an empty list instead of propagating.
        try {
            result = new XPathQuery(expression).select(node);
        } catch (ExprException e) {
            Log.e(TAG, "findAll failed, e = " + e.getMessage());
            return elementList;
        }

        for (XPathNode<FLCardData> item : result) {
            // Only card-backed nodes are kept; others, such as the detached parent placed above a
            // top-level card, carry no card data.
            if (!(item instanceof CardDataXPathNode)) {
                continue;
            }
            elementList.add(ElementFactory.getInstance().create(item.get()));
        }

        return elementList;
    }
}
