/*
 * Checks that feedback reaches the local feedback server in two ways: through the feedback form,
 * opened from a plain host activity, and through the format-request path of FeedbackSubmitter. The
 * servers rule supplies that server, which records each submission it stores, and the tests read
 * that record back through servers.feedback(). The form test drives the real UI and waits for the
 * form to finish, since the form finishes only after the submission has gone through. The
 * format-request test primes the server to refuse one call, then resends the same payload twice,
 * and checks that the server stores it only once.
 */
package net.daldania.markor.feedback;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.widget.EditText;

import com.google.gson.JsonObject;

import java.util.List;

import net.daldania.markor.LocalServers;
import net.daldania.markor.R;
import net.daldania.markor.activity.FeedbackActivity;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/**
 * Each test gets a fresh servers rule, so the list of received feedback starts empty and the size
 * checks count only that test's submissions.
 */
@RunWith(RobolectricTestRunner.class)
public class FeedbackSubmissionTest {
    @Rule
    public final LocalServers servers = new LocalServers();

    @Test
    public void feedbackFormReachesServer() throws Exception {
        Activity home = Robolectric.buildActivity(Activity.class).setup().get();
        // launch starts the form from the host, so the form is built from the Intent the host
        // recorded rather than directly, and the "home" page path travels in that Intent.
        FeedbackActivity.launch(home, "home");
        Intent started = shadowOf(home).getNextStartedActivity();
        FeedbackActivity form = Robolectric.buildActivity(FeedbackActivity.class, started).setup().get();
        ((EditText) form.findViewById(R.id.feedback__title)).setText("PDF export");
        ((EditText) form.findViewById(R.id.feedback__content)).setText("Images are missing from the exported PDF.");
        ((EditText) form.findViewById(R.id.feedback__contact)).setText("reader@mail.example");
        // The title field is filled but its value is never asserted below; only type, content,
        // contact, page path and app version are checked on the server side.
        form.findViewById(R.id.feedback__submit).performClick();
        // Polls for up to 20 seconds, draining the main looper each pass so that callbacks posted
        // back to it can run and close the form; the 20 ms sleep gives any background work time
        // between passes.
        for (long end = System.currentTimeMillis() + 20000; !form.isFinishing() && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        assertTrue("the form closes once the server has the feedback", form.isFinishing());
        List<JsonObject> received = servers.feedback().feedbacks();
        assertEquals(1, received.size());
        JsonObject feedback = received.get(0);
        // No type was chosen on the form, so "bug" is the value the form sends when it is left
        // alone.
        assertEquals("bug", feedback.get("type").getAsString());
        assertEquals("Images are missing from the exported PDF.", feedback.get("content").getAsString());
        assertEquals("reader@mail.example", feedback.get("contact").getAsString());
        assertEquals("home", feedback.get("pagePath").getAsString());
        // The version is the one the test build reports, not something typed into the form.
        assertEquals("1.7.15", feedback.get("appVersion").getAsString());
    }

    @Test
    public void formatRequestWaitsOutRateLimitAndIsStoredOnce() throws Exception {
        // The payload string is built once and reused for all three submissions, so every resend
        // carries the same content, including its idempotency key.
        String payload = FormatSupportRequest.payload("xyz", "application/x-xyz", FormatSupportRequest.Entry.EXTERNAL,
                "Format request: xyz", "Please support xyz files.", "From my camera",
                FeedbackEnvironmentCollector.collect("unsupported_format"));
        // Primes the server so the next call is refused as rate limited, with a retry-after value
        // of 30 for the client to report.
        servers.feedback().answerRateLimited(1, 30);
        // Each submission uses a new default submitter, so nothing held inside a submitter carries
        // over between attempts.
        FeedbackSubmissionResult limited = FeedbackSubmitter.createDefault().submitFormatRequest(payload);
        assertEquals("rate_limited", limited.kind);
        assertEquals("30", limited.retryAfter);

        // Once the single refusal has been used up, the next call succeeds.
        assertTrue(FeedbackSubmitter.createDefault().submitFormatRequest(payload).success);
        // A resend of the same payload (a lost reply) is recognised by its idempotency key.
        assertTrue(FeedbackSubmitter.createDefault().submitFormatRequest(payload).success);
        List<JsonObject> received = servers.feedback().feedbacks();
        // Three calls were made but only one entry was stored: the rate-limited call stored
        // nothing, and the resend was matched to the stored copy.
        assertEquals(1, received.size());
        assertEquals("xyz", received.get(0).getAsJsonObject("formatRequest").get("extension").getAsString());
        assertEquals("external", received.get(0).getAsJsonObject("formatRequest").get("entry").getAsString());
        assertEquals("unsupported_format", received.get(0).get("pagePath").getAsString());
    }
}
