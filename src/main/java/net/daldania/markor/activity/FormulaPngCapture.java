package net.daldania.markor.activity;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.annotation.Nullable;

import net.daldania.markor.diagnostics.DiagnosticWebChromeClient;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Renders one formula in a separate WebView behind the screen content and draws the formula's
 * bounds into a PNG-ready bitmap. The page protocol is the preview's: window.renderFormula reports
 * ok, left, top, width, height and viewportWidth in CSS pixels.
 */
final class FormulaPngCapture {
    private static final String PAGE_URL = "file:///android_asset/formula-assistant.html";
    private static final long TIMEOUT_MS = 10_000L;
    /**
     * Fallback wait for the rendered frame where the WebView cannot report it.
     */
    private static final long FRAME_DELAY_MS = 300L;
    private static final int PADDING_DP = 12;

    /**
     * Receives the bitmap, or null on failure or timeout, once on the main thread. The receiver
     * owns and recycles the bitmap.
     */
    interface Callback {
        void onCaptured(@Nullable Bitmap bitmap);
    }

    private final Handler _handler = new Handler(Looper.getMainLooper());
    private final ViewGroup _host;
    private final String _latex;
    private final boolean _block;
    private final boolean _whiteBackground;
    private final int _textZoom;
    private final Callback _callback;
    private final Runnable _timeout = () -> finish(null);
    private WebView _webView;
    private boolean _finished;

    FormulaPngCapture(ViewGroup host, String latex, boolean block, boolean whiteBackground, int textZoom,
                      Callback callback) {
        _host = host;
        _latex = latex == null ? "" : latex;
        _block = block;
        _whiteBackground = whiteBackground;
        _textZoom = textZoom;
        _callback = callback;
    }

    @SuppressLint("SetJavaScriptEnabled")
    void start() {
        WebView view = new WebView(_host.getContext());
        _webView = view;
        view.setBackgroundColor(_whiteBackground ? Color.WHITE : Color.TRANSPARENT);
        view.setVerticalScrollBarEnabled(false);
        view.setHorizontalScrollBarEnabled(false);
        WebSettings settings = view.getSettings();
        // The same settings as the preview: scripts for the renderer, the bundled asset only.
        settings.setJavaScriptEnabled(true);
        settings.setAllowFileAccess(true);
        settings.setAllowFileAccessFromFileURLs(false);
        settings.setAllowUniversalAccessFromFileURLs(false);
        settings.setAllowContentAccess(false);
        settings.setBlockNetworkLoads(true);
        settings.setTextZoom(_textZoom);
        view.setWebChromeClient(new DiagnosticWebChromeClient());
        view.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageFinished(WebView finishedView, String url) {
                if (finishedView == _webView && !_finished && PAGE_URL.equals(url)) {
                    render();
                }
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView ignored, WebResourceRequest request) {
                return true;
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView ignored, String url) {
                return true;
            }

            @Override
            public boolean onRenderProcessGone(WebView goneView, RenderProcessGoneDetail detail) {
                if (goneView == _webView) {
                    finish(null);
                }
                return true;
            }
        });
        // Index 0 puts the WebView beneath the activity's own content, so it is laid out and
        // drawn at the screen's size without being seen.
        _host.addView(view, 0, new ViewGroup.LayoutParams(
                Math.max(1, _host.getWidth()), Math.max(1, _host.getHeight())));
        _handler.postDelayed(_timeout, TIMEOUT_MS);
        view.loadUrl(PAGE_URL);
    }

    /**
     * Removes the WebView; the callback is not called afterwards.
     */
    void cancel() {
        _finished = true;
        _handler.removeCallbacks(_timeout);
        release();
    }

    private void render() {
        String script = "window.renderFormula(" + JSONObject.quote(_latex) + "," + _block + ","
                + _whiteBackground + ");";
        _webView.evaluateJavascript(script, this::handleRenderResult);
    }

    private void handleRenderResult(@Nullable String rawJsonString) {
        if (_finished || _webView == null) {
            return;
        }
        try {
            // The script result arrives as a JSON string literal holding the JSON object.
            String jsonText = null;
            if (rawJsonString != null && !"null".equals(rawJsonString)) {
                jsonText = new JSONArray("[" + rawJsonString + "]").optString(0, null);
            }
            JSONObject result = new JSONObject(jsonText == null ? "{}" : jsonText);
            float cssWidth = (float) result.optDouble("viewportWidth", 0d);
            float factor = cssWidth > 0f && _webView.getWidth() > 0
                    ? _webView.getWidth() / cssWidth
                    : _host.getResources().getDisplayMetrics().density;
            float left = (float) result.optDouble("left", 0d) * factor;
            float top = (float) result.optDouble("top", 0d) * factor;
            float width = (float) result.optDouble("width", 0d) * factor;
            float height = (float) result.optDouble("height", 0d) * factor;
            if (!result.optBoolean("ok", false)
                    || !FormulaImageExportPolicy.isCaptureSizeSupported(width, height)) {
                finish(null);
                return;
            }
            Runnable draw = () -> capture(left, top, width, height);
            // The bitmap is drawn once the rendered formula has reached the screen.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                _webView.postVisualStateCallback(0, new WebView.VisualStateCallback() {
                    @Override
                    public void onComplete(long requestId) {
                        draw.run();
                    }
                });
            } else {
                _handler.postDelayed(draw, FRAME_DELAY_MS);
            }
        } catch (Exception e) {
            finish(null);
        }
    }

    private void capture(float left, float top, float width, float height) {
        if (_finished || _webView == null) {
            return;
        }
        Bitmap bitmap = null;
        try {
            int padding = Math.round(PADDING_DP * _host.getResources().getDisplayMetrics().density);
            FormulaImageExportPolicy.RenderSize size = FormulaImageExportPolicy.calculateRenderSize(
                    (int) Math.ceil(width), (int) Math.ceil(height), padding, 1f);
            bitmap = Bitmap.createBitmap(size.getWidth(), size.getHeight(), Bitmap.Config.ARGB_8888);
            Canvas canvas = new Canvas(bitmap);
            canvas.drawColor(_whiteBackground ? Color.WHITE : Color.TRANSPARENT);
            // The scale only shrinks formulas beyond the size limits; the translation moves the
            // formula's top left corner to the padding.
            canvas.scale(size.getScale(), size.getScale());
            canvas.translate(padding - left, padding - top);
            _webView.draw(canvas);
            finish(bitmap);
        } catch (RuntimeException | OutOfMemoryError e) {
            if (bitmap != null && !bitmap.isRecycled()) {
                bitmap.recycle();
            }
            finish(null);
        }
    }

    private void finish(@Nullable Bitmap bitmap) {
        if (_finished) {
            if (bitmap != null) {
                bitmap.recycle();
            }
            return;
        }
        _finished = true;
        _handler.removeCallbacks(_timeout);
        release();
        _callback.onCaptured(bitmap);
    }

    private void release() {
        WebView view = _webView;
        _webView = null;
        if (view == null) {
            return;
        }
        try {
            view.stopLoading();
            ViewParent parent = view.getParent();
            if (parent instanceof ViewGroup) {
                ((ViewGroup) parent).removeView(view);
            }
            view.destroy();
        } catch (RuntimeException ignored) {
            // A renderer that is already gone can make these calls fail; nothing is left to free.
        }
    }
}
