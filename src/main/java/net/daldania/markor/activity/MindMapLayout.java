/*
 * Gives each MindMap layout a lowercase string id. normalize finds a layout by exact,
 * case-sensitive id and falls back to BILATERAL for null or unknown ids.
 */
package net.daldania.markor.activity;

/** Stable identifiers for the layouts offered by MindMap. */
public enum MindMapLayout {
    BILATERAL("bilateral"),
    RIGHT("right"),
    DOWN("down");

    private final String _id;

    MindMapLayout(final String id) {
        _id = id;
    }

    public String getId() {
        return _id;
    }

    public static MindMapLayout normalize(final String id) {
        for (final MindMapLayout layout : values()) {
            if (layout._id.equals(id)) {
                return layout;
            }
        }
        return BILATERAL;
    }
}
