/*
 * Wraps another DataKeys and returns an empty string wherever it would return a null key name, so
 * code looking up JSON keys through it never gets null. It also holds StyleKeys, a set of style
 * attribute name constants.
 */
package com.huawei.flexiblelayout.parser.impl;

import com.huawei.flexiblelayout.parser.DataKeys;

public final class NonNullDataKeys extends DataKeys {

    private final DataKeys delegate;

    public NonNullDataKeys(DataKeys delegate) {
        this.delegate = delegate;
    }

    @Override
    public String children() {
        return nullToEmpty(delegate.children());
    }

    @Override
    public String data() {
        return nullToEmpty(delegate.data());
    }

    @Override
    public String groupId() {
        return nullToEmpty(delegate.groupId());
    }

    @Override
    public String link() {
        return nullToEmpty(delegate.link());
    }

    @Override
    public String style() {
        return nullToEmpty(delegate.style());
    }

    @Override
    public String type() {
        return nullToEmpty(delegate.type());
    }

    @Override
    public String uri() {
        return nullToEmpty(delegate.uri());
    }

    /**
     * Non-null names pass through unchanged; only null becomes "".
     */
    private String nullToEmpty(String src) {
        return src == null ? "" : src;
    }

    public interface StyleKeys {
        String FLEX = "flex";
        String ALIGN = "align";
        String SPACING = "spacing";
        String MODE = "mode";
        String MAX_LINE = "maxLine";
    }
}
