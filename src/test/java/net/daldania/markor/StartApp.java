package net.daldania.markor;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.webkit.WebView;
import android.widget.TextView;

import net.daldania.opoc.util.GsFileUtils;

import org.jsoup.Jsoup;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.io.FileOutputStream;
import java.net.URLConnection;
import java.nio.file.Files;
import java.time.Duration;

import static org.robolectric.Shadows.shadowOf;

/**
 * Starts the app the way Android does; not a test, it asserts nothing. Run it with
 * {@code mvn -B -q test -Dtest=StartApp}, or {@code -Dstart.file=<path>} to open a file as a file
 * manager would; {@code -Dstart.consented} starts it as a user who already accepted the privacy
 * policy. The launcher activity (or the one whose filter takes ACTION_VIEW of the file) is
 * resolved from the manifest and started, every activity it starts in turn is started too, the main
 * looper runs until the app's work has settled, and the resumed activity's class, title and
 * visible texts are printed; its window is drawn to target/start-app.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartApp {
    @Test
    public void start() throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        // A device has its primary external volume, on which all-files access is judged.
        ShadowEnvironment.addExternalDir("sdcard");
        if (Boolean.getBoolean("start.consented")) TestApp.consented();
        final String path = System.getProperty("start.file", "");
        Intent intent;
        if (path.isEmpty()) {
            intent = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        } else {
            final File file = new File(path).getAbsoluteFile();
            String type = Files.probeContentType(file.toPath());
            if (type == null) type = URLConnection.guessContentTypeFromName(file.getName());
            if (type == null) type = "application/octet-stream";
            // Android knows the type of every common extension; Robolectric's map starts empty.
            final String extension = GsFileUtils.getFilenameExtension(file.getName()).replaceFirst("^\\.", "");
            shadowOf(MimeTypeMap.getSingleton()).addExtensionMimeTypeMapping(extension, type);
            intent = new Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(file), type)
                    .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        }
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);

        ActivityController<? extends Activity> current = null;
        // The app's trampolines start further activities and finish; each is started in turn.
        for (int hop = 0; intent != null && hop < 8; hop++) {
            final ResolveInfo target = intent.getComponent() != null ? null : app.getPackageManager().resolveActivity(intent, 0);
            final String name = intent.getComponent() != null ? intent.getComponent().getClassName()
                    : target == null ? null : target.activityInfo.name;
            if (name == null) {
                System.out.println("No activity of the manifest takes " + intent);
                break;
            }
            final Class<? extends Activity> type;
            try {
                type = Class.forName(name).asSubclass(Activity.class);
            } catch (ClassNotFoundException e) {
                System.out.println(name + " takes " + intent + ", but the build has no such class");
                break;
            }
            System.out.println("Starting " + name + " for " + intent);
            if (current != null && !current.get().isFinishing()) current.pause().stop();
            current = Robolectric.buildActivity(type, intent).setup();
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
            settle();
            intent = shadowOf(app).getNextStartedActivity();
        }
        if (current == null) return;

        final Activity activity = current.get();
        System.out.println("Activity: " + activity.getClass().getName() + (activity.isFinishing() ? " (finishing)" : ""));
        System.out.println("Title: " + activity.getTitle());
        final View window = activity.getWindow().getDecorView();
        printTexts(window);
        final Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("Dialog:");
            printTexts(dialog.getWindow().getDecorView());
        }
        if (window.getWidth() > 0 && window.getHeight() > 0) {
            final Bitmap bitmap = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
            window.draw(new Canvas(bitmap));
            final File png = new File("target", "start-app.png");
            try (FileOutputStream out = new FileOutputStream(png)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
            }
            System.out.println("Window: " + png.getAbsolutePath());
        }
    }

    /**
     * Runs the main looper on, with short real pauses, while work comes back to it from the app's
     * own threads (a document is read and rendered on a worker): until nothing has come for two
     * seconds, for fifteen at most.
     */
    private static void settle() throws InterruptedException {
        final ShadowLooper looper = shadowOf(Looper.getMainLooper());
        final long end = System.currentTimeMillis() + 15_000;
        for (long quietSince = System.currentTimeMillis();
             System.currentTimeMillis() - quietSince < 2_000 && System.currentTimeMillis() < end; ) {
            if (!looper.isIdle()) quietSince = System.currentTimeMillis();
            looper.idleFor(Duration.ofMillis(100));
            Thread.sleep(100);
        }
    }

    private static void printTexts(final View view) {
        if (!view.isShown()) return;
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        } else if (view instanceof WebView) {
            final ShadowWebView web = shadowOf((WebView) view);
            if (web.getLastLoadDataWithBaseURL() != null) {
                final String text = Jsoup.parse(web.getLastLoadDataWithBaseURL().data).text();
                System.out.println("  [web page] " + (text.length() > 500 ? text.substring(0, 500) + "…" : text));
            } else {
                System.out.println("  [web page] " + web.getLastLoadedUrl());
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) printTexts(((ViewGroup) view).getChildAt(i));
        }
    }
}
