package com.huawei.bohr.api.env;

/**
 * A resolved name: how many scopes outward it lives (nest, 0 = the current one) and its slot there.
 */
public final class Location {
    private final int nest;
    private final int index;

    public Location(int nest, int index) {
        this.nest = nest;
        this.index = index;
    }

    public int nest() {
        return nest;
    }

    public int index() {
        return index;
    }
}
