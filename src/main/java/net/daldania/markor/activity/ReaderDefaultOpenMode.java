/*
 * Maps the stored open-mode preference to the page mode a document opens in, either "paged" or
 * "scroll". Any unknown or null preference is treated as browse.
 */
package net.daldania.markor.activity;

public final class ReaderDefaultOpenMode {
    public static final String BROWSE = "browse";
    public static final String READING = "reading";
    public static final String REMEMBER_LAST = "remember_last";

    public static String normalize(final String openMode) {
        // null or unrecognised values become BROWSE.
        return READING.equals(openMode) || REMEMBER_LAST.equals(openMode) ? openMode : BROWSE;
    }

    public static String resolvePageMode(
            final String openMode,
            final String lastPageMode
    ) {
        switch (normalize(openMode)) {
            case READING:
                return "paged";
            case REMEMBER_LAST:
                // Remember-last leaves the stored page mode to ReaderPageMode.normalize.
                return ReaderPageMode.normalize(lastPageMode);
            case BROWSE:
            default:
                return "scroll";
        }
    }

    public static String resolvePageMode(
            final String openMode,
            final String pageMode,
            final String lastPageMode,
            final boolean forceScroll
    ) {
        // The order of precedence is a forced scroll first, then an explicit valid pageMode, then
        // the open-mode preference.
        if (forceScroll) return "scroll";
        if ("paged".equals(pageMode) || "scroll".equals(pageMode))
            return pageMode;
        return resolvePageMode(openMode, lastPageMode);
    }
}
