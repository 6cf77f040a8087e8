/*
 * Lets the user pick a Markdown file from the notebook directory, renders it on a background
 * thread into a styled rich-HTML clipboard payload, and shows that payload in a restricted
 * WebView. Copying is gated behind a rewarded video. Two counters guard the asynchronous work:
 * _renderGeneration discards stale render results, and _sourceSessionToken discards reward
 * callbacks that belong to an earlier file. A style bottom sheet re-renders the preview live as
 * the user picks options, and only completion writes the style to app settings. The file, the
 * style, the unlock flag, the remote-image opt-in and any open sheet are saved across recreation,
 * and the rendered payload is rebuilt on restore.
 */
package net.daldania.markor.activity;

import android.app.Activity;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.Toolbar;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import net.daldania.markor.R;
import net.daldania.markor.ad.RewardVideoAdController;
import net.daldania.markor.frontend.PaperNotice;
import net.daldania.markor.frontend.filebrowser.MarkorFileBrowserFactory;
import net.daldania.markor.model.Document;
import net.daldania.markor.model.DocumentSource;
import net.daldania.markor.model.FileDocumentSource;
import net.daldania.opoc.frontend.filebrowser.GsFileBrowserDialog;
import net.daldania.opoc.frontend.filebrowser.GsFileBrowserOptions;

/**
 * The screen switches between three view states: the guide with no file, the preview with a
 * loading placeholder, and the rendered preview with the copy bar.
 */
public class WechatWritingAssistantActivity extends MarkorBaseActivity {
    /**
     * A null activity is ignored. No extras are passed, so the screen opens in the guide state
     * unless it is restoring saved state.
     */
    public static void launch(final Activity activity) {
        if (activity != null) {
            activity.startActivity(new Intent(activity, WechatWritingAssistantActivity.class));
        }
    }

    /**
     * The current document. Null means the guide is shown. It is serialized into the instance
     * state so that a recreated activity can reload it from disk.
     */
    private DocumentSource _source;
    private String _markdown;
    /**
     * The result of the last render that passed the staleness check. While it is null the copy
     * button stays disabled.
     */
    private RichHtmlClipboard.Payload _clipboardPayload;
    /**
     * Every load increments this counter, and a background result is applied only if the
     * generation it captured still matches. For example, if a render captures 5 and a later load
     * raises the counter to 6, the result for 5 is dropped when it arrives.
     */
    private int _renderGeneration;
    /**
     * Bumped when a file is selected or a saved file is reloaded, but not by style changes. A
     * reward therefore stays valid after restyling, but is void for a different file.
     */
    private long _sourceSessionToken;
    /**
     * Reset by every new selection and by a failed load. It is saved in the instance state, so an
     * unlock survives recreation.
     */
    boolean _copyUnlocked;
    /**
     * True from the start of an ad request until its callback for the same session. It disables
     * the copy button and blocks a second request.
     */
    boolean _rewardLoading;
    /**
     * A per-file opt-in. It drives both the WebView's network blocking and the remote-image
     * handling in renderMarkdown, and it is cleared when another file is selected.
     */
    private boolean _remoteImagesAllowed;
    /**
     * The current layout and color ids. In onCreate they always pass through
     * WechatArticleStylePolicy.resolve. Sheet callbacks store the ids of the style object they are
     * given.
     */
    private String _layoutId;
    private String _colorId;
    /**
     * The user's custom colors, stored as JSON through WechatCustomColorStore. The field is
     * replaced by copies, so lists handed in by the sheet are never kept directly.
     */
    private List _customColors = new ArrayList();
    /**
     * True from opening the style sheet until onComplete or onCancel. It prevents a second sheet
     * and decides whether the sheet's state goes into the instance state.
     */
    private boolean _styleSheetOpen;
    /**
     * The bottom sheet's UI state. A fresh one is created on each new open, it is rebuilt from a
     * Bundle on restore, and it is disposed in onDestroy.
     */
    private WechatWritingAssistantStyleBottomSheet.UiState _stylePickerUi =
            new WechatWritingAssistantStyleBottomSheet.UiState();
    /**
     * The baseline style captured when the sheet opens. It is passed to the sheet next to the live
     * values and saved across recreation, so a reopened sheet keeps the same baseline.
     */
    private String _styleSheetOriginalLayoutId;
    private String _styleSheetOriginalColorId;
    private List _styleSheetOriginalCustomColors = new ArrayList();

    private View _guide;
    private View _preview;
    private View _bottomAction;
    private TextView _fileName;
    private TextView _contactLink;
    private TextView _previewWarning;
    private AppCompatButton _copyButton;
    private AppCompatButton _styleButton;
    private WebView _webView;

    @Override
    protected void onCreate(@Nullable final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Runs before the style settings are read below.
        _appSettings.ensureWechatWritingAssistantStyleMigration();
        // Custom colors are parsed before resolving the style, because resolve takes the color
        // list as an input.
        _customColors = WechatCustomColorStore.parse(
                _appSettings.getWechatWritingAssistantCustomColorsJson());
        // The resolved ids, not the raw setting strings, become the current style.
        final WechatArticleStyle persistedStyle = WechatArticleStylePolicy.resolve(
                _appSettings.getWechatWritingAssistantLayoutId(),
                _appSettings.getWechatWritingAssistantColorId(),
                _customColors);
        _layoutId = persistedStyle.layoutId;
        _colorId = persistedStyle.colorId;
        boolean restorePendingStyleSheet = false;
        // Saved-state values override the persisted settings. Each getString defaults to the value
        // already loaded, so a missing key leaves it unchanged.
        if (savedInstanceState != null) {
            final Serializable savedSource = savedInstanceState.getSerializable("wechat_assistant.source");
            if (savedSource instanceof DocumentSource) {
                _source = (DocumentSource) savedSource;
            }
            _copyUnlocked = savedInstanceState.getBoolean("wechat_assistant.copy_unlocked", false);
            // The saved custom colors are parsed before the saved style is resolved, so a saved
            // color id is resolved against the saved color list.
            _customColors = WechatCustomColorStore.parse(
                    savedInstanceState.getString("wechat_assistant.custom_colors",
                            WechatCustomColorStore.toJson(_customColors)));
            final WechatArticleStyle savedStyle = WechatArticleStylePolicy.resolve(
                    savedInstanceState.getString("wechat_assistant.layout", _layoutId),
                    savedInstanceState.getString("wechat_assistant.color", _colorId),
                    _customColors);
            _layoutId = savedStyle.layoutId;
            _colorId = savedStyle.colorId;
            _remoteImagesAllowed = savedInstanceState.getBoolean(
                    "wechat_assistant.remote_images_allowed", false);
            restorePendingStyleSheet = savedInstanceState.getBoolean(
                    "wechat_assistant.style_sheet_open", false);
            // Sheet state is read back only if the sheet was open at save time, matching the
            // conditional writes in onSaveInstanceState. The original colors are parsed before the
            // original style for the same reason as above.
            if (restorePendingStyleSheet) {
                _stylePickerUi = new WechatWritingAssistantStyleBottomSheet.UiState(
                        savedInstanceState.getBundle("wechat_assistant.style_sheet_ui"));
                _styleSheetOriginalCustomColors = WechatCustomColorStore.parse(
                        savedInstanceState.getString(
                                "wechat_assistant.style_sheet_original_custom_colors",
                                WechatCustomColorStore.toJson(_customColors)));
                final WechatArticleStyle originalStyle = WechatArticleStylePolicy.resolve(
                        savedInstanceState.getString(
                                "wechat_assistant.style_sheet_original_layout", _layoutId),
                        savedInstanceState.getString(
                                "wechat_assistant.style_sheet_original_color", _colorId),
                        _styleSheetOriginalCustomColors);
                _styleSheetOriginalLayoutId = originalStyle.layoutId;
                _styleSheetOriginalColorId = originalStyle.colorId;
            }
        }
        setContentView(R.layout.activity_wechat_writing_assistant);
        setSupportActionBar((Toolbar) findViewById(R.id.wechat_assistant__toolbar));
        final ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(R.string.wechat_writing_assistant_title);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
        _guide = findViewById(R.id.wechat_assistant__guide);
        _preview = findViewById(R.id.wechat_assistant__preview);
        _bottomAction = findViewById(R.id.wechat_assistant__bottom_action);
        _fileName = findViewById(R.id.wechat_assistant__file_name);
        _contactLink = findViewById(R.id.wechat_assistant__contact_link);
        _previewWarning = findViewById(R.id.wechat_assistant__preview_warning);
        _copyButton = findViewById(R.id.wechat_assistant__copy_button);
        _styleButton = findViewById(R.id.wechat_assistant__theme_button);
        _webView = findViewById(R.id.wechat_assistant__webview);
        // Must follow the state restore, because it reads _remoteImagesAllowed to decide network
        // blocking.
        setupPreviewWebView();
        findViewById(R.id.wechat_assistant__select_file_button)
                .setOnClickListener(v -> showNotebookMarkdownPicker());
        findViewById(R.id.wechat_assistant__change_file_button)
                .setOnClickListener(v -> showNotebookMarkdownPicker());
        _styleButton.setOnClickListener(v -> showStylePicker());
        _previewWarning.setOnClickListener(v -> allowRemoteImagesForCurrentSession());
        // Copies directly once unlocked. Otherwise it asks the user to watch a reward video first.
        _copyButton.setOnClickListener(v -> {
            if (_copyUnlocked) {
                copyCurrentPayload();
            } else {
                showRewardVideoConfirmation();
            }
        });
        _contactLink.setOnClickListener(v -> FeedbackActivity.launch(
                this, "wechat_writer_assistant"));
        // Only the source is saved, not the payload, so a restored file is re-read and
        // re-rendered. The session token is bumped as it would be for a fresh selection.
        if (_source == null) {
            showGuide();
        } else {
            _sourceSessionToken++;
            showPreviewLoading();
            loadSource(_source);
        }
        if (restorePendingStyleSheet) {
            // Defer style-sheet restoration to the next main-loop iteration
            _webView.post(() -> {
                // The posted action can run after the activity has started finishing, so it is
                // skipped in that case.
                if (!isFinishing() && !isDestroyed()) {
                    _styleSheetOpen = true;
                    showStylePickerDialog();
                }
            });
        }
    }

    @Override
    protected void onSaveInstanceState(@NonNull final Bundle outState) {
        // The markdown and the rendered payload are not saved. Only the inputs needed to re-render
        // them are saved, and onCreate uses them to rebuild the preview.
        super.onSaveInstanceState(outState);
        if (_source != null) {
            outState.putSerializable("wechat_assistant.source", _source);
        }
        outState.putBoolean("wechat_assistant.copy_unlocked", _copyUnlocked);
        outState.putString("wechat_assistant.layout", _layoutId);
        outState.putString("wechat_assistant.color", _colorId);
        outState.putString("wechat_assistant.custom_colors",
                WechatCustomColorStore.toJson(_customColors));
        outState.putBoolean("wechat_assistant.remote_images_allowed", _remoteImagesAllowed);
        outState.putBoolean("wechat_assistant.style_sheet_open", _styleSheetOpen);
        // These keys are written only while the sheet is open. onCreate reads them under the same
        // condition.
        if (_styleSheetOpen) {
            outState.putBundle("wechat_assistant.style_sheet_ui", _stylePickerUi.snapshot());
            outState.putString("wechat_assistant.style_sheet_original_layout", _styleSheetOriginalLayoutId);
            outState.putString("wechat_assistant.style_sheet_original_color", _styleSheetOriginalColorId);
            outState.putString("wechat_assistant.style_sheet_original_custom_colors",
                    WechatCustomColorStore.toJson(_styleSheetOriginalCustomColors));
        }
    }

    @Override
    protected void onDestroy() {
        // Releases the sheet's UI state before the base class tears down the activity.
        _stylePickerUi.dispose();
        super.onDestroy();
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        // The toolbar's up arrow simply closes the screen.
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void setupPreviewWebView() {
        final WebSettings settings = _webView.getSettings();
        // JavaScript, file access and content access are off. Network loads are blocked unless
        // remote images were allowed for the current file.
        settings.setJavaScriptEnabled(false);
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        settings.setBlockNetworkLoads(!_remoteImagesAllowed);
        settings.setBuiltInZoomControls(true);
        settings.setDisplayZoomControls(false);
        // Returning true cancels every navigation, so tapping a link in the preview never leaves
        // the rendered document.
        _webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(final WebView view, final WebResourceRequest request) {
                return true;
            }
        });
    }

    private void showNotebookMarkdownPicker() {
        // If a picker dialog with this tag is already showing, nothing happens, which prevents
        // stacking two pickers on repeated taps.
        if (getSupportFragmentManager().findFragmentByTag("FilesystemViewerCreator") != null) {
            return;
        }
        final File notebookDirectory = _appSettings.getNotebookDirectory();
        final GsFileBrowserOptions.Options options = MarkorFileBrowserFactory.prepareFsViewerOpts(
                this, false, new GsFileBrowserOptions.SelectionListenerAdapter() {
                    @Override
                    public void onFsViewerSelected(
                            final String request, final File selectedFile, final Integer flags) {
                        // The list filter checks only the name. This check also rejects
                        // directories, unreadable files and paths outside the notebook before
                        // anything is loaded.
                        if (!WechatWritingAssistantPolicy.isSupportedNotebookMarkdownFile(
                                notebookDirectory, selectedFile)) {
                            PaperNotice.makeText(
                                    WechatWritingAssistantActivity.this,
                                    R.string.wechat_writing_assistant_file_unsupported,
                                    Toast.LENGTH_SHORT).show();
                            return;
                        }
                        selectSource(new FileDocumentSource(selectedFile));
                    }
                });
        // The browser is rooted and started at the notebook directory, with its home, OK, cancel
        // and new-folder buttons hidden, so a file is chosen by tapping it.
        options.rootFolder = notebookDirectory;
        options.startFolder = notebookDirectory;
        options.compactNotebookMode = true;
        options.fullScreenMode = true;
        options.itemSidePadding = 0;
        options.homeButtonEnable = false;
        options.cancelButtonEnable = false;
        options.okButtonEnable = false;
        options.newDirButtonEnable = false;
        options.descModtimeInsteadOfParent = true;
        options.titleText = R.string.wechat_writing_assistant_select_file;
        options.titleTextColor = R.color.dark__primary_text;
        options.folderColor = R.color.folder;
        options.searchHint = R.string.wechat_writing_assistant_picker_search_hint;
        options.locationText = R.string.file_browser_local_repository_location;
        // Only entries whose names pass isSupportedMarkdownName are listed.
        options.fileOverallFilter = (aContext, aFile) -> aFile != null
                && WechatWritingAssistantPolicy.isSupportedMarkdownName(aFile.getName());
        GsFileBrowserDialog.newInstance(options)
                .show(getSupportFragmentManager(), "FilesystemViewerCreator");
    }

    /**
     * Resets all per-file state before loading. The unlock, the pending-reward flag and the
     * remote-image opt-in are cleared. The session token is bumped so that reward callbacks for
     * the previous file are ignored. The generation is bumped so that an in-flight render for the
     * previous file is discarded.
     */
    private void selectSource(final DocumentSource source) {
        _source = source;
        _markdown = null;
        _clipboardPayload = null;
        _copyUnlocked = false;
        _rewardLoading = false;
        _remoteImagesAllowed = false;
        _sourceSessionToken++;
        _renderGeneration++;
        showPreviewLoading();
        loadSource(source);
    }

    private void loadSource(final DocumentSource source) {
        // Every input is captured on the UI thread, so the worker never reads fields that the UI
        // thread may change in the meantime. For example, this load captures generation 7, and a
        // restyle started before it finishes raises the counter to 8, so this result is dropped.
        final int generation = ++_renderGeneration;
        final WechatArticleStyle style = WechatArticleStylePolicy.resolve(
                _layoutId, _colorId, _customColors);
        // Copied so that the worker renders with the colors as they were at call time.
        final List customColors = new ArrayList<>(_customColors);
        final boolean remoteImagesAllowed = _remoteImagesAllowed;
        final File sourceFile = source.asFile();
        final File notebookDirectory = _appSettings.getNotebookDirectory();
        // The file is read and rendered off the UI thread, and the result is posted back with
        // runOnUiThread.
        new Thread(() -> {
            final Document document = new Document(source);
            final String markdown = document.loadContent(WechatWritingAssistantActivity.this);
            // When loadContent yields null, no render happens and the null payload takes the
            // failure path below.
            final RichHtmlClipboard.Payload payload = markdown == null ? null
                    : RichHtmlClipboard.renderMarkdown(
                            markdown,
                            sourceFile,
                            notebookDirectory,
                            WechatArticleStylePolicy.resolve(
                                    style.layoutId, style.colorId, customColors),
                            remoteImagesAllowed);
            runOnUiThread(() -> {
                // The result is discarded if the activity is finishing, a newer load started, the
                // file was cleared, or a different file (by stable id) is now current.
                if (isFinishing() || generation != _renderGeneration
                        || _source == null
                        || !_source.getStableId().equals(source.getStableId())) {
                    return;
                }
                // On failure the file and the unlock are cleared, a notice is shown, and the
                // screen returns to the guide.
                if (payload == null) {
                    _source = null;
                    _copyUnlocked = false;
                    PaperNotice.makeText(
                            WechatWritingAssistantActivity.this,
                            R.string.wechat_writing_assistant_load_failed,
                            Toast.LENGTH_SHORT).show();
                    showGuide();
                    return;
                }
                _markdown = markdown;
                _clipboardPayload = payload;
                showPreview();
            });
        }, "mdviewer-wechat-preview").start();
    }

    private void showGuide() {
        _guide.setVisibility(View.VISIBLE);
        _preview.setVisibility(View.GONE);
        _bottomAction.setVisibility(View.GONE);
        _previewWarning.setVisibility(View.GONE);
    }

    /**
     * Hides the copy bar so the button is out of reach while a render is pending. It also stops
     * any page load and applies the current network blocking before loading the placeholder page.
     */
    private void showPreviewLoading() {
        _guide.setVisibility(View.GONE);
        _preview.setVisibility(View.VISIBLE);
        _bottomAction.setVisibility(View.GONE);
        _fileName.setText(_source == null ? "" : _source.getDisplayName());
        _previewWarning.setVisibility(View.GONE);
        _webView.stopLoading();
        _webView.getSettings().setBlockNetworkLoads(!_remoteImagesAllowed);
        _webView.loadDataWithBaseURL(null,
                RichHtmlClipboard.previewDocument("<p style=\"padding:24px;color:#666\">"
                        + getString(R.string.wechat_writing_assistant_loading) + "</p>"),
                "text/html", "UTF-8", null);
    }

    /**
     * Assumes _clipboardPayload is non-null. It is reached only from a successful load.
     */
    private void showPreview() {
        _guide.setVisibility(View.GONE);
        _preview.setVisibility(View.VISIBLE);
        _bottomAction.setVisibility(View.VISIBLE);
        _fileName.setText(_source == null ? "" : _source.getDisplayName());
        _styleButton.setText(R.string.wechat_writing_assistant_style);
        _webView.getSettings().setBlockNetworkLoads(!_remoteImagesAllowed);
        _webView.loadDataWithBaseURL(null,
                RichHtmlClipboard.previewDocument(_clipboardPayload.previewHtml),
                "text/html", "UTF-8", null);
        updatePreviewWarning();
        updateCopyAction();
    }

    final void updateCopyAction() {
        // Enabled only when no reward is pending and a payload exists. The label shows whether
        // copying is unlocked, and the contact link appears only after unlocking.
        _copyButton.setEnabled(!_rewardLoading && _clipboardPayload != null);
        _copyButton.setText(_copyUnlocked
                ? R.string.wechat_writing_assistant_copy
                : R.string.wechat_writing_assistant_copy_locked);
        _contactLink.setVisibility(_copyUnlocked ? View.VISIBLE : View.GONE);
    }

    private void showStylePicker() {
        // Ignored while a sheet is already open or the activity is going away.
        if (_styleSheetOpen || isFinishing() || isDestroyed()) {
            return;
        }
        // Snapshots the current style as the sheet's baseline and starts with fresh UI state.
        _styleSheetOriginalLayoutId = _layoutId;
        _styleSheetOriginalColorId = _colorId;
        _styleSheetOriginalCustomColors = new ArrayList<>(_customColors);
        _stylePickerUi = new WechatWritingAssistantStyleBottomSheet.UiState();
        _styleSheetOpen = true;
        showStylePickerDialog();
    }

    private void showStylePickerDialog() {
        WechatWritingAssistantStyleBottomSheet.show(
                this,
                _layoutId,
                _colorId,
                _customColors,
                _styleSheetOriginalLayoutId,
                _styleSheetOriginalColorId,
                _styleSheetOriginalCustomColors,
                _stylePickerUi,
                new WechatWritingAssistantStyleBottomSheet.Callback() {
                    @Override
                    public void onPreview(
                            final WechatArticleStyle style, final List customColors) {
                        // Re-renders the preview with the candidate style without persisting it.
                        applyStylePreview(style, customColors);
                    }

                    @Override
                    public void onComplete(
                            final WechatArticleStyle style, final List customColors) {
                        // Clears the open flag and applies the final style. Settings are written
                        // afterwards, so the stored values are the ones that were just applied.
                        _styleSheetOpen = false;
                        applyStylePreview(style, customColors);
                        _appSettings.setWechatWritingAssistantCustomColorsJson(
                                WechatCustomColorStore.toJson(_customColors));
                        _appSettings.setWechatWritingAssistantStyle(_layoutId, _colorId);
                    }

                    @Override
                    public void onCancel(
                            final WechatArticleStyle style, final List customColors) {
                        // Applies whatever style the sheet hands back, without writing settings.
                        _styleSheetOpen = false;
                        applyStylePreview(style, customColors);
                    }
                });
    }

    private void applyStylePreview(
            final WechatArticleStyle style, final List customColors) {
        // A null style leaves the current style unchanged. onComplete then persists the unchanged
        // values.
        if (style == null || isFinishing() || isDestroyed()) {
            return;
        }
        _layoutId = style.layoutId;
        _colorId = style.colorId;
        // Copies the list so later changes by the sheet do not alter the activity's colors.
        _customColors = new ArrayList<>(customColors);
        if (_source != null) {
            showPreviewLoading();
            loadSource(_source);
        }
    }

    private void allowRemoteImagesForCurrentSession() {
        // Acts only when the last render reported blocked remote images.
        if (_clipboardPayload == null || !_clipboardPayload.warnings.hasBlockedRemoteImages) {
            return;
        }
        // The opt-in stays set until another file is selected, and the preview is re-rendered with
        // network loads allowed.
        _remoteImagesAllowed = true;
        if (_source != null) {
            showPreviewLoading();
            loadSource(_source);
        }
    }

    private void updatePreviewWarning() {
        if (_clipboardPayload == null) {
            _previewWarning.setVisibility(View.GONE);
            return;
        }
        // Includes the blocked-remote-images line, because tapping this banner is how the user
        // allows those images.
        final String warning = buildWarningText(_clipboardPayload.warnings, true);
        if (warning.isEmpty()) {
            _previewWarning.setVisibility(View.GONE);
            return;
        }
        _previewWarning.setText(warning);
        // Clickable and focusable only when there are blocked remote images, since that is the
        // only case a tap handles.
        _previewWarning.setClickable(_clipboardPayload.warnings.hasBlockedRemoteImages);
        _previewWarning.setFocusable(_clipboardPayload.warnings.hasBlockedRemoteImages);
        _previewWarning.setVisibility(View.VISIBLE);
    }

    /**
     * Builds one line per warning, in a fixed order: blocked remote images (only when requested),
     * local image placeholders, wide table, and unavailable images. For example,
     * localImagePlaceholderCount 2 with hasWideTable true gives two lines joined by a newline.
     * Null warnings give an empty string.
     */
    private String buildWarningText(
            final ReaderHtmlClipboardFormatter.RenderWarnings warnings,
            final boolean includeBlockedRemoteImages) {
        if (warnings == null) {
            return "";
        }
        final List<String> messages = new ArrayList<>();
        if (includeBlockedRemoteImages && warnings.hasBlockedRemoteImages) {
            messages.add(getString(R.string.wechat_writing_assistant_remote_images_blocked));
        }
        if (warnings.localImagePlaceholderCount > 0) {
            messages.add(getString(R.string.wechat_writing_assistant_local_images_warning,
                    warnings.localImagePlaceholderCount));
        }
        if (warnings.hasWideTable) {
            messages.add(getString(R.string.wechat_writing_assistant_wide_table_warning));
        }
        if (warnings.unavailableImageCount > 0) {
            messages.add(getString(R.string.wechat_writing_assistant_unavailable_images_warning,
                    warnings.unavailableImageCount));
        }
        final StringBuilder formatted = new StringBuilder();
        for (final String message : messages) {
            if (formatted.length() > 0) {
                formatted.append('\n');
            }
            formatted.append(message);
        }
        return formatted.toString();
    }

    private void showRewardVideoConfirmation() {
        // Nothing happens while an ad request is pending or before anything has been rendered.
        if (_rewardLoading || _clipboardPayload == null || _source == null) {
            return;
        }
        new AlertDialog.Builder(this, R.style.Theme_AppCompat_DayNight_Dialog_Rounded)
                .setTitle(R.string.wechat_writing_assistant_copy)
                .setMessage(R.string.wechat_writing_assistant_reward_message)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.wechat_writing_assistant_watch_reward, (dialog, which) -> loadRewardVideo())
                .show();
    }

    private void loadRewardVideo() {
        if (_rewardLoading || _source == null) {
            return;
        }
        // The file identity and the session token are captured before the ad starts. Both
        // callbacks compare them with the current values through isCurrentRewardSession.
        final String sourceStableId = _source.getStableId();
        final long sessionToken = _sourceSessionToken;
        // Set before the request so that the copy button is disabled right away.
        _rewardLoading = true;
        updateCopyAction();
        PaperNotice.makeText(this, R.string.reward_video_loading, Toast.LENGTH_SHORT).show();
        final RewardVideoAdController controller = new RewardVideoAdController();
        controller.loadAndShow(this, _appSettings, "wechat_assistant_reward_copy", new RewardVideoAdController.Callback() {
            @Override
            public void onRewarded() {
                if (!isCurrentRewardSession(sourceStableId, sessionToken)) {
                    return;
                }
                // A reward for the current session unlocks copying and copies at once, so the user
                // does not need to tap again.
                _rewardLoading = false;
                _copyUnlocked = true;
                updateCopyAction();
                copyCurrentPayload();
            }

            @Override
            public void onFailed(final String message) {
                // Switches to the UI thread before touching views. A failure from an earlier
                // session is ignored.
                runOnUiThread(() -> {
                    if (!isCurrentRewardSession(sourceStableId, sessionToken)) {
                        return;
                    }
                    _rewardLoading = false;
                    updateCopyAction();
                    PaperNotice.makeText(WechatWritingAssistantActivity.this,
                            R.string.reward_video_failed, Toast.LENGTH_SHORT).show();
                });
            }
        });
    }

    final void copyCurrentPayload() {
        if (_clipboardPayload == null) {
            return;
        }
        try {
            final ClipboardManager clipboard = (ClipboardManager) getSystemService(Context.CLIPBOARD_SERVICE);
            if (clipboard == null) {
                throw new IllegalStateException("Clipboard unavailable");
            }
            // The clip is titled with the file's display name. When no file is set, the screen
            // title is used instead.
            final String documentTitle = _source == null ? getString(R.string.wechat_writing_assistant_title)
                    : _source.getDisplayName();
            clipboard.setPrimaryClip(_clipboardPayload.toClipData(documentTitle));
            PaperNotice.makeText(this, R.string.reader_copy_html_success, Toast.LENGTH_SHORT).show();
            showCopyWarningsIfNeeded();
        } catch (Exception exception) {
            PaperNotice.makeText(this, R.string.reader_copy_html_failed, Toast.LENGTH_SHORT).show();
        }
    }

    private void showCopyWarningsIfNeeded() {
        if (_clipboardPayload == null) {
            return;
        }
        // Passes false, so the blocked-remote-images line shown on the preview banner is left out
        // of this dialog.
        final String warning = buildWarningText(_clipboardPayload.warnings, false);
        if (warning.isEmpty()) {
            return;
        }
        new AlertDialog.Builder(this, R.style.Theme_AppCompat_DayNight_Dialog_Rounded)
                .setTitle(R.string.wechat_writing_assistant_copy_check_title)
                .setMessage(getString(R.string.wechat_writing_assistant_copy_check_message, warning))
                .setPositiveButton(R.string.close, null)
                .show();
    }

    final boolean isCurrentRewardSession(final String sourceStableId, final long sessionToken) {
        // True only if a file is loaded, no new selection or restore has bumped the token, and the
        // loaded file has the same stable id.
        return _source != null
                && sessionToken == _sourceSessionToken
                && sourceStableId.equals(_source.getStableId());
    }
}
