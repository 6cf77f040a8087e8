/*
 * Edits diagram source beside a WebView preview rendered by a bundled HTML page, and turns the
 * rendered diagram into a PNG for the gallery or a share. Edits, theme and background changes are
 * debounced into renders tagged with a generation number, so only the newest result reaches the
 * preview state that enables fullscreen and export. Fullscreen and export load the same page in
 * their own WebViews. Export asks the page for a PNG at a computed size, checks it and writes it
 * on a worker thread. Every WebView is registered with its client in an identity map, and a lost
 * renderer releases it.
 */
package net.daldania.markor.activity;

import android.Manifest;
import android.app.Activity;
import android.app.Dialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.Base64;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.view.Window;
import android.webkit.JavascriptInterface;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatButton;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.rarepebble.colorpicker.ColorPickerView;

import java.io.File;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.daldania.markor.R;
import net.daldania.markor.ad.RewardVideoAdController;
import net.daldania.markor.diagnostics.DiagnosticWebChromeClient;
import net.daldania.markor.diagnostics.Diagnostics;
import net.daldania.markor.frontend.PaperNotice;
import net.daldania.markor.model.ReaderBackgroundStyle;
import net.daldania.opoc.wrapper.GsTextWatcherAdapter;

import org.json.JSONObject;

/**
 * Apart from the worker thread in persistExportBitmap, state here is read and written on the main
 * thread. JavaScript bridge calls and reward callbacks reach it through runOnUiThread, and the
 * worker hands its result back the same way.
 */
public class MermaidToImageActivity extends MarkorBaseActivity {
    /**
     * Preset styles occupy background choices 0 to length - 1, and the two constants below take
     * the next two indices; with four presets, transparent is 4 and custom is 5.
     */
    private static final ReaderBackgroundStyle[] BACKGROUND_PRESETS = ReaderBackgroundStyle.getStyles();
    private static final int TRANSPARENT_CHOICE = BACKGROUND_PRESETS.length;
    private static final int CUSTOM_CHOICE = TRANSPARENT_CHOICE + 1;
    /**
     * Label for each background choice, indexed by the choice value. The order must stay presets
     * first, then transparent at TRANSPARENT_CHOICE and custom at CUSTOM_CHOICE, because
     * updateControlLabels and showBackgroundChooser both index it that way.
     */
    private static final int[] BACKGROUND_NAMES = new int[]{
        R.string.mermaid_background_white_value,
        R.string.mermaid_background_paper,
        R.string.mermaid_background_mint,
        R.string.mermaid_background_night,
        R.string.mermaid_background_transparent_value,
        R.string.mermaid_background_custom
    };

    /**
     * Intent extra that seeds the editor on a fresh start; restoreControls prefers saved instance
     * state over it.
     */
    private static final String EXTRA_INITIAL_SOURCE = "mermaid_to_image.initial_source";
    /**
     * Request code for the storage permission prompt; onRequestPermissionsResult ignores results
     * carrying any other code.
     */
    private static final int REQUEST_STORAGE_PERMISSION = 9065;
    /**
     * The single page every WebView here loads. AssetWebViewClient blocks navigation to any other
     * URL and runs its finished callback only when this URL has loaded.
     */
    private static final String UI_TEMPLATE_URL = "file:///android_asset/mermaid-to-image.html";

    /**
     * Main-thread handler that carries the debounced render; onDestroy clears everything queued on
     * it.
     */
    private final Handler _handler = new Handler(Looper.getMainLooper());
    /**
     * One shared instance, so removeCallbacks in scheduleRender and rendererExited can cancel a
     * queued render before a new one is posted.
     */
    private final Runnable _renderRunnable = this::renderCurrentSource;
    /**
     * Maps each live WebView to its AssetWebViewClient by reference identity. An entry exists from
     * createAssetOnlyWebViewClient until releaseWebView, and the bridges treat a missing key as a
     * sign that their WebView has been released.
     */
    private final Map _webClients = new IdentityHashMap();

    private EditText  _input;
    private WebView   _webView;
    private FrameLayout _previewFrame;
    private View      _previewLoading;
    private TextView  _error;
    private AppCompatButton _copyButton;
    private AppCompatButton _exportButton;
    private View      _fullscreenButton;
    private RadioGroup _themeGroup;
    private RadioGroup _modeGroup;
    private View      _editorPanel;
    private View      _previewPanel;
    private View      _templateSelector;
    private View      _themeSelector;
    private View      _backgroundSelector;
    private TextView  _templateSelectorText;
    private TextView  _themeSelectorText;
    private TextView  _backgroundSelectorText;
    private TextView  _renderStatus;

    /**
     * Normalized source of the last accepted input. It is set to empty when the input is empty or
     * rejected, which disables the copy button and blocks fullscreen.
     */
    String    _currentSource = "";
    String    _themeId = "default";
    /**
     * Index into the background choices, from 0 up to CUSTOM_CHOICE; a restored value is clamped
     * into that range in onCreate.
     */
    private int       _backgroundChoice;
    /**
     * Custom color used when CUSTOM_CHOICE is selected. The picker forces its alpha to 0xFF, so it
     * stays opaque and does not equal Color.TRANSPARENT.
     */
    private int       _customBackground = Color.WHITE;
    /**
     * Incremented by every scheduled render, by each render request and when the main renderer is
     * lost. handleRenderResult drops any result whose generation differs, so only the newest
     * request can update the preview state.
     */
    private int       _renderGeneration = 0;
    /**
     * Tags each export WebView. It is bumped for every new export render and when an export
     * renderer dies, so callbacks from an older export fail isCurrentExport.
     */
    private int       _exportGeneration = 0;
    /**
     * True once the template page has finished loading in the current main WebView; render scripts
     * are sent only while it holds.
     */
    private boolean   _webReady = false;
    /**
     * True only while the newest render produced a diagram with positive width and height; it
     * gates fullscreen, export and any pending export.
     */
    private boolean   _renderValid = false;
    /**
     * Single-flight flag for an export. It is set in exportMermaidImage and cleared when the
     * export finishes, fails or its renderer dies.
     */
    private boolean   _exporting = false;
    /**
     * Set once a reward is earned. It survives recreation through the saved state, after which
     * export skips the reward prompt.
     */
    boolean   _exportUnlocked = false;
    /**
     * True while a reward video is loading or showing; it blocks further export requests and
     * disables the export button.
     */
    boolean   _rewardLoading = false;
    private boolean   _editMode = true;
    /**
     * Set while replaceSource writes the editor text, so the text watcher does not schedule a
     * second render for the same change.
     */
    private boolean   _suppressTextChange = false;
    /**
     * Set while code checks a radio button itself, so the mode and theme listeners ignore that
     * programmatic change.
     */
    private boolean   _suppressControls = false;
    /**
     * Remembers, across the permission prompt and any recreation, that a gallery save asked for
     * storage access.
     */
    private boolean   _pendingSaveAfterPermission = false;
    /**
     * True between onPostResume and onPause; recovery dialogs and pending exports wait for it.
     */
    private boolean   _resumed;
    // Only the main preview renderer loss is recoverable. Fullscreen and export renderers
    // share the same client class but must never recreate or destroy the main WebView.
    private boolean   _mainRendererFailed;
    // Export requested after a reward or a storage grant; run only once the activity is resumed and focused again
    // and the rendered output is unchanged.
    Runnable  _rewardedExport;
    /**
     * Open recovery dialog, if any; while it is non-null, showRendererRecovery does not stack a
     * second one.
     */
    private AlertDialog _recoveryDialog;
    private Dialog    _fullscreenDialog;
    private WebView   _fullscreenWebView;
    /**
     * Diagram bounds from the last successful main render, converted from CSS pixels to physical
     * pixels in handleRenderResult.
     */
    private float     _diagramLeftPx;
    private float     _diagramTopPx;
    private float     _diagramWidthPx;
    private float     _diagramHeightPx;
    /**
     * Open color picker or export menu. Both are tracked so closeOutputDialogs can dismiss them
     * when the main renderer is lost or the activity is destroyed.
     */
    private AlertDialog _backgroundPickerDialog;
    private AlertDialog _exportDialog;
    /**
     * Current export WebView and its bridge. Both are cleared together, and isCurrentExport
     * compares a callback's bridge against them.
     */
    private WebView _exportWebView;
    private ExportRenderBridge _exportBridge;

    /**
     * A null activity is ignored and no intent is started.
     */
    public static void launch(final Activity activity) {
        if (activity != null) {
            activity.startActivity(new Intent(activity, MermaidToImageActivity.class));
        }
    }

    /**
     * A null source is passed as an empty string. A non-empty source opens the activity in preview
     * mode, since onCreate picks edit mode only for an empty editor.
     */
    public static void launchPreview(final Activity activity, final String initialSource) {
        if (activity != null) {
            activity.startActivity(new Intent(activity, MermaidToImageActivity.class)
                .putExtra(EXTRA_INITIAL_SOURCE, initialSource == null ? "" : initialSource));
        }
    }

    @Override
    protected void onCreate(@Nullable final Bundle savedInstanceState) {
        // Saved values are read before the layout exists, so the controls restored below already
        // reflect them.
        super.onCreate(savedInstanceState);
        if (savedInstanceState != null) {
            _themeId = MermaidSourceNormalizer.normalizedThemeId(savedInstanceState.getString("mermaid_to_image.theme", "default"));
            // Fallback when no background_choice was saved: the white_background flag, true when
            // absent, maps to choice 0, and false maps to TRANSPARENT_CHOICE.
            final int defaultBackground = savedInstanceState.getBoolean("mermaid_to_image.white_background", true) ? 0 : TRANSPARENT_CHOICE;
            // Clamps the stored index into 0..CUSTOM_CHOICE. With four presets, a stored 9 becomes
            // 5 and a stored -2 becomes 0, which keeps label and preset lookups in range.
            _backgroundChoice = Math.max(0, Math.min(CUSTOM_CHOICE, savedInstanceState.getInt("mermaid_to_image.background_choice", defaultBackground)));
            _customBackground = savedInstanceState.getInt("mermaid_to_image.custom_background", Color.WHITE);
            _exportUnlocked = savedInstanceState.getBoolean("mermaid_to_image.export_unlocked", false);
            _pendingSaveAfterPermission = savedInstanceState.getBoolean("mermaid_to_image.pending_save", false);
        }

        setContentView(R.layout.activity_mermaid_to_image);
        final androidx.appcompat.widget.Toolbar toolbar = findViewById(R.id.mermaid__toolbar);
        setSupportActionBar(toolbar);
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(R.string.mermaid_to_image_title);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        // Order matters here: views are bound before text is restored, and listeners are attached
        // only after restoreControls. As a result, restored text does not trigger the watcher or
        // schedule a render on its own.
        bindViews();
        restoreControls(savedInstanceState);
        setupPreviewWebView();
        setupListeners();
        updateControlLabels();
        updatePreviewBackground();
        updateActionState();
        // An empty editor opens in edit mode; otherwise preview mode schedules the first render.
        // If the page has not loaded by then, that render only stores the source, and the
        // page-finished callback schedules it again.
        setEditingMode(_input.length() == 0);
    }

    private void bindViews() {
        _input = findViewById(R.id.mermaid__source_input);
        _webView = findViewById(R.id.mermaid__preview);
        _previewFrame = findViewById(R.id.mermaid__preview_frame);
        _previewLoading = findViewById(R.id.mermaid__preview_loading);
        _error = findViewById(R.id.mermaid__error);
        _copyButton = findViewById(R.id.mermaid__copy_button);
        _exportButton = findViewById(R.id.mermaid__export_button);
        _fullscreenButton = findViewById(R.id.mermaid__fullscreen_button);
        _themeGroup = findViewById(R.id.mermaid__theme_group);
        _modeGroup = findViewById(R.id.mermaid__mode_group);
        _editorPanel = findViewById(R.id.mermaid__editor_panel);
        _previewPanel = findViewById(R.id.mermaid__preview_panel);
        _templateSelector = findViewById(R.id.mermaid__template_selector);
        _themeSelector = findViewById(R.id.mermaid__theme_selector);
        _backgroundSelector = findViewById(R.id.mermaid__background_selector);
        _templateSelectorText = findViewById(R.id.mermaid__template_selector_text);
        _themeSelectorText = findViewById(R.id.mermaid__theme_selector_text);
        _backgroundSelectorText = findViewById(R.id.mermaid__background_selector_text);
        _renderStatus = findViewById(R.id.mermaid__render_status);
    }

    /**
     * Called before the listeners exist; the suppress flag still guards the theme check. Saved
     * text takes priority over the intent extra, and the cursor is moved to the end.
     */
    private void restoreControls(final Bundle state) {
        _suppressControls = true;
        _themeGroup.check("dark".equals(_themeId) ? R.id.mermaid__theme_dark : "forest".equals(_themeId) ? R.id.mermaid__theme_forest : R.id.mermaid__theme_default);
        if (state != null) {
            _input.setText(state.getString("mermaid_to_image.source", ""));
            _input.setSelection(_input.length());
        } else if (getIntent() != null) {
            _input.setText(getIntent().getStringExtra(EXTRA_INITIAL_SOURCE));
            _input.setSelection(_input.length());
        }
        _suppressControls = false;
    }

    private void setupListeners() {
        // Every user edit refreshes the template label and restarts the render delay. Edits made
        // by replaceSource are skipped here because it does both itself.
        _input.addTextChangedListener(GsTextWatcherAdapter.after(e -> {
            if (!_suppressTextChange) {
                updateControlLabels();
                scheduleRender();
            }
        }));
        _modeGroup.setOnCheckedChangeListener((group, checkedId) -> {
            // setEditingMode checks this group itself under _suppressControls, which keeps this
            // listener from re-entering.
            if (!_suppressControls) {
                setEditingMode(checkedId == R.id.mermaid__mode_edit);
            }
        });
        _themeGroup.setOnCheckedChangeListener((group, checkedId) -> {
            if (_suppressControls) {
                return;
            }
            // Any id other than dark or forest falls back to default. The theme chooser dialog
            // also ends up here, because it only checks a radio button.
            _themeId = checkedId == R.id.mermaid__theme_dark ? "dark" : checkedId == R.id.mermaid__theme_forest ? "forest" : "default";
            updateControlLabels();
            scheduleRender();
        });
        _templateSelector.setOnClickListener(v -> showTemplateChooser());
        _themeSelector.setOnClickListener(v -> showThemeChooser());
        _backgroundSelector.setOnClickListener(v -> showBackgroundChooser());
        _copyButton.setOnClickListener(v -> copyMarkdown());
        _exportButton.setOnClickListener(v -> showExportActions());
        _fullscreenButton.setOnClickListener(v -> showFullscreenPreview());
    }

    /**
     * Preselects the template whose kind matches the current source. selected stays -1, so nothing
     * is preselected, when the source has no recognized header.
     */
    private void showTemplateChooser() {
        final List<MermaidTemplate> templates = MermaidTemplate.all();
        final MermaidTemplate.Kind currentKind = currentTemplateKind();
        final String[] labels = new String[templates.size()];
        int selected = -1;
        for (int i = 0; i < templates.size(); i++) {
            labels[i] = templateLabel(templates.get(i).getKind());
            if (templates.get(i).getKind() == currentKind) {
                selected = i;
            }
        }
        new AlertDialog.Builder(this, R.style.Theme_AppCompat_DayNight_Dialog_Rounded)
            .setTitle(R.string.mermaid_templates_title)
            .setSingleChoiceItems(labels, selected, (dialog, which) -> {
                dialog.dismiss();
                applyTemplate(templates.get(which));
            })
            .setNegativeButton(R.string.cancel, null)
            .show();
    }

    private void showThemeChooser() {
        final String[] labels = new String[]{
            getString(R.string.mermaid_theme_default),
            getString(R.string.mermaid_theme_dark),
            getString(R.string.mermaid_theme_forest)
        };
        final int[] ids = new int[]{R.id.mermaid__theme_default, R.id.mermaid__theme_dark, R.id.mermaid__theme_forest};
        // The index mirrors the label and id arrays: default is 0, dark is 1 and forest is 2.
        final int selected = "dark".equals(_themeId) ? 1 : "forest".equals(_themeId) ? 2 : 0;
        new AlertDialog.Builder(this, R.style.Theme_AppCompat_DayNight_Dialog_Rounded)
            .setTitle(R.string.mermaid_theme_title)
            .setSingleChoiceItems(labels, selected, (dialog, which) -> {
                // Checking the radio button fires the theme group listener, which updates
                // _themeId, the labels and the render.
                _themeGroup.check(ids[which]);
                dialog.dismiss();
            })
            .setNegativeButton(R.string.cancel, null)
            .show();
    }

    private void showBackgroundChooser() {
        final String[] labels = new String[BACKGROUND_NAMES.length];
        for (int i = 0; i < labels.length; i++) {
            labels[i] = getString(BACKGROUND_NAMES[i]);
        }
        // In this list the custom entry shows the palette label instead of the name used on the
        // selector.
        labels[CUSTOM_CHOICE] = getString(R.string.mermaid_background_palette);
        new AlertDialog.Builder(this, R.style.Theme_AppCompat_DayNight_Dialog_Rounded)
            .setTitle(R.string.mermaid_background_title)
            .setSingleChoiceItems(labels, _backgroundChoice, (dialog, which) -> {
                dialog.dismiss();
                if (which == CUSTOM_CHOICE) {
                    showBackgroundPicker();
                } else {
                    selectBackground(which);
                }
            })
            .setNegativeButton(R.string.cancel, null)
            .show();
    }

    /**
     * Opens a color picker seeded with the current custom color. Confirming requires a six-digit
     * hex value when the hex field exists, then stores the color and selects CUSTOM_CHOICE;
     * cancelling leaves the background unchanged.
     */
    private void showBackgroundPicker() {
        final AlertDialog.Builder builder = new AlertDialog.Builder(this, R.style.Theme_AppCompat_DayNight_Dialog_Rounded);
        final ColorPickerView picker = new ColorPickerView(builder.getContext());
        picker.showAlpha(false);
        picker.showHex(true);
        picker.showPreview(true);
        picker.setColor(_customBackground);
        final EditText hexEdit = picker.findViewById(R.id.hexEdit);
        // hex stays null if the picker has no hexEdit view, in which case the hex check below is
        // skipped.
        final EditText hex = hexEdit == null ? null : WechatColorHexEditor.bind(picker, hexEdit);
        final ScrollView scrollView = new ScrollView(builder.getContext());
        final int pad = dp(24);
        scrollView.setPadding(pad, 0, pad, 0);
        scrollView.addView(picker, new android.widget.FrameLayout.LayoutParams(
            android.widget.FrameLayout.LayoutParams.MATCH_PARENT,
            dp(340)));
        final AlertDialog dialog = builder
            .setTitle(R.string.mermaid_background_palette)
            .setView(scrollView)
            .setNegativeButton(R.string.cancel, null)
            .setPositiveButton(R.string.done, null)
            .create();
        _backgroundPickerDialog = dialog;
        dialog.setOnDismissListener(dialogInterface -> _backgroundPickerDialog = null);
        dialog.show();
        if (dialog.getWindow() != null) {
            dialog.getWindow().setSoftInputMode(
                android.view.WindowManager.LayoutParams.SOFT_INPUT_STATE_ALWAYS_HIDDEN
                    | android.view.WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE);
        }
        // Installed after show() because getButton returns the button only once the dialog is
        // shown. Replacing the button's click listener also keeps the dialog open when the hex
        // input is rejected.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            if (hex != null && !hex.getText().toString().matches("[0-9a-fA-F]{6}")) {
                hex.setError(getString(R.string.mermaid_background_invalid_hex));
                hex.requestFocus();
                return;
            }
            final int selectedColor = picker.getColor();
            // Forces full alpha: a picked 0x00336699 is stored as 0xFF336699. This keeps a custom
            // color from equalling Color.TRANSPARENT, which backgroundArgument and
            // applyPreviewBackground treat as the transparent case.
            _customBackground = selectedColor | 0xFF000000;
            dialog.dismiss();
            selectBackground(CUSTOM_CHOICE);
        });
    }

    /**
     * Updates the selector label and preview frame at once. The diagram itself is redrawn after
     * the render delay, since the background is passed into the render script.
     */
    private void selectBackground(final int choice) {
        _backgroundChoice = choice;
        updateControlLabels();
        updatePreviewBackground();
        scheduleRender();
    }

    /**
     * Resolves the current choice to an ARGB color: the custom value, Color.TRANSPARENT (0), or
     * the preset's color for indices below TRANSPARENT_CHOICE.
     */
    final int backgroundColor() {
        if (_backgroundChoice == CUSTOM_CHOICE) {
            return _customBackground;
        }
        if (_backgroundChoice == TRANSPARENT_CHOICE) {
            return Color.TRANSPARENT;
        }
        return BACKGROUND_PRESETS[_backgroundChoice].getBackgroundColor();
    }

    private static String backgroundArgument(final int backgroundColor) {
        // Fully transparent becomes the CSS keyword; any other color is passed as RGB hex without alpha.
        final String css = backgroundColor == Color.TRANSPARENT
            ? "transparent"
            : String.format(java.util.Locale.ROOT, "#%06X", 0xFFFFFF & backgroundColor);
        // quote wraps the text as a JSON string literal, which is also valid JavaScript. For
        // example, 0xFF2E7D32 gives "#2E7D32" including the double quotes, ready to drop into the
        // script.
        return JSONObject.quote(css);
    }

    /**
     * Any kind not listed, including FLOWCHART, gets the flowchart label.
     */
    private String templateLabel(final MermaidTemplate.Kind kind) {
        switch (kind) {
            case SEQUENCE: return getString(R.string.mermaid_template_sequence);
            case CLASS: return getString(R.string.mermaid_template_class);
            case STATE: return getString(R.string.mermaid_template_state);
            case ER: return getString(R.string.mermaid_template_er);
            case GANTT: return getString(R.string.mermaid_template_gantt);
            case FLOWCHART:
            default: return getString(R.string.mermaid_template_flowchart);
        }
    }

    /**
     * Asks before overwriting non-blank text; whitespace-only text is replaced without asking. In
     * both cases the view switches to preview so the template renders.
     */
    private void applyTemplate(final MermaidTemplate template) {
        final boolean hasSource = _input.getText() != null && !_input.getText().toString().trim().isEmpty();
        if (hasSource) {
            new AlertDialog.Builder(this, R.style.Theme_AppCompat_DayNight_Dialog_Rounded)
                .setTitle(R.string.mermaid_template_replace_title)
                .setMessage(R.string.mermaid_template_replace_message)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.mermaid_template_replace_action, (dialog, which) -> {
                    replaceSource(template.getSource());
                    setEditingMode(false);
                })
                .show();
        } else {
            replaceSource(template.getSource());
            setEditingMode(false);
        }
    }

    /**
     * Writes the text without triggering the watcher, then does the watcher's work itself once, so
     * one replacement schedules exactly one render.
     */
    private void replaceSource(final String source) {
        _suppressTextChange = true;
        _input.setText(source);
        _input.setSelection(_input.length());
        _suppressTextChange = false;
        updateControlLabels();
        scheduleRender();
    }

    /**
     * Preview mode drops editor focus and schedules a render. Edit mode only swaps the panels and
     * leaves the current render state as it is.
     */
    private void setEditingMode(final boolean editing) {
        _editMode = editing;
        _suppressControls = true;
        _modeGroup.check(editing ? R.id.mermaid__mode_edit : R.id.mermaid__mode_preview);
        _suppressControls = false;
        _editorPanel.setVisibility(editing ? View.VISIBLE : View.GONE);
        _previewPanel.setVisibility(editing ? View.GONE : View.VISIBLE);
        if (!editing) {
            _input.clearFocus();
            scheduleRender();
        }
    }

    /**
     * Guard for calls made before bindViews has run.
     */
    private void updateControlLabels() {
        if (_templateSelectorText == null) {
            return;
        }
        final MermaidTemplate.Kind kind = currentTemplateKind();
        _templateSelectorText.setText(kind == null
            ? getString(R.string.mermaid_selector_template)
            : getString(R.string.mermaid_selector_template_value, templateLabel(kind)));

        final String theme = "dark".equals(_themeId)
            ? getString(R.string.mermaid_theme_dark)
            : "forest".equals(_themeId)
                ? getString(R.string.mermaid_theme_forest)
                : getString(R.string.mermaid_theme_default);
        _themeSelectorText.setText(getString(R.string.mermaid_selector_theme_value, theme));

        // Indexed by _backgroundChoice, which onCreate clamps to the table's range.
        final String background = getString(BACKGROUND_NAMES[_backgroundChoice]);
        _backgroundSelectorText.setText(getString(R.string.mermaid_selector_background_value, background));

        // Each selector's content description repeats its visible text, so accessibility services
        // read the same value.
        _templateSelector.setContentDescription(_templateSelectorText.getText());
        _themeSelector.setContentDescription(_themeSelectorText.getText());
        _backgroundSelector.setContentDescription(_backgroundSelectorText.getText());
    }

    /**
     * Detects the diagram kind by the first keyword of the trimmed source. Prefixes are enough:
     * "stateDiagram-v2" matches STATE and "graph TD" matches FLOWCHART, while unknown or empty
     * source gives null.
     */
    private MermaidTemplate.Kind currentTemplateKind() {
        if (_input == null || _input.getText() == null) {
            return null;
        }
        final String source = _input.getText().toString().trim();
        if (source.startsWith("flowchart") || source.startsWith("graph")) {
            return MermaidTemplate.Kind.FLOWCHART;
        }
        if (source.startsWith("sequenceDiagram")) {
            return MermaidTemplate.Kind.SEQUENCE;
        }
        if (source.startsWith("classDiagram")) {
            return MermaidTemplate.Kind.CLASS;
        }
        if (source.startsWith("stateDiagram")) {
            return MermaidTemplate.Kind.STATE;
        }
        if (source.startsWith("erDiagram")) {
            return MermaidTemplate.Kind.ER;
        }
        if (source.startsWith("gantt")) {
            return MermaidTemplate.Kind.GANTT;
        }
        return null;
    }

    /**
     * Sets up the main preview. The bridge lets the page post render results back, and the
     * page-finished callback marks the WebView ready and schedules a render. Used at creation and
     * again by reloadPreview for a replacement WebView.
     */
    private void setupPreviewWebView() {
        configureWebView(_webView, true);
        _webView.addJavascriptInterface(new MainRenderBridge(_webView), "MermaidBridge");
        _webView.setWebViewClient(createAssetOnlyWebViewClient(_webView, "MermaidBridge", () -> {
            _webReady = true;
            _previewLoading.setVisibility(View.GONE);
            scheduleRender();
        }));
        _webView.loadUrl(UI_TEMPLATE_URL);
    }

    /**
     * Shared settings for all three WebView roles: JavaScript is on, network loads and mixed
     * content are blocked, and files may load while scripts in file URLs may not read other file
     * or universal URLs. Zoom is offered only for the interactive previews.
     */
    private void configureWebView(final WebView webView, final boolean interactivePreview) {
        webView.setBackgroundColor(Color.TRANSPARENT);
        final WebSettings settings = webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setDomStorageEnabled(false);
        settings.setAllowFileAccess(true);
        settings.setAllowContentAccess(false);
        settings.setAllowFileAccessFromFileURLs(false);
        settings.setAllowUniversalAccessFromFileURLs(false);
        settings.setBlockNetworkLoads(true);
        settings.setMixedContentMode(WebSettings.MIXED_CONTENT_NEVER_ALLOW);
        settings.setSupportZoom(interactivePreview);
        settings.setBuiltInZoomControls(interactivePreview);
        settings.setDisplayZoomControls(false);
        settings.setUseWideViewPort(true);
    }

    /**
     * Installs the diagnostic chrome client and records the new client in _webClients. That entry
     * is what marks this WebView as live for the bridges and for releaseWebView.
     */
    private WebViewClient createAssetOnlyWebViewClient(final WebView webView, final String bridgeName, final Runnable finished) {
        webView.setWebChromeClient(new DiagnosticWebChromeClient());
        final AssetWebViewClient client = new AssetWebViewClient(webView, bridgeName, finished);
        _webClients.put(webView, client);
        return client;
    }

    /**
     * Releases a WebView only if it is still registered, so a second release of the same view does
     * nothing. When the renderer has already exited, the page is not stopped and the bridge is not
     * removed, but the view is still detached and destroyed. Each step catches its own
     * RuntimeException, so one failing step does not skip the rest.
     */
    private void releaseWebView(final WebView webView, final boolean rendererAlreadyGone) {
        final AssetWebViewClient client = (AssetWebViewClient) _webClients.remove(webView);
        if (client != null) {
            client._active = false;
            if (!rendererAlreadyGone) {
                try {
                    webView.stopLoading();
                    webView.removeJavascriptInterface(client._bridgeName);
                } catch (final RuntimeException ex) {
                    Log.w("MermaidToImage", "Web cleanup failed", ex);
                }
            }
            try {
                final ViewParent parent = webView.getParent();
                if (parent instanceof ViewGroup) {
                    ((ViewGroup) parent).removeView(webView);
                }
            } catch (final RuntimeException ex) {
                Log.w("MermaidToImage", "Web detach failed", ex);
            }
            try {
                webView.destroy();
            } catch (final RuntimeException ex) {
                Log.w("MermaidToImage", "Web destroy failed", ex);
            }
        }
    }

    /**
     * Handles a lost renderer for whichever role the WebView held. Main preview loss invalidates
     * the render and awaits recovery, export loss cancels the export, and fullscreen loss closes
     * the dialog. The WebView is then passed to releaseWebView with rendererAlreadyGone set.
     */
    private void rendererExited(final WebView webView) {
        final boolean mainDead = webView == _webView;
        final boolean fullscreenDead = webView == _fullscreenWebView;
        final boolean exportDead = webView == _exportWebView;
        // Captured before the fields are nulled. Clearing _fullscreenDialog first makes the
        // dismiss listener's identity check fail, so the listener does not touch the fields again,
        // and its releaseWebView call finds nothing left to release.
        final Dialog deadFullscreenDialog = fullscreenDead ? _fullscreenDialog : null;
        if (mainDead) {
            // Source, theme and background are kept; the rendered output counts as invalid
            // until a reloaded renderer produces a new result.
            _webView = null;
            _webReady = false;
            _renderValid = false;
            _mainRendererFailed = true;
            // Bumping the generation discards any render result still in flight from the dead
            // WebView.
            _renderGeneration++;
            _handler.removeCallbacks(_renderRunnable);
            _previewLoading.setVisibility(View.GONE);
            // Drop a pending rewarded export so it does not run against the lost renderer.
            _rewardedExport = null;
            closeOutputDialogs();
        }
        if (exportDead) {
            _exportWebView = null;
            _exportBridge = null;
            // Same for export: callbacks from the dead export fail isCurrentExport.
            _exportGeneration++;
            _exporting = false;
        }
        if (fullscreenDead) {
            _fullscreenWebView = null;
            _fullscreenDialog = null;
        }
        releaseWebView(webView, true);
        if (deadFullscreenDialog != null) {
            deadFullscreenDialog.dismiss();
        }
        updateActionState();
        if (!isActivityUnavailable() && (fullscreenDead || exportDead)) {
            // Fullscreen and export renderer losses are reported here; main preview loss
            // is handled by the recovery dialog.
            PaperNotice.makeText(this,
                exportDead ? R.string.mermaid_export_failed : R.string.mermaid_renderer_lost,
                Toast.LENGTH_LONG).show();
        }
        showRendererRecovery();
    }

    /**
     * Close ends the activity and Reload builds a new preview; the dialog is not cancelable, so
     * one of the two must be chosen. It is also called from onPostResume and the fullscreen
     * dismiss listener, so a recovery held back by a pause or an open fullscreen dialog is offered
     * later.
     */
    private void showRendererRecovery() {
        // Recovery is offered only while resumed and no fullscreen or recovery dialog is showing.
        if (!_mainRendererFailed || !_resumed || _fullscreenDialog != null
                || _recoveryDialog != null || isActivityUnavailable()) {
            return;
        }
        final AlertDialog dialog = new AlertDialog.Builder(this, R.style.Theme_AppCompat_DayNight_Dialog_Rounded)
            .setMessage(R.string.mermaid_renderer_lost)
            .setNegativeButton(R.string.close, (d, w) -> finish())
            .setPositiveButton(R.string.reload, (d, w) -> reloadPreview())
            .setCancelable(false)
            .create();
        _recoveryDialog = dialog;
        // Clears the field only if it still points at this dialog, so a later dialog stored there
        // is not lost.
        dialog.setOnDismissListener(d -> {
            if (_recoveryDialog == dialog) {
                _recoveryDialog = null;
            }
        });
        dialog.show();
    }

    private void reloadPreview() {
        // Replace the lost preview WebView with a fresh one and render the editor content again.
        if (!_mainRendererFailed || isActivityUnavailable()) {
            return;
        }
        // releaseWebView already removed the old view from the frame, so the new one takes its id
        // and description. _mainRendererFailed is cleared before setupPreviewWebView, because
        // handleRenderResult drops results while it is set.
        final WebView webView = new WebView(this);
        webView.setId(R.id.mermaid__preview);
        webView.setContentDescription(getString(R.string.mermaid_preview_description));
        webView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        // Index 0 puts the WebView first in the frame's drawing order, beneath any other children.
        _previewFrame.addView(
            webView,
            0,
            new FrameLayout.LayoutParams(FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.MATCH_PARENT)
        );
        _webView = webView;
        _mainRendererFailed = false;
        _previewLoading.setVisibility(View.VISIBLE);
        setupPreviewWebView();
    }

    @Override
    protected void onPostResume() {
        super.onPostResume();
        // Set before the two calls below, since both check it.
        _resumed = true;
        // Offers any recovery deferred while paused, then runs a pending export if the window
        // already has focus.
        showRendererRecovery();
        finishRewardedExport();
    }

    @Override
    public void onWindowFocusChanged(final boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        // A pending export may be waiting only for focus, so gaining it retries the run.
        if (hasFocus) {
            finishRewardedExport();
        }
    }

    @Override
    protected void onPause() {
        // Cleared before super, so recovery and pending exports stop being offered as soon as
        // pausing starts.
        _resumed = false;
        super.onPause();
    }

    /**
     * Debounces renders by 300 ms. Each call invalidates the current output, disables export and
     * replaces any queued render. Typing three keys 100 ms apart runs one render, 300 ms after the
     * last key.
     */
    private void scheduleRender() {
        _renderGeneration++;
        _renderValid = false;
        updateActionState();
        _handler.removeCallbacks(_renderRunnable);
        _handler.postDelayed(_renderRunnable, 300L);
    }

    /**
     * Normalizes the editor text and then does one of three things: reports why it cannot render,
     * rewrites the editor once to strip a fence, or sends the source to the page with a fresh
     * generation.
     */
    private void renderCurrentSource() {
        final String raw = _input.getText() == null ? "" : _input.getText().toString();
        final MermaidSourceNormalizer.Result result = MermaidSourceNormalizer.normalize(raw);
        if (!result.isValid()) {
            _currentSource = "";
            _renderValid = false;
            _previewLoading.setVisibility(View.GONE);
            // Empty input clears the error; too long and any other rejection each show their own
            // message.
            if (result.getErrorKind() == MermaidSourceNormalizer.ErrorKind.EMPTY) {
                hideError();
            } else if (result.getErrorKind() == MermaidSourceNormalizer.ErrorKind.TOO_LONG) {
                showError(getString(R.string.mermaid_too_long));
            } else {
                showError(getString(R.string.mermaid_invalid_fence));
            }
            // Clears the old drawing from the page so no stale diagram stays visible next to the
            // error.
            if (_webReady) {
                _webView.evaluateJavascript("window.clearMermaid();", null);
            }
            updateActionState();
            return;
        }

        // Rewrites the editor only when the normalized text differs from the trimmed input.
        // replaceSource schedules another render of the cleaned text, so this pass stops here.
        if (result.wasFenceRemoved() && !raw.trim().equals(result.getSource())) {
            replaceSource(result.getSource());
            PaperNotice.makeText(this, R.string.mermaid_fence_removed, Toast.LENGTH_SHORT).show();
            return;
        }

        _currentSource = result.getSource();
        // Before the page loads, only the source is kept; the page-finished callback schedules a
        // render later.
        if (!_webReady) {
            updateActionState();
            return;
        }
        // A second increment after scheduleRender's. The page echoes this number back, and
        // handleRenderResult compares it with the current value.
        final int generation = ++_renderGeneration;
        _previewLoading.setVisibility(View.VISIBLE);
        final String script = "window.renderMermaidAndPost("
            + JSONObject.quote(_currentSource) + ","
            + JSONObject.quote(_themeId) + ","
            + backgroundArgument(backgroundColor()) + ","
            + generation + ","
            + JSONObject.quote("MermaidBridge") + ",true);";
        _webView.evaluateJavascript(script, null);
        updateActionState();
    }

    private void handleRenderResult(final String payload) {
        // Ignore results while the main renderer is gone or being replaced.
        if (_webView == null || !_webReady || _mainRendererFailed) {
            return;
        }
        try {
            final JSONObject result = new JSONObject(payload == null ? "{}" : payload);
            // A result from an older request, or one arriving while the activity finishes, is
            // dropped without touching the spinner or the error.
            if (result.optInt("generation", -1) != _renderGeneration || isActivityUnavailable()) {
                return;
            }
            _previewLoading.setVisibility(View.GONE);
            if (!result.optBoolean("ok", false)) {
                showRenderError(result.optString("error", "Mermaid"));
                return;
            }

            // Converts CSS pixels to view pixels from the reported viewport width. A 1080 px view
            // showing a 360 CSS px viewport gives 3.0, so a 200 CSS px wide diagram is 600 px.
            // Without a viewport width or a laid-out view, display density is used instead.
            final float cssToPhysical;
            final float viewportWidth = (float) result.optDouble("viewportWidth", 0d);
            if (viewportWidth > 0f && _webView.getWidth() > 0) {
                cssToPhysical = _webView.getWidth() / viewportWidth;
            } else {
                cssToPhysical = getResources().getDisplayMetrics().density;
            }
            _diagramLeftPx = (float) result.optDouble("left", 0d) * cssToPhysical;
            _diagramTopPx = (float) result.optDouble("top", 0d) * cssToPhysical;
            _diagramWidthPx = (float) result.optDouble("width", 0d) * cssToPhysical;
            _diagramHeightPx = (float) result.optDouble("height", 0d) * cssToPhysical;

            // A zero or negative size counts as failure, so export stays disabled for an empty
            // drawing.
            _renderValid = _diagramWidthPx > 0f && _diagramHeightPx > 0f;
            if (_renderValid) {
                hideError();
            } else {
                showRenderError("empty output");
            }
        } catch (final Exception ex) {
            showRenderError(ex.getMessage());
        }
        updateActionState();
        // A pending rewarded or permission-granted export waits for a valid render and may run
        // now.
        finishRewardedExport();
    }

    /**
     * Also marks the render invalid. Messages longer than 240 characters are cut: a 300-character
     * message keeps its first 240 plus an ellipsis. A null message becomes "Mermaid".
     */
    private void showRenderError(final String message) {
        _renderValid = false;
        _previewLoading.setVisibility(View.GONE);
        final String safeMessage = message == null ? "Mermaid" : message.trim();
        showError(getString(R.string.mermaid_render_failed, safeMessage.length() > 240 ? safeMessage.substring(0, 240) + '…' : safeMessage));
        updateActionState();
    }

    private void showError(final String message) {
        _error.setText(message);
        _error.setVisibility(View.VISIBLE);
    }

    private void hideError() {
        _error.setText("");
        _error.setVisibility(View.GONE);
    }

    /**
     * Copies the last accepted normalized source wrapped as Markdown, not the raw editor text.
     * Nothing happens while there is no accepted source.
     */
    private void copyMarkdown() {
        if (_currentSource.isEmpty()) {
            return;
        }
        final ClipboardManager clipboard = (ClipboardManager) getSystemService(CLIPBOARD_SERVICE);
        if (clipboard != null) {
            clipboard.setPrimaryClip(ClipData.newPlainText(getString(R.string.mermaid_to_image_title), MermaidSourceNormalizer.toMarkdown(_currentSource)));
            PaperNotice.makeText(this, R.string.mermaid_copy_success, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Entry point for both export actions. Requests are ignored without a valid render or while an
     * export or reward is in progress. Once unlocked, export starts at once; otherwise the user is
     * asked to watch a reward video first.
     */
    private void requestExportAccess(final boolean saveToGallery) {
        if (!_renderValid || _exporting || _rewardLoading) {
            return;
        }
        if (_exportUnlocked) {
            exportSelectedImage(saveToGallery);
            return;
        }
        new AlertDialog.Builder(this, R.style.Theme_AppCompat_DayNight_Dialog_Rounded)
            .setTitle(R.string.mermaid_export_reward_title)
            .setMessage(R.string.mermaid_export_reward_message)
            .setNegativeButton(R.string.cancel, null)
            .setPositiveButton(R.string.mermaid_watch_reward, (dialog, which) -> loadRewardVideo(saveToGallery))
            .show();
    }

    /**
     * Source, theme and background are captured now. The deferred export in onRewarded runs only
     * if all three still match; otherwise the unlock is kept but nothing is exported.
     */
    private void loadRewardVideo(final boolean saveToGallery) {
        if (_rewardLoading || !_renderValid) {
            return;
        }
        // Snapshot the rendered output so the export only runs if it is still the same after the reward.
        final String source = _currentSource;
        final String theme = _themeId;
        final int backgroundColor = backgroundColor();
        _rewardLoading = true;
        updateActionState();
        PaperNotice.makeText(this, R.string.reward_video_loading, Toast.LENGTH_SHORT).show();
        new RewardVideoAdController().loadAndShow(
            this,
            _appSettings,
            "mermaid_to_image_reward_export",
            new RewardVideoAdController.Callback() {
                @Override
                public void onRewarded() {
                    // State changes are posted to the main thread and skipped once the activity is
                    // finishing or destroyed.
                    runOnUiThread(() -> {
                        if (isActivityUnavailable()) {
                            return;
                        }
                        _rewardLoading = false;
                        _exportUnlocked = true;
                        updateActionState();
                        // Deferred until the activity is resumed and focused again.
                        _rewardedExport = () -> {
                            if (!source.equals(_currentSource) || !theme.equals(_themeId)
                                    || backgroundColor != backgroundColor()) {
                                return;
                            }
                            exportSelectedImage(saveToGallery);
                        };
                        finishRewardedExport();
                    });
                }

                @Override
                public void onFailed(final String message) {
                    runOnUiThread(() -> {
                        if (isActivityUnavailable()) {
                            return;
                        }
                        // Failure only clears the loading flag; export stays locked and the user
                        // can try again.
                        _rewardLoading = false;
                        updateActionState();
                        PaperNotice.makeText(MermaidToImageActivity.this, R.string.reward_video_failed, Toast.LENGTH_SHORT).show();
                    });
                }
            });
    }

    /**
     * The field is cleared before running, so a re-entrant call from inside the export cannot run
     * it a second time. This is called from onPostResume, onWindowFocusChanged, handleRenderResult
     * the reward callback and the permission result.
     */
    final void finishRewardedExport() {
        // Run the pending export only when all conditions hold; otherwise keep it for later.
        if (_rewardedExport == null || !_resumed || !hasWindowFocus() || !_renderValid
                || isActivityUnavailable()) {
            return;
        }
        // When a condition fails, the action stays stored. For example, an export queued while a
        // render is pending waits until handleRenderResult sets _renderValid and calls back here.
        final Runnable action = _rewardedExport;
        _rewardedExport = null;
        action.run();
    }

    /**
     * _exportDialog keeps a second menu from opening. Item 0 means save to gallery and item 1
     * means share.
     */
    private void showExportActions() {
        if (!_renderValid || _exporting || _rewardLoading || _exportDialog != null) {
            return;
        }
        final AlertDialog dialog = new AlertDialog.Builder(this, R.style.Theme_AppCompat_DayNight_Dialog_Rounded)
            .setTitle(R.string.mermaid_export_action_title)
            .setItems(new CharSequence[]{
                getString(R.string.mermaid_save_gallery),
                getString(R.string.mermaid_share_image)
            }, (clickedDialog, which) -> {
                clickedDialog.dismiss();
                requestExportAccess(which == 0);
            })
            .setNegativeButton(R.string.cancel, null)
            .create();
        _exportDialog = dialog;
        dialog.setOnDismissListener(d -> _exportDialog = null);
        dialog.show();
    }

    /**
     * Gallery saves may first need the storage permission; sharing goes straight to export.
     */
    final void exportSelectedImage(final boolean saveToGallery) {
        if (saveToGallery) {
            saveMermaidImage();
        } else {
            exportMermaidImage(false);
        }
    }

    /**
     * The runtime storage permission is requested only on API 23 to 28 and only when not yet
     * granted; on other versions the save starts directly. The pending flag tells
     * onRequestPermissionsResult that the grant was for a save.
     */
    private void saveMermaidImage() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M && Build.VERSION.SDK_INT <= Build.VERSION_CODES.P
                && ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
            _pendingSaveAfterPermission = true;
            ActivityCompat.requestPermissions(this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, REQUEST_STORAGE_PERMISSION);
        } else {
            exportMermaidImage(true);
        }
    }

    /**
     * Single-flight guard: a second call while exporting, or without a valid render, does nothing.
     */
    private void exportMermaidImage(final boolean saveToGallery) {
        if (_exporting || !_renderValid) {
            return;
        }
        _exporting = true;
        updateActionState();
        PaperNotice.makeText(this, R.string.mermaid_export_working, Toast.LENGTH_SHORT).show();
        startExportRender(saveToGallery);
    }

    /**
     * Renders the current diagram again in a separate WebView hosted in the activity's content
     * view, with its own viewport independent of the preview's zoom. Source, theme, background and
     * save mode are fixed at this point. The page-finished callback sends the render only if this
     * export is still current.
     */
    private void startExportRender(final boolean saveToGallery) {
        // Any earlier export WebView is released first, so at most one exists.
        cleanupExportWebView();
        final FrameLayout container = findViewById(android.R.id.content);
        final WebView webView = new WebView(this);
        // Hardware layer from API 26, software layer below that.
        webView.setLayerType(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
            ? View.LAYER_TYPE_HARDWARE
            : View.LAYER_TYPE_SOFTWARE, null);
        webView.setHorizontalScrollBarEnabled(false);
        webView.setVerticalScrollBarEnabled(false);
        webView.setOverScrollMode(View.OVER_SCROLL_NEVER);
        // Host the export WebView inside the content view, at most 320dp in each direction.
        final int fallbackSize = dp(320);
        final int containerWidth = container.getWidth() > 0 ? container.getWidth() : fallbackSize;
        final int containerHeight = container.getHeight() > 0 ? container.getHeight() : fallbackSize;
        // Host size is the container size capped at 320 dp, and at least 1 px per side. At density
        // 3 on a 1080 x 2200 container, the cap is 960, so the host is 960 x 960.
        final int hostWidth = Math.max(1, Math.min(fallbackSize, containerWidth));
        final int hostHeight = Math.max(1, Math.min(fallbackSize, containerHeight));
        final FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(hostWidth, hostHeight);
        // Index 0 places it behind the rest of the content view.
        container.addView(webView, 0, params);
        webView.setBackgroundColor(Color.TRANSPARENT);

        // The new generation is stored in the bridge, which the page callbacks and isCurrentExport
        // compare against.
        final int generation = ++_exportGeneration;
        final ExportRenderBridge bridge = new ExportRenderBridge(generation, saveToGallery, backgroundColor());
        _exportWebView = webView;
        _exportBridge = bridge;
        configureWebView(webView, false);
        webView.addJavascriptInterface(bridge, "MermaidExportBridge");
        // Snapshot the values to render, so later edits do not affect this export.
        final String source = _currentSource;
        final String theme = _themeId;
        webView.setWebViewClient(createAssetOnlyWebViewClient(webView, "MermaidExportBridge", () -> {
            if (!isCurrentExport(bridge)) {
                return;
            }
            final String script = "window.renderMermaidAndPost("
                + JSONObject.quote(source) + ","
                + JSONObject.quote(theme) + ","
                + backgroundArgument(bridge._backgroundColor) + ","
                + generation + ","
                + JSONObject.quote("MermaidExportBridge") + ",false);";
            webView.evaluateJavascript(script, null);
        }));
        webView.loadUrl(UI_TEMPLATE_URL);
    }

    /**
     * First callback of an export, in which the page reports the render. A mismatched generation
     * or a failed render ends the export; otherwise the PNG step starts.
     */
    private void handleExportRenderResult(final String payload, final ExportRenderBridge bridge) {
        if (!isCurrentExport(bridge)) {
            return;
        }
        try {
            final JSONObject result = new JSONObject(payload == null ? "{}" : payload);
            if (result.optInt("generation", -1) != bridge._generation
                    || !result.optBoolean("ok", false)) {
                finishExportWithError(R.string.mermaid_export_failed);
                return;
            }
            startBrowserPngExport(result, bridge);
        } catch (final Exception ex) {
            finishExportWithError(R.string.mermaid_export_failed);
        }
    }

    /**
     * Maps the diagram from CSS pixels to host pixels per axis and rejects captures beyond the
     * export policy. It then asks the page to encode a PNG at the policy's render size.
     */
    private void startBrowserPngExport(final JSONObject result, final ExportRenderBridge bridge) {
        // Non-null here because isCurrentExport passed just before this call.
        final WebView webView = _exportWebView;

        final float cssWidth = (float) result.optDouble("viewportWidth", 0d);
        final float cssHeight = (float) result.optDouble("viewportHeight", 0d);
        if (cssWidth <= 0f || cssHeight <= 0f) {
            finishExportWithError(R.string.mermaid_export_failed);
            return;
        }
        // Per-axis scale: a 960 x 960 host with a 320 x 320 CSS viewport gives 3 on both axes, so
        // a 250 x 180 CSS diagram is captured as 750 x 540 px.
        final float cssToHostX = webView.getWidth() / cssWidth;
        final float cssToHostY = webView.getHeight() / cssHeight;
        final float captureWidth = (float) result.optDouble("width", 0d) * cssToHostX;
        final float captureHeight = (float) result.optDouble("height", 0d) * cssToHostY;
        // Reject captures too large to export before the browser encodes the PNG.
        if (!MermaidImageExportPolicy.isCaptureSizeSupported(captureWidth, captureHeight)) {
            finishExportWithError(R.string.mermaid_too_large);
            return;
        }
        final int margin = dp(24);
        // Capture sizes are rounded up and kept at 1 px or more. The result is stored in the
        // bridge so handleExportPngResult can check the decoded bitmap's exact size.
        bridge._renderSize = MermaidImageExportPolicy.calculateRenderSize(
            Math.max(1, (int) Math.ceil(captureWidth)),
            Math.max(1, (int) Math.ceil(captureHeight)),
            margin,
            3f);
        // The margin scales with the render: a 72 px margin (24 dp at density 3) and a scale of 2
        // give 144 px, and the result is never negative.
        final int exportMargin = Math.max(0, Math.round(margin * bridge._renderSize.getScale()));
        final String exportScript = "window.exportMermaidPngAndPost("
            + bridge._renderSize.getWidth() + ","
            + bridge._renderSize.getHeight() + ","
            + exportMargin + ","
            + backgroundArgument(bridge._backgroundColor) + ","
            + bridge._generation + ","
            + JSONObject.quote("MermaidExportBridge") + ");";
        webView.evaluateJavascript(exportScript, null);
    }

    /**
     * Second callback of an export: decodes the Base64 PNG from the page. It accepts the image
     * only if it matches the expected size and shows content that differs from the background. Any
     * failure recycles the bitmap and ends the export with an error; success hands the bitmap to
     * persistExportBitmap.
     */
    private void handleExportPngResult(final String payload, final ExportRenderBridge bridge) {
        if (!isCurrentExport(bridge)) {
            return;
        }
        Bitmap bitmap = null;
        try {
            final JSONObject result = new JSONObject(payload == null ? "{}" : payload);
            if (!result.optBoolean("ok", false)
                    || result.optInt("generation", -1) != bridge._generation) {
                Log.e("MermaidToImage", "Browser PNG result failed: " + result.optString("error", "unknown"));
                finishExportWithError(R.string.mermaid_export_failed);
                return;
            }
            // An empty data string decodes to no bytes, which yields a null bitmap, and malformed
            // Base64 throws; both end in the export error.
            final byte[] bytes = Base64.decode(result.optString("data", ""), Base64.DEFAULT);
            bitmap = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
            if (bitmap == null
                    || bridge._renderSize == null
                    || bitmap.getWidth() != bridge._renderSize.getWidth()
                    || bitmap.getHeight() != bridge._renderSize.getHeight()
                    || !bitmapContainsVisibleContent(bitmap, bridge._backgroundColor)) {
                if (bitmap != null && !bitmap.isRecycled()) {
                    bitmap.recycle();
                }
                finishExportWithError(R.string.mermaid_export_failed);
                return;
            }
            // Read before cleanupExportWebView clears the export fields. Releasing the WebView
            // before the write frees it while the worker thread runs.
            final boolean saveToGallery = bridge._saveToGallery;
            cleanupExportWebView();
            persistExportBitmap(bitmap, saveToGallery);
        } catch (final Exception | OutOfMemoryError ex) {
            if (bitmap != null && !bitmap.isRecycled()) {
                bitmap.recycle();
            }
            Log.e("MermaidToImage", "Browser PNG export failed", ex);
            finishExportWithError(R.string.mermaid_export_failed);
        }
    }

    /**
     * Scans one row at a time into a buffer one row wide, so a 1200 x 900 bitmap needs 1200 ints
     * instead of 1,080,000. It stops at the first row the export policy reports as visible
     * content.
     */
    private boolean bitmapContainsVisibleContent(final Bitmap bitmap, final int background) {
        final int[] rowPixels = new int[bitmap.getWidth()];
        for (int y = 0; y < bitmap.getHeight(); y++) {
            bitmap.getPixels(rowPixels, 0, bitmap.getWidth(), 0, y, bitmap.getWidth(), 1);
            if (MermaidImageExportPolicy.containsVisibleContent(rowPixels, background)) {
                return true;
            }
        }
        return false;
    }

    /**
     * The display name comes from the current time and default locale on the main thread; the
     * gallery save or share-cache write runs on a worker thread.
     */
    private void persistExportBitmap(final Bitmap bitmap, final boolean saveToGallery) {
        final String displayName = MermaidImageExportPolicy.createDisplayName(
            System.currentTimeMillis(), Locale.getDefault());
        // Gallery and FileProvider I/O run off the UI thread.
        new Thread(() -> {
            boolean success = false;
            File shareFile = null;
            try {
                if (saveToGallery) {
                    success = MermaidImageExporter.saveToGallery(this, bitmap, displayName);
                } else {
                    shareFile = MermaidImageExporter.writeShareCache(this, bitmap, displayName);
                    success = shareFile != null;
                }
            } catch (final Exception | OutOfMemoryError ex) {
                success = false;
            } finally {
                // The worker owns the bitmap: it is recycled here whether writing succeeded or
                // threw, including on OutOfMemoryError.
                if (!bitmap.isRecycled()) {
                    bitmap.recycle();
                }
                final boolean finalSuccess = success;
                final File finalShareFile = shareFile;
                runOnUiThread(() -> {
                        // The flag is cleared before the availability check, so export state
                        // resets even if the activity is going away. On success, a gallery save
                        // shows a toast and a share opens the share sheet with the cached file.
                        _exporting = false;
                        updateActionState();
                        if (isActivityUnavailable()) {
                            return;
                        }
                        if (!finalSuccess) {
                            PaperNotice.makeText(this, R.string.mermaid_export_failed, Toast.LENGTH_SHORT).show();
                        } else if (saveToGallery) {
                            PaperNotice.makeText(this, R.string.mermaid_export_success, Toast.LENGTH_SHORT).show();
                        } else {
                            shareMermaidImage(finalShareFile);
                        }
                });
            }
        }, "mdviewer-mermaid-export").start();
    }

    /**
     * True only for the bridge of the live export: the same object, an unchanged generation, an
     * export WebView still present, and an activity that is neither finishing nor destroyed.
     */
    private boolean isCurrentExport(final ExportRenderBridge bridge) {
        return bridge != null
            && bridge == _exportBridge
            && bridge._generation == _exportGeneration
            && _exportWebView != null
            && !isActivityUnavailable();
    }

    /**
     * Common failure exit: releases the export WebView, clears the export flag and refreshes the
     * buttons. The toast is skipped once the activity is going away.
     */
    private void finishExportWithError(final int messageResource) {
        cleanupExportWebView();
        _exporting = false;
        updateActionState();
        if (!isActivityUnavailable()) {
            PaperNotice.makeText(this, messageResource, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Clears the fields before releasing, so callbacks delivered during release already fail
     * isCurrentExport.
     */
    private void cleanupExportWebView() {
        final WebView child = _exportWebView;
        _exportWebView = null;
        _exportBridge = null;
        if (child == null) {
            return;
        }
        releaseWebView(child, false);
    }

    /**
     * Shares a cached PNG through the app's FileProvider authority, which is the package name plus
     * ".provider". Any failure, such as a file outside the provider's paths, shows the share error
     * instead.
     */
    private void shareMermaidImage(final File image) {
        try {
            final Uri shareUri = FileProvider.getUriForFile(this, getPackageName() + ".provider", image);
            final Intent sendIntent = new Intent(Intent.ACTION_SEND)
                .setType("image/png")
                .putExtra(Intent.EXTRA_STREAM, shareUri)
                .putExtra(Intent.EXTRA_TITLE, image.getName());
            sendIntent.setClipData(ClipData.newRawUri(image.getName(), shareUri));
            // Grant read access to the shared URI, both as stream extra and as clip data.
            sendIntent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(Intent.createChooser(sendIntent, getString(R.string.share)));
        } catch (final Exception ex) {
            PaperNotice.makeText(this, R.string.mermaid_share_failed, Toast.LENGTH_SHORT).show();
        }
    }

    /**
     * Opens a full-screen dialog that renders the current source again in its own zoomable
     * WebView. Only one can be open, and it needs a valid render. Source and theme are read when
     * the page finishes loading, while the background is fixed when the dialog opens.
     */
    private void showFullscreenPreview() {
        if (!_renderValid || _currentSource.isEmpty() || _fullscreenDialog != null) {
            return;
        }
        final Dialog dialog = new Dialog(this, R.style.Theme_Mdviewer_FullScreenDialog);
        dialog.setContentView(R.layout.dialog_mermaid_fullscreen_preview);
        final Window window = dialog.getWindow();
        if (window != null) {
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
        final androidx.appcompat.widget.Toolbar toolbar = dialog.findViewById(R.id.mermaid_fullscreen__toolbar);
        toolbar.setTitle(R.string.mermaid_fullscreen_title);
        toolbar.setNavigationIcon(R.drawable.ic_arrow_back_white_24dp);
        toolbar.setNavigationOnClickListener(v -> dialog.dismiss());

        final View loading = dialog.findViewById(R.id.mermaid_fullscreen__loading);
        final FrameLayout frame = dialog.findViewById(R.id.mermaid_fullscreen__frame);
        final WebView fullscreenWebView = dialog.findViewById(R.id.mermaid_fullscreen__preview);
        final int backgroundColor = backgroundColor();
        applyPreviewBackground(frame, backgroundColor);
        configureWebView(fullscreenWebView, true);
        // Overview mode lets the page start zoomed out to fit its width.
        fullscreenWebView.getSettings().setLoadWithOverviewMode(true);
        fullscreenWebView.addJavascriptInterface(new FullscreenRenderBridge(fullscreenWebView, loading), "MermaidFullscreenBridge");
        // The generation is fixed at 1 because the fullscreen bridge does not compare generations.
        fullscreenWebView.setWebViewClient(createAssetOnlyWebViewClient(fullscreenWebView, "MermaidFullscreenBridge", () -> {
            final String script = "window.renderMermaidAndPost("
                + JSONObject.quote(_currentSource) + ","
                + JSONObject.quote(_themeId) + ","
                + backgroundArgument(backgroundColor) + ",1,"
                + JSONObject.quote("MermaidFullscreenBridge") + ",false);";
            fullscreenWebView.evaluateJavascript(script, null);
        }));
        fullscreenWebView.loadUrl(UI_TEMPLATE_URL);
        // Dismissal releases the fullscreen WebView and, unless rendererExited already took over,
        // clears the fields. Any recovery held back by the open dialog is then offered.
        dialog.setOnDismissListener(d -> {
            releaseWebView(fullscreenWebView, false);
            if (_fullscreenDialog == dialog) {
                _fullscreenDialog = null;
                _fullscreenWebView = null;
            }
            showRendererRecovery();
        });
        _fullscreenDialog = dialog;
        _fullscreenWebView = fullscreenWebView;
        dialog.show();
        // The layout is applied again after show, once the window is attached, so the dialog fills
        // the screen.
        if (window != null) {
            window.setLayout(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
        }
    }

    private void updatePreviewBackground() {
        applyPreviewBackground(_previewFrame, backgroundColor());
    }

    /**
     * Opaque colors fill the view, while transparent gets a repeating checkerboard so transparency
     * is visible. The tile is 16 dp with 8 dp cells: at density 2 it is a 32 px tile whose
     * top-left and bottom-right 16 px squares are darker.
     */
    private void applyPreviewBackground(final View view, final int backgroundColor) {
        if (backgroundColor != Color.TRANSPARENT) {
            view.setBackground(new ColorDrawable(backgroundColor));
            return;
        }
        final int size = dp(16);
        final Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        final Canvas canvas = new Canvas(bitmap);
        final int cell = size / 2;
        canvas.drawColor(Color.rgb(250, 250, 250));
        final Paint cellPaint = new Paint();
        cellPaint.setColor(Color.rgb(226, 229, 232));
        canvas.drawRect(0, 0, cell, cell, cellPaint);
        canvas.drawRect(cell, cell, size, size, cellPaint);
        final BitmapDrawable drawable = new BitmapDrawable(getResources(), bitmap);
        drawable.setTileModeX(Shader.TileMode.REPEAT);
        drawable.setTileModeY(Shader.TileMode.REPEAT);
        view.setBackground(drawable);
    }

    /**
     * Derives all button states from the flags; the guard covers calls before bindViews. The
     * status view turns INVISIBLE rather than GONE, so the layout does not shift.
     */
    final void updateActionState() {
        if (_copyButton == null) {
            return;
        }
        _copyButton.setEnabled(!_currentSource.isEmpty());
        _fullscreenButton.setEnabled(_renderValid);
        _exportButton.setEnabled(_renderValid && !_exporting && !_rewardLoading);
        _renderStatus.setVisibility(_renderValid ? View.VISIBLE : View.INVISIBLE);
    }

    /**
     * Rounds to whole pixels: dp(24) at density 2.75 gives 66.
     */
    private int dp(final int value) {
        return Math.round(value * getResources().getDisplayMetrics().density);
    }

    /**
     * Checked before showing UI from late callbacks such as bridge results, reward callbacks and
     * worker completions.
     */
    final boolean isActivityUnavailable() {
        return isFinishing() || isDestroyed();
    }

    @Override
    protected void onSaveInstanceState(@NonNull final Bundle outState) {
        // Saves the raw editor text, not the normalized source, along with the choices and the
        // unlock and pending-save flags that onCreate reads back.
        super.onSaveInstanceState(outState);
        outState.putString("mermaid_to_image.source", _input == null ? "" : _input.getText().toString());
        outState.putString("mermaid_to_image.theme", _themeId);
        outState.putInt("mermaid_to_image.background_choice", _backgroundChoice);
        outState.putInt("mermaid_to_image.custom_background", _customBackground);
        outState.putBoolean("mermaid_to_image.export_unlocked", _exportUnlocked);
        outState.putBoolean("mermaid_to_image.pending_save", _pendingSaveAfterPermission);
    }

    @Override
    public void onConfigurationChanged(@NonNull final Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
        // Layout metrics may have changed; render again to measure the diagram anew.
        _renderValid = false;
        updateActionState();
        if (_webView != null) {
            // Posted to the WebView's queue so the render is scheduled after pending work, after
            // which the 300 ms delay applies. With no WebView, as after renderer loss, nothing is
            // scheduled.
            _webView.post(this::scheduleRender);
        }
    }

    @Override
    public void onRequestPermissionsResult(final int requestCode, @NonNull final String[] permissions, @NonNull final int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode != REQUEST_STORAGE_PERMISSION) {
            return;
        }
        // The flag is consumed whether or not access was granted. A grant stores the save as a
        // pending action, so it waits like a rewarded export for resume, focus and a valid render;
        // unlike that export, it is not tied to a snapshot of the source.
        final boolean shouldSave = _pendingSaveAfterPermission;
        _pendingSaveAfterPermission = false;
        if (shouldSave && grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            _rewardedExport = () -> exportMermaidImage(true);
            finishRewardedExport();
        } else {
            PaperNotice.makeText(this, R.string.mermaid_storage_permission_denied, Toast.LENGTH_SHORT).show();
        }
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // The toolbar up arrow closes the activity.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Dismissal runs each dialog's own listener, which clears its field.
     */
    private void closeOutputDialogs() {
        if (_backgroundPickerDialog != null) {
            _backgroundPickerDialog.dismiss();
        }
        if (_exportDialog != null) {
            _exportDialog.dismiss();
        }
    }

    @Override
    protected void onDestroy() {
        // Drop any pending rewarded export and queued renders so late callbacks stay inert.
        _resumed = false;
        _rewardedExport = null;
        _handler.removeCallbacksAndMessages(null);
        closeOutputDialogs();
        if (_recoveryDialog != null) {
            _recoveryDialog.dismiss();
            _recoveryDialog = null;
        }
        if (_fullscreenDialog != null) {
            _fullscreenDialog.dismiss();
        }
        // The field is cleared before release so late bridge results fail the _view != _webView
        // check. The fullscreen dialog's dismiss listener releases its own WebView.
        final WebView webView = _webView;
        _webView = null;
        _webReady = false;
        releaseWebView(webView, false);
        cleanupExportWebView();
        super.onDestroy();
    }

    /**
     * Bridge for the main preview. JavascriptInterface methods run on a WebView background thread,
     * so the result is moved to the main thread before any state is read.
     */
    private final class MainRenderBridge {
        private final WebView _view;

        MainRenderBridge(final WebView view) {
            _view = view;
        }

        @JavascriptInterface
        public void onRenderResult(final String payload) {
            runOnUiThread(() -> {
                // Ignore results from a WebView that is no longer the registered main preview.
                if (_view != _webView || !_webClients.containsKey(_view)) {
                    return;
                }
                handleRenderResult(payload);
            });
        }
    }

    /**
     * Bridge for the fullscreen dialog. It only hides the spinner and reports failures, since
     * geometry and export state come from the main render.
     */
    private final class FullscreenRenderBridge {
        private final WebView _view;
        private final View _loading;

        FullscreenRenderBridge(final WebView view, final View loading) {
            _view = view;
            _loading = loading;
        }

        @JavascriptInterface
        public void onRenderResult(final String payload) {
            runOnUiThread(() -> {
                // Die Vollbildansicht darf nur noch für die zur Bridge gehörende,
                // von createAssetOnlyWebViewClient() registrierte Render-WebView
                // Ergebnisse verarbeiten. Ein asynchron nach dem Schließen
                // zugestelltes Ergebnis wird dadurch verworfen.
                if (_view != _fullscreenWebView || !_webClients.containsKey(_view) || isActivityUnavailable()) {
                    return;
                }
                // Hidden on both success and failure. A failed render is reported with a long
                // toast, and an unreadable payload with the export-failed message.
                _loading.setVisibility(View.GONE);
                try {
                    final JSONObject result = new JSONObject(payload == null ? "{}" : payload);
                    if (!result.optBoolean("ok", false)) {
                        PaperNotice.makeText(MermaidToImageActivity.this, getString(R.string.mermaid_render_failed, result.optString("error", "Mermaid")), Toast.LENGTH_LONG).show();
                    }
                } catch (final Exception ex) {
                    PaperNotice.makeText(MermaidToImageActivity.this, R.string.mermaid_export_failed, Toast.LENGTH_SHORT).show();
                }
            });
        }
    }

    /**
     * Client shared by all three WebView roles. It confines navigation to the asset page, reports
     * page load through its callback, and turns a renderer crash into rendererExited.
     * releaseWebView clears _active so late events from a released view are ignored.
     */
    private final class AssetWebViewClient extends WebViewClient {
        private final WebView _view;
        private final String _bridgeName;
        private final Runnable _finished;
        private boolean _active = true;

        AssetWebViewClient(final WebView view, final String bridgeName, final Runnable finished) {
            _view = view;
            _bridgeName = bridgeName;
            _finished = finished;
        }

        @Override
        public void onPageFinished(final WebView view, final String url) {
            // Runs the callback only for the asset page in the WebView this client was made for,
            // while the client is active and the activity is available.
            if (_active && view == _view && UI_TEMPLATE_URL.equals(url)
                && _finished != null && !isActivityUnavailable()) {
                _finished.run();
            }
        }

        @Override
        public boolean onRenderProcessGone(final WebView view, final RenderProcessGoneDetail detail) {
            // Returning true keeps the app alive; the affected WebView is released by rendererExited.
            Diagnostics.signal("mermaid", "render", "process_exit", "RENDERER_PROCESS_EXIT");
            // Only a still-active client reports the loss, so a WebView already released is not
            // handled twice.
            if (_active && view == _view) {
                rendererExited(view);
            }
            return true;
        }

        @Override
        public boolean shouldOverrideUrlLoading(final WebView view, final WebResourceRequest request) {
            // Returning true cancels the navigation, so any URL other than the asset page, or a
            // request without a URL, is kept from loading.
            return request == null || request.getUrl() == null
                || !UI_TEMPLATE_URL.equals(request.getUrl().toString());
        }

        @Override
        @SuppressWarnings("deprecation")
        public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
            // Same rule for the older string-based callback used on older API levels.
            return !UI_TEMPLATE_URL.equals(url);
        }
    }

    /**
     * Per-export state for the page callbacks. Generation, save mode and background are fixed at
     * creation, and the render size is filled in once the first callback succeeds.
     */
    private final class ExportRenderBridge {
        private final int _generation;
        private final boolean _saveToGallery;
        private final int _backgroundColor;
        /**
         * Set in startBrowserPngExport and checked against the decoded bitmap; it is still null if
         * a PNG result arrives without that step.
         */
        private MermaidImageExportPolicy.RenderSize _renderSize;

        ExportRenderBridge(final int generation, final boolean saveToGallery, final int backgroundColor) {
            _generation = generation;
            _saveToGallery = saveToGallery;
            _backgroundColor = backgroundColor;
        }

        @JavascriptInterface
        public void onRenderResult(final String payload) {
            // Both callbacks pass this bridge so the handlers can check that it is still the
            // current export.
            runOnUiThread(() -> handleExportRenderResult(payload, this));
        }

        @JavascriptInterface
        public void onPngResult(final String payload) {
            runOnUiThread(() -> handleExportPngResult(payload, this));
        }
    }
}
