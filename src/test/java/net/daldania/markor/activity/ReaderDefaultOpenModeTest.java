/*
 * Checks how ReaderDefaultOpenMode.resolvePageMode picks "scroll" or "paged" from a stored open
 * mode and page modes, and that the settings picker has a title for each stored mode.
 */
package net.daldania.markor.activity;

import static org.junit.Assert.assertEquals;

import org.robolectric.RuntimeEnvironment;

import android.content.Context;

import net.daldania.markor.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class ReaderDefaultOpenModeTest {
    @Test
    public void openModeChoosesThePageModeTheReaderStartsIn() {
        // "browse" and "reading" fix the mode whatever the second argument is, while
        // "remember_last" takes the second argument as the result.
        assertEquals("scroll", ReaderDefaultOpenMode.resolvePageMode("browse", "paged"));
        assertEquals("paged", ReaderDefaultOpenMode.resolvePageMode("reading", "scroll"));
        assertEquals("paged", ReaderDefaultOpenMode.resolvePageMode("remember_last", "paged"));
        // An unknown stored mode falls back to browsing.
        assertEquals("scroll", ReaderDefaultOpenMode.resolvePageMode("bogus", "paged"));
        // A forced scroll wins over an explicit page mode, which wins over the open mode.
        assertEquals("scroll", ReaderDefaultOpenMode.resolvePageMode("reading", "paged", "paged", true));
        // Here "browse" alone would give "scroll" and the third argument is "scroll", so the
        // result "paged" can only come from the second argument.
        assertEquals("paged", ReaderDefaultOpenMode.resolvePageMode("browse", "paged", "scroll", false));
    }

    @Test
    public void settingsPickerOffersOneTitlePerStoredMode() {
        Context context = RuntimeEnvironment.getApplication();
        CharSequence[] titles = context.getResources().getTextArray(R.array.reader_default_open_mode_titles);
        // Three titles, one each for "browse", "reading" and "remember_last".
        assertEquals(3, titles.length);
    }
}
