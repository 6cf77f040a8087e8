/*
 * Opens the settings screen exactly as the home drawer does: it captures the intent the home
 * starts for a result and builds the settings activity from it. It then checks that each row
 * writes AppSettings, shows the choice and sets the result the home receives. Every test starts
 * from a freshly consented app and detaches the home afterwards.
 */
package net.daldania.markor.activity;

import static net.daldania.markor.activity.BrowserHomeJobsTest.browser;
import static net.daldania.markor.activity.BrowserHomeJobsTest.dialog;
import static net.daldania.markor.activity.BrowserHomeJobsTest.shown;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import net.daldania.markor.R;
import net.daldania.markor.TestApp;
import net.daldania.markor.model.AppSettings;

/** The settings screen as the home drawer opens it. */
@RunWith(RobolectricTestRunner.class)
public class SettingsJobsTest {
    private AppSettings _settings;

    @Before
    public void consented() {
        // Kept to check what the switches and pickers stored.
        _settings = AppSettings.get(TestApp.consented());
    }

    @After
    public void detachHome() {
        TestApp.detachHome();
    }

    /**
     * The home opens its drawer, and the first shown view in the drawer carrying the Settings
     * label is tapped. The screen is started for a result, so the intent is read from
     * getNextStartedActivityForResult, which keeps setResult meaningful in the tests below.
     */
    private BrowserSettingsActivity fromDrawer() {
        final BrowserActivity home = browser(new Intent(RuntimeEnvironment.getApplication(), BrowserActivity.class));
        home.findViewById(R.id.workspace__more).performClick();
        shown(home.findViewById(R.id.workspace__drawer), home.getString(R.string.settings)).get(0).performClick();
        final Intent intent = shadowOf(home).getNextStartedActivityForResult().intent;
        return Robolectric.buildActivity(BrowserSettingsActivity.class, intent).setup().get();
    }

    @Test
    public void restorePositionSwitchIsStoredFromTheSwitchAndItsRow() {
        final BrowserSettingsActivity settings = fromDrawer();
        final SwitchCompat restore = settings.findViewById(R.id.browser_settings__restore_position);
        // Restoring the position is on by default.
        assertTrue(restore.isChecked());
        // Tapping the row flips the setting as tapping the switch does, and each tap is stored at
        // once.
        settings.findViewById(R.id.browser_settings__restore_position_row).performClick();
        assertFalse(_settings.isReaderRestorePositionEnabled());
        restore.performClick();
        assertTrue(_settings.isReaderRestorePositionEnabled());
    }

    @Test
    public void defaultOpenModeIsPickedStoredShownAndReportedToTheHome() {
        final BrowserSettingsActivity settings = fromDrawer();
        final TextView selected = settings.findViewById(R.id.browser_settings__selected_default_open_mode);
        final CharSequence[] titles = settings.getResources().getTextArray(R.array.reader_default_open_mode_titles);
        assertEquals(titles[0], selected.getText());
        settings.findViewById(R.id.browser_settings__default_open_mode_row).performClick();
        // Item 1 of the open-mode list is stored as "reading" and shown as the second title.
        dialog().getListView().performItemClick(null, 1, 0);
        // Lets the dialog's click handling posted on the main looper run before checking.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("reading", _settings.getReaderDefaultOpenMode());
        assertEquals(titles[1], selected.getText());
        // A changed mode sets RESULT_OK, so the home learns of the change.
        assertEquals(Activity.RESULT_OK, shadowOf(settings).getResultCode());
    }

    @Test
    public void unknownStoredOpenModeShowsAsBrowsingAndUpLeavesWithNothingReported() {
        // A stored value the screen does not know.
        _settings.setReaderDefaultOpenMode("bogus");
        final BrowserSettingsActivity settings = fromDrawer();
        final CharSequence[] titles = settings.getResources().getTextArray(R.array.reader_default_open_mode_titles);
        // The unknown value is shown as the first title.
        assertEquals(titles[0], ((TextView) settings.findViewById(R.id.browser_settings__selected_default_open_mode)).getText());
        final Toolbar toolbar = settings.findViewById(R.id.browser_settings__toolbar);
        // The Up arrow is an ImageButton child of the toolbar, so every such child is clicked.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            if (toolbar.getChildAt(i) instanceof ImageButton) toolbar.getChildAt(i).performClick();
        }
        assertTrue(settings.isFinishing());
        // Nothing was chosen, so the result stays RESULT_CANCELED.
        assertEquals(Activity.RESULT_CANCELED, shadowOf(settings).getResultCode());
    }

    @Test
    public void rowsOpenGitCloudAndTheDiagnosticRecords() {
        final BrowserSettingsActivity settings = fromDrawer();
        settings.findViewById(R.id.browser_settings__git_cloud_row).performClick();
        // Each row starts its screen with a plain start, read back as the next started activity.
        assertEquals(GitCloudActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
        settings.findViewById(R.id.browser_settings__diagnostic_records).performClick();
        assertEquals(DiagnosticRecordsActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
    }
}
