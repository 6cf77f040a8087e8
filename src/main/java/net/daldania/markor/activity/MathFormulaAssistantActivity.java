/*
 * Lets the user type a LaTeX formula, previews it live in a WebView loaded from a bundled asset
 * page, shows the matching Markdown, and exports the rendered formula as a PNG to the gallery or a
 * share sheet. Text, mode and background changes all go through scheduleRender, which debounces a
 * call to renderCurrentFormula; that parses the input, calls window.renderFormula in the page, and
 * handleRenderResult turns the reported box into pixels and sets _renderValid, which gates copy
 * and export. A generation counter makes late script results from superseded renders be dropped.
 * Export needs a reward-video unlock, then storage permission on API 23–28, then FormulaPngCapture
 * yields a bitmap that a background thread writes out. If the WebView renderer process exits, the
 * view is torn down and a dialog offers to rebuild it.
 */
package net.daldania.markor.activity;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.RadioGroup;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import java.io.File;
import java.util.Locale;

import net.daldania.markor.R;
import net.daldania.markor.ad.RewardVideoAdController;
import net.daldania.markor.diagnostics.DiagnosticWebChromeClient;
import net.daldania.markor.diagnostics.Diagnostics;
import net.daldania.markor.frontend.AppThemeColors;
import net.daldania.markor.frontend.PaperNotice;
import net.daldania.opoc.wrapper.GsTextWatcherAdapter;

import org.json.JSONArray;
import org.json.JSONObject;

public class MathFormulaAssistantActivity extends MarkorBaseActivity {
    /**
     * Bundle keys written in onSaveInstanceState and read back in onCreate; _saveAfterRender and
     * _renderValid have no key, so a recreated activity always starts unrendered.
     */
    private static final String STATE_INPUT = "formula_assistant.input";
    private static final String STATE_MODE = "formula_assistant.mode";
    private static final String STATE_WHITE_BACKGROUND = "formula_assistant.white_background";
    private static final String STATE_EXPORT_UNLOCKED = "formula_assistant.export_unlocked";
    private static final String STATE_PENDING_SAVE = "formula_assistant.pending_save";
    private static final String STATE_TEMPLATE_CATEGORY = "formula_assistant.template_category";
    /**
     * Request code for the storage permission; onRequestPermissionsResult ignores results carrying
     * any other code.
     */
    private static final int REQUEST_STORAGE = 9064;
    /**
     * Debounce delay: every scheduleRender removes the pending runnable and reposts it, so a burst
     * of keystrokes yields one render 180 ms after the last one.
     */
    private static final long RENDER_DELAY_MILLIS = 180L;

    /**
     * A null activity makes this a no-op.
     */
    public static void launch(@Nullable Activity activity) {
        if (activity != null) {
            activity.startActivity(new Intent(activity, MathFormulaAssistantActivity.class));
        }
    }

    /**
     * Bound to the main looper so the debounced render runs on the UI thread, where the WebView is
     * driven; onDestroy clears every message on it.
     */
    private final Handler _handler = new Handler(Looper.getMainLooper());
    private EditText _input;
    private WebView _webView;
    private View _previewLoading;
    private TextView _error;
    private TextView _markdownOutput;
    private AppCompatButton _copyMarkdownButton;
    private AppCompatButton _exportButton;
    private RadioGroup _modeGroup;
    private RadioGroup _backgroundGroup;
    private LinearLayout _templateContainer;
    /**
     * Used both to parse the input and to build the Markdown; changed by the radio group and by
     * delimiter normalization, and restored from saved state.
     */
    private FormulaMarkdownFormatter.DisplayMode _mode = FormulaMarkdownFormatter.DisplayMode.INLINE;
    private FormulaTemplate.Category _templateCategory = FormulaTemplate.Category.STRUCTURE;
    private boolean _whiteBackground;
    /**
     * True while code itself checks radio buttons, so the change listeners skip them instead of
     * treating them as user edits.
     */
    private boolean _suppressControls;
    /**
     * Set once the asset page finishes loading in the current WebView; cleared when its renderer
     * exits. Script calls are only made while it is true.
     */
    private boolean _webReady;
    /**
     * True only after the page reported a box with positive width and height for the current
     * generation; copy, reward loading and export all require it.
     */
    boolean _renderValid;
    /**
     * Set by a completed reward and saved across recreation, so the reward dialog is shown once
     * per activity state.
     */
    boolean _exportUnlocked;
    private boolean _exporting;
    /**
     * True while a reward video is loading; export stays disabled until its callback clears it.
     */
    boolean _rewardLoading;
    /**
     * Set when the preview renderer exits and cleared by reloadPreview; showRendererRecovery and
     * handleRenderResult both check it.
     */
    private boolean _rendererFailed;
    /**
     * Tracks onPostResume/onPause so the recovery dialog is only shown while the activity is in
     * the foreground.
     */
    private boolean _resumed;
    /**
     * Bumped by scheduleRender, renderCurrentFormula and renderer exit. A script callback carries
     * the value current when it was issued and is ignored if the counter moved on: a render issued
     * as 5 is dropped once a keystroke has made it 6.
     */
    private int _renderGeneration;
    /**
     * Saved with _previewParent and _previewLayout in setupPreviewWebView so reloadPreview can put
     * a replacement WebView in the same slot with the same layout params.
     */
    private int _previewIndex;
    /**
     * Formula box in view pixels from the last valid render; only the width and height are read
     * here, for the export size check.
     */
    private float _formulaLeftPx;
    private float _formulaTopPx;
    private float _formulaWidthPx;
    private float _formulaHeightPx;
    /**
     * Last successfully parsed LaTeX without outer delimiters; emptied when the input fails to
     * parse.
     */
    private String _currentLatex = "";
    /**
     * Non-null while a PNG capture is running; its presence holds back the recovery dialog.
     */
    private FormulaPngCapture _capture;
    private FrameLayout _previewParent;
    private ViewGroup.LayoutParams _previewLayout;
    /**
     * Client of the current WebView; retirePreview compares its _view to decide whether a WebView
     * is still the live one.
     */
    private PreviewClient _previewClient;
    /**
     * Held so only one recovery dialog exists at a time and onDestroy can dismiss it.
     */
    private AlertDialog _recoveryDialog;
    /**
     * Records that a gallery save asked for storage permission, so the permission result knows to
     * save; kept across recreation.
     */
    private boolean _pendingSaveAfterPermission;
    /**
     * Set when storage permission was granted before the preview had a valid render.
     */
    private boolean _saveAfterRender;
    /**
     * A single instance is needed so removeCallbacks can cancel the one already posted.
     */
    private final Runnable _renderRunnable = this::renderCurrentFormula;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // State is read before the layout is bound so restoreControls can set the radio buttons
        // from the restored values.
        if (savedInstanceState != null) {
            try {
                // valueOf throws IllegalArgumentException for a name that matches no constant; the
                // fallback is INLINE, and STRUCTURE for the category below.
                _mode = FormulaMarkdownFormatter.DisplayMode.valueOf(savedInstanceState.getString(STATE_MODE, FormulaMarkdownFormatter.DisplayMode.INLINE.name()));
            } catch (IllegalArgumentException ignored) {
                _mode = FormulaMarkdownFormatter.DisplayMode.INLINE;
            }
            _whiteBackground = savedInstanceState.getBoolean(STATE_WHITE_BACKGROUND, false);
            _exportUnlocked = savedInstanceState.getBoolean(STATE_EXPORT_UNLOCKED, false);
            _pendingSaveAfterPermission = savedInstanceState.getBoolean(STATE_PENDING_SAVE, false);
            try {
                _templateCategory = FormulaTemplate.Category.valueOf(savedInstanceState.getString(STATE_TEMPLATE_CATEGORY, FormulaTemplate.Category.STRUCTURE.name()));
            } catch (IllegalArgumentException ignored) {
                _templateCategory = FormulaTemplate.Category.STRUCTURE;
            }
        }

        setContentView(R.layout.activity_math_formula_assistant);
        Toolbar toolbar = findViewById(R.id.formula__toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(R.string.math_formula_assistant_title);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        // Views are restored before setupListeners attaches the watcher and radio listeners, so
        // restoring text and checks schedules no render; the first render comes from
        // onPageFinished.
        bindViews();
        restoreControls(savedInstanceState);
        setupPreviewWebView();
        setupListeners();
        showTemplates(_templateCategory);
        // Disables both buttons at start, since _renderValid is still false.
        updateActionState();
    }

    private void bindViews() {
        _input = findViewById(R.id.formula__latex_input);
        _webView = findViewById(R.id.formula__preview);
        _previewLoading = findViewById(R.id.formula__preview_loading);
        _error = findViewById(R.id.formula__error);
        _markdownOutput = findViewById(R.id.formula__markdown_output);
        _copyMarkdownButton = findViewById(R.id.formula__copy_markdown_button);
        _exportButton = findViewById(R.id.formula__export_button);
        _modeGroup = findViewById(R.id.formula__mode_group);
        _backgroundGroup = findViewById(R.id.formula__background_group);
        _templateContainer = findViewById(R.id.formula__template_container);
    }

    private void restoreControls(@Nullable Bundle savedInstanceState) {
        // Suppression is switched on around the radio checks and switched off before returning.
        _suppressControls = true;
        _modeGroup.check(_mode == FormulaMarkdownFormatter.DisplayMode.BLOCK ? R.id.formula__mode_block : R.id.formula__mode_inline);
        _backgroundGroup.check(_whiteBackground ? R.id.formula__background_white : R.id.formula__background_transparent);
        if (savedInstanceState != null) {
            // Text is only restored when there is saved state; the cursor goes to the end.
            _input.setText(savedInstanceState.getString(STATE_INPUT, ""));
            _input.setSelection(_input.length());
        }
        _suppressControls = false;
    }

    private void setupListeners() {
        // Every text change, including ones made by code through setText, restarts the debounced
        // render.
        _input.addTextChangedListener(GsTextWatcherAdapter.after((_after) -> scheduleRender()));
        _modeGroup.setOnCheckedChangeListener((_group, checkedId) -> {
            if (_suppressControls) {
                return;
            }
            _mode = checkedId == R.id.formula__mode_block ? FormulaMarkdownFormatter.DisplayMode.BLOCK : FormulaMarkdownFormatter.DisplayMode.INLINE;
            scheduleRender();
        });
        _backgroundGroup.setOnCheckedChangeListener((_group, checkedId) -> {
            if (_suppressControls) {
                return;
            }
            _whiteBackground = checkedId == R.id.formula__background_white;
            scheduleRender();
        });
        findViewById(R.id.formula__category_structure)
                .setOnClickListener((_view) -> showTemplates(FormulaTemplate.Category.STRUCTURE));
        findViewById(R.id.formula__category_symbol)
                .setOnClickListener((_view) -> showTemplates(FormulaTemplate.Category.SYMBOL));
        findViewById(R.id.formula__category_greek)
                .setOnClickListener((_view) -> showTemplates(FormulaTemplate.Category.GREEK));
        // Copies the Markdown for the current LaTeX and mode; copyText does nothing unless the
        // last render was valid.
        _copyMarkdownButton.setOnClickListener((_view) -> copyText(FormulaMarkdownFormatter.toMarkdown(_currentLatex, _mode)));
        _exportButton.setOnClickListener((_view) -> requestExportAccess());
    }

    /**
     * Runs for the first WebView and again for every replacement made by reloadPreview, re-reading
     * parent, index and layout each time.
     */
    @SuppressLint("SetJavaScriptEnabled")
    private void setupPreviewWebView() {
        // The cast assumes the preview's parent in the layout is a FrameLayout.
        _previewParent = (FrameLayout) _webView.getParent();
        _previewLayout = _webView.getLayoutParams();
        _previewIndex = _previewParent.indexOfChild(_webView);
        _webView.setBackgroundColor(Color.TRANSPARENT);
        WebSettings settings = _webView.getSettings();
        // JavaScript runs the formula page; file access serves the asset URL, while network loads,
        // content URIs and cross-file access stay off.
        settings.setJavaScriptEnabled(true);
        settings.setAllowFileAccess(true);
        settings.setAllowFileAccessFromFileURLs(false);
        settings.setAllowUniversalAccessFromFileURLs(false);
        settings.setAllowContentAccess(false);
        settings.setBlockNetworkLoads(true);
        settings.setBuiltInZoomControls(false);
        settings.setDisplayZoomControls(false);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        // A fresh client tied to this view, so callbacks from an earlier WebView fail its identity
        // checks.
        _previewClient = new PreviewClient(_webView);
        _webView.setWebChromeClient(new DiagnosticWebChromeClient());
        _webView.setWebViewClient(_previewClient);
        // onPageFinished compares against this same URL before marking the preview ready.
        _webView.loadUrl("file:///android_asset/formula-assistant.html");
    }

    /**
     * Tears a WebView down only if it is the view owned by the current client; a null or already
     * retired view returns at once. Marking the client inactive first makes its later callbacks
     * no-ops. Each step is caught separately so a failure still lets detach and destroy run.
     */
    private void retirePreview(@Nullable WebView view, boolean rendererAlreadyGone) {
        PreviewClient client = _previewClient;
        if (client == null || client._view != view) {
            return;
        }
        client._active = false;
        _previewClient = null;
        if (_webView == view) {
            _webView = null;
        }
        // stopLoading is skipped when the renderer has already exited.
        if (!rendererAlreadyGone) {
            try {
                view.stopLoading();
            } catch (RuntimeException e) {
                Log.w("Formula", "Web stop failed", e);
            }
        }
        try {
            ViewParent parent = view.getParent();
            if (parent instanceof ViewGroup) {
                ((ViewGroup) parent).removeView(view);
            }
        } catch (RuntimeException e) {
            Log.w("Formula", "Web detach failed", e);
        }
        try {
            view.destroy();
        } catch (RuntimeException e) {
            Log.w("Formula", "Web destroy failed", e);
        }
    }

    /**
     * Bumping the generation and removing the pending runnable discard any render in flight; the
     * view is then retired and actions disabled before asking the user to recover.
     */
    private void previewRendererExited(@Nullable WebView view) {
        _rendererFailed = true;
        _webReady = false;
        _renderValid = false;
        _renderGeneration++;
        _handler.removeCallbacks(_renderRunnable);
        _previewLoading.setVisibility(View.GONE);
        retirePreview(view, true);
        updateActionState();
        showRendererRecovery();
    }

    private void showRendererRecovery() {
        // Returns unless the renderer failed and the activity is resumed, no capture is running,
        // no dialog is already up and the activity is alive; it is called again from onPostResume
        // and after a capture, so a suppressed dialog appears later.
        if (!_rendererFailed || !_resumed || _capture != null || _recoveryDialog != null || isActivityUnavailable()) {
            return;
        }
        AlertDialog dialog = new AlertDialog.Builder(this, R.style.Theme_AppCompat_DayNight_Dialog_Rounded)
                .setMessage(R.string.math_formula_renderer_lost)
                .setNegativeButton(R.string.close, (_dialog, _which) -> finish())
                .setPositiveButton(R.string.reload, (_dialog, _which) -> reloadPreview())
                .setCancelable(false)
                .create();
        _recoveryDialog = dialog;
        // Clears the field only if it still refers to this dialog.
        dialog.setOnDismissListener((_dialog) -> {
            if (_recoveryDialog == dialog) {
                _recoveryDialog = null;
            }
        });
        dialog.show();
    }

    /**
     * Builds a new WebView with the old id and attributes and inserts it at the saved index,
     * clamped to the current child count; rendering resumes when its page finishes loading and
     * onPageFinished schedules a render.
     */
    private void reloadPreview() {
        if (!_rendererFailed || isActivityUnavailable()) {
            return;
        }
        WebView view = new WebView(this);
        view.setId(R.id.formula__preview);
        view.setContentDescription(getString(R.string.math_formula_preview_description));
        view.setOverScrollMode(View.OVER_SCROLL_NEVER);
        view.setHorizontalScrollBarEnabled(true);
        view.setVerticalScrollBarEnabled(false);
        _previewParent.addView(view, Math.min(_previewIndex, _previewParent.getChildCount()), _previewLayout);
        _webView = view;
        // Cleared before setup so the new client's callbacks are not rejected through the failure
        // path.
        _rendererFailed = false;
        _previewLoading.setVisibility(View.VISIBLE);
        setupPreviewWebView();
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        // Shows a recovery dialog deferred because the renderer exited while the activity was
        // paused.
        _resumed = true;
        showRendererRecovery();
    }

    @Override
    protected void onPause() {
        _resumed = false;
        super.onPause();
    }

    private void scheduleRender() {
        // Bumping the generation and invalidating immediately disable the buttons and discard any
        // outstanding script result while the debounce waits.
        _renderGeneration++;
        _renderValid = false;
        updateActionState();
        _handler.removeCallbacks(_renderRunnable);
        _handler.postDelayed(_renderRunnable, RENDER_DELAY_MILLIS);
    }

    private void renderCurrentFormula() {
        // Takes a new generation of its own, which the script callback captures.
        int generation = ++_renderGeneration;
        String source = _input.getText() == null ? "" : _input.getText().toString();
        FormulaMarkdownFormatter.Result parsed = FormulaMarkdownFormatter.parse(source, _mode);
        // An unparseable input clears the LaTeX and Markdown, picks the message by error kind,
        // blanks the page formula if it is loaded, and leaves actions disabled.
        if (!parsed.isValid()) {
            _currentLatex = "";
            _renderValid = false;
            _markdownOutput.setText("");
            if (parsed.getErrorKind() == FormulaMarkdownFormatter.ErrorKind.EMPTY) {
                showError(getString(R.string.math_formula_empty_hint));
            } else if (parsed.getErrorKind() == FormulaMarkdownFormatter.ErrorKind.TOO_LONG) {
                showError(getString(R.string.math_formula_too_long));
            } else {
                showError(getString(R.string.math_formula_invalid_delimiter));
            }
            if (_webReady) {
                _webView.evaluateJavascript("window.clearFormula();", null);
            }
            updateActionState();
            return;
        }
        // Input wrapped in recognized delimiters is rewritten to the bare LaTeX with the parsed
        // mode; that setText fires the watcher, so the real render happens on the next debounced
        // pass.
        if (hasRecognizedOuterDelimiter(source)) {
            normalizeWrappedInputForEditing();
            return;
        }

        _currentLatex = parsed.getLatex();
        _markdownOutput.setText(FormulaMarkdownFormatter.toMarkdown(_currentLatex, _mode));
        // Before the page is ready only the Markdown is updated; onPageFinished schedules the
        // render later.
        if (!_webReady) {
            _renderValid = false;
            updateActionState();
            return;
        }
        // JSONObject.quote yields a quoted, escaped string usable as a JavaScript literal; the two
        // booleans are appended as true or false.
        String script = "window.renderFormula("
                + JSONObject.quote(_currentLatex) + ","
                + (_mode == FormulaMarkdownFormatter.DisplayMode.BLOCK) + ","
                + _whiteBackground + ");";
        _webView.evaluateJavascript(script, (String value) -> handleRenderResult(generation, value));
    }

    private void handleRenderResult(int generation, @Nullable String rawJsonString) {
        // Drops results from superseded generations, a missing or not yet ready view, a failed
        // renderer, or a finishing activity.
        if (generation != _renderGeneration || _webView == null || !_webReady || _rendererFailed || isActivityUnavailable()) {
            return;
        }
        try {
            // The script result arrives as a JSON-encoded string literal that holds the actual JSON object
            String jsonText = null;
            // A null or literal null result leaves jsonText null, which parses as an empty object,
            // fails the ok check and is reported as a KaTeX error.
            if (rawJsonString != null && !"null".equals(rawJsonString)) {
                // Wrapping the string literal in brackets and reading element 0 unquotes it into
                // the JSON object text.
                JSONArray wrapper = new JSONArray("[" + rawJsonString + "]");
                jsonText = wrapper.optString(0, null);
            }
            JSONObject result = new JSONObject(jsonText == null ? "{}" : jsonText);
            if (!result.optBoolean("ok", false)) {
                showRenderError(result.optString("message", "KaTeX"));
                return;
            }
            float cssWidth = (float) result.optDouble("viewportWidth", 0d);
            // Converts CSS pixels to view pixels: a 1080 px wide view with a 360 px viewport gives
            // factor 3, so a 50 px wide formula becomes 150 px. Without a viewport or view width,
            // screen density is used.
            float factor = cssWidth > 0f && _webView.getWidth() > 0
                    ? _webView.getWidth() / cssWidth
                    : getResources().getDisplayMetrics().density;
            _formulaLeftPx = (float) result.optDouble("left", 0d) * factor;
            _formulaTopPx = (float) result.optDouble("top", 0d) * factor;
            _formulaWidthPx = (float) result.optDouble("width", 0d) * factor;
            _formulaHeightPx = (float) result.optDouble("height", 0d) * factor;
            _renderValid = _formulaWidthPx > 0f && _formulaHeightPx > 0f;
            if (_renderValid) {
                hideError();
                // A save that was granted permission before a valid render runs here, once.
                if (_saveAfterRender) {
                    _saveAfterRender = false;
                    exportFormulaImage(true);
                }
            } else {
                showRenderError("empty output");
            }
        } catch (Exception e) {
            showRenderError(e.getMessage());
        }
        updateActionState();
    }

    private void showRenderError(@Nullable String message) {
        _renderValid = false;
        // A null message becomes KaTeX; otherwise it is trimmed and cut to 240 characters plus an
        // ellipsis.
        String safe = message == null ? "KaTeX" : message.trim();
        if (safe.length() > 240) {
            safe = safe.substring(0, 240) + "…";
        }
        showError(getString(R.string.math_formula_render_failed, safe));
        updateActionState();
    }

    private void showError(@NonNull String message) {
        _error.setText(message);
        _error.setVisibility(View.VISIBLE);
    }

    private void hideError() {
        _error.setText("");
        _error.setVisibility(View.GONE);
    }

    private void showTemplates(@NonNull FormulaTemplate.Category category) {
        _templateCategory = category;
        // Only the tab for the chosen category is marked selected; the container is then rebuilt
        // from that category's templates.
        findViewById(R.id.formula__category_structure).setSelected(category == FormulaTemplate.Category.STRUCTURE);
        findViewById(R.id.formula__category_symbol).setSelected(category == FormulaTemplate.Category.SYMBOL);
        findViewById(R.id.formula__category_greek).setSelected(category == FormulaTemplate.Category.GREEK);
        _templateContainer.removeAllViews();
        for (FormulaTemplate template : FormulaTemplate.forCategory(category)) {
            AppCompatButton button = new AppCompatButton(this);
            button.setText(template.getLabel());
            button.setContentDescription(template.getDescription());
            // Removing the transformation method shows the label as written instead of in all
            // caps.
            button.setTransformationMethod(null);
            button.setTextSize(17);
            // Both the TextView and View minimum widths are set to 64 dp.
            button.setMinWidth(dp(64));
            button.setMinimumWidth(dp(64));
            button.setMinHeight(dp(48));
            button.setBackgroundResource(R.drawable.app_outline_button);
            button.setTextColor(AppThemeColors.color(this, R.color.primary_text));
            LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                    ViewGroup.LayoutParams.WRAP_CONTENT, dp(52));
            params.setMargins(dp(4), 0, dp(4), 0);
            button.setLayoutParams(params);
            // Each button inserts its own template at the current selection.
            button.setOnClickListener((_view) -> applyTemplate(template));
            _templateContainer.addView(button);
        }
    }

    private void applyTemplate(@NonNull FormulaTemplate template) {
        // Delimiters are stripped first so the selection indices refer to the text being edited;
        // when they are stripped the cursor is moved to the end, so the template lands there.
        normalizeWrappedInputForEditing();
        String current = _input.getText() == null ? "" : _input.getText().toString();
        FormulaTemplateInserter.Result result = FormulaTemplateInserter.insert(
                current, _input.getSelectionStart(), _input.getSelectionEnd(), template.getPattern());
        // This setText fires the watcher and so schedules a render of the result.
        _input.setText(result.getText());
        _input.setSelection(result.getSelectionStart(), result.getSelectionEnd());
        _input.requestFocus();
    }

    /**
     * Changes nothing unless the trimmed input has recognized outer delimiters and parses; then
     * the mode follows the parse result, the radio group is updated without triggering its
     * listener, and the input becomes the bare LaTeX.
     */
    private void normalizeWrappedInputForEditing() {
        String source = _input.getText() == null ? "" : _input.getText().toString();
        if (!hasRecognizedOuterDelimiter(source)) {
            return;
        }
        FormulaMarkdownFormatter.Result parsed = FormulaMarkdownFormatter.parse(source, _mode);
        if (!parsed.isValid()) {
            return;
        }
        _mode = parsed.getDisplayMode();
        _suppressControls = true;
        _modeGroup.check(_mode == FormulaMarkdownFormatter.DisplayMode.BLOCK
                ? R.id.formula__mode_block : R.id.formula__mode_inline);
        _suppressControls = false;
        _input.setText(parsed.getLatex());
        _input.setSelection(_input.length());
    }

    private boolean hasRecognizedOuterDelimiter(@Nullable String raw) {
        // Input is trimmed first. A single-dollar wrap only counts when the text does not begin
        // with two dollars: $x$ matches, but $$x$ matches neither dollar rule.
        String value = raw == null ? "" : raw.trim();
        return (value.startsWith("$$") && value.endsWith("$$"))
                || (value.startsWith("$") && !value.startsWith("$$") && value.endsWith("$"))
                || (value.startsWith("\\(") && value.endsWith("\\)"))
                || (value.startsWith("\\[") && value.endsWith("\\]"));
    }

    private void copyText(@Nullable String text) {
        // Nothing is copied unless the last render was valid and there is text; the toast only
        // appears when a clipboard service is available.
        if (!_renderValid || text == null || text.isEmpty()) {
            return;
        }
        ClipboardManager manager = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
        if (manager != null) {
            manager.setPrimaryClip(ClipData.newPlainText(getString(R.string.math_formula_assistant_title), text));
            PaperNotice.makeText(this, R.string.math_formula_copy_success, Toast.LENGTH_SHORT).show();
        }
    }

    private void requestExportAccess() {
        // Ignored while the render is invalid, an export is running or a reward is loading; once
        // unlocked, it goes straight to the action list.
        if (!_renderValid || _exporting || _rewardLoading) {
            return;
        }
        if (_exportUnlocked) {
            showExportActions();
            return;
        }
        new AlertDialog.Builder(this, R.style.Theme_AppCompat_DayNight_Dialog_Rounded)
                .setTitle(R.string.math_formula_export_reward_title)
                .setMessage(R.string.math_formula_export_reward_message)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.math_formula_watch_reward, (_dialog, _which) -> loadRewardVideo())
                .show();
    }

    private void loadRewardVideo() {
        // The loading flag disables export until a callback clears it; both callbacks switch to
        // the UI thread and bail out if the activity is finishing.
        if (_rewardLoading || !_renderValid) {
            return;
        }
        _rewardLoading = true;
        updateActionState();
        PaperNotice.makeText(this, R.string.reward_video_loading, Toast.LENGTH_SHORT).show();
        new RewardVideoAdController().loadAndShow(this, _appSettings, "formula_assistant_reward_export", new RewardVideoAdController.Callback() {
            @Override
            public void onRewarded() {
                runOnUiThread(() -> {
                    if (isActivityUnavailable()) {
                        return;
                    }
                    _rewardLoading = false;
                    _exportUnlocked = true;
                    updateActionState();
                    // The export list only opens if the render is still valid when the reward
                    // arrives.
                    if (_renderValid) {
                        showExportActions();
                    }
                });
            }

            @Override
            public void onFailed(String message) {
                runOnUiThread(() -> {
                    if (isActivityUnavailable()) {
                        return;
                    }
                    _rewardLoading = false;
                    updateActionState();
                    PaperNotice.makeText(MathFormulaAssistantActivity.this,
                            R.string.reward_video_failed, Toast.LENGTH_SHORT).show();
                });
            }
        });
    }

    final void showExportActions() {
        if (!_renderValid || !_exportUnlocked || _exporting) {
            return;
        }
        new AlertDialog.Builder(this, R.style.Theme_AppCompat_DayNight_Dialog_Rounded)
                .setTitle(R.string.math_formula_export_action_title)
                .setItems(new CharSequence[]{getString(R.string.math_formula_save_gallery), getString(R.string.math_formula_share_image)}, (_dialog, which) -> {
                    // Item 0 saves to the gallery; any other item shares.
                    if (which == 0) {
                        saveFormulaImage();
                    } else {
                        exportFormulaImage(false);
                    }
                })
                .show();
    }

    private void saveFormulaImage() {
        // Storage permission is requested only on API 23 through 28 and only if not yet granted;
        // other versions export directly.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M
                && Build.VERSION.SDK_INT <= Build.VERSION_CODES.P
                && ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            _pendingSaveAfterPermission = true;
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_STORAGE);
            return;
        }
        exportFormulaImage(true);
    }

    private void exportFormulaImage(boolean saveToGallery) {
        if (_exporting || !_renderValid) {
            return;
        }
        // Oversized formulas, judged by their pixel box, are refused with a toast before any
        // capture starts.
        if (!FormulaImageExportPolicy.isCaptureSizeSupported(_formulaWidthPx, _formulaHeightPx)) {
            PaperNotice.makeText(this, R.string.math_formula_too_large, Toast.LENGTH_SHORT).show();
            return;
        }
        // _exporting stays true through capture and file writing, and is cleared only by the
        // failure paths or persistFormulaBitmap.
        _exporting = true;
        updateActionState();
        PaperNotice.makeText(this, R.string.math_formula_export_working, Toast.LENGTH_SHORT).show();
        try {
            _capture = new FormulaPngCapture(
                    findViewById(android.R.id.content),
                    _currentLatex,
                    _mode == FormulaMarkdownFormatter.DisplayMode.BLOCK,
                    _whiteBackground,
                    _webView.getSettings().getTextZoom(),
                    (Bitmap bitmap) -> {
                        // The capture callback clears _capture, recycles the bitmap if the
                        // activity is gone, reports a null bitmap as failure, and otherwise hands
                        // the bitmap to persistFormulaBitmap.
                        _capture = null;
                        if (isActivityUnavailable()) {
                            if (bitmap != null) bitmap.recycle();
                            return;
                        }
                        if (bitmap == null) {
                            _exporting = false;
                            updateActionState();
                            PaperNotice.makeText(this, R.string.math_formula_export_failed, Toast.LENGTH_SHORT).show();
                        } else {
                            persistFormulaBitmap(bitmap, saveToGallery);
                        }
                        // A recovery dialog held back during the capture may be shown now.
                        showRendererRecovery();
                    });
            _capture.start();
        } catch (RuntimeException | OutOfMemoryError e) {
            if (_capture != null) {
                _capture.cancel();
                _capture = null;
            }
            _exporting = false;
            updateActionState();
            PaperNotice.makeText(this, R.string.math_formula_export_failed, Toast.LENGTH_SHORT).show();
        }
    }

    private void persistFormulaBitmap(@NonNull Bitmap bitmap, boolean saveToGallery) {
        // The display name is built on the UI thread from the current time and default locale.
        String displayName = FormulaImageExportPolicy.createDisplayName(System.currentTimeMillis(), Locale.getDefault());
        new Thread(() -> {
            boolean success = false;
            File shareFile = null;
            try {
                if (saveToGallery) {
                    success = FormulaImageExporter.saveToGallery(this, bitmap, displayName);
                } else {
                    shareFile = FormulaImageExporter.writeShareCache(this, bitmap, displayName);
                    success = shareFile != null;
                }
            } catch (Exception | OutOfMemoryError ignored) {
            } catch (Throwable e) {
                runOnUiThread(() -> {
                    _exporting = false;
                    updateActionState();
                    if (isActivityUnavailable()) {
                        return;
                    }
                    PaperNotice.makeText(this, R.string.math_formula_export_failed, Toast.LENGTH_SHORT).show();
                });
                throw e;
            } finally {
                // The bitmap is recycled in every case, so this method owns it after the call.
                if (!bitmap.isRecycled()) {
                    bitmap.recycle();
                }
            }
            boolean finalSuccess = success;
            File finalShareFile = shareFile;
            runOnUiThread(() -> {
                // Export state is reset before the availability check so the flag does not stay
                // set.
                _exporting = false;
                updateActionState();
                if (isActivityUnavailable()) {
                    return;
                }
                if (!finalSuccess) {
                    PaperNotice.makeText(this, R.string.math_formula_export_failed, Toast.LENGTH_SHORT).show();
                    return;
                }
                if (saveToGallery) {
                    PaperNotice.makeText(this, R.string.math_formula_export_success, Toast.LENGTH_SHORT).show();
                } else {
                    shareFormulaImage(finalShareFile);
                }
            });
        }, "mdviewer-formula-export").start();
    }

    private void shareFormulaImage(@Nullable File imageFile) {
        try {
            // The authority is the package name plus .provider; a null file or a file outside the
            // provider's paths throws and ends in the share-failed toast.
            Uri uri = FileProvider.getUriForFile(this, getPackageName() + ".provider", imageFile);
            Intent intent = new Intent(Intent.ACTION_SEND)
                    .setType("image/png")
                    .putExtra(Intent.EXTRA_STREAM, uri)
                    .putExtra(Intent.EXTRA_TITLE, imageFile.getName());
            // ClipData plus the read-grant flag let the receiving app open the content URI.
            intent.setClipData(ClipData.newRawUri(imageFile.getName(), uri));
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(Intent.createChooser(intent, getString(R.string.share)));
        } catch (Exception e) {
            PaperNotice.makeText(this, R.string.math_formula_share_failed, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Copy is enabled whenever the render is valid; export also needs no running export and no
     * reward loading. Nothing changes before the views are bound.
     */
    final void updateActionState() {
        boolean enabled = _renderValid;
        boolean exportEnabled = enabled && !_exporting && !_rewardLoading;
        if (_copyMarkdownButton != null) {
            _copyMarkdownButton.setEnabled(enabled);
            _exportButton.setEnabled(exportEnabled);
        }
    }

    private int dp(int value) {
        // For example, at density 2.625, dp(52) is 136.5, rounded to 137.
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    final boolean isActivityUnavailable() {
        return isFinishing() || isDestroyed();
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        // Only input, mode, background, unlock, pending save and category are kept.
        outState.putString(STATE_INPUT, _input == null ? "" : _input.getText().toString());
        outState.putString(STATE_MODE, _mode.name());
        outState.putBoolean(STATE_WHITE_BACKGROUND, _whiteBackground);
        outState.putBoolean(STATE_EXPORT_UNLOCKED, _exportUnlocked);
        outState.putBoolean(STATE_PENDING_SAVE, _pendingSaveAfterPermission);
        outState.putString(STATE_TEMPLATE_CATEGORY, _templateCategory.name());
    }

    /**
     * Runs only for configuration changes the activity handles itself. The pixel box depends on
     * view width, so the render is invalidated and a new one posted to the WebView's queue instead
     * of run during the change.
     */
    @Override
    public void onConfigurationChanged(@NonNull Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        _renderValid = false;
        updateActionState();
        if (_webView != null) {
            _webView.post(this::scheduleRender);
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != REQUEST_STORAGE) {
            return;
        }
        // The pending flag is consumed once. Any other outcome, including an empty result array
        // from a cancelled request, shows the denied toast.
        boolean pending = _pendingSaveAfterPermission;
        _pendingSaveAfterPermission = false;
        if (pending && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            // Without a valid render yet, the save runs once the next render succeeds.
            _saveAfterRender = !_renderValid;
            // With a valid render this saves at once; otherwise it returns early and the save
            // waits in _saveAfterRender.
            exportFormulaImage(true);
        } else {
            PaperNotice.makeText(this, R.string.math_formula_storage_permission_denied, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The up arrow closes the activity.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onDestroy() {
        // Tear-down order: dismiss the dialog, drop pending renders and messages, cancel any
        // capture, then retire the live WebView; after a renderer exit _webView is null and
        // retirePreview returns with nothing to do.
        _resumed = false;
        if (_recoveryDialog != null) {
            _recoveryDialog.dismiss();
            _recoveryDialog = null;
        }
        _handler.removeCallbacksAndMessages(null);
        if (_capture != null) {
            _capture.cancel();
            _capture = null;
        }
        retirePreview(_webView, false);
        super.onDestroy();
    }

    /**
     * Bound to one WebView; each callback acts only while the client is active and its view is
     * both its own and the current _webView, so callbacks from a retired view have no effect.
     */
    private final class PreviewClient extends WebViewClient {
        private boolean _active = true;
        private final WebView _view;

        PreviewClient(WebView view) {
            _view = view;
        }

        @Override
        public void onPageFinished(WebView view, String url) {
            // Only the formula asset page marks the preview ready and schedules the first render.
            if (_active && view == _view && view == _webView && !isActivityUnavailable() && "file:///android_asset/formula-assistant.html".equals(url)) {
                _webReady = true;
                _previewLoading.setVisibility(View.GONE);
                scheduleRender();
            }
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
            // Every navigation is refused, keeping the WebView on the asset page.
            return true;
        }

        @Override
        public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
            // The diagnostic signal is sent for every exit, even from a retired view; returning
            // true tells the WebView the app handled the exit, so the app process is not killed.
            Diagnostics.signal("formula", "render", "process_exit", "RENDERER_PROCESS_EXIT");
            if (_active && view == _view && view == _webView) {
                previewRendererExited(view);
            }
            return true;
        }

        @Override
        public boolean shouldOverrideUrlLoading(WebView view, String url) {
            // The String overload is used on older API levels and likewise refuses every
            // navigation.
            return true;
        }
    }
}
