/*
 * Shows one saved version of a file from the app's local git history, with a WebView preview, a
 * colored unified diff against the current file, and a restore action. Callers start it with
 * launchForResult, whose extras onCreate reads into fields before wiring the buttons and starting
 * loadPreview. All git work runs on one background executor and posts results back through
 * runOnUiThread. The WebView client sends every resource request through historicalResource, so
 * relative references resolve inside the historical commit under a synthetic https host. A
 * successful restore returns RESULT_OK to the caller.
 */
package net.daldania.markor.activity;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Color;
import android.net.Uri;
import android.os.Bundle;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.BackgroundColorSpan;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLConnection;
import java.text.DateFormat;
import java.util.Date;
import java.util.concurrent.ExecutorService;

import net.daldania.markor.R;
import net.daldania.markor.diagnostics.DiagnosticExecutor;
import net.daldania.markor.format.FormatRegistry;
import net.daldania.markor.format.markdown.MarkdownFontDownloadManager;
import net.daldania.markor.format.markdown.MermaidReaderLink;
import net.daldania.markor.frontend.PaperNotice;
import net.daldania.markor.frontend.ToolbarTitleAlignment;
import net.daldania.markor.git.FileVersionContent;
import net.daldania.markor.git.FileVersionEntry;
import net.daldania.markor.git.GitSyncResult;
import net.daldania.markor.git.HistoryResourcePolicy;
import net.daldania.markor.git.LocalVersionManager;

public class FileVersionDetailActivity extends MarkorBaseActivity {
    /**
     * Single-thread executor shared by preview loading, diffing and restoring, so these jobs run
     * one at a time in the order they were submitted; onDestroy shuts it down.
     */
    private ExecutorService _executor;
    private String _targetPath;
    private String _commitId;
    private String _sourceCommitId;
    private String _sourcePath;
    /**
     * Raw text of the shown version, set only after a text version renders; openExternal reads it
     * to find Mermaid sources and sees null until then.
     */
    private String _historicalMarkup;
    private WebView _preview;
    private View _diffContainer;
    private TextView _diff;
    private View _progress;

    /**
     * The extra keys written here must match the ones onCreate reads back; sourceCommitId and
     * relativePath select the version, and targetPath is the current file used for diff and
     * restore.
     */
    static void launchForResult(Activity activity, int requestCode, String targetPath, FileVersionEntry version) {
        activity.startActivityForResult(new Intent(activity, FileVersionDetailActivity.class)
                .putExtra("target_path", targetPath).putExtra("commit", version.commitId)
                .putExtra("source_commit", version.sourceCommitId)
                .putExtra("source_path", version.relativePath).putExtra("summary", version.summary)
                .putExtra("when", version.when), requestCode);
    }

    @Override
    protected void onCreate(@Nullable Bundle b) {
        super.onCreate(b);
        setContentView(R.layout.activity_file_version_detail);
        _executor = DiagnosticExecutor.single("git", "local_history");
        _targetPath = getIntent().getStringExtra("target_path");
        _commitId = getIntent().getStringExtra("commit");
        _sourceCommitId = getIntent().getStringExtra("source_commit");
        _sourcePath = getIntent().getStringExtra("source_path");
        Toolbar toolbar = findViewById(R.id.file_version_detail__toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
            // _targetPath must be present, because new File(null) throws a NullPointerException.
            actionBar.setTitle(new File(_targetPath).getName());
        }
        ToolbarTitleAlignment.apply(toolbar);
        toolbar.setNavigationOnClickListener(v -> finish());
        TextView meta = findViewById(R.id.file_version_detail__meta);
        String summary = getIntent().getStringExtra("summary");
        // A missing timestamp falls back to 0, which is formatted as the epoch date.
        long when = getIntent().getLongExtra("when", 0);
        // Shortens the commit id for display: "a1b2c3d4e5f6" becomes "a1b2c3d4", shorter ids stay
        // whole, and null shows as empty.
        String hash = _commitId == null ? "" : _commitId.substring(0, Math.min(8, _commitId.length()));
        meta.setText(getString(R.string.file_version_detail_meta, _sourcePath,
                DateFormat.getDateTimeInstance().format(new Date(when)), hash,
                summary == null ? "" : getString(R.string.file_version_summary_suffix, summary)));
        _preview = findViewById(R.id.file_version_detail__preview);
        _diffContainer = findViewById(R.id.file_version_detail__diff_container);
        _diff = findViewById(R.id.file_version_detail__diff);
        _progress = findViewById(R.id.file_version_detail__progress);
        // The client must be installed before loadPreview so that the first page load is already
        // intercepted.
        setupWebView();
        findViewById(R.id.file_version_detail__preview_button).setOnClickListener(v -> showPreview());
        findViewById(R.id.file_version_detail__compare_button).setOnClickListener(v -> showDiff());
        findViewById(R.id.file_version_detail__restore).setOnClickListener(v -> confirmRestore());
        loadPreview();
    }

    @Override
    protected void onDestroy() {
        if (_executor != null) {
            // shutdownNow drops queued jobs and interrupts a running one, so no git work outlives
            // the screen.
            _executor.shutdownNow();
        }
        if (_preview != null) {
            _preview.destroy();
        }
        super.onDestroy();
    }

    private void setupWebView() {
        WebSettings s = _preview.getSettings();
        // JavaScript serves the bundled Mermaid reader scripts; file-URL pages get neither file
        // nor universal cross-origin access.
        s.setJavaScriptEnabled(true);
        s.setDomStorageEnabled(false);
        s.setAllowContentAccess(false);
        s.setAllowFileAccess(true);
        s.setAllowFileAccessFromFileURLs(false);
        s.setAllowUniversalAccessFromFileURLs(false);
        s.setBuiltInZoomControls(true);
        s.setDisplayZoomControls(false);
        _preview.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning true keeps the WebView from navigating, and openExternal decides what
                // happens instead.
                return openExternal(url);
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                return request != null && request.getUrl() != null && openExternal(request.getUrl().toString());
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                // A null result lets the WebView load the URL itself; any other result replaces
                // the network or file load.
                return historicalResource(url);
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                return request == null || request.getUrl() == null ? null : historicalResource(request.getUrl().toString());
            }
        });
    }

    private void loadPreview() {
        // The spinner stays until renderPreview or renderMessage hides it on the UI thread.
        _progress.setVisibility(View.VISIBLE);
        _executor.execute(() -> {
            try {
                FileVersionContent version = new LocalVersionManager(this)
                        .readVersion(_sourceCommitId, _sourcePath);
                runOnUiThread(() -> renderPreview(version));
            } catch (Exception ex) {
                runOnUiThread(() -> {
                    // Exceptions without a message fall back to the generic load-failed text.
                    renderMessage(ex.getMessage() == null ? getString(R.string.file_version_load_failed) : ex.getMessage());
                });
            }
        });
    }

    private void renderPreview(FileVersionContent version) {
        _progress.setVisibility(View.GONE);
        // Binary is checked before too-large; either case shows only a message and leaves
        // _historicalMarkup unchanged.
        if (version.binary) {
            renderMessage(getString(R.string.file_version_binary));
            return;
        }
        if (version.tooLarge) {
            renderMessage(getString(R.string.file_version_too_large));
            return;
        }
        String markup = version.asUtf8();
        _historicalMarkup = markup;
        // Markdown goes through the app's converter with a File under the notebook directory as
        // context; any other text is HTML-escaped inside a wrapping pre block.
        String html = isMarkdown(_sourcePath)
                ? FormatRegistry.CONVERTER_MARKDOWN.convertMarkup(markup, this, true, false,
                        new File(_appSettings.getNotebookDirectory(), _sourcePath))
                : "<html><meta name='viewport' content='width=device-width'><body><pre style='white-space:pre-wrap'>"
                        + escapeHtml(markup) + "</pre></body></html>";
        // The base URL makes relative links resolve to mdviewer-history.local/<commit>/<folder>/,
        // which historicalResource intercepts; the reader prefix passed here must match the one it
        // serves assets for.
        _preview.loadDataWithBaseURL(historyBaseUrl(_sourceCommitId, _sourcePath),
                MermaidReaderLink.enableCards(html, getResources().getConfiguration().locale.getLanguage(),
                        "https://mdviewer-history.local/_reader/"), "text/html", "UTF-8", null);
    }

    private void showPreview() {
        // Toggles visibility only; the preview is not reloaded.
        _preview.setVisibility(View.VISIBLE);
        _diffContainer.setVisibility(View.GONE);
    }

    private void showDiff() {
        _preview.setVisibility(View.GONE);
        _diffContainer.setVisibility(View.VISIBLE);
        _progress.setVisibility(View.VISIBLE);
        // The diff is recomputed on every press of the compare button; on failure the error text
        // is shown in the diff view instead.
        _executor.execute(() -> {
            try {
                String diff = new LocalVersionManager(this)
                        .buildUnifiedDiff(_sourceCommitId, _sourcePath, _targetPath);
                runOnUiThread(() -> {
                    _diff.setText(colorDiff(diff));
                    _progress.setVisibility(View.GONE);
                });
            } catch (Exception ex) {
                runOnUiThread(() -> {
                    _diff.setText(ex.getMessage() == null ?
                            getString(R.string.file_version_load_failed) : ex.getMessage());
                    _progress.setVisibility(View.GONE);
                });
            }
        });
    }

    private void confirmRestore() {
        new AlertDialog.Builder(this, R.style.Theme_AppCompat_DayNight_Dialog_Rounded)
                .setTitle(R.string.file_version_restore_title)
                .setMessage(R.string.file_version_restore_message)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.file_version_restore, (d, w) -> restore())
                .show();
    }

    private void restore() {
        _progress.setVisibility(View.VISIBLE);
        _executor.execute(() -> {
            // restoreFile reports its outcome through GitSyncResult, whose message is shown
            // whatever the result.
            GitSyncResult result = new LocalVersionManager(this)
                    .restoreFile(_sourceCommitId, _sourcePath, _targetPath);
            runOnUiThread(() -> {
                _progress.setVisibility(View.GONE);
                PaperNotice.makeText(this, result.message, Toast.LENGTH_SHORT).show();
                if (result.isSuccess()) {
                    // Only a successful restore finishes the screen with RESULT_OK; on failure the
                    // user stays here.
                    setResult(RESULT_OK);
                    finish();
                }
            });
        });
    }

    private boolean isHistoricalFontRequest(String url) {
        String family = _appSettings.getFontFamily();
        if (family.startsWith("/") && Uri.fromFile(new File(family)).toString().equals(url)) return true;
        String fontId = _appSettings.getActiveReaderDisplaySettings().getFontId();
        return MarkdownFontDownloadManager.isDownloaded(this, fontId) &&
                Uri.fromFile(MarkdownFontDownloadManager.getDownloadedFontFile(this, fontId)).toString().equals(url);
    }

    /**
     * Checks run in this order: reader assets from the bundle, then app assets and fonts loaded
     * directly, then external URLs left alone, and finally files read from the historical commit.
     */
    private WebResourceResponse historicalResource(String url) {
        // Reader helper scripts and styles are served from the bundled assets
        if (url != null && url.startsWith("https://mdviewer-history.local/_reader/")) {
            // Strips the reader prefix, so ".../_reader/mermaid-card/cards.css" gives
            // "mermaid-card/cards.css"; only the names in the switch are served and every other
            // path gets an empty response.
            String assetPath = Uri.parse(url).getEncodedPath().substring("/_reader/".length());
            String type;
            switch (assetPath) {
                case "mermaid/mermaid.min.js":
                case "mermaid-card/renderer.js":
                case "mermaid-card/cards.js":
                case "diagnostics/browser-capture.js":
                    type = "application/javascript";
                    break;
                case "mermaid-card/cards.css":
                    type = "text/css";
                    break;
                case "mermaid-to-image.html":
                    type = "text/html";
                    break;
                default:
                    type = null;
                    break;
            }
            if (type == null) {
                return emptyResponse();
            }
            try {
                return new WebResourceResponse(type, "UTF-8", getAssets().open(assetPath));
            } catch (IOException ex) {
                return emptyResponse();
            }
        }
        // Returning null lets the WebView load bundled assets and the matched font files on its
        // own.
        if (url != null && (url.startsWith("file:///android_asset/") || isHistoricalFontRequest(url))) {
            return null;
        }
        if (HistoryResourcePolicy.external(url)) {
            return null;
        }
        // Other resources are read from the historical commit
        String path = HistoryResourcePolicy.path(url, _sourceCommitId);
        // An empty path means the URL maps to nothing in the commit, so an empty body is returned
        // instead of letting the WebView fetch the synthetic host.
        if (path.isEmpty()) {
            return emptyResponse();
        }
        try {
            InputStream stream = new LocalVersionManager(this)
                    .openVersionStream(_sourceCommitId, path);
            // The MIME type is guessed from the extension and falls back to
            // application/octet-stream; the charset is left null because the content may be
            // binary.
            String mime = URLConnection.guessContentTypeFromName(path);
            return new WebResourceResponse(mime == null ? "application/octet-stream" : mime, null, stream);
        } catch (Exception ex) {
            // Any read failure, such as a file absent from that commit, becomes an empty response.
            return emptyResponse();
        }
    }

    /**
     * True means the URL was consumed: Mermaid card links open the diagram viewer, http and https
     * open the external browser, and any other scheme is swallowed; false lets the WebView
     * navigate within the history host or app assets.
     */
    private boolean openExternal(String url) {
        if (url == null) {
            return false;
        }
        Uri uri = Uri.parse(url);
        if ("mdviewer-mermaid".equalsIgnoreCase(uri.getScheme())) {
            String source = MermaidReaderLink.sourceForUrl(_historicalMarkup, url);
            // Nothing opens when the markup is not loaded yet or no source matches the link.
            if (source != null && !source.isEmpty()) {
                MermaidToImageActivity.launchPreview(this, source);
            }
            return true;
        }
        if ("mdviewer-history.local".equalsIgnoreCase(uri.getHost()) ||
                url.startsWith("file:///android_asset/")) {
            return false;
        }
        String scheme = uri.getScheme();
        if ("http".equalsIgnoreCase(scheme) || "https".equalsIgnoreCase(scheme)) {
            _cu.openWebpageInExternalBrowser(this, url);
        }
        return true;
    }

    private void renderMessage(String message) {
        _progress.setVisibility(View.GONE);
        // A null base URL keeps the message page outside the history host, and the text is escaped
        // so error messages cannot inject markup.
        _preview.loadDataWithBaseURL(null,
                "<html><meta name='viewport' content='width=device-width'><body style='padding:16px'>" +
                        escapeHtml(message == null ? "" : message) + "</body></html>",
                "text/html", "UTF-8", null);
    }

    private static SpannableString colorDiff(String diff) {
        // With a null diff the string is empty and the loop never runs, so diff is never
        // dereferenced.
        SpannableString out = new SpannableString(diff == null ? "" : diff);
        int start = 0;
        int line = 0;
        while (start < out.length()) {
            int end = diff.indexOf('\n', start);
            if (end < 0) {
                end = out.length();
            }
            // The first two lines are the diff header and stay uncolored
            if (line >= 2 && end > start && diff.charAt(start) == '+') {
                out.setSpan(new ForegroundColorSpan(Color.rgb(30, 105, 45)), start, end,
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                out.setSpan(new BackgroundColorSpan(Color.rgb(232, 247, 234)), start, end,
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            } else if (line >= 2 && end > start && diff.charAt(start) == '-') {
                out.setSpan(new ForegroundColorSpan(Color.rgb(150, 35, 35)), start, end,
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                out.setSpan(new BackgroundColorSpan(Color.rgb(253, 235, 235)), start, end,
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
            }
            // Moving past the newline ends the loop once end equals the length.
            start = end + 1;
            line++;
        }
        return out;
    }

    private static boolean isMarkdown(String path) {
        return path != null && CollectionResourceScanner.isMarkdownDocument(path);
    }

    private static String historyBaseUrl(String commit, String path) {
        int slash = path == null ? -1 : path.lastIndexOf('/');
        // For "my notes/a.md" the folder is "my notes/", encoded as "my%20notes/" with its slashes
        // kept; a path without a slash uses the commit root.
        String folder = slash < 0 ? "" : path.substring(0, slash + 1);
        return "https://mdviewer-history.local/" + Uri.encode(commit) + "/" + Uri.encode(folder, "/");
    }

    private static WebResourceResponse emptyResponse() {
        // An empty text body blocks the request without an error page.
        return new WebResourceResponse("text/plain", "UTF-8", new ByteArrayInputStream(new byte[0]));
    }

    private static String escapeHtml(String s) {
        if (s == null) {
            return "";
        }
        // The ampersand is replaced first so that the entities added afterwards are not escaped a
        // second time.
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&#39;");
    }
}
