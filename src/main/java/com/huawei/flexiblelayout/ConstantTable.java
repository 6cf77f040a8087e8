/*
 * Builds a static list of identifier-to-value pairs once, at class load. Three spellings each of
 * true and false share one Boolean node, grid-width maps to a VariableNode, and the safe-area and
 * bar-height names map to ValueNodes holding their own names. The list is then sorted longest
 * identifier first and handed out by getEntries.
 */
package com.huawei.flexiblelayout;

import android.util.Pair;

import androidx.annotation.NonNull;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The constant table includes Boolean values and predefined environment variable nodes to be replaced.
 */
public class ConstantTable {
    private static final List<Pair<String, ExpressionValue>> entries = new ArrayList<>();

    static {
        ValueNode trueNode = new ValueNode(Boolean.TRUE);
        register("true", trueNode);
        register("TRUE", trueNode);
        register("True", trueNode);
        ValueNode falseNode = new ValueNode(Boolean.FALSE);
        register("false", falseNode);
        register("FALSE", falseNode);
        register("False", falseNode);
        register("grid-width", new VariableNode("grid-width"));
        register("safe-area-inset-left", new ValueNode("safe-area-inset-left"));
        register("safe-area-inset-right", new ValueNode("safe-area-inset-right"));
        register("safe-area-inset-top", new ValueNode("safe-area-inset-top"));
        register("safe-area-inset-bottom", new ValueNode("safe-area-inset-bottom"));
        register("status-bar-height", new ValueNode("status-bar-height"));
        register("navigation-bar-height", new ValueNode("navigation-bar-height"));
        // Sorting runs after every register call, so the list is fully ordered before any caller
        // can read it.
        sortByLengthDesc();
    }

    private static void sortByLengthDesc() {
        // Subtracting lengths puts longer keys first, e.g. navigation-bar-height (21) before
        // grid-width (10); Collections.sort is stable, so equal lengths keep registration order.
        Collections.sort(entries, (pair, pair1) -> pair1.first.length() - pair.first.length());
    }

    private static void register(@NonNull String identifier, @NonNull ExpressionValue value) {
        entries.add(new Pair<>(identifier, value));
    }

    /**
     * Returns the shared list itself rather than a copy.
     */
    public static List<Pair<String, ExpressionValue>> getEntries() {
        return entries;
    }
}
