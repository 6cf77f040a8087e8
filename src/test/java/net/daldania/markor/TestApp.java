package net.daldania.markor;

import android.app.Application;

import androidx.core.content.FileProvider;
import androidx.work.Configuration;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.utils.taskexecutor.WorkManagerTaskExecutor;

import net.daldania.markor.activity.WorkspaceHomeLoader;
import net.daldania.markor.ad.AdGraceStore;
import net.daldania.markor.format.markdown.ReadingFontTasks;
import net.daldania.markor.git.GitCloudScheduler;
import net.daldania.markor.model.AppSettings;
import net.daldania.markor.privacy.PrivacyConsentGate;

import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.lang.reflect.Method;

/**
 * Each test's application as a new install: the process-wide singletons (app settings, the font
 * task list, the ad grace period, the home loader, the file provider's roots, WorkManager) outlive a
 * Robolectric test and would keep the first test's application.
 */
public final class TestApp {
    private TestApp() {
    }

    public static Application fresh() {
        final Application app = RuntimeEnvironment.getApplication();
        clear(AppSettings.class, "_instance");
        clear(ReadingFontTasks.class, "instance");
        clear(AdGraceStore.class, "policy");
        clear(WorkspaceHomeLoader.class, "instance");
        clear(FileProvider.class, "sCache");
        // A reader that an earlier test left open would keep deferring background syncs.
        GitCloudScheduler.setReaderActive(false);
        final Configuration configuration = new Configuration.Builder().build();
        WorkManagerImpl.setDelegate(new WorkManagerImpl(app, configuration,
                new WorkManagerTaskExecutor(configuration.getTaskExecutor())));
        return app;
    }

    /**
     * A new install whose user accepted the privacy policy and, for the app's own files, needs no
     * storage permission prompt.
     */
    public static Application consented() {
        final Application app = fresh();
        final AppSettings settings = AppSettings.get(app);
        PrivacyConsentGate.accept(settings);
        settings.setDismissedFileAccessPermission(true);
        return app;
    }

    /**
     * Detaches the home from its loader as the screen's onDestroy does, so reads still running when
     * a test ends deliver nothing into the next test's setup, before it has an application.
     */
    public static void detachHome() {
        try {
            final Field instance = WorkspaceHomeLoader.class.getDeclaredField("instance");
            instance.setAccessible(true);
            final Object loader = instance.get(null);
            final Field observer = WorkspaceHomeLoader.class.getDeclaredField("observer");
            observer.setAccessible(true);
            if (loader == null || observer.get(loader) == null) return;
            final Method detach = WorkspaceHomeLoader.class.getDeclaredMethod("detach", observer.getType());
            detach.setAccessible(true);
            detach.invoke(loader, observer.get(loader));
        } catch (final ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    private static void clear(final Class<?> type, final String field) {
        try {
            final Field instance = type.getDeclaredField(field);
            instance.setAccessible(true);
            if (instance.get(null) instanceof java.util.Map) ((java.util.Map<?, ?>) instance.get(null)).clear();
            else instance.set(null, null);
        } catch (final ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
