/*
 * Supplies the string resources for the table-of-contents dialog and sizes that dialog at 90% of
 * the display width.
 */
package net.daldania.markor.activity;

import androidx.annotation.StringRes;

import net.daldania.markor.R;

abstract class ReaderMenuConfig {
    @StringRes
    static int getTocCloseActionTitleRes() {
        return R.string.close;
    }

    @StringRes
    static int getTocEmptyMessageRes() {
        return R.string.reader_toc_empty;
    }

    static int calculateTocDialogWidth(final int displayWidth) {
        // For example, 1080 px gives 972 px; a negative result is raised to 0.
        return Math.max(0, (int) (displayWidth * 0.9f));
    }
}
