/*
 * Sends a consented diagnostic snapshot to the local feedback server from the servers rule, and
 * checks what the upload leaves in DiagnosticStore. setUp marks the network as validated so
 * WorkManager's network constraint lets the upload run, then resets the app through TestApp. Each
 * test takes a snapshot, consents to it, and polls the store until the record reaches the expected
 * state: sent, with the server's copy matching the local archive, or retry_wait, after a
 * rate-limited answer.
 */
package net.daldania.markor.diagnostics;

import net.daldania.markor.LocalServers;
import net.daldania.markor.TestApp;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkCapabilities;
import android.os.Looper;

import androidx.work.WorkManager;

import com.google.gson.JsonObject;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowNetworkCapabilities;

@RunWith(RobolectricTestRunner.class)
public class DiagnosticUploadTest {
    /**
     * The rule supplies the feedback server that the tests answer through and read back.
     */
    @Rule
    public final LocalServers servers = new LocalServers();
    private Application app;

    @Before
    public void setUp() throws Exception {
        app = RuntimeEnvironment.getApplication();
        // The device is online: from API 26 on, WorkManager's network constraint wants a
        // validated network.
        ConnectivityManager connectivity = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkCapabilities validated = ShadowNetworkCapabilities.newInstance();
        shadowOf(validated).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(validated).addCapability(NetworkCapabilities.NET_CAPABILITY_VALIDATED);
        // Gives the active network both capabilities, so WorkManager sees the device online.
        shadowOf(connectivity).setNetworkCapabilities(connectivity.getActiveNetwork(), validated);
        // Runs after the network setup, so the app starts with the device online.
        TestApp.fresh();
    }

    /**
     * A snapshot as the records screen takes it, then sent with the user's consent.
     */
    private String consentedSnapshot() {
        String id;
        // try-with-resources ends the operation once the snapshot is captured.
        try (DiagnosticOperation operation = DiagnosticOperation.begin("feedback", "manual_snapshot")) {
            operation.stage("user_requested");
            // The capture returns the new record's id, which names it in the store and on the
            // server.
            id = Diagnostics.capture(operation, "USER_REQUESTED_SNAPSHOT", "snapshot", null, null);
        }
        // Consent is what starts the upload for this record.
        Diagnostics.consent(id);
        return id;
    }

    private JSONObject awaitState(String id, String state) throws Exception {
        JSONObject row = null;
        // Gives up after 30 s of real time; each round runs the main looper, then reads the record
        // again.
        for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idle();
            row = new DiagnosticStore(app).get(id);
            // Returns as soon as the record is in the wanted state.
            if (row != null && state.equals(row.optString("state"))) return row;
            Thread.sleep(20);
        }
        // The message names the last state seen, or null if the record was never found.
        throw new AssertionError("report never reached " + state + ": " + (row == null ? null : row.optString("state")));
    }

    @Test
    public void consentedReportReachesServerAndIsVerified() throws Exception {
        String id = consentedSnapshot();
        JSONObject sent = awaitState(id, "sent");

        List<JsonObject> feedbacks = servers.feedback().feedbacks();
        // The server got one submission, so the upload was not repeated.
        assertEquals(1, feedbacks.size());
        JsonObject feedback = feedbacks.get(0);
        assertEquals("bug", feedback.get("type").getAsString());
        assertEquals(id, feedback.getAsJsonObject("diagnostic").get("reportId").getAsString());
        // The record keeps the id the server gave the submission.
        assertEquals(feedback.get("id").getAsString(), sent.getString("feedbackId"));
        JsonObject receipt = servers.feedback().receipt(id);
        assertNotNull(receipt);
        // The archive hash in the record matches the server's receipt.
        assertEquals(sent.getString("archiveSha256"), receipt.get("archiveSha256").getAsString());
        // The local archive is named after the report id and must match the uploaded copy byte for
        // byte.
        File archive = new File(new DiagnosticStore(app).directory, id + ".zip");
        assertArrayEquals(Files.readAllBytes(archive.toPath()),
                Files.readAllBytes(servers.feedback().archive(feedback.get("id").getAsString(), id).toPath()));
    }

    @Test
    public void rateLimitedUploadWaitsForRetryAfter() throws Exception {
        // The server answers rate-limited; the checks below expect one attempt, an HTTP 429 error
        // and a wait of at least 120 seconds.
        servers.feedback().answerRateLimited(1, 120);
        // Taken before the snapshot, so the deadline check has a safe lower bound.
        long before = System.currentTimeMillis();
        String id = consentedSnapshot();
        JSONObject waiting = awaitState(id, "retry_wait");
        // Cancels the queued retry so it cannot run after the test; the unique work name is built
        // from the record id.
        WorkManager.getInstance(app).cancelUniqueWork("diagnostic-upload-" + id);

        assertEquals(1, waiting.getInt("attempts"));
        assertEquals("HTTP_429", waiting.getString("lastError"));
        // The next attempt is at least 120000 ms after the test began.
        assertTrue(waiting.getLong("nextAttemptAt") >= before + 120000);
        // The server accepted nothing.
        assertTrue(servers.feedback().feedbacks().isEmpty());
    }
}
