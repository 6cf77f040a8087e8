/*
 * Top controls stack when the available width is less than the title minimum plus utility plus
 * action widths; an exact fit stays on one row.
 */
package net.daldania.markor.activity;

public final class BrowserTopControlsLayoutPolicy {
    public static boolean shouldStack(int availableWidth, int titleMinWidth, int utilityWidth, int actionWidth) {
        return availableWidth < titleMinWidth + utilityWidth + actionWidth;
    }
}
