/*
 * Drives the feedback screen and the "format not supported" notice under Robolectric, and checks
 * what each action hands on: a mail intent, a gallery entry holding a decodable picture, and a
 * JSON format request stored by the local feedback server. The first test opens the feedback
 * screen from a bare activity by replaying the intent that FeedbackActivity.launch started, then
 * clicks the mail and QR-save controls. The second test opens a file with an unknown extension in
 * the document screen and switches the notice to its request form. It then has the server refuse
 * the first send with a 30-second retry-after and accept the second.
 */
package net.daldania.markor.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentUris;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Looper;
import android.provider.MediaStore;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;

import com.google.gson.JsonObject;

import java.io.ByteArrayOutputStream;
import java.time.Duration;
import java.util.List;

import net.daldania.markor.LocalServers;
import net.daldania.markor.MainLooperWait;
import net.daldania.markor.R;
import net.daldania.markor.TestApp;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowContentResolver;

/**
 * The feedback screen's other ways to write, and the format-support request of the
 * "format not supported" notice with the server's retry-after, against the stand-in feedback
 * server.
 */
@RunWith(RobolectricTestRunner.class)
public class FeedbackJobsTest {
    /**
     * JUnit applies this rule around each test; the second test both scripts the feedback server's
     * answers and reads what it stored through feedback().
     */
    @Rule
    public final LocalServers _servers = new LocalServers();
    /**
     * Gives each test an empty folder, so the unknown-extension file exists on disk when the
     * document screen receives its view intent.
     */
    @Rule
    public TemporaryFolder _temp = new TemporaryFolder();
    private Application _app;

    @Before
    public void setUp() throws Exception {
        // Keeps the application returned by TestApp.consented(); its content resolver is the
        // gallery the first test watches.
        _app = TestApp.consented();
    }

    @Test
    public void theContactOptionsMailAndSaveTheQrCodeToTheGallery() {
        // FeedbackActivity.launch only records a start on home's shadow, so the screen is then
        // built from that recorded intent to run it as launch would open it.
        final Activity home = Robolectric.buildActivity(Activity.class).setup().get();
        FeedbackActivity.launch(home, "home");
        final FeedbackActivity screen = Robolectric.buildActivity(FeedbackActivity.class,
                shadowOf(home).getNextStartedActivity()).setup().get();
        screen.findViewById(R.id.feedback__email).performClick();
        // The mail button starts an activity rather than sending anything; the test reads it from
        // the shadow's queue of started activities.
        final Intent mail = shadowOf(screen).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, mail.getAction());
        assertEquals(Uri.parse("mailto:" + FeedbackContactInfo.EMAIL_ADDRESS), mail.getData());

        // The gallery hands out entry 1 for the first picture.
        final ShadowContentResolver gallery = shadowOf(_app.getContentResolver());
        final ByteArrayOutputStream image = new ByteArrayOutputStream();
        // Whatever the screen writes to that gallery entry lands in image, so the picture's bytes
        // can be decoded afterwards.
        gallery.registerOutputStream(ContentUris.withAppendedId(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, 1), image);
        screen.findViewById(R.id.feedback__qr_save).performClick();
        // The entry is published (no longer pending) once the picture is written.
        MainLooperWait.until("saved", () -> gallery.getUpdateStatements().size() == 1);
        // The first insert's values carry the folder the picture is filed under.
        assertEquals("Pictures/MDViewer", gallery.getInsertStatements().get(0).getContentValues()
                .getAsString(MediaStore.Images.Media.RELATIVE_PATH));
        // decodeByteArray returns null when the bytes are not an image, so this checks that a real
        // picture was written.
        assertNotNull(BitmapFactory.decodeByteArray(image.toByteArray(), 0, image.size()));
    }

    @Test
    public void anUnsupportedFileOffersAFormatRequestThatReachesTheServer() throws Exception {
        final DocumentActivity document = Robolectric.buildActivity(DocumentActivity.class,
                new Intent(Intent.ACTION_VIEW, Uri.fromFile(_temp.newFile("scene.xyz")))).setup().get();
        // The notice is a DialogFragment tagged "unsupported_format"; requireDialog gives its
        // AlertDialog, so its buttons can be pressed directly.
        final AlertDialog notice = (AlertDialog) ((DialogFragment) document.getSupportFragmentManager()
                .findFragmentByTag("unsupported_format")).requireDialog();
        // "Request support" turns the notice into the request form.
        notice.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        ((EditText) notice.findViewById(R.id.format_request_details)).setText("Scenes from my scanner");
        // The server first asks to retry after 30 s: sending again waits that long.
        _servers.feedback().answerRateLimited(1, 30);
        // Once the notice has become the request form, its positive button is the form's send
        // button; the same reference is used for both sends.
        final Button send = notice.getButton(AlertDialog.BUTTON_POSITIVE);
        send.performClick();
        final TextView error = notice.findViewById(R.id.format_request_error);
        // MainLooperWait polls until the error line is visible before its text is read.
        MainLooperWait.until("rate limited", error::isShown);
        assertEquals(document.getString(R.string.format_request_rate_wait, 30), error.getText().toString());
        assertFalse(send.isEnabled());
        // idleFor moves the main looper's clock forward by exactly the 30 s the server asked for,
        // which must turn send back on.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(30));
        assertTrue(send.isEnabled());
        send.performClick();
        // The document screen finishing is how the test knows the second send succeeded.
        MainLooperWait.until("request sent", document::isFinishing);

        final List<JsonObject> received = _servers.feedback().feedbacks();
        // Exactly one stored entry is expected, so the refused first attempt must not be recorded.
        assertEquals(1, received.size());
        final JsonObject request = received.get(0).getAsJsonObject("formatRequest");
        // The extension is sent with its leading dot; the typed details are checked anywhere in
        // the entry's JSON text.
        assertEquals(".xyz", request.get("extension").getAsString());
        assertEquals("external", request.get("entry").getAsString());
        assertTrue(received.get(0).toString(), received.get(0).toString().contains("Scenes from my scanner"));
    }
}
