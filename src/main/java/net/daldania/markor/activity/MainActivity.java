package net.daldania.markor.activity;

import android.os.Bundle;

import androidx.appcompat.app.AppCompatActivity;

import net.daldania.markor.model.AppSettings;
import net.daldania.markor.privacy.PrivacyConsentGate;

/**
 * The launcher entry. It shows no UI: before consent it opens the consent screen, which comes
 * back here once accepted; after consent it opens the workspace home.
 */
public class MainActivity extends AppCompatActivity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        final AppSettings settings = AppSettings.get(this);
        if (PrivacyConsentGate.requiresConsent(settings)) {
            startActivity(PrivacyConsentGate.createGateIntent(this, null));
        } else {
            // Loading starts while the home screen is still being created.
            WorkspaceHomeLoader.get(this).prefetch(settings.getNotebookDirectory());
            BrowserActivity.launchHome(this);
        }
        finish();
    }
}
