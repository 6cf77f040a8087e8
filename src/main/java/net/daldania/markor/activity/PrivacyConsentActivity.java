/*
 * Runs startup as a short sequence: the consent panel when consent is still needed, then at most
 * one legacy storage prompt and one all-files settings screen, then a delayed forward to the
 * destination. Each prompt sets _awaitingPrompt and returns. Its result handler clears the flag
 * and calls continueStartup again, so the next check runs only after the previous prompt is
 * answered. A refusal is written to settings, which ends further prompting. The start time and
 * prompt flag are saved in instance state so that a recreated screen neither restarts the timer
 * nor reopens a prompt.
 */
package net.daldania.markor.activity;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.provider.Settings;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import net.daldania.markor.R;
import net.daldania.markor.opener.IncomingDocumentResolver;
import net.daldania.markor.privacy.PrivacyConsentGate;

/**
 * The startup gate and splash: shows the privacy policy until it is accepted, asks once for file
 * access, then forwards the wrapped destination (or MainActivity) with its read grant. Declining
 * the policy leaves without starting anything.
 */
public class PrivacyConsentActivity extends MarkorBaseActivity {
    /**
     * When the extra is absent, getLongExtra yields 0L as the requested minimum.
     */
    private static final String EXTRA_MINIMUM_DISPLAY_MS = "net.daldania.markor.extra.MINIMUM_DISPLAY_MS";
    /**
     * Each result callback returns early on any code but its own, which keeps the two prompt flows
     * apart.
     */
    private static final int REQUEST_LEGACY_STORAGE = 9061;
    private static final int REQUEST_ALL_FILES_ACCESS = 9062;

    /**
     * Posts to the main looper, so forward runs on the UI thread.
     */
    private final Handler _handler = new Handler(Looper.getMainLooper());
    /**
     * One shared Runnable instance, so removeCallbacks in onDestroy cancels exactly the pending
     * forward.
     */
    private final Runnable _forward = this::forward;
    /**
     * Uptime at first creation; the splash minimum is measured from this value.
     */
    private long _startedAt;
    /**
     * A permission prompt is open; its result continues the startup.
     */
    private boolean _awaitingPrompt;

    /**
     * The gate intent for this destination, kept on screen for at least minimumDisplayMs.
     */
    public static Intent createSplashIntent(final Activity activity, final Intent destination, final long minimumDisplayMs) {
        return PrivacyConsentGate.createGateIntent(activity, destination)
                .putExtra(EXTRA_MINIMUM_DISPLAY_MS, minimumDisplayMs);
    }

    @Override
    protected void onCreate(@Nullable final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_privacy_consent);
        // Restored after recreation, so a rotation does not restart the display time.
        _startedAt = savedInstanceState == null
                ? SystemClock.uptimeMillis() : savedInstanceState.getLong("startedAt");
        // When a prompt was open at recreation, onCreate must not call continueStartup, or a
        // second prompt would open; the pending result resumes startup instead.
        _awaitingPrompt = savedInstanceState != null && savedInstanceState.getBoolean("awaitingPrompt");
        // Consent is stored before continuing, so the later checks see it as given.
        findViewById(R.id.privacy_consent_accept).setOnClickListener(v -> {
            PrivacyConsentGate.accept(_appSettings);
            findViewById(R.id.privacy_consent_panel).setVisibility(View.GONE);
            continueStartup();
        });
        // Finishing here posts nothing, so no destination is started.
        findViewById(R.id.privacy_consent_decline).setOnClickListener(v -> finish());
        // While consent is missing, startup waits for the accept button.
        if (PrivacyConsentGate.requiresConsent(_appSettings)) {
            findViewById(R.id.privacy_consent_panel).setVisibility(View.VISIBLE);
        } else if (!_awaitingPrompt) {
            continueStartup();
        }
    }

    @Override
    protected void onSaveInstanceState(@NonNull final Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putLong("startedAt", _startedAt);
        outState.putBoolean("awaitingPrompt", _awaitingPrompt);
    }

    @Override
    protected void onDestroy() {
        // Without this a forward posted before destruction could still fire; forward also checks
        // isFinishing.
        _handler.removeCallbacks(_forward);
        super.onDestroy();
    }

    /**
     * Each file-access prompt shows until it is granted or turned down once. A refusal is stored,
     * so neither this gate nor a reader sends the user through the prompt again.
     */
    private void continueStartup() {
        final String[] legacy = IncomingDocumentResolver.getLegacyExternalStoragePermissions();
        final boolean dismissed = _appSettings.hasDismissedFileAccessPermission();
        // Checked first; returning here defers the all-files check until the permission result
        // calls back in.
        if (PrivacyConsentGate.shouldRequestStartupLegacyStoragePermission(legacy, isMissing(legacy), dismissed)) {
            _awaitingPrompt = true;
            ActivityCompat.requestPermissions(this, legacy, REQUEST_LEGACY_STORAGE);
            return;
        }
        // Receives the same dismissed flag, so a refusal stored earlier also reaches this check.
        if (PrivacyConsentGate.shouldRequestStartupAllFilesAccessPermission(Build.VERSION.SDK_INT, hasAllFilesAccess(), dismissed)) {
            _awaitingPrompt = true;
            try {
                startActivityForResult(new Intent(Settings.ACTION_MANAGE_APP_ALL_FILES_ACCESS_PERMISSION,
                        Uri.parse("package:" + getPackageName())), REQUEST_ALL_FILES_ACCESS);
                return;
            } catch (ActivityNotFoundException noSettingsScreen) {
                // No settings screen exists, so this counts as a refusal, and control falls
                // through to the forward below.
                _awaitingPrompt = false;
                _appSettings.setDismissedFileAccessPermission(true);
            }
        }
        // The delay comes from SplashScreenConfig, given the stored start, the current uptime and
        // the requested minimum.
        _handler.postDelayed(_forward, SplashScreenConfig.getRemainingDisplayMs(_startedAt,
                SystemClock.uptimeMillis(), getIntent().getLongExtra(EXTRA_MINIMUM_DISPLAY_MS, 0L)));
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, @NonNull final String[] permissions, @NonNull final int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != REQUEST_LEGACY_STORAGE) return;
        _awaitingPrompt = false;
        // An empty result means the prompt was cancelled, which counts as turned down.
        if (grantResults.length == 0 || isMissing(permissions)) {
            _appSettings.setDismissedFileAccessPermission(true);
        }
        continueStartup();
    }

    @Override
    protected void onActivityResult(final int requestCode, final int resultCode, @Nullable final Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (requestCode != REQUEST_ALL_FILES_ACCESS) return;
        _awaitingPrompt = false;
        // The result code is not used; the access is read back directly.
        if (!hasAllFilesAccess()) {
            _appSettings.setDismissedFileAccessPermission(true);
        }
        continueStartup();
    }

    private void forward() {
        // Skips starting anything once the screen is already closing.
        if (isFinishing()) return;
        Intent destination = PrivacyConsentGate.getWrappedDestination(getIntent());
        // With no wrapped destination, the main entry is started.
        if (destination == null) destination = PrivacyConsentGate.createMainDestinationIntent(this);
        PrivacyConsentGate.startActivityWithHeldReadGrant(this, destination);
        finish();
    }

    /**
     * An empty array reports nothing missing.
     */
    private boolean isMissing(final String[] permissions) {
        for (final String permission : permissions) {
            if (ContextCompat.checkSelfPermission(this, permission) != PackageManager.PERMISSION_GRANTED) return true;
        }
        return false;
    }

    /**
     * Below Android 11 (R) there is no all-files permission, so it counts as granted.
     */
    private boolean hasAllFilesAccess() {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.R || Environment.isExternalStorageManager();
    }
}
