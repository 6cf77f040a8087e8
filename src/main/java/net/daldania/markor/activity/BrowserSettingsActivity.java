/*
 * Settings screen for the reader. It binds a restore-position switch, a default-open-mode picker
 * and two reward-video buttons: one hides the banner ad, the other removes export attribution
 * until the end of the local day. Every change is written straight to _appSettings. A mode change
 * or a reward sets RESULT_OK, so a caller that used launchForResult can refresh. The summaries are
 * recomputed in onCreate, in onResume and after each reward callback. updateRewardBannerSummary is
 * also registered with AdSuppressionObserver.
 */
package net.daldania.markor.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;

import java.util.TimeZone;

import net.daldania.markor.R;
import net.daldania.markor.ad.AdDisplayPolicy;
import net.daldania.markor.ad.AdGraceStore;
import net.daldania.markor.ad.AdSuppressionObserver;
import net.daldania.markor.ad.RewardVideoAdController;
import net.daldania.markor.frontend.PaperNotice;
import net.daldania.markor.frontend.ToolbarTitleAlignment;

public class BrowserSettingsActivity extends MarkorBaseActivity {
    /**
     * Request code passed by launchForResult; the caller matches it in onActivityResult to learn
     * that settings may have changed.
     */
    public static final int REQUEST_BROWSER_SETTINGS = 9053;
    private SwitchCompat _restorePosition;
    private TextView _selectedDefaultOpenMode;
    private TextView _rewardBannerSummary;
    private TextView _exportAttributionSummary;

    /**
     * Both launchers do nothing when given a null activity.
     */
    public static void launch(Activity activity) {
        if (activity != null) activity.startActivity(new Intent(activity, BrowserSettingsActivity.class));
    }

    public static void launchForResult(Activity activity) {
        if (activity != null) activity.startActivityForResult(new Intent(activity, BrowserSettingsActivity.class), REQUEST_BROWSER_SETTINGS);
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_browser_settings);
        BrowserSettingsActivity activity = this;
        findViewById(R.id.browser_settings__diagnostic_records).setOnClickListener(view -> DiagnosticRecordsActivity.launch(activity));
        // Registered before the view fields below are looked up. If the observer calls back this
        // early, the null check on _rewardBannerSummary keeps the update from failing.
        AdSuppressionObserver.observe(this, _appSettings, this::updateRewardBannerSummary);
        Toolbar toolbar = findViewById(R.id.browser_settings__toolbar);
        _restorePosition = findViewById(R.id.browser_settings__restore_position);
        _selectedDefaultOpenMode = findViewById(R.id.browser_settings__selected_default_open_mode);
        _rewardBannerSummary = findViewById(R.id.browser_settings__reward_banner_summary);
        _exportAttributionSummary = findViewById(R.id.browser_settings__export_attribution_summary);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) { actionBar.setDisplayHomeAsUpEnabled(true); actionBar.setTitle(R.string.user_settings); }
        ToolbarTitleAlignment.apply(toolbar);
        toolbar.setNavigationOnClickListener(v -> finish());
        // The initial state is set before the listener is attached, so loading the stored value
        // does not write it back.
        _restorePosition.setChecked(_appSettings.isReaderRestorePositionEnabled());
        _restorePosition.setOnCheckedChangeListener((button, checked) -> _appSettings.setReaderRestorePositionEnabled(checked));
        // Tapping the whole row toggles the switch, which fires the listener above and persists
        // the new value.
        findViewById(R.id.browser_settings__restore_position_row).setOnClickListener(v -> _restorePosition.setChecked(!_restorePosition.isChecked()));
        findViewById(R.id.browser_settings__git_cloud_row).setOnClickListener(view -> GitCloudActivity.launch(activity));
        updateSelectedDefaultOpenMode();
        findViewById(R.id.browser_settings__default_open_mode_row).setOnClickListener(view -> showDefaultOpenModePicker());
        findViewById(R.id.browser_settings__reward_banner_button).setOnClickListener(view -> showRewardVideoForBannerSuppression());
        findViewById(R.id.browser_settings__export_attribution_button).setOnClickListener(view -> showRewardVideoForExportAttributionSuppression());
        updateRewardBannerSummary();
        updateExportAttributionSummary();
    }

    @Override protected void onResume() { super.onResume(); updateRewardBannerSummary(); updateExportAttributionSummary(); }

    private void showDefaultOpenModePicker() {
        // This order must match the label array, because one index selects both the label and the
        // stored value.
        String[] values = {"browse", "reading", "remember_last"};
        CharSequence[] labels = getResources().getTextArray(R.array.reader_default_open_mode_titles);
        String current = _appSettings.getReaderDefaultOpenMode();
        // A stored value that is unknown or null matches nothing, so the preselected choice stays
        // at index 0, "browse".
        int checked = 0;
        for (int i = 0; i < values.length; i++) {
            if (values[i].equals(current)) { checked = i; break; }
        }
        new AlertDialog.Builder(this, R.style.Theme_AppCompat_DayNight_Dialog_Rounded)
                .setTitle(R.string.reader_default_open_mode)
                .setSingleChoiceItems(labels, checked, (dialog, which) -> {
                    // Only an in-range choice is saved. It refreshes the summary and sets
                    // RESULT_OK. Any tap closes the dialog.
                    if (which >= 0 && which < values.length) { _appSettings.setReaderDefaultOpenMode(values[which]); updateSelectedDefaultOpenMode(); setResult(RESULT_OK); }
                    dialog.dismiss();
                })
                .show();
    }

    private void updateSelectedDefaultOpenMode() {
        String current = _appSettings.getReaderDefaultOpenMode();
        // Mirrors the values array in the picker: "remember_last" gives 2, "reading" gives 1, and
        // anything else, null included, gives label 0.
        int index = "reading".equals(current) ? 1 : "remember_last".equals(current) ? 2 : 0;
        _selectedDefaultOpenMode.setText(getResources().getTextArray(R.array.reader_default_open_mode_titles)[index]);
    }

    private void updateRewardBannerSummary() {
        View banner = findViewById(R.id.browser_settings__reward_banner_row);
        // While suppression is active, both the offer row and its divider are hidden.
        boolean suppressed = AdGraceStore.suppresses(this);
        if (banner != null) banner.setVisibility(suppressed ? View.GONE : View.VISIBLE);
        View divider = findViewById(R.id.browser_settings__reward_banner_divider);
        if (divider != null) divider.setVisibility(suppressed ? View.GONE : View.VISIBLE);
        if (_rewardBannerSummary == null) return;
        // The status text is derived from the banner's disabled-until timestamp by
        // AdRewardBottomSheet.
        _rewardBannerSummary.setText(AdRewardBottomSheet.formatStatus(this, _appSettings.getBannerDisabledUntilMs()));
    }

    private void updateExportAttributionSummary() {
        if (_exportAttributionSummary == null) return;
        // Suppression lasts while the stored millisecond deadline is still in the future. Once the
        // clock passes it, the offer text returns.
        boolean suppressed = _appSettings.getExportAttributionDisabledUntilMs() > System.currentTimeMillis();
        _exportAttributionSummary.setText(suppressed
                ? R.string.export_attribution_removed_today_summary
                : R.string.watch_reward_to_remove_export_attribution_today_summary);
    }

    private void showRewardVideoForBannerSuppression() {
        // The callback runs after a reward. It reports the change to the caller and refreshes the
        // banner row.
        AdRewardBottomSheet.show(this, _appSettings, "settings_reward_banner", () -> {
            setResult(RESULT_OK);
            updateRewardBannerSummary();
        });
    }

    private void showRewardVideoForExportAttributionSuppression() {
        long now = System.currentTimeMillis();
        // If attribution is already removed, the user only gets a notice and a refreshed summary,
        // and no ad is loaded.
        if (_appSettings.getExportAttributionDisabledUntilMs() > now) {
            PaperNotice.makeText(this, R.string.export_attribution_removed_today_summary, Toast.LENGTH_SHORT).show();
            updateExportAttributionSummary();
            return;
        }
        PaperNotice.makeText(this, R.string.reward_video_loading, Toast.LENGTH_SHORT).show();
        new RewardVideoAdController().loadAndShow(this, _appSettings, "settings_reward_export_attribution",
                new RewardVideoAdController.Callback() {
                    @Override public void onRewarded() {
                        // The deadline is the end of the current day in the device's default time
                        // zone, so the removal expires at local midnight rather than after a fixed
                        // duration.
                        _appSettings.setExportAttributionDisabledUntilMs(AdDisplayPolicy.endOfLocalDayMillis(System.currentTimeMillis(), TimeZone.getDefault()));
                        setResult(RESULT_OK);
                        PaperNotice.makeText(BrowserSettingsActivity.this, R.string.export_attribution_reward_completed, Toast.LENGTH_SHORT).show();
                        updateExportAttributionSummary();
                    }

                    // A failed or unavailable ad leaves settings untouched and only shows a
                    // notice.
                    @Override public void onFailed(String error) {
                        PaperNotice.makeText(BrowserSettingsActivity.this, R.string.reward_video_failed, Toast.LENGTH_SHORT).show();
                    }
                });
    }
}
