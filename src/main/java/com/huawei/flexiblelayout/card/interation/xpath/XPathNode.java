package com.huawei.flexiblelayout.card.interation.xpath;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.huawei.flexiblelayout.TreeNode;

import java.util.List;

/**
 * Tree node used by XPath queries. It adds attribute lookup and a type name to the tree-node
 * operations.
 */
public interface XPathNode<T> extends TreeNode<T> {

    @NonNull
    @Override
    List<XPathNode<T>> getChildren();

    @Nullable
    @Override
    XPathNode<T> getParent();

    /**
     * Get node attribute with key
     *
     * @param key attribute key
     * @return attribute value
     */
    @Nullable
    Object getAttribute(@NonNull String key);

    /**
     * Get node type
     *
     * @return type
     */
    @NonNull
    String getType();
}
