/*
 * Tells the user a file format cannot be opened and, when the extension allows it, lets them write
 * details and send a format support request. show() replaces any current dialog and passes
 * extension, MIME type, entry point and a process id as arguments; onCreate reads them and
 * observes the result LiveData, onCreateDialog builds the views, and onStart wires the two
 * buttons. State that must survive recreation lives in RequestState, whose submit sends the
 * payload on a background thread and posts the result back. The observer then closes the dialog on
 * success or calls render, which redraws every view from that state.
 */
package net.daldania.markor.activity;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AlertDialog;
import androidx.fragment.app.DialogFragment;
import androidx.fragment.app.FragmentActivity;
import androidx.fragment.app.FragmentManager;
import androidx.lifecycle.DefaultLifecycleObserver;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;
import androidx.lifecycle.ViewModelProvider;

import java.util.UUID;

import net.daldania.markor.R;
import net.daldania.markor.feedback.FeedbackEnvironment;
import net.daldania.markor.feedback.FeedbackEnvironmentCollector;
import net.daldania.markor.feedback.FeedbackSubmissionResult;
import net.daldania.markor.feedback.FeedbackSubmitter;
import net.daldania.markor.feedback.FormatSupportRequest;
import net.daldania.markor.frontend.PaperNotice;
import net.daldania.markor.opener.UnsupportedFileFormat;

import org.json.JSONException;

public final class UnsupportedFormatDialog extends DialogFragment {
    /**
     * Random per process: a dialog restored in a new process carries an older id and is closed in
     * onStart, because its ViewModel state does not survive process death.
     */
    private static final String PROCESS_ID = UUID.randomUUID().toString();
    private final Handler ui = new Handler(Looper.getMainLooper());
    /**
     * One shared Runnable so removeCallbacks can cancel the pending countdown refresh.
     */
    private final Runnable refresh = this::render;
    private RequestState state;
    private View warning;
    private View form;
    private EditText details;
    private TextView error;
    /**
     * Once true, results are ignored, render does nothing and complete() will not run again.
     */
    private boolean completed;
    private boolean requestAllowed;
    private String extension;
    private FormatSupportRequest.Entry entry;

    static boolean isShowing(FragmentActivity activity) {
        return activity.getSupportFragmentManager().findFragmentByTag("unsupported_format") != null;
    }

    static void dismissCurrent(FragmentActivity activity) {
        FragmentManager fragments = activity.getSupportFragmentManager();
        UnsupportedFormatDialog dialog = (UnsupportedFormatDialog) fragments.findFragmentByTag("unsupported_format");
        if (dialog == null) return;
        // Marked completed first so the old dialog's complete() is skipped and an EXTERNAL host is
        // not finished when a newer dialog replaces it.
        dialog.completed = true;
        if (fragments.isStateSaved()) dialog.dismissAllowingStateLoss();
        else {
            dialog.dismiss();
            // Runs the dismissal now so the tag is free before show() adds a new dialog under it.
            fragments.executePendingTransactions();
        }
    }

    static void show(
            FragmentActivity activity, UnsupportedFileFormat format, FormatSupportRequest.Entry entry) {
        if (activity.isFinishing() || activity.isDestroyed()) return;
        FragmentManager fragments = activity.getSupportFragmentManager();
        if (fragments.isStateSaved()) {
            // Retry once the activity is resumed and can commit fragment transactions again.
            activity.getLifecycle().addObserver(new DefaultLifecycleObserver() {
                @Override
                public void onResume(@NonNull LifecycleOwner owner) {
                    // The observer removes itself, so there is at most one retry; if state is
                    // still saved at that resume, nothing is shown.
                    owner.getLifecycle().removeObserver(this);
                    if (!fragments.isStateSaved()) show(activity, format, entry);
                }
            });
            return;
        }
        // Keeps at most one such dialog on screen.
        dismissCurrent(activity);
        Bundle args = new Bundle();
        args.putString("extension", format.extension);
        args.putString("mimeType", format.mimeType);
        args.putString("entry", entry.name());
        args.putString("processId", PROCESS_ID);
        UnsupportedFormatDialog dialog = new UnsupportedFormatDialog();
        dialog.setArguments(args);
        dialog.showNow(fragments, "unsupported_format");
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        extension = requireArguments().getString("extension", "");
        requestAllowed = UnsupportedFileFormat.canRequestSupport(extension);
        entry = FormatSupportRequest.Entry.valueOf(requireArguments().getString(
                "entry", FormatSupportRequest.Entry.PICKER.name()));
        state = new ViewModelProvider(this).get(RequestState.class);
        // Tied to the fragment, not its view; the null that RequestState.submit posts when a send
        // starts is ignored.
        state.result.observe(this, result -> {
            if (completed || result == null) return;
            if (result.success) {
                PaperNotice.makeText(requireContext(), R.string.format_request_received, 0).show();
                complete();
            } else render();
        });
    }

    @NonNull
    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        AlertDialog.Builder builder = new AlertDialog.Builder(requireContext(), R.style.Theme_AppCompat_DayNight_Dialog_DocumentOpen);
        View view = View.inflate(builder.getContext(), R.layout.unsupported_format_dialog, null);
        warning = view.findViewById(R.id.format_open_warning);
        form = view.findViewById(R.id.format_request_form);
        details = view.findViewById(R.id.format_request_details);
        error = view.findViewById(R.id.format_request_error);
        TextView extensionView = view.findViewById(R.id.format_open_extension);
        if (extension.isEmpty()) extensionView.setVisibility(View.GONE);
        else extensionView.setText(getString(R.string.format_open_extension, extension));
        boolean declaredMime = !requireArguments().getString("mimeType", "").isEmpty();
        TextView disclosure = view.findViewById(R.id.format_request_disclosure);
        int disclosureText = declaredMime ? R.string.format_request_disclosure_with_mime
                : R.string.format_request_disclosure;
        disclosure.setText(getString(disclosureText));
        details.setFilters(new InputFilter[]{new InputFilter.LengthFilter(1000)});
        // Restores the saved text before the watcher is attached; every later edit is copied back,
        // so typed details survive recreation.
        details.setText(state.details);
        details.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                state.details = s.toString();
            }

            @Override
            public void afterTextChanged(Editable s) {
            }
        });
        // Buttons get null listeners here; the real ones are attached in onStart so a click does
        // not dismiss the dialog on its own.
        AlertDialog dialog = builder.setTitle(R.string.format_open_unsupported)
                .setView(view)
                .setPositiveButton(android.R.string.ok, null)
                .setNegativeButton(R.string.format_request_title, null)
                .create();
        dialog.setCanceledOnTouchOutside(false);
        return dialog;
    }

    @Override
    public void onStart() {
        super.onStart();
        if (!PROCESS_ID.equals(requireArguments().getString("processId"))) {
            complete();
            return;
        }
        AlertDialog dialog = (AlertDialog) requireDialog();
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(view -> {
            // Positive button closes the dialog while the warning shows, and sends the request
            // while the form is open.
            if (state.editing) submit();
            else complete();
        });
        dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setOnClickListener(view -> {
            // Negative button opens the form, only when requests are allowed, and closes the
            // dialog while editing.
            if (state.editing) complete();
            else if (requestAllowed) {
                state.editing = true;
                render();
            }
        });
        render();
    }

    @Override
    public void onCancel(@NonNull DialogInterface dialog) {
        complete();
        super.onCancel(dialog);
    }

    @Override
    public void onDestroyView() {
        ui.removeCallbacks(refresh);
        super.onDestroyView();
    }

    private void submit() {
        // Ignores the click when requests are not allowed, while a send is in progress, or before
        // the rate-limit wait has passed.
        if (!requestAllowed || state.submitting || state.retryAt > SystemClock.elapsedRealtime()) return;
        String text = state.details.trim();
        // Rebuild the payload only when none exists yet or the details changed.
        if (state.payload == null || !text.equals(state.submittedDetails)) {
            try {
                state.payload = FormatSupportRequest.payload(extension,
                        requireArguments().getString("mimeType", ""), entry,
                        getString(R.string.format_request_subject, extension),
                        getString(R.string.format_request_body, extension), text,
                        state.environment);
                state.submittedDetails = text;
            } catch (JSONException unavailable) {
                // A payload build failure is reported as a "config" failure, which render shows as
                // the unavailable message.
                state.result.setValue(FeedbackSubmissionResult.failure("config", null));
                return;
            }
        }
        details.clearFocus();
        state.submit();
        render();
    }

    private void render() {
        AlertDialog dialog = (AlertDialog) getDialog();
        if (completed || dialog == null || !dialog.isShowing()) return;
        Button submit = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
        Button primary = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
        if (submit == null || primary == null) return;
        warning.setVisibility(state.editing ? View.GONE : View.VISIBLE);
        form.setVisibility(state.editing ? View.VISIBLE : View.GONE);
        dialog.setTitle(getString(state.editing ? R.string.format_request_title
                : R.string.format_open_unsupported));
        FeedbackSubmissionResult result = state.result.getValue();
        // Zero or negative when no rate-limit wait is pending.
        long remaining = state.retryAt - SystemClock.elapsedRealtime();
        boolean failed = result != null && !result.success;
        // OK outside the form; inside it, the submitting text during a send, retry after a
        // failure, otherwise submit.
        submit.setText(!state.editing ? android.R.string.ok : state.submitting ? R.string.feedback_submitting
                : failed ? R.string.format_request_retry : R.string.format_request_submit);
        submit.setEnabled(!state.submitting && remaining <= 0);
        primary.setText(state.editing ? (state.submitting ? R.string.format_request_close : R.string.cancel)
                : R.string.format_request_title);
        primary.setVisibility(requestAllowed ? View.VISIBLE : View.GONE);
        details.setEnabled(!state.submitting);
        error.setVisibility(failed ? View.VISIBLE : View.GONE);
        if (failed) error.setText(errorMessage(result, remaining));
        ui.removeCallbacks(refresh);
        // Re-runs at most once a second while a wait is pending, e.g. 2,500 ms left refreshes
        // after 1,000 ms, so the countdown and the button state stay current.
        if (remaining > 0) ui.postDelayed(refresh, Math.min(remaining, 1_000));
    }

    private String errorMessage(FeedbackSubmissionResult result, long remaining) {
        switch (result.kind) {
            case "network":
                return getString(R.string.format_request_network_error);
            case "rate_limited":
                return remaining > 0
                        ? getString(R.string.format_request_rate_wait, (remaining + 999) / 1_000)
                        : getString(R.string.format_request_rate_limited);
            case "bad_request":
            case "payload_too_large":
                return getString(R.string.format_request_invalid);
            case "config":
            case "unauthorized":
                return getString(R.string.format_request_unavailable);
            default:
                return getString(R.string.format_request_server_error);
        }
    }

    /**
     * Runs at most once; also finishes the host activity when the dialog came from the EXTERNAL
     * entry.
     */
    private void complete() {
        if (completed) return;
        completed = true;
        dismissAllowingStateLoss();
        Activity host = getActivity();
        if (entry == FormatSupportRequest.Entry.EXTERNAL && host != null) host.finish();
    }

    /**
     * Outlives dialog recreation: typed text, form mode, send progress, the last result, the
     * payload and the rate-limit deadline.
     */
    public static final class RequestState extends ViewModel {
        /**
         * Collected once per ViewModel and reused in every payload.
         */
        final FeedbackEnvironment environment = FeedbackEnvironmentCollector.collect("unsupported_format");
        final MutableLiveData<FeedbackSubmissionResult> result = new MutableLiveData<>();
        String details = "";
        boolean editing;
        boolean submitting;
        /**
         * Last built request body, kept so a retry with unchanged details resends it.
         */
        String payload;
        /**
         * Trimmed details the payload was built from; submit compares against it to decide whether
         * to rebuild.
         */
        String submittedDetails;
        /**
         * elapsedRealtime deadline before which submit is blocked; 0 means no wait.
         */
        long retryAt;

        void submit() {
            submitting = true;
            // Clearing the result hides the error while the send runs.
            result.setValue(null);
            // Captured so the thread sends exactly this attempt even if payload is rebuilt later.
            String attempt = payload;
            Handler callback = new Handler(Looper.getMainLooper());
            new Thread(() -> {
                FeedbackSubmissionResult value = FeedbackSubmitter.createDefault()
                        .submitFormatRequest(attempt);
                // Fields and LiveData are updated on the main thread, where the dialog reads them.
                callback.post(() -> {
                    submitting = false;
                    retryAt = SystemClock.elapsedRealtime() + retryDelay(value);
                    result.setValue(value);
                });
            }, "format-request").start();
        }

        private static long retryDelay(FeedbackSubmissionResult result) {
            // Only a rate_limited result with a retryAfter value waits; it is read as whole
            // seconds, so "30" gives 30,000 ms, and negative or unparsable values give 0.
            if (!"rate_limited".equals(result.kind) || result.retryAfter == null) return 0;
            try {
                return Math.max(0, Integer.parseInt(result.retryAfter.trim())) * 1_000L;
            } catch (NumberFormatException ignored) {
                return 0;
            }
        }
    }
}
