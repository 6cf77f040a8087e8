/*
 * Exports one document as PNG page images or an A4 PDF by rendering it in an off-screen WebView
 * and moving through LOADING, CHECKING, ISSUES, OPTIONS, GENERATING, then COMPLETE, FAILED or
 * CANCELLED. prepare converts the source on the io thread and hands the HTML back to the main
 * thread, where load, initializeDom, poll and inspect wait for resources and read page geometry
 * from an injected mdExport script. generate then either prints through a PrintDocumentAdapter or
 * steps nextPage, capture, awaitFrame, drawSegment and encode for each planned page. Every async
 * callback captures the current epoch and checks it with valid, so pause, fail and close cut off
 * stale work. Output files live in a per-task cache directory.
 */
package net.daldania.markor.activity;

import android.content.Context;
import android.content.MutableContextWrapper;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.CancellationSignal;
import android.os.Handler;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import android.os.SystemClock;
import android.print.PageRange;
import android.print.PrintAttributes;
import android.print.PrintDocumentAdapter;
import android.print.PrintDocumentAdapterCallbacks;
import android.print.PrintDocumentInfo;
import android.util.Log;
import android.view.ViewGroup;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebResourceResponse;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.daldania.markor.R;
import net.daldania.markor.diagnostics.DiagnosticOperation;
import net.daldania.markor.diagnostics.DiagnosticPolicy;
import net.daldania.markor.diagnostics.Diagnostics;
import net.daldania.markor.format.FormatRegistry;
import net.daldania.markor.format.binary.ReaderHeifImages;
import net.daldania.markor.format.markdown.MarkdownFontDownloadManager;
import net.daldania.markor.model.AppSettings;
import net.daldania.markor.model.Document;
import net.daldania.markor.model.ReaderDisplaySettings;
import net.daldania.markor.opener.RelativeAssetResolver;

import org.json.JSONObject;

/** Owns one immutable render task and all mutable WebView export state. */
final class ReaderExportSession {
    /**
     * Callback that is told whenever visible session state may have changed; during GENERATING it
     * is called at most once every 750 ms.
     */
    interface Listener {void changed();}

    /**
     * Paths of task directories owned by sessions still open in this process, shared by every
     * session so cleanupOrphans never deletes another session's live directory.
     */
    private static final Set LIVE_DIRECTORIES = Collections.synchronizedSet(new HashSet());
    final Context app;
    final Document document;
    final int width;
    /**
     * Height in pixels of the WebView snapshot bitmap taken per capture step; see the constructor
     * for how it is derived.
     */
    final int viewport;
    final int zoom;
    boolean pdf;
    final ReaderDisplaySettings display;
    final File root;
    final boolean attribution;
    final String fontUrl;
    final File directory;
    /**
     * True between resume and pause; valid requires it, so no asynchronous step advances while the
     * host is paused.
     */
    volatile boolean active;
    Listener listener;
    WebView web;
    MutableContextWrapper wrapper;
    String html;
    String script;
    ReaderExportModels.Preflight geometry;
    ReaderExportPlan plan;
    boolean white;
    boolean split = true;
    /**
     * Set once the user picks split or single image, after which replan no longer overwrites split
     * with the size-based default.
     */
    private boolean splitChosen;
    volatile State state = State.LOADING;
    String error = "";
    List<ReaderExportModels.ResourceIssue> issues = Collections.emptyList();
    boolean accepted;
    private boolean preparing;
    /**
     * Generation counter. Each async step captures it, and load, pause, fail, close and a finished
     * print increment it, so callbacks from an earlier run fail valid and return.
     */
    private int epoch;
    /**
     * Start of the current resource check, used for the 31 second limit in poll; resume moves it
     * forward by the paused time.
     */
    private long checkStarted;
    private long pausedAt;
    private int pageIndex;
    /**
     * Number of rows already copied into the current page bitmap; capture keeps going until it
     * reaches the page height.
     */
    private int offset;
    /**
     * Bitmap for the page being assembled. It is owned here until encode hands it to the io thread
     * and sets this field to null.
     */
    private Bitmap bitmap;
    final List<File> results = new ArrayList<>();
    final Set<String> saved = new HashSet<>();
    final Set<Integer> selected = new HashSet<>();
    ReaderExportModels.Result result;
    /**
     * True while a PNG is being written on the io thread; pause then leaves nextPage alone, and
     * resume does not restart generation until the write posts back.
     */
    boolean writing;
    boolean saving;
    private PrintDocumentAdapter printer;
    private CancellationSignal printSignal;
    private ParcelFileDescriptor pdfDescriptor;
    final Handler main = new Handler(Looper.getMainLooper());
    final ExecutorService io = Executors.newSingleThreadExecutor();
    private long lastProgressNotice;
    private State lastNotifiedState;
    private String rendererExitCode = "";
    /**
     * A state changes only on the main thread, in handlers posted to main, or in WebView
     * callbacks.
     */
    enum State {LOADING, CHECKING, ISSUES, OPTIONS, GENERATING, COMPLETE, FAILED, CANCELLED}

    ReaderExportSession(Context context, ReaderExportModels.Request request) {
        app = context.getApplicationContext();
        document = request.document;
        // Width is clamped to at least 1 so Bitmap.createBitmap never gets a zero width.
        width = Math.max(1, request.width);
        // Viewport height is 160 density-independent pixels, clamped to 1..1024; for example,
        // density 2.75 gives round(440.0) = 440 rows per snapshot.
        viewport = Math.max(1, Math.min(1024, Math.round(160f * app.getResources().getDisplayMetrics().density)));
        zoom = request.textZoom;
        pdf = request.pdf;
        AppSettings settings = AppSettings.get(app);
        display = settings.getActiveReaderDisplaySettings();
        root = settings.getNotebookDirectory();
        // Whether the attribution footer is drawn depends on the stored opt-out deadline compared
        // with the current time.
        attribution = ReaderExportAttribution.shouldAppendAttribution(
                settings.getExportAttributionDisabledUntilMs(), System.currentTimeMillis());
        // A downloaded font is referred to by its file URL; shouldInterceptRequest lets exactly
        // this URL through.
        fontUrl = MarkdownFontDownloadManager.isDownloaded(app, display.getFontId())
                ? Uri.fromFile(MarkdownFontDownloadManager.getDownloadedFontFile(app, display.getFontId())).toString() : "";
        // Each session gets its own task directory named "task-" plus a random UUID, which is the
        // pattern cleanupOrphans matches.
        directory = new File(new File(app.getCacheDir(), "reader-export"), "task-" + UUID.randomUUID());
        LIVE_DIRECTORIES.add(directory.getPath());
    }

    void prepare() {
        // Repeated calls do nothing while a conversion is running, once HTML exists, or after
        // close.
        if (preparing || html != null || state == State.CANCELLED) return;
        preparing = true;
        io.execute(() -> {
            try {
                // Removes stale task directories of earlier sessions before this one creates its
                // own.
                cleanupOrphans();
                if (!directory.isDirectory() && !directory.mkdirs()) throw new IOException("cache");
                String markup = document.loadContent(app);
                if (markup == null) throw new IOException("source");
                // The document is converted to HTML with the same converter the reader uses,
                // applying the active display settings.
                markup = FormatRegistry.getFormat(document.getFormat(), app, document).getConverter()
                        .convertMarkupForDocument(document, markup, app, false, false, display);
                String css = readAsset("reader-export.css");
                String observer = readAsset("reader-export.js");
                String head = "<style>" + css + "</style>"
                        + "<script src=\"file:///android_asset/mermaid/mermaid.min.js\"></script>"
                        + "<script>if(window.mermaid)mermaid.initialize({startOnLoad:false});</script>";
                // The export CSS and the Mermaid loader are inserted before the closing head tag.
                // The page's load hook gets a guard so it runs at most once, because initializeDom
                // also calls it directly.
                markup = markup.replace("</head>", head + "</head>")
                        .replace("function onPageLoaded_markor_private() {",
                                "function onPageLoaded_markor_private() {if(window.__exportLoaded)return;window.__exportLoaded=true;");
                File source = new File(directory, "source.html");
                try (FileOutputStream out = new FileOutputStream(source)) {
                    out.write(markup.getBytes(StandardCharsets.UTF_8));
                }
                String finalMarkup = markup;
                // Results go back to the main thread. A close that happens while conversion runs
                // leaves html unset and stops there.
                main.post(() -> {
                    preparing = false;
                    if (state == State.CANCELLED) return;
                    html = finalMarkup;
                    script = observer;
                    load();
                });
            } catch (Exception | OutOfMemoryError e) { main.post(() -> {preparing = false;fail("source", e);}); }
        });
    }

    /**
     * Binds the session to a host context and listener. The WebView is built only once and is kept
     * across detach and attach by switching the base context of its wrapper.
     */
    void attach(Context context, Listener target) {
        listener = target;
        if (web == null) {
            wrapper = new MutableContextWrapper(context);
            web = new WebView(wrapper);
            web.getSettings().setJavaScriptEnabled(true);
            web.getSettings().setAllowFileAccess(true);
            web.getSettings().setAllowContentAccess(true);
            // JavaScript and file access are on so local images and assets load, but file URLs may
            // not reach other files or origins through script.
            web.getSettings().setAllowFileAccessFromFileURLs(false);
            web.getSettings().setAllowUniversalAccessFromFileURLs(false);
            web.getSettings().setTextZoom(zoom);
            web.setVerticalScrollBarEnabled(false);
            web.setHorizontalScrollBarEnabled(false);
            // The touch listener consumes every touch so the user cannot scroll the view that is
            // being captured.
            web.setOnTouchListener((v, e) -> true);
            web.setWebViewClient(new WebViewClient() {
                // Returning true cancels every navigation, so the rendered page never leaves the
                // export document.
                @Override public boolean shouldOverrideUrlLoading(WebView v, String u) {return true;}
                @Override public WebResourceResponse shouldInterceptRequest(WebView v, String u) {
                    // Requests are tried in order: legacy image mapping, HEIF conversion, HEIF
                    // embedded in the notebook, and then the local-access rule. A null return lets
                    // WebView load the URL normally, and the empty text response blocks it.
                    WebResourceResponse mapped=LegacyWebsiteImage.intercept(u);
                    if(mapped!=null)return mapped;
                    WebResourceResponse heif=ReaderHeifImages.response(app,document,u);
                    if(heif!=null)return heif;
                    heif=ReaderHeifImages.embeddedResponse(root,document.file,u);
                    if(heif!=null)return heif;
                    // Allowed through are the downloaded font, bundled assets, URLs that are not
                    // local reader navigation, and local files the resolver does not block. For a
                    // document without a file, local requests are always blocked.
                    if(u.equals(fontUrl)||u.startsWith("file:///android_asset/")||!RelativeAssetResolver.isReaderLocalNavigation(u)||(document.file!=null&&!RelativeAssetResolver.shouldBlockLocalRequest(root,document.file,u)))return null;
                    return new WebResourceResponse("text/plain","utf-8",new ByteArrayInputStream(new byte[0]));
                }
                @Override public void onPageFinished(WebView v, String u) {initializeDom();}
                // Returning true tells WebView that the app handled the lost renderer. The dead
                // view is removed and destroyed, and the session fails with the recorded cause so
                // the user can retry.
                @Override public boolean onRenderProcessGone(WebView v, RenderProcessGoneDetail d) {
                    rendererExitCode = d.didCrash() ? "renderer_crashed" : "renderer_killed";
                    if (v.getParent() instanceof ViewGroup) ((ViewGroup) v.getParent()).removeView(v);
                    web = null;
                    loaded = false;
                    v.destroy();
                    fail("renderer_exit",null);
                    return true;
                }
            });
        } else wrapper.setBaseContext(context);
        changed();
    }

    /**
     * After setting active, resumes the WebView and restarts whatever step the current state was
     * waiting on, because pause invalidated all pending callbacks.
     */
    void resume() {
        active = true;
        if (web == null) {
            changed();
        } if (web == null) return;
        web.onResume();
        // The paused time is added to checkStarted and passed to the page script, so the 31 second
        // resource limit does not count time spent in the background.
        if (pausedAt != 0 && loaded) {
            long delta = System.currentTimeMillis() - pausedAt;
            checkStarted += delta;
            web.evaluateJavascript("window.mdExport&&mdExport.resume(" + delta + ")",null);
        }
        pausedAt = 0;
        // CHECKING restarts at polling if the page has loaded and at DOM setup otherwise.
        // GENERATING restarts the PDF print or the current page unless a PNG write is still
        // pending.
        if (html != null && state == State.LOADING) load();
        else if (state == State.CHECKING) {if (loaded) poll(); else initializeDom();}
        else if (state == State.GENERATING && !writing) {if (pdf) print(); else nextPage();}
        changed();
    }

    /**
     * Invalidates all pending callbacks through epoch and frees the page in progress unless it is
     * being written, then abandons any print job. resume starts that page or print again from
     * scratch.
     */
    void pause() {
        active = false;
        pausedAt = System.currentTimeMillis();
        epoch++;
        if (web != null) web.onPause();
        if (!writing) recycle();
        stopPrint();
    }

    /**
     * Removes the WebView from its parent and points the wrapper back at the application context,
     * so the WebView no longer refers to the detached host.
     */
    void detach() {
        listener = null;
        if (web != null && web.getParent() instanceof ViewGroup) {
            ((ViewGroup) web.getParent()).removeView(web);
        }
        if (wrapper != null) wrapper.setBaseContext(app);
    }

    /**
     * Starts a new check run: a new epoch token, all check results cleared, and the state set to
     * CHECKING before the HTML is loaded.
     */
    private void load() {
        if (!active || html == null || web == null || state == State.CANCELLED) return;
        int token = ++epoch;
        loaded = false;
        accepted = false;
        geometry = null;
        issues = Collections.emptyList();
        state = State.CHECKING;
        checkStarted = System.currentTimeMillis();
        changed();
        // White mode adds the md-export-white class to the html tag. PDF output also gets the
        // attribution footer HTML with its QR code image.
        String markup = pdf ? ReaderExportAttribution.appendFooterHtml(html.replace("<html", white
                        ? "<html class=\"md-export-white\"" : "<html"),
                ReaderExportAttribution.qrCodeDataUri(app), attribution) : html.replace("<html", white
                ? "<html class=\"md-export-white\"" : "<html");
        // The base URL is the document's folder so relative links to images resolve there;
        // documents without a file get a placeholder base.
        String base = document.file == null ? "file:///mdviewer-unavailable/"
                : Uri.fromFile(document.file.getParentFile()).toString() + "/";
        web.loadDataWithBaseURL(base, markup, "text/html", "utf-8", null);
        // Fallback in case onPageFinished never arrives: after one second DOM setup starts anyway,
        // unless the page already loaded or the run was replaced.
        main.postDelayed(() -> {if (valid(token) && !loaded) initializeDom();}, 1000);
    }

    boolean loaded;
    /**
     * Waits until document.readyState is no longer "loading" (the value comes back JSON-quoted),
     * checking every 200 ms, and then injects the export script once.
     */
    private void initializeDom() {
        if (!active || loaded || state != State.CHECKING || script == null) return;
        int token = epoch;
        web.evaluateJavascript("document.readyState", value -> {
            if (!valid(token) || loaded) return;
            if (!"\"loading\"".equals(value)) {
                loaded = true;
                // The page background sets the Mermaid theme: red + green + blue below 384 gives
                // dark, so rgb(30,30,30) with sum 90 is dark and rgb(255,255,255) is neutral.
                // White mode always uses default. The reader's load hook runs before the observer
                // script, and polling begins when that finishes.
                web.evaluateJavascript("window.__exportPdf=" + pdf + ";var exportBg="
                        + "(getComputedStyle(document.body).backgroundColor.match(/\\d+/g)||[255,255,255]);var exportTheme="
                        + (white ? "'default'" : "((+exportBg[0]+ +exportBg[1]+ +exportBg[2])<384?'dark':'neutral')")
                        + ";if(window.mermaid){mermaid.initialize({startOnLoad:false,securityLevel:'strict',theme:exportTheme});}"
                        + "try{if(window.onPageLoaded_markor_private)onPageLoaded_markor_private();}catch(e){}" + script, ignored -> {
                    if (valid(token)) poll();
                });
            } else main.postDelayed(this::initializeDom, 200);
        });
    }

    /**
     * Asks the page script for a frozen resource report. If mdExport is missing, "null" does not
     * parse, and the catch path keeps polling.
     */
    private void poll() {
        if (!active || state != State.CHECKING) return;
        int token = epoch;
        web.evaluateJavascript("window.mdExport?mdExport.freeze():null", value -> {
            if (!valid(token)) return;
            try {
                JSONObject object = new JSONObject(value);
                issues = ReaderExportModels.ResourceIssue.parse(object.getJSONArray("issues"));
                // Ready moves on to geometry. A script timeout or 31 seconds since checkStarted
                // shows the issues collected so far, and otherwise polling repeats every 150 ms.
                if (object.optBoolean("ready")) inspect();
                else if (object.optBoolean("timeout") || System.currentTimeMillis()-checkStarted>=31000) {state = State.ISSUES;changed();}
                else main.postDelayed(this::poll, 150);
            } catch (Exception e) {
                // Parse failures are retried every 200 ms until the same 31 second limit, and then
                // the session fails at the resources step.
                if (System.currentTimeMillis() - checkStarted < 31000) main.postDelayed(this::poll, 200);
                else fail("resources", e);
            }
        });
    }

    /**
     * Reads page geometry scaled by the current WebView scale. Blocking issues, or issues the user
     * has not accepted, show the ISSUES state, and otherwise a plan is built and options are
     * shown.
     */
    private void inspect() {
        int token = epoch;
        web.evaluateJavascript("mdExport.geometry(" + web.getScale() + ")", value -> {
            if (!valid(token)) return;
            try {
                geometry = new ReaderExportModels.Preflight(new JSONObject(value));
                issues = geometry.issues;
                if (blocking() || (!issues.isEmpty() && !accepted)) state = State.ISSUES;
                else {replan(!splitChosen); state = State.OPTIONS;}
                changed();
            } catch (Exception e) {fail("boundary", e);}
        });
    }

    /**
     * Refused while any issue is blocking. Otherwise the page script swaps failed resources for
     * the localized placeholder, and the check runs again with issues treated as accepted.
     */
    void acceptIssues() {
        if (blocking()) return;
        accepted = true;
        state = State.CHECKING;
        checkStarted = System.currentTimeMillis();
        web.evaluateJavascript("mdExport.accept(" + JSONObject.quote(app.getString(R.string.export_placeholder)) + ")", ignored -> poll());
        changed();
    }

    boolean blocking() {
        for (ReaderExportModels.ResourceIssue item : issues) if (item.blocking) return true;
        return false;
    }

    /**
     * Ignored while a PNG or a save is in progress. Otherwise it drops outputs and restarts from
     * conversion or from loading, depending on whether HTML already exists.
     */
    void retry() {
        if (writing || saving) return;
        recycle();
        clearOutputs();
        state = State.LOADING;
        if (html == null) prepare(); else load();
    }

    /**
     * Switching the white background reloads the page, because the class is applied in load.
     */
    void white(boolean value) {if(white!=value){white=value;retry();}}

    void split(boolean value) {
        split = value;
        splitChosen = true;
        try {replan(false);changed();} catch (Exception e) {fail("boundary",e);}
    }

    void asPdf() {pdf = true; retry();}

    /**
     * Builds the PNG page plan (PDF output does not use one) from the memory currently free: max
     * heap minus used heap limits the tallest page bitmap ReaderExportPlan allows.
     */
    private void replan(boolean inheritChosen) {
        if (pdf) return;
        Runtime runtime = Runtime.getRuntime();
        long available = runtime.maxMemory() - (runtime.totalMemory() - runtime.freeMemory());
        int capacity = ReaderExportPlan.maxHeight(width, viewport, available);
        int footer = markerHeight() + ReaderExportAttribution.longImageFooterHeightPx(width, attribution);
        int total = geometry.height;
        // Default when the user has not chosen: split once content plus footer is taller than four
        // widths. With width 1080 that is 4320 rows, so 5000 + 36 splits.
        if (inheritChosen) split = (long) total + footer > width * 4L;
        plan = ReaderExportPlan.create(width, total, footer, capacity, split,
                geometry.preferred, geometry.safe);
        // A plan that cannot fit in one bitmap forces split, overriding the user's choice.
        if (plan.splitRequired) split = true;
    }

    void generate() {
        if (state != State.OPTIONS || !active) return;
        // The user's single-image choice is kept before replanning. If the new plan needs
        // splitting, the state stays in OPTIONS with split now true, so the user sees the change.
        boolean chooseSingle = !pdf && !split;
        try {replan(false);} catch (Exception e) {fail("memory", e);return;}
        if (chooseSingle && plan.splitRequired) {changed();return;}
        state = State.GENERATING;
        pageIndex = 0;
        changed();
        if (pdf) print(); else nextPage();
    }

    /**
     * Renders the page at pageIndex, or completes when every planned page is written. It runs
     * again after each PNG write posts back.
     */
    private void nextPage() {
        if (!active || state != State.GENERATING || writing) return;
        if (pageIndex == plan.pages.size()) {complete();return;}
        ReaderExportPlan.Page page = plan.pages.get(pageIndex);
        try {
            Runtime runtime = Runtime.getRuntime();
            long available = runtime.maxMemory() - (runtime.totalMemory() - runtime.freeMemory());
            int capacity = ReaderExportPlan.maxHeight(width, viewport, available);
            // Free memory is checked again for each page. A page taller than capacity makes the
            // remaining pages be re-cut, and in single-image mode the session goes back to OPTIONS
            // with split turned on.
            if (page.height() > capacity) {
                plan = plan.resizeRemaining(pageIndex, capacity, geometry.preferred, geometry.safe);
                if (!split) {
                    split = true;
                    state = State.OPTIONS;
                    changed();
                    return;
                }
                page = plan.pages.get(pageIndex);
            }
            bitmap = Bitmap.createBitmap(width, page.height(), Bitmap.Config.ARGB_8888);
            // The page bitmap is first filled with the export background so any rows not yet
            // captured are not transparent.
            new Canvas(bitmap).drawColor(white ? Color.WHITE : web.getSolidColor());
            offset = 0;
            changed();
            capture();
        } catch (Exception | OutOfMemoryError e) {fail("memory",e);}
    }

    /**
     * Fills the page bitmap one viewport at a time: scroll, check that the layout has not changed,
     * wait for a drawn frame, then copy rows. It stops to encode once offset reaches the page
     * height.
     */
    private void capture() {
        if (!active || state != State.GENERATING) return;
        ReaderExportPlan.Page page = plan.pages.get(pageIndex);
        if (offset >= page.end - page.start) {
            encode(page);
            return;
        }
        int token = epoch;
        // The scroll target sits ceil(scale) pixels above the next needed row, so rounding cannot
        // leave that row above the viewport; for example, start 0 with scale 2.625 gives max(0,
        // -3) = 0.
        int target = Math.max(0, page.start + offset - (int) Math.ceil(web.getScale()));
        web.scrollTo(0, target);
        web.evaluateJavascript("({version:mdExport.version,height:mdExport.documentHeight(" + web.getScale() + ")})", value -> {
            if (!valid(token)) return;
            try {
                JSONObject layout = new JSONObject(value);
                // If the page script's layout version or document height differs from the
                // preflight values, the page plan no longer matches the content, and the export
                // fails.
                if (layout.getInt("version") != geometry.version || layout.getInt("height") != geometry.height) {
                    fail("layout", new IllegalStateException("layout changed"));
                    return;
                }
                // Two nested animation frames set __exportFrame, which means the browser has drawn
                // at least one frame after the scroll.
                web.evaluateJavascript("window.__exportFrame=false;requestAnimationFrame(function(){requestAnimationFrame(function(){window.__exportFrame=true})});", a -> awaitFrame(token, System.currentTimeMillis()));
            } catch (Exception e) {fail("capture", e);}
        });
    }

    /**
     * Polls the frame flag every 16 ms, for up to 5 seconds from started.
     */
    private void awaitFrame(int token, long started) {
        if (!valid(token)) return;
        web.evaluateJavascript("window.__exportFrame", value -> {
            if (!valid(token)) return;
            if (!"true".equals(value)) {
                if (System.currentTimeMillis() - started > 5000) fail("capture", new IllegalStateException("frame timeout"));
                else main.postDelayed(() -> awaitFrame(token, started), 16);
                return;
            }
            // On API 23 and later, drawing also waits for the visual state callback so the WebView
            // shows the current DOM. A 5 second timer fails the capture if it never arrives.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                boolean[] completed = {false};
                web.postVisualStateCallback(token, new WebView.VisualStateCallback() {
                    @Override
                    public void onComplete(long request) {
                        completed[0] = true;
                        if (valid(token)) drawSegment();
                    }
                });
                main.postDelayed(() -> {
                    if (!completed[0] && valid(token)) fail("capture", new IllegalStateException("visual state timeout"));
                }, 5000);
            }
            else drawSegment();
        });
    }

    /**
     * Reads the real scroll position in device pixels, because scrollTo may stop short near the
     * end of the document.
     */
    final void drawSegment() {
        int token = epoch;
        web.evaluateJavascript("Math.round(window.scrollY*" + web.getScale() + ")", value -> {
            if (!valid(token)) return;
            try {drawSegmentAt(Integer.parseInt(value));}
            catch (Exception e) {fail("capture", e);}
        });
    }

    private void drawSegmentAt(int actualScroll) {
        Bitmap view = null;
        try {
            ReaderExportPlan.Page page = plan.pages.get(pageIndex);
            // Rows are taken relative to the real scroll. For example, a needed row of 9000 with
            // the scroll clamped at 8800 gives top 200, and with viewport 440 at most 240 rows are
            // copied.
            int top = page.start + offset - actualScroll;
            int rows = Math.min(viewport - top, page.end - page.start - offset);
            // A negative top or no rows means the needed row is not on screen, and the capture
            // fails rather than copying the wrong area.
            if (top < 0 || rows <= 0) throw new IllegalStateException(
                    "viewport: target=" + (page.start + offset) + ", actual=" + actualScroll
                            + ", height=" + viewport);
            view = Bitmap.createBitmap(width, viewport, Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(view);
            // The canvas is shifted by the scroll so draw paints the visible viewport into the
            // snapshot bitmap.
            canvas.translate(-web.getScrollX(), -web.getScrollY());
            web.draw(canvas);
            new Canvas(bitmap).drawBitmap(view, new Rect(0, top, width, top + rows),
                    new Rect(0, offset, width, offset + rows), null);
            offset += rows;
        } catch (Exception | OutOfMemoryError e) {
            fail("capture",e);
            return;
        } finally {
            if (view != null) view.recycle();
        }
        // Posting the next step instead of calling it directly lets each viewport be handled in
        // its own main-thread turn.
        main.post(this::capture);
    }

    /**
     * Adds the attribution footer and the continuation marker, then hands the bitmap to the io
     * thread to be written as PNG. The next page starts only after the write posts back.
     */
    private void encode(ReaderExportPlan.Page page) {
        try {
            if (attribution) {
                // The footer starts below the page content and the marker band, and its height is
                // the page footer minus the marker band.
                ReaderExportAttribution.drawLongImageFooter(
                        app, new Canvas(bitmap), width,
                        page.end - page.start + markerHeight(),
                        page.footer - markerHeight());
            }
            // A page after the first whose start falls strictly inside an image range gets a white
            // 36-pixel band below its content. The continued label is drawn there only when the
            // page has footer space.
            if (pageIndex > 0 && crossesImage(page.start)) {
                Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
                paint.setColor(Color.WHITE);
                new Canvas(bitmap).drawRect(0, page.end - page.start, width,
                        page.end - page.start + 36, paint);
                paint.setColor(Color.DKGRAY);
                paint.setTextSize(24);
                if (page.footer > 0) new Canvas(bitmap).drawText(app.getString(R.string.export_continued),
                        8, page.end - page.start + 28, paint);
            }
        } catch (Exception | OutOfMemoryError e) {fail("footer", e);return;}
        // Ownership of the bitmap moves to the writer. The field is cleared so recycle in pause or
        // fail cannot free the bitmap while it is being compressed.
        Bitmap finished = bitmap;
        bitmap = null;
        writing = true;
        // Files are numbered from 1 with six digits, so the first page is the safe name followed
        // by _000001.png.
        File file = new File(directory, String.format(Locale.ROOT, "%s_%06d.png", safeName(), pageIndex + 1));
        io.execute(() -> {
            Throwable error = null;
            try {
                ReaderExportFileWriter.write(file, output -> {
                    if (!finished.compress(Bitmap.CompressFormat.PNG, 100, output)) {
                        throw new IOException("encode");
                    }
                }, () -> state == State.CANCELLED);
            } catch (Exception | OutOfMemoryError e) {
                error = e;
            } finally {finished.recycle();}
            Throwable failure = error;
            // Back on the main thread, the result is dropped after close. An OutOfMemoryError is
            // reported as memory, and any other error as write.
            main.post(() -> {
                writing = false;
                if (state == State.CANCELLED) return;
                if (failure != null) fail(failure instanceof OutOfMemoryError ? "memory" : "write", failure);
                else {
                    results.add(file);
                    pageIndex++;
                    if (active) nextPage();
                }
            });
        });
    }

    /**
     * Whether a page start falls strictly inside the vertical range of an image, which means that
     * image was cut between pages.
     */
    private boolean crossesImage(int start) {
        for (int[] image : geometry.images) if (start > image[0] && start < image[1]) return true;
        return false;
    }

    /**
     * Height of the continuation band, which is reserved only when the document has images.
     */
    private int markerHeight() {return geometry != null && !geometry.images.isEmpty() ? 36 : 0;}

    /**
     * Prints the WebView to a single A4 PDF at 300 dpi with no margins by running the adapter's
     * layout and write steps. The printSignal check keeps a second job from starting.
     */
    private void print() {
        if (!active || state != State.GENERATING || printSignal != null) return;
        int token = epoch;
        File file = new File(directory, safeName() + ".pdf");
        try {
            printer = web.createPrintDocumentAdapter(document.title);
            printSignal = new CancellationSignal();
            pdfDescriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_CREATE | ParcelFileDescriptor.MODE_TRUNCATE | ParcelFileDescriptor.MODE_READ_WRITE);
            PrintAttributes attributes = new PrintAttributes.Builder().setMediaSize(PrintAttributes.MediaSize.ISO_A4)
                    .setResolution(new PrintAttributes.Resolution("mdviewer_pdf", "MDViewer PDF", 300, 300))
                    .setMinMargins(PrintAttributes.Margins.NO_MARGINS).setColorMode(PrintAttributes.COLOR_MODE_COLOR).build();
            printer.onStart();
            printer.onLayout(null, attributes, printSignal, PrintDocumentAdapterCallbacks.layout(new PrintDocumentAdapterCallbacks.LayoutListener() {
                @Override
                public void onFinished(PrintDocumentInfo info, boolean changed) {
                    if (!valid(token)) return;
                    printer.onWrite(new PageRange[]{PageRange.ALL_PAGES}, pdfDescriptor, printSignal, PrintDocumentAdapterCallbacks.write(new PrintDocumentAdapterCallbacks.WriteListener() {
                        @Override
                        public void onFinished(PageRange[] pages) {
                            if (!valid(token)) return;
                            // Success increments epoch so the 30 second timeout and any late
                            // callbacks are ignored. The descriptor is then closed before the file
                            // length is checked.
                            epoch++;
                            stopPrint();
                            if (file.length() == 0) fail("pdf", new IllegalStateException("empty"));
                            else { results.add(file); complete(); }
                        }

                        @Override
                        public void onFailed(CharSequence error) {
                            if (valid(token)) fail("pdf", new IllegalStateException(String.valueOf(error)));
                        }

                        @Override
                        public void onCancelled() {
                            if (valid(token)) fail("pdf", new IllegalStateException("cancelled"));
                        }
                    }));
                }

                @Override
                public void onFailed(CharSequence error) {
                    if (valid(token)) fail("pdf", new IllegalStateException(String.valueOf(error)));
                }

                @Override
                public void onCancelled() {
                    if (valid(token)) fail("pdf", new IllegalStateException("cancelled"));
                }
            }), null);
            // Fails the export if the print job has not finished within 30 seconds.
            main.postDelayed(() -> {
                if (valid(token) && state == State.GENERATING) fail("pdf", new IllegalStateException("timeout"));
            }, 30000);
        } catch (Exception e) {fail("pdf", e);}
    }

    /**
     * Cancels and finishes the current print job and closes its output descriptor. It is safe to
     * call when no job is running.
     */
    private void stopPrint() {
        CancellationSignal signal = printSignal;
        printSignal = null;
        if (signal != null) signal.cancel();
        if (printer != null) {printer.onFinish();printer = null;}
        if (pdfDescriptor != null) {
            try {pdfDescriptor.close();} catch (Exception ignored) {}
            pdfDescriptor = null;
        }
    }

    private void complete() {
        // The result records that content was left out when the user accepted resource issues.
        boolean omittedCopy=accepted&&!issues.isEmpty();
        result = new ReaderExportModels.Result(results, pdf, omittedCopy);
        state = State.COMPLETE;
        selected.clear();
        for (int i = 0; i < results.size(); i++) selected.add(i);
        // A complete marker file keeps this task directory from being removed by cleanupOrphans of
        // later sessions for 24 hours.
        io.execute(() -> {try (FileOutputStream out = new FileOutputStream(new File(directory, "complete"))) {out.write(1);} catch (Exception ignored) {}});
        changed();
    }

    /**
     * Records a diagnostic incident, stops all in-progress work and deletes partial outputs.
     * Nothing happens after close. A source failure is reported only when the document has no
     * incident recorded yet.
     */
    void fail(String step, Throwable error) {
        if (state == State.CANCELLED) return;
        if (!"source".equals(step)||Diagnostics.readIncident(document).isEmpty()) {
            try (DiagnosticOperation incident=DiagnosticOperation.begin("export","reader_export"))
            {
                incident.measured=false;
                incident.stage(step);
                incident.context=Diagnostics.resourceContext("document",document.source.getDisplayName(),document.source.getStableId());
                try {
                    incident.context.put("renderTaskId",directory.getName().replaceFirst("^task-",""))
                            .put("engineVersion",Diagnostics.engineVersion)
                            .put("cleanupResult","outputs_cleanup_scheduled");
                } catch (Exception ignored) {}
                // A lost renderer is reported with its crash or kill code and with notes on which
                // evidence is unavailable.
                if("renderer_exit".equals(step)){
                    incident.evidenceMissing.add("renderer_internal_stack_unavailable");
                    if("renderer_killed".equals(rendererExitCode))
                        incident.evidenceMissing.add("renderer_termination_cause_unavailable");
                    try{incident.context.put("sdkCode",rendererExitCode)
                            .put("recoveryResult","manual_retry_available");}
                    catch(Exception ignored){}
                }
                Diagnostics.capture(incident,
                        "renderer_exit".equals(step)?"RENDER_PROCESS_GONE":error==null?"EXPORT_FAILED":
                                DiagnosticPolicy.reason(error,"export",null),"error",error,null);
            }
        }
        // The epoch increment comes first, so callbacks still pending from the failed run are
        // ignored.
        epoch++;
        stopPrint();
        recycle();
        state = State.FAILED;
        this.error = step;
        Log.w("ReaderExport", step, error);
        clearOutputs();
        changed();
    }

    private void recycle() {if (bitmap != null) {bitmap.recycle();bitmap = null;}}

    /**
     * Clears the in-memory results at once and deletes every output file except source.html on the
     * io thread.
     */
    private void clearOutputs() {
        result = null;results.clear();saved.clear();selected.clear();pageIndex=0;
        io.execute(() -> {
            File[] files = directory.listFiles();
            if (files != null) for (File file : files) if (!file.getName().equals("source.html")) file.delete();
        });
    }

    /**
     * Cancels permanently: callbacks are invalidated, queued handler messages dropped, the WebView
     * destroyed, and the directory deleted unless the export completed. The delete is queued
     * before shutdown, so it still runs.
     */
    void close() {
        boolean complete=state==State.COMPLETE;
        state = State.CANCELLED;
        epoch++;
        main.removeCallbacksAndMessages(null);
        stopPrint();
        recycle();
        detach();
        if (web != null) {web.stopLoading();web.destroy();web=null;}
        io.execute(() -> {if(!complete)deleteTree(directory);LIVE_DIRECTORIES.remove(directory.getPath());});
        io.shutdown();
    }

    /**
     * A callback may act only while the session is active, was started in the current epoch, and
     * has not been closed.
     */
    final boolean valid(int token) {return active && token == epoch && state != State.CANCELLED;}
    /**
     * Progress notices during GENERATING are throttled to one every 750 ms, while every state
     * change is delivered at once.
     */
    private void changed(){
        if(listener!=null){
            long now=SystemClock.uptimeMillis();
            if(state==State.GENERATING&&lastNotifiedState==state&&now-lastProgressNotice<750)return;
            lastNotifiedState=state;
            lastProgressNotice=now;
            listener.changed();
        }
    }

    /**
     * Replaces path and control characters with underscores (this keeps the length), cuts the
     * title to 60 characters, and appends the first eight characters of the task UUID.
     */
    String safeName(){
        return document.title.replaceAll("[\\\\/:*?\"<>|\\p{Cntrl}]","_")
                .substring(0,Math.min(60,document.title.length()))+"_"+directory.getName().substring(5,13);
    }

    private String readAsset(String name) throws IOException {
        try (InputStream input = app.getAssets().open(name);
             ByteArrayOutputStream out = new ByteArrayOutputStream()) {
            byte[] buffer = new byte[8192];
            for (int read; (read = input.read(buffer)) != -1; ) out.write(buffer, 0, read);
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
    }

    /**
     * Deletes task directories that belong to no live session and either have no complete marker
     * or were last modified more than 24 hours ago. Other names in the folder are left alone.
     */
    private void cleanupOrphans() {
        File parent = directory.getParentFile();
        File[] files = parent.listFiles();
        if (files == null) return;
        long expired = System.currentTimeMillis() - 24 * 3_600_000L;
        for (File file : files) {
            // The pattern matches "task-" followed by 36 hex digits and hyphens, the form
            // UUID.toString produces.
            if (LIVE_DIRECTORIES.contains(file.getPath()) || !file.getName().matches("task-[0-9a-f-]{36}")) continue;
            if (!new File(file, "complete").exists() || file.lastModified() < expired) deleteTree(file);
        }
    }

    /**
     * Deletes a directory depth-first, because File.delete removes only empty directories.
     */
    private static void deleteTree(File target) {
        File[] children = target.listFiles();
        if (children != null) for (File child : children) deleteTree(child);
        target.delete();
    }
}
