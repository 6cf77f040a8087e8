package net.daldania.markor.activity;

import android.os.Bundle;
import android.view.KeyEvent;
import android.view.View;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.view.WindowInsetsControllerCompat;

import net.daldania.markor.R;
import net.daldania.markor.ad.AdGraceStore;
import net.daldania.markor.frontend.AppThemeColors;
import net.daldania.markor.frontend.PaperNotice;
import net.daldania.markor.frontend.PaperUi;
import net.daldania.markor.model.AppSettings;
import net.daldania.markor.util.MarkorContextUtils;
import net.daldania.opoc.frontend.base.GsFragmentBase;

/**
 * Base of every screen: settings and context helpers, the interface palette, and the page
 * bookkeeping that ads and notices share across all activities.
 */
public class MarkorBaseActivity extends AppCompatActivity {
    protected AppSettings _appSettings;
    protected MarkorContextUtils _cu;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Set first, so subclasses can use them right after super.onCreate.
        _appSettings = AppSettings.get(this);
        _cu = new MarkorContextUtils(this);
        super.onCreate(savedInstanceState);
        AdGraceStore.beginPage(this, savedInstanceState);
        if (usesInterfacePalette()) {
            getWindow().setStatusBarColor(PaperUi.color(this, R.color.interface_toolbar));
            new WindowInsetsControllerCompat(getWindow(), getWindow().getDecorView())
                    .setAppearanceLightStatusBars(!AppThemeColors.isNight(this));
        }
        final Integer navigationBarColor = getNewNavigationBarColor();
        if (navigationBarColor != null) {
            getWindow().setNavigationBarColor(navigationBarColor);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        PaperNotice.resumed(this);
    }

    @Override
    protected void onPause() {
        PaperNotice.paused(this);
        super.onPause();
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Stores the time observed so far; a clock set back later cannot undo it.
        AdGraceStore.checkpoint(this);
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        AdGraceStore.savePage(this, outState);
    }

    @Override
    protected void onDestroy() {
        AdGraceStore.closePage(this);
        super.onDestroy();
    }

    public AppSettings getAppSettings() {
        return _appSettings;
    }

    /**
     * Colour for the navigation bar, or null to leave it as the theme sets it.
     */
    public Integer getNewNavigationBarColor() {
        return null;
    }

    /**
     * Whether the status bar takes the app's interface palette. Screens that paint their bars in a
     * document's own colours return false.
     */
    protected boolean usesInterfacePalette() {
        return true;
    }

    public void setToolbarVisible(boolean visible) {
        final View toolbar = findViewById(R.id.toolbar);
        if (toolbar != null) {
            toolbar.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Offers a key press to the visible fragment; true when it consumed it.
     */
    public boolean onReceiveKeyPress(GsFragmentBase fragment, int keyCode, KeyEvent event) {
        return fragment != null && fragment.isVisible() && fragment.onReceiveKeyPress(keyCode, event);
    }

    void launchRatingReview() {
        new HuaweiRatingLauncher().launch(this);
    }
}
