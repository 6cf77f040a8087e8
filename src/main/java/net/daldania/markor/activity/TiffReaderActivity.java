/*
 * Shows a TIFF document in a WebView that gets every resource through shouldInterceptRequest from
 * one made-up origin: bundled viewer assets plus a size-capped copy of the document. The first
 * loadPage call loads the index page, and onPageFinished then calls TiffViewer.open with the
 * remembered page; later page changes and zooms are sent as JavaScript calls. The page script
 * reports back through PageBridge, whose calls run on the UI thread and end in startPageLoad or
 * finishPageLoad. The inherited closed flag, set in onDestroy, stops request handling and any
 * document copy in progress.
 */
package net.daldania.markor.activity;

import android.annotation.SuppressLint;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.JavascriptInterface;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;

import net.daldania.markor.R;

public final class TiffReaderActivity extends PagedDocumentActivity {
    private static final String ASSET_PREFIX = "tiff/";

    private WebView web;
    /**
     * Page to open once the index page has loaded; written by the first loadPage call and read in
     * onPageFinished.
     */
    int initialPage;
    /**
     * Becomes true once TiffViewer.open has been issued, so the viewer opens at most once and
     * later loadPage calls use goTo instead of reloading.
     */
    boolean started;

    @Override
    String pageStateKey() {
        return "tiff";
    }

    @Override
    int openError() {
        return R.string.tiff_open_error;
    }

    @Override
    int readerTitle() {
        return R.string.tiff_reader_title;
    }

    @Override
    @SuppressLint("SetJavaScriptEnabled")
    View createPageView() {
        web = new WebView(this);
        web.getSettings().setJavaScriptEnabled(true);
        // File, content and network access are off, so the page can only reach what
        // shouldInterceptRequest serves.
        web.getSettings().setAllowFileAccess(false);
        web.getSettings().setAllowContentAccess(false);
        web.getSettings().setBlockNetworkLoads(true);
        web.getSettings().setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        web.addJavascriptInterface(new PageBridge(), "TiffHost");
        web.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning true cancels a navigation, so the WebView can only navigate to the
                // index page.
                return !"https://mdviewer-tiff.invalid/index.html".equals(url);
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                // Only GET requests are answered from resource(); any other method gets a 404.
                return "GET".equals(request.getMethod())
                        ? resource(request.getUrl().toString())
                        : missing();
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // Ignores other pages and repeat loads of the index, so a reload cannot open the
                // viewer twice.
                if (closed || started
                        || !"https://mdviewer-tiff.invalid/index.html".equals(url)) {
                    return;
                }
                started = true;
                // The trailing "true;" makes the result the string "true" when TiffViewer.open
                // returns without throwing; any other result shows the open error.
                view.evaluateJavascript(
                        "TiffViewer.open(" + initialPage + "); true;",
                        result -> {
                            if (!"true".equals(result)) {
                                showError(openError());
                            }
                        });
            }

            @Override
            public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
                // Returning true keeps the app alive after the renderer dies, which requires this
                // WebView not to be used again, so it is torn down first.
                destroyWebView();
                finishPageLoad(-1, 0, openError());
                return true;
            }
        });
        return web;
    }

    @Override
    void loadPage(int page) {
        // Does nothing once the WebView is gone or when startPageLoad() returns false.
        if (web == null || !startPageLoad()) {
            return;
        }
        if (!started) {
            initialPage = page;
            web.loadUrl("https://mdviewer-tiff.invalid/index.html");
            return;
        }
        // The page index goes straight into the script, e.g. page 4 runs "TiffViewer.goTo(4);".
        web.evaluateJavascript("TiffViewer.goTo(" + page + ");", null);
    }

    @Override
    void zoomBy(float factor) {
        if (web != null) {
            web.evaluateJavascript("TiffViewer.zoomBy(" + factor + ");", null);
        }
    }

    /**
     * The page calls these methods on a WebView background thread, so each posts its work to the
     * UI thread.
     */
    private final class PageBridge {
        @JavascriptInterface
        public void loading() {
            runOnUiThread(TiffReaderActivity.this::startPageLoad);
        }

        @JavascriptInterface
        public void finished(int handle, int pageCount, String error) {
            runOnUiThread(() -> {
                // Drops reports that break the page rules: pageCount must be 0 to 1024, zero pages
                // must carry handle -1, and otherwise handle must be a valid index, so pageCount 3
                // with handle 3 is ignored.
                if (pageCount < 0 || pageCount > 1024
                        || (pageCount == 0 && handle != -1)
                        || (pageCount > 0 && (handle < 0 || handle >= pageCount))) {
                    return;
                }
                // An empty code means success only when at least one page exists; unknown codes
                // fall back to the open error.
                int reason = switch (error) {
                    case "" -> 0;
                    case "unsupported" -> 1;
                    case "limit" -> 2;
                    case "file-limit" -> 3;
                    default -> -1;
                };
                int errorRes = switch (reason) {
                    case 0 -> pageCount > 0 ? 0 : openError();
                    case 1 -> R.string.tiff_variant_error;
                    case 2 -> R.string.tiff_page_limit;
                    case 3 -> R.string.tiff_file_limit;
                    default -> openError();
                };
                finishPageLoad(handle, pageCount, errorRes);
            });
        }
    }

    final WebResourceResponse resource(String url) {
        String assetPrefix = "https://mdviewer-tiff.invalid/";
        if (closed || !url.startsWith(assetPrefix)) {
            return missing();
        }
        String path = url.substring(assetPrefix.length());
        try {
            switch (path) {
                case "index.html":
                    return asset(path, "text/html");
                case "viewer.css":
                    return asset(path, "text/css");
                case "viewer.js":
                case "decoder.js":
                case "utif.js":
                case "pako_inflate.min.js":
                    return asset(path, "application/javascript");
                case "document":
                    return document();
                default:
                    return missing();
            }
        } catch (IOException | RuntimeException ignored) {
            return missing();
        }
    }

    private WebResourceResponse asset(String name, String mime) throws IOException {
        return new WebResourceResponse(mime, "UTF-8", getAssets().open(ASSET_PREFIX + name));
    }

    private WebResourceResponse document() throws IOException {
        // The document is copied to a temp file so its size can be capped before the WebView reads
        // it.
        File temp = File.createTempFile("tiff-read-", ".tmp", getCacheDir());
        try (InputStream in = source.openInputStream(this);
             FileOutputStream out = new FileOutputStream(temp)) {
            byte[] buffer = new byte[64 * 1024];
            long copied = 0;
            while (!closed) {
                int read = in.read(buffer);
                if (read == -1) {
                    break;
                }
                copied += read;
                // Bytes are counted before writing, so exactly 64 MiB (67,108,864 bytes) is
                // accepted and one byte more returns 413.
                if (copied > 64 * 1024 * 1024) {
                    return status(413, "Content Too Large");
                }
                out.write(buffer, 0, read);
            }
            if (closed) {
                return missing();
            }
            InputStream document = new FileInputStream(temp);
            // The open stream keeps the temp file readable after it is deleted below.
            return new WebResourceResponse("application/octet-stream", null, document);
        } finally {
            // Runs on every path, including the 413 and closed returns.
            temp.delete();
        }
    }

    static WebResourceResponse missing() {
        return status(404, "Not Found");
    }

    private static WebResourceResponse status(int code, String name) {
        return new WebResourceResponse(
                "text/plain", "UTF-8", code, name, Collections.emptyMap(), null);
    }

    /**
     * Detaches the WebView before destroying it; setting web to null makes later calls here, in
     * loadPage and in zoomBy no-ops.
     */
    final void destroyWebView() {
        if (web == null) {
            return;
        }
        ((ViewGroup) web.getParent()).removeView(web);
        web.destroy();
        web = null;
    }

    @Override
    protected void onDestroy() {
        // Set before the WebView is destroyed so request threads see it and stop serving.
        closed = true;
        destroyWebView();
        super.onDestroy();
    }
}
