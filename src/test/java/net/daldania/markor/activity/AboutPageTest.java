/*
 * Tests two parts of the about screen. The first is the logo tap counter, which reports true once
 * five taps fall within 2000 ms and then starts over. The second is the URL policy that decides
 * which pages and resources the bundled about pages may load.
 */
package net.daldania.markor.activity;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import net.daldania.markor.about.LocalHtmlNavigationPolicy;

import org.junit.Test;

public class AboutPageTest {
    @Test
    public void fiveLogoTapsWithinTwoSecondsOpenTheDebugScreenOnce() {
        AboutLogoTapCounter counter = new AboutLogoTapCounter(5, 2000L);
        for (long time = 0; time < 400; time += 100) assertFalse(counter.recordTap(time));
        assertTrue(counter.recordTap(400));
        // The count starts anew after a success.
        assertFalse(counter.recordTap(500));
    }

    @Test
    public void slowTapsAndABackwardClockDoNotCount() {
        // Trace: at 3100 the tap at 1000 is 2100 ms old and drops out, leaving four; at 3200 the
        // taps 2500, 2600, 2700, 3100 and 3200 make five.
        AboutLogoTapCounter counter = new AboutLogoTapCounter(5, 2000L);
        // A tap more than two seconds old no longer counts towards the five.
        for (long time : new long[]{0, 1000, 2500, 2600, 2700, 3100}) assertFalse(counter.recordTap(time));
        assertTrue(counter.recordTap(3200));
        // After the success the count is empty, so four fresh taps report false.
        for (long time = 10_000; time < 10_400; time += 100) assertFalse(counter.recordTap(time));
        // The clock went back: the earlier taps are forgotten.
        assertFalse(counter.recordTap(5_000));
        // From 5000 onward only the taps after the jump back count, so the fifth lands at 5400.
        for (long time = 5_100; time < 5_400; time += 100) assertFalse(counter.recordTap(time));
        assertTrue(counter.recordTap(5_400));
    }

    @Test
    public void onlyTheBundledAboutPagesAndTheirFilesLoad() {
        // Only HTML pages under this root count as documents, with or without a fragment or query;
        // a stylesheet there is a resource, not a document.
        String root = "file:///android_asset/about/";
        assertTrue(LocalHtmlNavigationPolicy.isAllowedDocument(root + "licenses.html#mit"));
        assertTrue(LocalHtmlNavigationPolicy.isAllowedDocument(root + "about.html?x=1"));
        assertFalse(LocalHtmlNavigationPolicy.isAllowedDocument(root + "style.css"));
        assertFalse(LocalHtmlNavigationPolicy.isAllowedDocument("https://example.org/about.html"));
        assertTrue(LocalHtmlNavigationPolicy.isAllowedResource(root + "img/logo.png"));
        // A parent-directory step, whether plain or percent-encoded, is refused even when the text
        // starts with the allowed root.
        assertFalse(LocalHtmlNavigationPolicy.isAllowedResource(root + "../user-manual/00.md"));
        assertFalse(LocalHtmlNavigationPolicy.isAllowedResource(root + "%2e%2e/secret"));
        assertFalse(LocalHtmlNavigationPolicy.isAllowedResource("file:///data/data/app/shared_prefs/a.xml"));
        assertFalse(LocalHtmlNavigationPolicy.isAllowedResource(" "));
        // A licenses link opens its own screen only from the about page.
        assertTrue(LocalHtmlNavigationPolicy.opensLicenseActivity(true, root + "licenses.html"));
        assertFalse(LocalHtmlNavigationPolicy.opensLicenseActivity(false, root + "licenses.html"));
        assertFalse(LocalHtmlNavigationPolicy.opensLicenseActivity(true, root + "about.html"));
    }
}
