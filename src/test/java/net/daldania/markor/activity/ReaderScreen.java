package net.daldania.markor.activity;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.os.Handler;
import android.os.Looper;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.ValueCallback;
import android.webkit.WebResourceRequest;
import android.webkit.WebView;
import android.widget.TextView;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowWebView;

import java.io.File;
import java.lang.reflect.Method;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.BooleanSupplier;
import java.util.function.Function;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.daldania.markor.R;
import net.daldania.markor.model.AppSettings;

/**
 * Starts reader screens the way their callers do, and plays the part of the page's script: it
 * answers the scripts the reader runs in its WebView and sends the bridge calls the page sends.
 */
final class ReaderScreen {
    private static final Pattern GENERATION = Pattern.compile("documentGeneration=(\\d+);");
    private static final Pattern INITIAL_FRAME = Pattern.compile("awaitInitialFrame\\((\\d+)\\)");

    private ReaderScreen() {
    }

    /**
     * The WebView reports each visual state as drawn, as a real renderer does after its next frame.
     */
    @Implements(WebView.class)
    public static class DrawnWebView extends ShadowWebView {
        final List<String> scripts = new ArrayList<>();
        /**
         * Scripts whose result the reader still waits for, oldest first.
         */
        final List<Object[]> waiting = new ArrayList<>();

        @Override
        @Implementation
        protected void evaluateJavascript(final String script, final ValueCallback<String> callback) {
            scripts.add(script);
            waiting.add(new Object[]{script, callback});
            super.evaluateJavascript(script, callback);
        }

        @Implementation
        protected void postVisualStateCallback(final long requestId, final WebView.VisualStateCallback callback) {
            new Handler(Looper.getMainLooper()).post(() -> callback.onComplete(requestId));
        }
    }

    /**
     * An app screen that starts the reader, standing in for the home or file browser.
     */
    static AppCompatActivity home() {
        final AppCompatActivity home = Robolectric.buildActivity(AppCompatActivity.class).setup().get();
        home.setTheme(R.style.AppTheme);
        return home;
    }

    static Intent started(final Activity from) {
        final Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull("nothing started", intent);
        return intent;
    }

    static ReaderActivity reader(final Intent intent) {
        return Robolectric.buildActivity(ReaderActivity.class, intent).setup().get();
    }

    static File write(final File file, final String text) throws Exception {
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), text.getBytes(StandardCharsets.UTF_8));
        return file;
    }

    static String read(final File file) {
        try {
            return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        } catch (final Exception e) {
            return null;
        }
    }

    /**
     * Taps this item of the reader's toolbar menu.
     */
    static void menu(final Activity reader, final int id) {
        idle(50);
        final Toolbar toolbar = reader.findViewById(R.id.toolbar);
        assertTrue(toolbar.getMenu().performIdentifierAction(id, 0));
        idle(50);
    }

    static void idle(final long ms) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }

    /**
     * Loading, rendering and saving run on worker threads that post back to the main thread.
     */
    static void await(final BooleanSupplier condition) {
        final long end = System.currentTimeMillis() + 10_000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out", System.currentTimeMillis() < end);
            idle(100);
            try {
                Thread.sleep(20);
            } catch (final InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    static WebView web(final Activity activity) {
        return activity.findViewById(R.id.reader__webview);
    }

    static String html(final Activity activity) {
        if (web(activity) == null) return null;
        final ShadowWebView.LoadDataWithBaseURL page = shadowOf(web(activity)).getLastLoadDataWithBaseURL();
        return page == null ? null : page.data;
    }

    static String script(final Activity activity) {
        return shadowOf(web(activity)).getLastEvaluatedJavascript();
    }

    /**
     * Every script the reader has run in its page so far.
     */
    static List<String> scripts(final Activity activity) {
        return scripts(web(activity));
    }

    static List<String> scripts(final WebView web) {
        return ((DrawnWebView) Shadow.extract(web)).scripts;
    }

    /**
     * Waits for the rendered page, then lets it finish loading: the pager installs itself and lays
     * out, and the first frame is drawn. Scripts are answered by answers (null: the page's usual
     * answers).
     */
    static void show(final Activity activity, final Function<String, String> answers) {
        await(() -> html(activity) != null);
        final WebView web = web(activity);
        final String url = shadowOf(web).getLastLoadDataWithBaseURL().baseUrl;
        shadowOf(web).getWebViewClient().onPageCommitVisible(web, url);
        shadowOf(web).getWebViewClient().onPageFinished(web, url);
        answerScripts(activity, answers);
    }

    static void show(final Activity activity) {
        show(activity, null);
    }

    /**
     * Answers every script the reader runs until it waits for nothing more.
     */
    static void answerScripts(final Activity activity, final Function<String, String> answers) {
        answerScripts(web(activity), answers);
    }

    /**
     * Answers the scripts run in this WebView, in order, until nothing more waits for a result.
     */
    @SuppressWarnings("unchecked")
    static void answerScripts(final WebView web, final Function<String, String> answers) {
        final DrawnWebView page = Shadow.extract(web);
        int generation = -1;
        for (int quiet = 0; quiet < 8; ) {
            idle(60);
            if (page.waiting.isEmpty()) {
                quiet++;
                continue;
            }
            quiet = 0;
            while (!page.waiting.isEmpty()) {
                final Object[] next = page.waiting.remove(0);
                final String script = (String) next[0];
                final Matcher stamp = GENERATION.matcher(script);
                if (stamp.find()) generation = Integer.parseInt(stamp.group(1));
                final Matcher frame = INITIAL_FRAME.matcher(script);
                if (frame.find()) bridge(web, "MDViewerReaderPager", "onInitialFrame", generation, Integer.parseInt(frame.group(1)));
                final String answer = answers == null ? null : answers.apply(script);
                if (next[1] != null) ((ValueCallback<String>) next[1]).onReceiveValue(
                        answer != null ? answer : script.contains("setEnabled(") ? "true" : "null");
            }
        }
    }

    /**
     * The document generation the reader stamped on the page's pager.
     */
    static int generation(final Activity activity) {
        int generation = -1;
        for (final String script : scripts(activity)) {
            final Matcher stamp = GENERATION.matcher(script);
            if (stamp.find()) generation = Integer.parseInt(stamp.group(1));
        }
        return generation;
    }

    /**
     * A call the page's script makes on one of the reader's JavaScript interfaces.
     */
    static void bridge(final WebView web, final String name, final String method, final Object... args) {
        final Object bridge = shadowOf(web).getJavascriptInterface(name);
        assertNotNull(name, bridge);
        for (final Method candidate : bridge.getClass().getMethods()) {
            if (!candidate.getName().equals(method) || candidate.getParameterCount() != args.length) continue;
            try {
                candidate.setAccessible(true);
                candidate.invoke(bridge, args);
                return;
            } catch (final ReflectiveOperationException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("no " + name + "." + method);
    }

    /**
     * Taps the row or button showing this text in the newest dialog.
     */
    static void tapInDialog(final String text) {
        final Dialog dialog = ShadowDialog.getLatestDialog();
        assertNotNull("no dialog", dialog);
        final View view = find(dialog.getWindow().getDecorView(), text);
        assertNotNull("no '" + text + "' in the dialog", view);
        view.performClick();
        idle(50);
    }

    static View find(final View view, final String text) {
        if (view instanceof TextView && text.contentEquals(((TextView) view).getText()) && view.isShown()) return view;
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                final View found = find(((ViewGroup) view).getChildAt(i), text);
                if (found != null) return found;
            }
        }
        return null;
    }

    static <T extends View> T find(final View view, final Class<T> type) {
        if (type.isInstance(view)) return type.cast(view);
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                final T found = find(((ViewGroup) view).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    /**
     * The text of the notice (PaperNotice) showing over this screen, or null.
     */
    static String notice(final Activity activity) {
        final Object notice = activity.getWindow().getDecorView().getTag(R.id.paper_notice);
        if (notice == null) return null;
        try {
            final java.lang.reflect.Field message = notice.getClass().getDeclaredField("message");
            message.setAccessible(true);
            return String.valueOf(message.get(notice));
        } catch (final ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /**
     * A chapter book on the notebook's shelf whose chapters 01.md, 02.md, … hold these texts.
     */
    static WorkspaceLibrary.Book book(final String title, final String... chapters) throws Exception {
        final Application app = RuntimeEnvironment.getApplication();
        WorkspaceMetadata.configure(app);
        final File directory = new File(new WorkspaceLibrary(AppSettings.get(app).getNotebookDirectory()).shelf(), title + "-1");
        final List<BookChapter> list = new ArrayList<>();
        for (int i = 0; i < chapters.length; i++) {
            final String path = String.format(java.util.Locale.ROOT, "%02d.md", i + 1);
            write(new File(directory, path), chapters[i]);
            list.add(new BookChapter(UUID.randomUUID().toString(), path, "Chapter " + (i + 1), "", "", 0, 1));
        }
        final WorkspaceLibrary.Book book = WorkspaceLibrary.initialize(directory, "01.md", "test:" + title, UUID.randomUUID().toString());
        book.title = title;
        BookChapters.apply(book, list);
        // As the importer leaves it: the book itself holds the reading state.
        WorkspaceMetadata.set(book.metadata, "stateInitialized", true);
        WorkspaceLibrary.save(book);
        return book;
    }

    /**
     * The shelf opens the book, as the home and bookshelf cards do.
     */
    static ReaderActivity openBook(final WorkspaceLibrary.Book book) {
        final AppCompatActivity shelf = home();
        ReaderActivity.launchBook(shelf, book.document(), book.title);
        return reader(started(shelf));
    }

    /**
     * A resource request the page makes.
     */
    static final class Request implements WebResourceRequest {
        private final Uri _url;

        Request(final String url) {
            _url = Uri.parse(url);
        }

        @Override public Uri getUrl() { return _url; }
        @Override public boolean isForMainFrame() { return false; }
        @Override public boolean isRedirect() { return false; }
        @Override public boolean hasGesture() { return false; }
        @Override public String getMethod() { return "GET"; }
        @Override public Map<String, String> getRequestHeaders() { return Collections.emptyMap(); }
    }
}
