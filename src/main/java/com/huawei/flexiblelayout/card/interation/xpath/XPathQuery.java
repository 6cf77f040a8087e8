/*
 * Evaluates a parsed XPath expression as a pipeline of steps over node sets: selection starts from
 * a set holding the root, and each step maps the current set to the next.
 */
package com.huawei.flexiblelayout.card.interation.xpath;

import androidx.annotation.NonNull;

import com.huawei.flexiblelayout.parser.expr.ExprException;

import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;

public class XPathQuery {

    @NonNull
    private final XPathParser parser;

    public XPathQuery(@NonNull String expression) {
        this.parser = new XPathParser(expression);
    }

    @NonNull
    public <T> Collection<XPathNode<T>> select(@NonNull XPathNode<T> root) throws ExprException {
        // LinkedHashSet keeps nodes in first-reached order and drops any node reached twice.
        LinkedHashSet<XPathNode<T>> result = new LinkedHashSet<>();
        result.add(root);

        // Parsing happens on each select call, so a malformed expression throws ExprException
        // here.
        List<XPathStep> stepList = parser.parse();
        for (XPathStep step : stepList) {
            // Once a step selects nothing, the remaining steps are skipped and an empty set is
            // returned.
            if (result.isEmpty()) {
                return Collections.emptySet();
            }

            result = step.apply(result);
        }

        return result;
    }

    public interface XPathPredicate {
        @NonNull
        <T> LinkedHashSet<XPathNode<T>> apply(@NonNull LinkedHashSet<XPathNode<T>> input);
    }

    public interface XPathStep {
        @NonNull
        <T> LinkedHashSet<XPathNode<T>> apply(@NonNull LinkedHashSet<XPathNode<T>> input);
    }
}
