package net.daldania.markor;

import android.app.Application;

import androidx.annotation.NonNull;
import androidx.work.Configuration;

import net.daldania.markor.diagnostics.Diagnostics;
import net.daldania.markor.model.AppSettings;

/**
 * The process: diagnostics start here, before any screen, and WorkManager starts on its first use
 * with the configuration below.
 */
public class ApplicationObject extends Application implements Configuration.Provider {
    private static volatile ApplicationObject _app;

    public static ApplicationObject get() {
        return _app;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        _app = this;
        // The shared settings instance that AppSettings.get(null) hands out.
        AppSettings.get(this);
        Diagnostics.install(this);
    }

    @NonNull
    @Override
    public Configuration getWorkManagerConfiguration() {
        return new Configuration.Builder().build();
    }
}
