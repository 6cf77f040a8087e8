/*
 * Serves as a synthetic parent above a top-level XPath node: it has no data, no attributes and no
 * parent, its type is "null", and its single child is the node it was made for. Instances are
 * cached per node, so repeated lookups return the same object.
 */
package com.huawei.flexiblelayout.card.interation.xpath;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.lang.ref.WeakReference;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

class DetachedXPathNode<T> implements XPathNode<T> {

    /**
     * Keys are held weakly, and each value refers back to its key only through a WeakReference, so
     * an entry does not keep its node alive.
     */
    private static final Map<XPathNode<?>, DetachedXPathNode<?>> CACHE = new WeakHashMap<>();

    @NonNull
    private final WeakReference<XPathNode<T>> nodeRef;

    @NonNull
    static <T> DetachedXPathNode<T> of(@NonNull XPathNode<T> node) {
        DetachedXPathNode<T> xPathNode = (DetachedXPathNode<T>) CACHE.get(node);
        if (xPathNode == null) {
            xPathNode = new DetachedXPathNode<>(node);
            CACHE.put(node, xPathNode);
        }
        return xPathNode;
    }

    private DetachedXPathNode(@NonNull XPathNode<T> node) {
        this.nodeRef = new WeakReference<>(node);
    }

    @NonNull
    @Override
    public T get() {
        return null;
    }

    @Nullable
    @Override
    public Object getAttribute(@NonNull String key) {
        return null;
    }

    @NonNull
    @Override
    public List<XPathNode<T>> getChildren() {
        // If the wrapped node has been collected, the list holds a single null.
        return Collections.singletonList(nodeRef.get());
    }

    @Nullable
    @Override
    public XPathNode<T> getParent() {
        return null;
    }

    @NonNull
    @Override
    public String getType() {
        return "null";
    }
}
