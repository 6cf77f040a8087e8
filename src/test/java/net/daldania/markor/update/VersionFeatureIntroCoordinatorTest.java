/*
 * Checks that an upgraded install gets a dialog listing only the current version's highlights,
 * taken from the change log. Installed and updated times are set apart to make the app look
 * upgraded, then showIfNeeded is called directly with a null last argument.
 */
package net.daldania.markor.update;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.pm.PackageInfo;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import net.daldania.markor.model.AppSettings;

@RunWith(RobolectricTestRunner.class)
public class VersionFeatureIntroCoordinatorTest {
    @Test
    public void updateShowsThisVersionsHighlightsFromTheChangeLog() {
        final AppCompatActivity activity = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        final PackageInfo info = shadowOf(activity.getPackageManager()).getInternalMutablePackageInfo(activity.getPackageName());
        // 1000 vs 2000 marks an upgrade rather than a first install.
        info.firstInstallTime = 1000L;
        info.lastUpdateTime = 2000L;

        new VersionFeatureIntroCoordinator().showIfNeeded(activity, AppSettings.get(activity), null);

        final TextView text = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        final String message = String.valueOf(text.getText());
        // The message opens with a bullet from this version's section and includes another bullet
        // from it.
        assertTrue(message, message.startsWith("• 书架支持 EPUB 和 CHM 原书"));
        assertTrue(message, message.contains("• 用户手册以书籍形式放在书架上"));
        // The earlier version's section is not part of this one.
        assertFalse(message, message.contains("新增 Git 云同步"));
    }
}
