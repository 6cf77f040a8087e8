/*
 * A feedback form that sends a bug report or suggestion to the server and offers mail, WeChat and
 * a saved QR code as other ways to write. submit checks the content, builds the JSON payload from
 * the form and the environment collected in onCreate, and sends it on a worker thread. submitted
 * then runs on the main thread: it resets the button and either finishes or shows an error chosen
 * by the result kind. _submitting and _retryAt are shared between the two and stop repeat sends
 * while a request is running or a rate-limit wait lasts.
 */
package net.daldania.markor.activity;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.SystemClock;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.Toolbar;

import net.daldania.markor.R;
import net.daldania.markor.feedback.FeedbackCreateRequest;
import net.daldania.markor.feedback.FeedbackDraft;
import net.daldania.markor.feedback.FeedbackEnvironment;
import net.daldania.markor.feedback.FeedbackEnvironmentCollector;
import net.daldania.markor.feedback.FeedbackSubmissionResult;
import net.daldania.markor.feedback.FeedbackSubmitter;
import net.daldania.markor.frontend.PaperNotice;

import org.json.JSONException;

/**
 * The feedback form: type, title, content and an optional contact, sent with the app's
 * environment to the feedback server. Mail and WeChat are offered as other ways to write.
 */
public class FeedbackActivity extends MarkorBaseActivity {
    /**
     * launch writes these extras and onCreate reads them.
     */
    private static final String EXTRA_SOURCE = "source";
    private static final String EXTRA_SUGGESTION = "suggestion";

    private RadioGroup _type;
    private EditText _title, _content, _contact;
    private TextView _error;
    private Button _submit;
    /**
     * null when the activity was started without the source extra; it is passed on as it is to the
     * environment and the draft.
     */
    private String _source;
    /**
     * Captured once, so sending the same text again gives the same payload and therefore the
     * same idempotency key.
     */
    private FeedbackEnvironment _environment;
    /**
     * true from the moment a send starts until submitted runs, so a second tap cannot send the
     * same text twice.
     */
    private boolean _submitting;
    /**
     * An elapsedRealtime deadline. Its initial 0 never blocks, since the clock is never below it.
     */
    private long _retryAt;

    /**
     * source names the screen the form is opened from ("home", "browser", ...).
     */
    public static void launch(Activity activity, String source) {
        launch(activity, source, false);
    }

    /**
     * With suggestion set (as from the rating invitation) the form opens on the suggestion type.
     */
    public static void launch(Activity activity, String source, boolean suggestion) {
        activity.startActivity(new Intent(activity, FeedbackActivity.class)
                .putExtra(EXTRA_SOURCE, source)
                .putExtra(EXTRA_SUGGESTION, suggestion));
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_feedback);
        setSupportActionBar((Toolbar) findViewById(R.id.feedback__toolbar));
        ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setTitle(R.string.workspace_feedback);
            ab.setDisplayHomeAsUpEnabled(true);
        }
        _source = getIntent().getStringExtra(EXTRA_SOURCE);
        // Collected again whenever the activity is recreated, for example after rotation.
        _environment = FeedbackEnvironmentCollector.collect(_source);
        _type = findViewById(R.id.feedback__type);
        _title = findViewById(R.id.feedback__title);
        _content = findViewById(R.id.feedback__content);
        _contact = findViewById(R.id.feedback__contact);
        _error = findViewById(R.id.feedback__error);
        _submit = findViewById(R.id.feedback__submit);
        // Only a fresh start applies the intent's default, so a restored form keeps the type the
        // user chose.
        if (savedInstanceState == null) {
            _type.check(getIntent().getBooleanExtra(EXTRA_SUGGESTION, false)
                    ? R.id.feedback__type_suggestion : R.id.feedback__type_bug);
        }
        _submit.setOnClickListener(v -> submit());

        TextView email = findViewById(R.id.feedback__email);
        email.setText(getString(R.string.feedback_email, FeedbackContactInfo.EMAIL_ADDRESS));
        email.setOnClickListener(v -> {
            try {
                // When no installed app handles the mailto link, startActivity throws and a short
                // notice is shown instead.
                startActivity(new Intent(Intent.ACTION_SENDTO, Uri.parse(FeedbackContactInfo.buildMailtoUri())));
            } catch (ActivityNotFoundException noMailApp) {
                PaperNotice.makeText(this, R.string.feedback_no_mail_app, Toast.LENGTH_SHORT).show();
            }
        });
        TextView wechat = findViewById(R.id.feedback__wechat);
        wechat.setText(getString(R.string.feedback_wechat, FeedbackContactInfo.WECHAT_ID));
        wechat.setOnClickListener(v -> {
            // When the clipboard service is unavailable, nothing is copied and no notice is shown.
            ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            if (clipboard != null) {
                clipboard.setPrimaryClip(ClipData.newPlainText("WeChat", FeedbackContactInfo.WECHAT_ID));
                PaperNotice.makeText(this, R.string.feedback_wechat_copied, Toast.LENGTH_SHORT).show();
            }
        });
        findViewById(R.id.feedback__qr_save).setOnClickListener(v -> {
            // The application context lets the notice still show after the activity has finished,
            // and the thread does not hold the activity.
            final Context app = getApplicationContext();
            new Thread(() -> {
                boolean saved = FeedbackQrCodeSaver.save(app);
                runOnUiThread(() -> PaperNotice.makeText(app, saved ? R.string.feedback_qr_saved
                        : R.string.feedback_qr_save_failed, Toast.LENGTH_SHORT).show());
            }, "feedback-qr").start();
        });
    }

    private void submit() {
        // Ignored while sending and until a rate limit has passed.
        if (_submitting || SystemClock.elapsedRealtime() < _retryAt) {
            return;
        }
        // Only the content is required, and it must be non-empty after trimming. The title and
        // contact are sent as typed and may be empty.
        String content = _content.getText().toString().trim();
        if (content.isEmpty()) {
            showError(getString(R.string.feedback_content_required));
            return;
        }
        // Any other checked id, including no selection (-1), is sent as "bug".
        String type = _type.getCheckedRadioButtonId() == R.id.feedback__type_suggestion ? "suggestion" : "bug";
        final String payload;
        try {
            payload = FeedbackCreateRequest.toJson(new FeedbackDraft(type, _title.getText().toString(), content,
                    _contact.getText().toString(), "", _source), _environment).toString();
        } catch (JSONException unavailable) {
            showError(getString(R.string.format_request_unavailable));
            return;
        }
        // These flags are set before the thread starts, so a tap in the meantime returns early in
        // the check above.
        _submitting = true;
        _submit.setEnabled(false);
        _submit.setText(R.string.feedback_submitting);
        _error.setVisibility(View.GONE);
        new Thread(() -> {
            // Blocks this worker thread until the server answers or fails; the result is handed
            // back to the main thread.
            FeedbackSubmissionResult result = FeedbackSubmitter.createDefault().submit(payload);
            runOnUiThread(() -> submitted(result));
        }, "feedback-submit").start();
    }

    private void submitted(FeedbackSubmissionResult result) {
        // The button is reset first, so its state is consistent even when the activity is already
        // going away and nothing else is shown.
        _submitting = false;
        _submit.setText(R.string.format_request_submit);
        _submit.setEnabled(true);
        if (isFinishing() || isDestroyed()) {
            return;
        }
        if (result.success) {
            PaperNotice.makeText(getApplicationContext(), R.string.feedback_received, Toast.LENGTH_SHORT).show();
            finish();
            return;
        }
        // Kinds not listed here fall through to the generic server error.
        switch (result.kind) {
            case "network":
                showError(getString(R.string.format_request_network_error));
                break;
            case "rate_limited":
                // Example: a Retry-After of "30" gives 30 seconds, so _retryAt is now plus 30000
                // ms and the button comes back after 30 s. "abc" or "-5" give 0, which shows the
                // plain rate-limit message with no wait.
                int seconds = retrySeconds(result.retryAfter);
                if (seconds <= 0) {
                    showError(getString(R.string.format_request_rate_limited));
                    break;
                }
                // Sending stays off until the server's wait has passed.
                _retryAt = SystemClock.elapsedRealtime() + seconds * 1000L;
                _submit.setEnabled(false);
                // Re-enabling the button is cosmetic; submit still checks _retryAt, so an early
                // tap is ignored.
                _submit.postDelayed(() -> _submit.setEnabled(true), seconds * 1000L);
                showError(getString(R.string.format_request_rate_wait, seconds));
                break;
            case "bad_request":
            case "payload_too_large":
                showError(getString(R.string.format_request_invalid));
                break;
            case "config":
            case "unauthorized":
                showError(getString(R.string.format_request_unavailable));
                break;
            default:
                showError(getString(R.string.format_request_server_error));
        }
    }

    /**
     * Accepts only whole seconds: null, non-numeric text and negative numbers all give 0, while "
     * 12 " gives 12.
     */
    private static int retrySeconds(String retryAfter) {
        try {
            return retryAfter == null ? 0 : Math.max(0, Integer.parseInt(retryAfter.trim()));
        } catch (NumberFormatException ignored) {
            return 0;
        }
    }

    /**
     * The message stays visible until the next send starts and hides it.
     */
    private void showError(String message) {
        _error.setText(message);
        _error.setVisibility(View.VISIBLE);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The toolbar's Up arrow closes the form without sending anything.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
