/*
 * Checks what RewardVideoAdController reports when no video can be loaded. startFlow accepts the
 * current privacy policy, starts a load and turns the main looper until an AlertDialog is the
 * latest dialog; closeUnavailableDialog then presses its negative button and runs the delayed work
 * that follows. The plain Callback gets its reward once the notice closes; a FlowCallback is told
 * of compensation when the notice appears and of dismissal when it closes.
 */
package net.daldania.markor.ad;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;

import androidx.appcompat.app.AlertDialog;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import net.daldania.markor.model.AppSettings;
import net.daldania.markor.privacy.PrivacyConsentGate;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class RewardVideoAdControllerTest {
    /**
     * JUnit makes a new test instance for each test method, so this list starts empty each time.
     */
    private final List<String> _outcomes = new ArrayList<>();

    private Activity startFlow(RewardVideoAdController.Callback callback) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        AppSettings settings = new AppSettings(activity);
        // Accepting the current policy version lets the controller go on to load.
        settings.acceptPrivacyPolicy(PrivacyConsentGate.CURRENT_POLICY_VERSION);
        new RewardVideoAdController().loadAndShow(activity, settings, "mindmap_reward_export", callback);
        // The loads run on the ad worker pool and answer through the main looper; the retry
        // waits two seconds.
        for (int i = 0; i < 1000 && !(ShadowDialog.getLatestDialog() instanceof AlertDialog); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                // Turns the checked interruption into a test failure.
                throw new AssertionError(e);
            }
        }
        return activity;
    }

    private void closeUnavailableDialog() {
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Fails if no notice appeared within the wait.
        assertTrue(dialog instanceof AlertDialog && dialog.isShowing());
        ((AlertDialog) dialog).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        // Ten seconds of looper time run the callbacks posted after the close.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
    }

    @Test
    public void withNoAdTheUnavailableDialogRewardsOnceWhenClosed() {
        startFlow(new RewardVideoAdController.Callback() {
            @Override
            public void onRewarded() {
                _outcomes.add("rewarded");
            }

            @Override
            public void onFailed(String message) {
                _outcomes.add("failed");
            }
        });
        // Nothing is reported while the notice is open.
        assertEquals(new ArrayList<String>(), _outcomes);
        closeUnavailableDialog();
        // Closing the notice delivers one reward and no failure.
        assertEquals(List.of("rewarded"), _outcomes);
    }

    @Test
    public void withNoAdAFlowIsCompensatedOnceAndDismissedWhenTheDialogCloses() {
        // FlowCallback adds cancel, compensation and dismissal to the two plain callbacks.
        startFlow(new RewardVideoAdController.FlowCallback() {
            @Override
            public void onRewarded() {
                _outcomes.add("rewarded");
            }

            @Override
            public void onFailed(String message) {
                _outcomes.add("failed");
            }

            @Override
            public void onCancelled() {
                _outcomes.add("cancelled");
            }

            @Override
            public void onCompensated() {
                _outcomes.add("compensated");
            }

            @Override
            public void onVideoDismissed() {
                _outcomes.add("dismissed");
            }
        });
        // Compensation is reported when the notice appears, before it closes, and there is no
        // reward call.
        assertEquals(List.of("compensated"), _outcomes);
        closeUnavailableDialog();
        // Closing adds only dismissal; there is no cancel or failure.
        assertEquals(List.of("compensated", "dismissed"), _outcomes);
    }
}
