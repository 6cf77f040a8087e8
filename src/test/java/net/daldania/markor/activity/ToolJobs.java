package net.daldania.markor.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.DialogFragment;
import androidx.recyclerview.widget.RecyclerView;

import java.lang.reflect.Method;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import net.daldania.markor.R;
import net.daldania.opoc.frontend.filebrowser.GsFileBrowserListAdapter;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/**
 * Drives the tool screens the way the user does: the home screen's Tools tab and the tool's row,
 * the notebook picker, and the reward video, which with no ad ends in the app's "unavailable"
 * dialog.
 */
final class ToolJobs {
    private ToolJobs() {
    }

    static <T extends Activity> T openTool(final int row, final Class<T> screen) {
        final BrowserActivity home = Robolectric.buildActivity(BrowserActivity.class).setup().get();
        idle();
        home.findViewById(R.id.workspace__nav_tools).performClick();
        home.findViewById(row).performClick();
        final Intent started = shadowOf(home).getNextStartedActivity();
        assertEquals(screen.getName(), started.getComponent().getClassName());
        // Android gives the shown window the focus; Robolectric leaves that to the test.
        return Robolectric.buildActivity(screen, started).setup().windowFocusChanged(true).get();
    }

    /** Taps the named file in the open notebook picker. */
    static void pick(final AppCompatActivity screen, final String name) {
        idle();
        final DialogFragment picker = (DialogFragment) screen.getSupportFragmentManager().findFragmentByTag("FilesystemViewerCreator");
        final RecyclerView list = picker.getDialog().findViewById(R.id.opoc_filesystem_dialog__list);
        final GsFileBrowserListAdapter adapter = (GsFileBrowserListAdapter) list.getAdapter();
        for (int i = 0; i < adapter.getItemCount(); i++) {
            final RecyclerView.ViewHolder holder = adapter.createViewHolder(list, adapter.getItemViewType(i));
            adapter.bindViewHolder(holder, i);
            if (name.equals(((TextView) holder.itemView.findViewById(R.id.opoc_filesystem_item__title)).getText().toString())) {
                holder.itemView.findViewById(R.id.opoc_filesystem_item__root).performClick();
                idle();
                return;
            }
        }
        throw new AssertionError(name + " not listed");
    }

    /** Runs the main looper until the condition holds; background loads answer through it. */
    static void until(final BooleanSupplier condition) {
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            try {
                Thread.sleep(5);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        assertTrue(condition.getAsBoolean());
    }

    /** Waits for the reward flow's "unavailable" dialog (no ad is served) and closes it. */
    static void closeUnavailableRewardVideo() {
        final String close = RuntimeEnvironment.getApplication().getString(R.string.reward_video_close_directly);
        until(() -> ShadowDialog.getLatestDialog() instanceof AlertDialog && ShadowDialog.getLatestDialog().isShowing()
                && close.contentEquals(((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).getText()));
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(10));
    }

    /** The page finished loading in the WebView (its script would now be ready). */
    static void pageFinished(final WebView web) {
        shadowOf(web).getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadedUrl());
    }

    /** What the WebView's script sends: a call of a method the app registered under this name. */
    static void send(final WebView web, final String bridge, final String method, final String json) {
        final Object target = shadowOf(web).getJavascriptInterface(bridge);
        try {
            final Method call = target.getClass().getMethod(method, String.class);
            call.setAccessible(true);
            call.invoke(target, json);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        idle();
    }

    /** Taps an entry of the latest list dialog. */
    static void choose(final int which) {
        final AlertDialog dialog = (AlertDialog) latestDialog();
        dialog.getListView().performItemClick(null, which, which);
        idle();
    }

    /** The text of the notice the screen shows last, or null. */
    static String notice(final Activity screen) {
        String text = null;
        for (View view : ((ShadowWindowManagerImpl) Shadow.extract(screen.getWindowManager())).getViews()) {
            if (view.getId() == R.id.paper_notice) {
                text = ((TextView) view).getText().toString();
            }
        }
        return text;
    }

    static Dialog latestDialog() {
        idle();
        return ShadowDialog.getLatestDialog();
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }
}
