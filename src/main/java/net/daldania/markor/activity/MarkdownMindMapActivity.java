/*
 * Lets the user pick a Markdown file under the notebook directory and parses its headings on a
 * background thread into a MarkdownMindMapDocument. It shows the result in MindMapView with a
 * theme and layout the user can change. The screen switches between a guide state and a preview
 * state, and the preview shows a loading, empty or map view. Export runs requestExportAccess, then
 * showExportPicker, an optional reward-video unlock, exportAndShare on a worker thread,
 * exportCompleted and share. Async results are dropped when stale: _loadGeneration guards parsing,
 * and _sourceSessionToken plus the source's stable id guard reward and export callbacks.
 */
package net.daldania.markor.activity;

import android.app.Activity;
import android.content.ClipData;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.io.Serializable;
import java.nio.charset.StandardCharsets;

import net.daldania.markor.R;
import net.daldania.markor.ad.RewardVideoAdController;
import net.daldania.markor.diagnostics.Diagnostics;
import net.daldania.markor.frontend.PaperNotice;
import net.daldania.markor.frontend.filebrowser.MarkorFileBrowserFactory;
import net.daldania.markor.model.Document;
import net.daldania.markor.model.DocumentSource;
import net.daldania.markor.model.FileDocumentSource;
import net.daldania.opoc.frontend.filebrowser.GsFileBrowserDialog;
import net.daldania.opoc.frontend.filebrowser.GsFileBrowserOptions;

public class MarkdownMindMapActivity extends MarkorBaseActivity {
    /**
     * Keys for the saved-instance bundle, so the chosen file, style and unlock state survive
     * recreation; the parsed document itself is not saved and is rebuilt from the source.
     */
    private static final String KEY_SOURCE = "markdown_mindmap.source";
    private static final String KEY_LAYOUT = "markdown_mindmap.layout";
    private static final String KEY_THEME = "markdown_mindmap.theme";
    private static final String KEY_EXPORT_UNLOCKED = "markdown_mindmap.export_unlocked";
    /**
     * Used both to show the picker and to look it up again, so repeated taps do not stack two
     * pickers.
     */
    private static final String FILE_BROWSER_TAG = "FilesystemViewerCreator";

    private View _guide;
    private View _preview;
    private View _loading;
    private View _empty;
    private View _bottomAction;
    private TextView _fileName;
    private AppCompatButton _styleButton;
    private AppCompatButton _exportButton;
    private MindMapView _mindMapView;

    private DocumentSource _source;
    private MarkdownMindMapDocument _document;
    private MindMapLayout _layout;
    private MindMapTheme _theme;
    /**
     * Each loadSource call bumps this and captures the new value; a parse result is applied only
     * if the captured value still equals the field.
     */
    private int _loadGeneration;
    private boolean _exporting;
    /**
     * Set only after a reward callback succeeds, cleared by every selectSource, and checked again
     * in onFormatSelected before anything is written.
     */
    boolean _exportUnlocked;
    /**
     * True from the start of loadRewardVideo until its reward or failure callback; it blocks a
     * second load and disables the export button.
     */
    boolean _rewardLoading;
    /**
     * Incremented on every selectSource, even when the same file is picked again, so reward or
     * export callbacks captured earlier fail isCurrentSourceSession although the stable id still
     * matches.
     */
    private long _sourceSessionToken;

    /**
     * A null activity is ignored rather than raising an error.
     */
    public static void launch(Activity activity) {
        if (activity != null) {
            activity.startActivity(new Intent(activity, MarkdownMindMapActivity.class));
        }
    }

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Settings values are resolved first and then serve as defaults for the restored bundle
        // values below.
        _layout = MindMapLayout.normalize(_appSettings.getMarkdownMindMapLayout());
        _theme = MindMapThemeRegistry.getTheme(_appSettings.getMarkdownMindMapTheme());

        if (savedInstanceState != null) {
            Serializable source = savedInstanceState.getSerializable(KEY_SOURCE);
            if (source instanceof DocumentSource) {
                _source = (DocumentSource) source;
            }
            // Bundle values win over settings; if a key is missing, getString returns the current
            // id, so the settings value stays.
            _layout = MindMapLayout.normalize(savedInstanceState.getString(KEY_LAYOUT, _layout.getId()));
            _theme = MindMapThemeRegistry.getTheme(savedInstanceState.getString(KEY_THEME, _theme.getId()));
            _exportUnlocked = savedInstanceState.getBoolean(KEY_EXPORT_UNLOCKED, false);
        }
        // Writes the resolved ids back so settings match what is on screen.
        _appSettings.setMarkdownMindMapLayout(_layout.getId());
        _appSettings.setMarkdownMindMapTheme(_theme.getId());

        setContentView(R.layout.activity_markdown_mind_map);
        setSupportActionBar((Toolbar) findViewById(R.id.mindmap__toolbar));
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setTitle(R.string.markdown_mindmap_title);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }

        _guide = findViewById(R.id.mindmap__guide);
        _preview = findViewById(R.id.mindmap__preview);
        _loading = findViewById(R.id.mindmap__loading);
        _empty = findViewById(R.id.mindmap__empty);
        _bottomAction = findViewById(R.id.mindmap__bottom_action);
        _fileName = findViewById(R.id.mindmap__file_name);
        _styleButton = findViewById(R.id.mindmap__style_button);
        _exportButton = findViewById(R.id.mindmap__export_button);
        _mindMapView = findViewById(R.id.mindmap__canvas);

        findViewById(R.id.mindmap__select_file_button).setOnClickListener(view -> showNotebookMarkdownPicker());
        findViewById(R.id.mindmap__change_file_button).setOnClickListener(view -> showNotebookMarkdownPicker());
        findViewById(R.id.mindmap__fit_button).setOnClickListener(view -> _mindMapView.fitToScreen());
        _styleButton.setOnClickListener(view -> showStylePicker());
        _exportButton.setOnClickListener(view -> requestExportAccess());

        updateStyleButton();
        // A restored source is parsed again from disk, because only the source, not the document,
        // was kept in the bundle.
        if (_source == null) {
            showGuide();
        } else {
            showPreviewLoading();
            loadSource(_source);
        }
    }

    @Override
    protected void onSaveInstanceState(@NonNull Bundle outState) {
        super.onSaveInstanceState(outState);
        if (_source != null) {
            outState.putSerializable(KEY_SOURCE, _source);
        }
        outState.putString(KEY_LAYOUT, _layout.getId());
        outState.putString(KEY_THEME, _theme.getId());
        outState.putBoolean(KEY_EXPORT_UNLOCKED, _exportUnlocked);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }

    private void showNotebookMarkdownPicker() {
        // A picker is already showing under this tag, so nothing is added.
        if (getSupportFragmentManager().findFragmentByTag(FILE_BROWSER_TAG) != null) {
            return;
        }

        final File notebookDirectory = _appSettings.getNotebookDirectory();
        final GsFileBrowserOptions.SelectionListener selectionListener = new GsFileBrowserOptions.SelectionListenerAdapter() {
            @Override
            public void onFsViewerSelected(String request, File file, Integer lid) {
                // The browser filter checks only the file name; here the file is also checked
                // against the notebook directory before it becomes the source.
                if (!MindMapFilePolicy.isSupportedNotebookMarkdownFile(notebookDirectory, file)) {
                    PaperNotice.makeText(MarkdownMindMapActivity.this, R.string.markdown_mindmap_file_unsupported, 0).show();
                    return;
                }
                selectSource(new FileDocumentSource(file));
            }
        };
        final GsFileBrowserOptions.Options browserOptions = MarkorFileBrowserFactory.prepareFsViewerOpts(this, false, selectionListener);
        browserOptions.rootFolder = notebookDirectory;
        browserOptions.startFolder = notebookDirectory;
        browserOptions.compactNotebookMode = true;
        browserOptions.fullScreenMode = true;
        browserOptions.itemSidePadding = 0;
        browserOptions.homeButtonEnable = false;
        browserOptions.cancelButtonEnable = false;
        browserOptions.okButtonEnable = false;
        browserOptions.newDirButtonEnable = false;
        browserOptions.descModtimeInsteadOfParent = true;
        browserOptions.titleText = R.string.markdown_mindmap_select_file;
        browserOptions.titleTextColor = R.color.dark__primary_text;
        browserOptions.folderColor = R.color.folder;
        browserOptions.searchHint = R.string.wechat_writing_assistant_picker_search_hint;
        browserOptions.locationText = R.string.file_browser_local_repository_location;
        // Hides entries by name only; the check scoped to the notebook directory happens on
        // selection.
        browserOptions.fileOverallFilter = (context, file) -> file != null
                && MindMapFilePolicy.isSupportedMarkdownName(file.getName());

        GsFileBrowserDialog.newInstance(browserOptions).show(getSupportFragmentManager(), FILE_BROWSER_TAG);
    }

    /**
     * Resets everything tied to the previous file: document, unlock, pending reward flag, and the
     * session token that stale reward or export callbacks are compared with.
     */
    private void selectSource(@NonNull DocumentSource source) {
        _source = source;
        _document = null;
        _exportUnlocked = false;
        _rewardLoading = false;
        _sourceSessionToken++;
        _loadGeneration++;
        showPreviewLoading();
        loadSource(source);
    }

    private void loadSource(@NonNull DocumentSource source) {
        // Captured per load so the UI-thread block below can tell whether a newer load has started
        // since.
        final int generation = ++_loadGeneration;
        new Thread(() -> {
            final Document document = new Document(source);
            // A null content means the read failed; parse never returns null, so parsed is null
            // only in that case.
            final String content = document.loadContent(this);
            final MarkdownMindMapDocument parsed = content == null
                    ? null
                    : MarkdownMindMapDocument.parse(content, source.getDisplayName());
            runOnUiThread(() -> {
                // Drops results that are stale. Example: the user picks A, so the generation
                // becomes 3, then picks B, so it becomes 5; when A's thread finishes it holds 3,
                // not 5, and returns. The stable-id check covers a source that was changed or
                // cleared meanwhile.
                if (isFinishing() || generation != _loadGeneration
                        || _source == null || !_source.getStableId().equals(source.getStableId())) {
                    return;
                }
                // Clearing _source on failure means a later recreation shows the guide instead of
                // retrying the same file.
                if (parsed == null) {
                    _source = null;
                    PaperNotice.makeText(this, R.string.markdown_mindmap_load_failed, 0).show();
                    showGuide();
                    return;
                }
                _document = parsed;
                // A file that parsed but has no usable heading shows the empty state, and export
                // stays disabled through updateExportAction.
                if (parsed.hasHeadings()) {
                    showPreview();
                } else {
                    showEmpty();
                }
            });
        }, "mdviewer-mindmap-load").start();
    }

    private void showGuide() {
        _guide.setVisibility(View.VISIBLE);
        _preview.setVisibility(View.GONE);
        _bottomAction.setVisibility(View.GONE);
    }

    private void showPreviewLoading() {
        _guide.setVisibility(View.GONE);
        _preview.setVisibility(View.VISIBLE);
        _loading.setVisibility(View.VISIBLE);
        _empty.setVisibility(View.GONE);
        // INVISIBLE, unlike GONE, keeps the canvas in layout while loading.
        _mindMapView.setVisibility(View.INVISIBLE);
        _bottomAction.setVisibility(View.GONE);
        _fileName.setText(_source == null ? "" : _source.getDisplayName());
    }

    private void showPreview() {
        _guide.setVisibility(View.GONE);
        _preview.setVisibility(View.VISIBLE);
        _loading.setVisibility(View.GONE);
        _empty.setVisibility(View.GONE);
        _mindMapView.setVisibility(View.VISIBLE);
        _bottomAction.setVisibility(View.VISIBLE);
        _fileName.setText(_source == null ? "" : _source.getDisplayName());
        // The view receives document, layout and theme together; later style changes go through
        // setMindMapTheme and setMindMapLayout instead.
        _mindMapView.setDocument(_document, _layout, _theme);
        // Appends the heading count from the parsed document to the accessibility description.
        _mindMapView.setContentDescription(getString(R.string.markdown_mindmap_canvas_description)
                + "，共 " + _document.getHeadingCount() + " 个标题");
        updateStyleButton();
        updateExportAction();
    }

    private void showEmpty() {
        _guide.setVisibility(View.GONE);
        _preview.setVisibility(View.VISIBLE);
        _loading.setVisibility(View.GONE);
        _empty.setVisibility(View.VISIBLE);
        _mindMapView.setVisibility(View.INVISIBLE);
        _bottomAction.setVisibility(View.GONE);
        _fileName.setText(_source == null ? "" : _source.getDisplayName());
    }

    private void showStylePicker() {
        MindMapStyleBottomSheet.show(this, _theme, _layout, new MindMapStyleBottomSheet.Callback() {
            @Override
            public void onThemeSelected(@NonNull MindMapTheme theme) {
                // Themes are compared by id, so picking the current theme again skips the settings
                // write and the redraw.
                if (theme.getId().equals(_theme.getId())) {
                    return;
                }
                _theme = theme;
                _appSettings.setMarkdownMindMapTheme(_theme.getId());
                _mindMapView.setMindMapTheme(_theme);
                updateStyleButton();
            }

            @Override
            public void onLayoutSelected(@NonNull MindMapLayout layout) {
                // MindMapLayout is an enum, as ordinal() below shows, so identity is enough to
                // detect the current choice.
                if (layout == _layout) {
                    return;
                }
                _layout = layout;
                _appSettings.setMarkdownMindMapLayout(_layout.getId());
                _mindMapView.setMindMapLayout(_layout);
                updateStyleButton();
            }
        });
    }

    private void requestExportAccess() {
        // The picker opens even while locked; unlocking starts from inside it through
        // onUnlockRequested.
        if (_document == null || !_document.hasHeadings() || _exporting || _rewardLoading) {
            return;
        }
        showExportPicker();
    }

    private void loadRewardVideo() {
        if (_rewardLoading || _source == null || _document == null || !_document.hasHeadings()) {
            return;
        }
        // Captured so the callbacks can tell whether the user picked another file while the video
        // was loading or playing.
        final String sourceStableId = _source.getStableId();
        final long sourceSessionToken = _sourceSessionToken;
        _rewardLoading = true;
        // Called after setting _rewardLoading so the export button is disabled while the video
        // runs.
        updateExportAction();
        PaperNotice.makeText(this, R.string.reward_video_loading, 0).show();
        new RewardVideoAdController().loadAndShow(this, _appSettings, "mindmap_reward_export",
                new RewardVideoAdController.Callback() {
                    @Override
                    public void onRewarded() {
                        if (!isCurrentSourceSession(sourceStableId, sourceSessionToken) || isFinishing()) {
                            return;
                        }
                        _rewardLoading = false;
                        _exportUnlocked = true;
                        updateExportAction();
                        // Reopens the picker, now unlocked, so the user can choose a format right
                        // away.
                        showExportPicker();
                    }

                    @Override
                    public void onFailed(String message) {
                        // Posted to the UI thread before touching state. After the toast the
                        // picker reopens, still locked, so the user may try again.
                        runOnUiThread(() -> {
                            if (!isCurrentSourceSession(sourceStableId, sourceSessionToken) || isFinishing()) {
                                return;
                            }
                            _rewardLoading = false;
                            updateExportAction();
                            PaperNotice.makeText(MarkdownMindMapActivity.this,
                                    R.string.reward_video_failed, 0).show();
                            showExportPicker();
                        });
                    }
                });
    }

    /**
     * Both parts must match. Example: token 2 is captured for file A, then the user picks A again,
     * so the token becomes 3; the id still matches but 2 ≠ 3, so the old callback is ignored.
     */
    boolean isCurrentSourceSession(@NonNull String stableId, long token) {
        return _source != null && token == _sourceSessionToken && stableId.equals(_source.getStableId());
    }

    void showExportPicker() {
        if (_document == null || !_document.hasHeadings() || _exporting) {
            return;
        }
        // Passes the current unlock and loading state so the sheet can show what is available.
        MindMapExportBottomSheet.show(this, _exportUnlocked, _rewardLoading,
                new MindMapExportBottomSheet.Callback() {
                    @Override
                    public void onUnlockRequested() {
                        loadRewardVideo();
                    }

                    @Override
                    public void onFormatSelected(@NonNull MindMapExportFormat format) {
                        // Selections made while locked are ignored.
                        if (_exportUnlocked) {
                            exportAndShare(format);
                        }
                    }
                });
    }

    private void exportAndShare(@NonNull MindMapExportFormat format) {
        if (_document == null || _source == null || _exporting) {
            return;
        }
        // The target comes from MindMapOutputFilePolicy, based on the source file and the format's
        // extension; a null result stops the export with a toast before any state changes.
        final File target = MindMapOutputFilePolicy.createAvailableOutputFile(_source.asFile(), format.getExtension());
        if (target == null) {
            PaperNotice.makeText(this, R.string.markdown_mindmap_export_failed, 0).show();
            return;
        }

        Bitmap tempBitmap = null;
        // The PNG is rendered from the view here on the UI thread; only the file write moves to
        // the worker.
        if (format == MindMapExportFormat.PNG) {
            tempBitmap = _mindMapView.renderToBitmap();
        }
        final Bitmap bitmap = tempBitmap;
        if (format == MindMapExportFormat.PNG && bitmap == null) {
            PaperNotice.makeText(this, R.string.markdown_mindmap_export_failed, 0).show();
            return;
        }

        // Set only after every early exit above, so a failed render or a missing target never
        // leaves the flag stuck.
        _exporting = true;
        updateExportAction();
        // Snapshots taken so style or file changes made during the export do not change what the
        // worker writes or how completion is matched.
        final MarkdownMindMapDocument document = _document;
        final MindMapLayout layout = _layout;
        final MindMapTheme theme = _theme;
        final String sourceStableId = _source.getStableId();
        final long sourceSessionToken = _sourceSessionToken;
        // The FreeMind XML is built before the thread starts; the worker only encodes it as UTF-8
        // and writes it.
        final String freemindXml = format == MindMapExportFormat.FREEMIND_MM
                ? FreemindMindMapSerializer.toXml(document, layout, theme)
                : null;
        new Thread(() -> {
            boolean success = false;
            // Opened with append false, so an existing file at the target is overwritten.
            try (OutputStream stream = new FileOutputStream(target, false)) {
                if (format == MindMapExportFormat.FREEMIND_MM) {
                    stream.write(freemindXml.getBytes(StandardCharsets.UTF_8));
                    success = true;
                } else if (format == MindMapExportFormat.XMIND) {
                    XMindMindMapSerializer.write(stream, document, layout, theme);
                    success = true;
                } else {
                    // PNG is lossless, so the quality value has no effect; compress reports
                    // success itself instead of the flag being set unconditionally.
                    success = bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
                }
            } catch (IOException error) {
                // An IOException leaves success false, and exportCompleted then deletes the
                // partial file.
                Diagnostics.failure("export", "mindmap", "target_write", error);
            } finally {
                // Only the PNG path has a bitmap; it is recycled whether or not the write worked,
                // since nothing uses it afterwards.
                if (bitmap != null) {
                    bitmap.recycle();
                }
            }
            final boolean finalSuccess = success;
            runOnUiThread(() -> exportCompleted(target, format, finalSuccess, sourceStableId, sourceSessionToken));
        }, "mdviewer-mindmap-export").start();
    }

    private void exportCompleted(@NonNull File target, @NonNull MindMapExportFormat format,
                                 boolean success, @NonNull String sourceStableId, long sourceSessionToken) {
        // A failed file is deleted before the lifecycle checks, so no partial output is left even
        // if the screen has closed.
        if (!success) {
            //noinspection ResultOfMethodCallIgnored
            target.delete();
        }
        // Cleared before the finishing check, so the flag is reset even when nothing else runs.
        _exporting = false;
        if (isFinishing() || isDestroyed()) {
            return;
        }
        updateExportAction();
        // If another file was chosen meanwhile, the written file is kept but no toast or share
        // sheet is shown for it.
        if (!isCurrentSourceSession(sourceStableId, sourceSessionToken)) {
            return;
        }
        if (success) {
            PaperNotice.makeText(this, R.string.markdown_mindmap_export_success, 0).show();
            share(target, format);
        } else {
            PaperNotice.makeText(this, R.string.markdown_mindmap_export_failed, 0).show();
        }
    }

    private void share(@NonNull File file, @NonNull MindMapExportFormat format) {
        try {
            // getUriForFile throws if the file is outside the provider's configured paths; the
            // catch below turns that into a toast.
            final Uri uri = FileProvider.getUriForFile(this, getPackageName() + ".provider", file);
            final Intent intent = new Intent(Intent.ACTION_SEND)
                    .setType(format.getMimeType())
                    .putExtra(Intent.EXTRA_STREAM, uri)
                    .putExtra(Intent.EXTRA_TITLE, file.getName());
            // The ClipData and the read flag together let the receiving app open the content URI.
            intent.setClipData(ClipData.newRawUri(file.getName(), uri));
            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
            startActivity(Intent.createChooser(intent, getString(R.string.share)));
        } catch (Exception error) {
            Diagnostics.failure("export", "mindmap", "share", error);
            PaperNotice.makeText(this, R.string.markdown_mindmap_share_failed, 0).show();
        }
    }

    private void updateStyleButton() {
        if (_styleButton == null) {
            return;
        }
        // The label stays fixed; the current theme and layout appear only in the content
        // description.
        _styleButton.setText(R.string.markdown_mindmap_style);
        final String themeTitle = getString(MindMapStyleBottomSheet.themeTitleResId(_theme.getId()));
        // Indexed by ordinal, so layoutTitles must follow the enum's declaration order. For
        // example, ordinal 1 gives the "right" title, and a new layout without a title here would
        // overflow the array.
        final String layoutTitle = String.valueOf(layoutTitles()[_layout.ordinal()]);
        _styleButton.setContentDescription(getString(R.string.markdown_mindmap_style_current, themeTitle, layoutTitle));
    }

    /**
     * Enabled only when no export or reward load is running and the document has at least one
     * heading.
     */
    void updateExportAction() {
        if (_exportButton != null) {
            _exportButton.setEnabled(!_exporting && !_rewardLoading
                    && _document != null && _document.hasHeadings());
        }
    }

    private CharSequence[] layoutTitles() {
        return new CharSequence[]{
                getString(R.string.markdown_mindmap_layout_bilateral),
                getString(R.string.markdown_mindmap_layout_right),
                getString(R.string.markdown_mindmap_layout_down)
        };
    }
}
