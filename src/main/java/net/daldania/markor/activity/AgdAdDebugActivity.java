/*
 * Debug screen for testing banner and reward-ad loading and copying a diagnostic report. onCreate
 * binds the layout to an AgdAdDebugController whose listener shows the log text, disables both
 * test buttons while busy and refreshes the environment summary when idle. A switch writes the
 * AdGraceStore flag and asks the controller to re-check banner eligibility. Copy builds a
 * plain-text report from the summary and log, and onDestroy releases the controller.
 */
package net.daldania.markor.activity;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.TextView;

import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;

import net.daldania.markor.R;
import net.daldania.markor.ad.AdGraceStore;
import net.daldania.markor.ad.AgdAdDebugController;
import net.daldania.markor.ad.AgdAdDebugInfo;
import net.daldania.markor.frontend.PaperNotice;
import net.daldania.markor.frontend.ToolbarTitleAlignment;

public class AgdAdDebugActivity extends MarkorBaseActivity {
    private AgdAdDebugController _controller;
    private Button _bannerButton;
    private Button _rewardButton;
    private TextView _environmentText;
    private TextView _logText;

    /**
     * Ignores a null context.
     */
    public static void launch(Context context) {
        if (context != null) {
            context.startActivity(new Intent(context, AgdAdDebugActivity.class));
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_agd_ad_debug);

        Toolbar toolbar = findViewById(R.id.agd_ad_debug__toolbar);
        _bannerButton = findViewById(R.id.agd_ad_debug__banner_button);
        _rewardButton = findViewById(R.id.agd_ad_debug__reward_button);
        _environmentText = findViewById(R.id.agd_ad_debug__environment);
        _logText = findViewById(R.id.agd_ad_debug__log);
        FrameLayout bannerContainer = findViewById(R.id.agd_ad_debug__banner_container);

        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            actionBar.setTitle(R.string.agd_ad_debug_title);
        }
        ToolbarTitleAlignment.apply(toolbar);
        toolbar.setNavigationOnClickListener(view -> finish());
        _environmentText.setText(AgdAdDebugInfo.summary(this));

        // The controller puts test banners into bannerContainer and reports log and busy changes
        // back through the listener.
        _controller = new AgdAdDebugController(this, _appSettings, bannerContainer, new AgdAdDebugController.Listener() {
            @Override
            public void onLogChanged(String text) {
                // A null or empty log shows the placeholder text.
                _logText.setText(text == null || text.isEmpty() ?
                        getString(R.string.agd_ad_debug_no_logs) : text);
            }

            @Override
            public void onBusyChanged(boolean busy) {
                _bannerButton.setEnabled(!busy);
                _rewardButton.setEnabled(!busy);
                // The summary is refreshed only when a test finishes.
                if (!busy) {
                    _environmentText.setText(AgdAdDebugInfo.summary(AgdAdDebugActivity.this));
                }
            }
        });

        SwitchCompat graceSwitch = findViewById(R.id.agd_ad_debug__ad_grace_switch);
        graceSwitch.setChecked(AdGraceStore.isEnabled(this));
        // The flag is stored first so the eligibility check and summary see the new value.
        graceSwitch.setOnCheckedChangeListener((button, checked) -> {
            AdGraceStore.setEnabled(this, checked);
            _controller.refreshBannerEligibility();
            _environmentText.setText(AgdAdDebugInfo.summary(this));
        });
        _bannerButton.setOnClickListener(view -> _controller.testBanner());
        _rewardButton.setOnClickListener(view -> _controller.testRewardLoadOnly());

        findViewById(R.id.agd_ad_debug__copy_button).setOnClickListener(view -> copyReport());
        findViewById(R.id.agd_ad_debug__clear_button).setOnClickListener(view -> _controller.clearLogs());
    }

    /**
     * Reports failure when there is no clipboard or the controller is already released. The report
     * holds the environment title and summary, a blank line, then the log title and the log or its
     * placeholder.
     */
    private void copyReport() {
        ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        if (clipboard == null || _controller == null) {
            PaperNotice.makeText(this, R.string.agd_ad_debug_copy_failed, 0).show();
            return;
        }
        String log = _controller.getLogText();
        String report = getString(R.string.agd_ad_debug_environment_title) + "\n" +
                AgdAdDebugInfo.summary(this) + "\n\n" +
                getString(R.string.agd_ad_debug_log_title) + "\n" +
                (log.isEmpty() ? getString(R.string.agd_ad_debug_no_logs) : log);
        clipboard.setPrimaryClip(ClipData.newPlainText(getString(R.string.agd_ad_debug_title), report));
        PaperNotice.makeText(this, R.string.agd_ad_debug_copied, 0).show();
    }

    @Override
    protected void onDestroy() {
        // Released before super and nulled, so a later copyReport takes the failure path instead
        // of using a destroyed controller.
        if (_controller != null) {
            _controller.destroy();
            _controller = null;
        }
        super.onDestroy();
    }
}
