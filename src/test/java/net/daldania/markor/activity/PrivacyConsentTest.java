/*
 * Checks the start-up privacy gate: a first start goes to the consent screen, accepting records
 * consent and returns to the main screen, which then goes on to the browser, and declining starts
 * nothing. The same consent activity also works as a timed splash that forwards a document intent
 * unchanged after a minimum delay. When all-files access is turned down at the settings prompt,
 * the choice is stored and the gate then forwards without being held up. Each test starts from
 * fresh settings, with all-files access set through the app-ops shadow.
 */
package net.daldania.markor.activity;

import net.daldania.markor.TestApp;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.provider.Settings;
import android.view.View;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowEnvironment;

import java.time.Duration;

import net.daldania.markor.R;
import net.daldania.markor.model.AppSettings;
import net.daldania.markor.privacy.PrivacyConsentGate;

@RunWith(RobolectricTestRunner.class)
public class PrivacyConsentTest {
    private static final String READER = "net.daldania.markor.activity.ReaderActivity";
    /**
     * Fresh settings for each test, so consent has not been given unless a test accepts it.
     */
    private AppSettings _settings;

    @Before
    public void freshSettings() throws Exception {
        _settings = AppSettings.get(TestApp.fresh());
        // All-files access is judged on the primary external volume.
        ShadowEnvironment.addExternalDir("sdcard");
    }

    /**
     * Sets the all-files access app op for this app's uid and package: allowed when granted,
     * errored otherwise.
     */
    private static void allFilesAccess(final boolean granted) {
        final Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_MANAGE_EXTERNAL_STORAGE,
                app.getApplicationInfo().uid, app.getPackageName(), granted ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
    }

    @Test
    public void firstStartShowsConsentAndAcceptLeadsHome() {
        // Access is granted so that accepting goes straight back to the main screen without a
        // settings prompt.
        allFilesAccess(true);
        final MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        final Intent gate = shadowOf(main).getNextStartedActivity();
        assertEquals(PrivacyConsentActivity.class.getName(), gate.getComponent().getClassName());
        // The main screen hands off to the gate and finishes, so it stays out of the back stack.
        assertTrue(main.isFinishing());

        final PrivacyConsentActivity consent = Robolectric.buildActivity(PrivacyConsentActivity.class, gate).setup().get();
        assertEquals(View.VISIBLE, consent.findViewById(R.id.privacy_consent_panel).getVisibility());
        // Nothing is started until the user answers.
        assertNull(shadowOf(consent).getNextStartedActivity());
        consent.findViewById(R.id.privacy_consent_accept).performClick();
        // The return to the main screen is posted, so the looper is idled before checking.
        shadowOf(Looper.getMainLooper()).idle();
        final Intent back = shadowOf(consent).getNextStartedActivity();
        assertEquals(MainActivity.class.getName(), back.getComponent().getClassName());
        assertFalse(PrivacyConsentGate.requiresConsent(_settings));

        // Built from the intent the gate started, the main screen now passes the gate and moves on
        // to the browser.
        final MainActivity again = Robolectric.buildActivity(MainActivity.class, back).setup().get();
        final Intent home = shadowOf(again).getNextStartedActivity();
        assertEquals("net.daldania.markor.activity.BrowserActivity", home.getComponent().getClassName());
    }

    @Test
    public void declineLeavesWithoutStartingAnything() {
        final PrivacyConsentActivity consent = Robolectric.buildActivity(PrivacyConsentActivity.class,
                PrivacyConsentGate.createGateIntent(RuntimeEnvironment.getApplication(), null)).setup().get();
        consent.findViewById(R.id.privacy_consent_decline).performClick();
        assertTrue(consent.isFinishing());
        assertNull(shadowOf(consent).getNextStartedActivity());
        // Declining stores nothing, so consent is still required next time.
        assertTrue(PrivacyConsentGate.requiresConsent(_settings));
    }

    @Test
    public void openWithSplashForwardsTheDocumentWithItsReadGrantAfterTheMinimumTime() {
        PrivacyConsentGate.accept(_settings);
        allFilesAccess(true);
        final Activity opener = Robolectric.buildActivity(Activity.class).setup().get();
        final Uri document = Uri.parse("content://net.daldania.markor.provider/files/notebook/a.md");
        final Intent reader = new Intent().setClassName(opener, READER)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // The document travels as clip data together with the read grant flag; the splash has to
        // forward both.
        reader.setClipData(ClipData.newRawUri("open-document", document));
        final PrivacyConsentActivity splash = Robolectric.buildActivity(PrivacyConsentActivity.class,
                PrivacyConsentActivity.createSplashIntent(opener, reader, 3000L)).setup().get();
        // Consent is already given, so the splash hides the consent panel.
        assertEquals(View.GONE, splash.findViewById(R.id.privacy_consent_panel).getVisibility());

        // With a 3000 ms minimum, nothing is started after 2900 ms; the next 100 ms reach the full
        // 3000 and the reader starts.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(2900));
        assertNull(shadowOf(splash).getNextStartedActivity());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        final Intent started = shadowOf(splash).getNextStartedActivity();
        assertEquals(READER, started.getComponent().getClassName());
        assertEquals(document, started.getClipData().getItemAt(0).getUri());
        // The forwarded intent keeps the read grant flag, so the reader can still read the
        // document.
        assertTrue((started.getFlags() & Intent.FLAG_GRANT_READ_URI_PERMISSION) != 0);
        assertTrue(splash.isFinishing());
    }

    @Test
    public void turnedDownFileAccessIsRememberedSoTheGateDoesNotAskAgain() {
        PrivacyConsentGate.accept(_settings);
        allFilesAccess(false);
        final Intent reader = new Intent().setClassName(RuntimeEnvironment.getApplication(), READER);
        final PrivacyConsentActivity gate = Robolectric.buildActivity(PrivacyConsentActivity.class,
                PrivacyConsentGate.createGateIntent(RuntimeEnvironment.getApplication(), reader)).setup().get();
        // Consent is given but file access is not, so the gate opens the all-files access settings
        // screen for a result.
        final ShadowActivity.IntentForResult prompt = shadowOf(gate).getNextStartedActivityForResult();
        assertEquals(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION, prompt.intent.getAction());

        // Coming back cancelled counts as turning access down: the choice is stored and the gate
        // goes on to the reader anyway.
        shadowOf(gate).receiveResult(prompt.intent, Activity.RESULT_CANCELED, null);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(_settings.hasDismissedFileAccessPermission());
        assertEquals(READER, shadowOf(gate).getNextStartedActivity().getComponent().getClassName());

        final PrivacyConsentActivity second = Robolectric.buildActivity(PrivacyConsentActivity.class,
                PrivacyConsentGate.createGateIntent(RuntimeEnvironment.getApplication(), reader)).setup().get();
        // A second gate with the same state forwards to the reader after the looper is idled.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(READER, shadowOf(second).getNextStartedActivity().getComponent().getClassName());
    }
}
