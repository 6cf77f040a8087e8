/*
 * Checks the link action sheet for a web link: which of its actions are visible, and that copying
 * passes on the raw URL and closes the sheet, with one dismiss callback. A bare AppCompatActivity
 * hosts the sheet with the app theme set on it, and the callbacks record what they receive.
 */
package net.daldania.markor.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;

import com.google.android.material.bottomsheet.BottomSheetDialog;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;

import net.daldania.markor.R;

/** The sheet a tapped web link opens in the reader, inflated from its layout. */
@RunWith(RobolectricTestRunner.class)
public class ReaderLinkActionBottomSheetTest {
    @Test
    public void webLinkOffersCopyAndBrowserAndHandsTheLinkOn() {
        final AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        // The app theme is set so that the sheet's layout can inflate with the attributes it uses.
        activity.setTheme(R.style.AppTheme);
        final List<String> copied = new ArrayList<>();
        // A one-element array, because the dismiss lambda cannot assign to a local counter.
        final int[] dismissed = {0};
        final BottomSheetDialog sheet = ReaderLinkActionBottomSheet.show(activity,
                ReaderLinkAction.classify(null, null, "https://localhost/guide"), null,
                new ReaderLinkActionBottomSheet.Callback() {
                    @Override public void onOpenExternalLink(String rawUrl) { }
                    @Override public void onCopyExternalLink(String rawUrl) { copied.add(rawUrl); }
                    @Override public void onOpenLocalTarget(ReaderLinkAction action) { }
                }, () -> dismissed[0]++);

        assertEquals(View.VISIBLE, sheet.findViewById(R.id.reader_link_action__copy).getVisibility());
        assertEquals(View.VISIBLE, sheet.findViewById(R.id.reader_link_action__open_browser).getVisibility());
        // A web link offers no local target, so the open-local action stays GONE.
        assertEquals(View.GONE, sheet.findViewById(R.id.reader_link_action__open_local).getVisibility());

        sheet.findViewById(R.id.reader_link_action__copy).performClick();
        // Runs the main looper so the dismissal, and the callback it triggers, happen before the
        // checks.
        shadowOf(Looper.getMainLooper()).idle();

        assertEquals("https://localhost/guide", copied.get(0));
        assertFalse(sheet.isShowing());
        assertEquals(1, dismissed[0]);
    }
}
