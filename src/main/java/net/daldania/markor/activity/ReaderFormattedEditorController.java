/*
 * Connects a WebView-hosted rich-text editor page to a markdown draft session. initialize() locks
 * down the WebView, serves bundled assets and document images through interceptResource(), and
 * loads the editor page. Commands to the page and snapshots from it run only after the page posts
 * "ready". Edits come back as change, delete and insert messages keyed by block id. The controller
 * maps each id to a source range in _ranges, writes the converted markdown into the session
 * against a revision, and then either acknowledges the page or re-parses and resends the whole
 * model. Undo and redo first flush the page's pending edit so the session holds it before history
 * moves.
 */
package net.daldania.markor.activity;

import android.content.Context;
import android.net.Uri;
import android.view.ViewGroup;
import android.webkit.RenderProcessGoneDetail;
import android.webkit.WebResourceRequest;
import android.webkit.WebResourceResponse;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import androidx.annotation.Nullable;
import androidx.webkit.JavaScriptReplyProxy;
import androidx.webkit.WebMessageCompat;
import androidx.webkit.WebViewAssetLoader;
import androidx.webkit.WebViewCompat;
import androidx.webkit.WebViewFeature;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.daldania.markor.R;
import net.daldania.markor.diagnostics.DiagnosticWebChromeClient;
import net.daldania.markor.diagnostics.Diagnostics;
import net.daldania.markor.format.markdown.HtmlToMarkdownConverter;
import net.daldania.markor.frontend.PaperNotice;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Owns the WebView until destroy() or renderer loss; after either, _webView is null, so every path
 * that touches it first checks _lifecycle.
 */
final class ReaderFormattedEditorController {
    /**
     * Host-side hooks; getDocumentRoot and getDocumentFile are read on each image request to
     * resolve relative image URLs.
     */
    interface Callback {
        void onDraftChanged();

        void onHistoryStateChanged(boolean canUndo, boolean canRedo);

        void onEditLinkRequested(LinkRequest request);

        void onOpenSourceRequested(int start, int end);

        void onEditorUnavailable();

        void onRenderProcessGone();

        File getDocumentRoot();

        File getDocumentFile();

        /**
         * Receives the session revision right after a block deletion that was not a backspace
         * merge.
         */
        void onBlockDeleted(int deleteRevision);

        void onSelectionStateChanged(@Nullable SelectionState selectionState);
    }

    private final Context _context;
    private final ReaderDraftSession _session;
    private final Callback _callback;
    private WebView _webView;
    private ReaderFormattedDocument _document;
    /**
     * Block id to current source range, in document order from rebuildModel; handleChange shifts
     * entries in place so offsets stay valid between full re-parses.
     */
    private final Map<String, Range> _ranges = new LinkedHashMap<>();
    private final ReaderRendererLifecycle _lifecycle = new ReaderRendererLifecycle();
    /**
     * Caret restore target, consumed and cleared by the next successful sendModel.
     */
    private int _restoreChildIndex;
    private int _restoreCaretOffset;
    /**
     * Last caret reported by the page; showDocumentRestoringSelection uses it to put the caret
     * back after a resend.
     */
    private String _lastActiveId;
    private int _lastChildIndex;
    private int _lastCaretOffset;
    /**
     * Scroll target for the next model load; sendModel uses it only when no restore id is set, and
     * uses the ratio only when neither is set.
     */
    private String _pendingScrollId;
    private Float _pendingScrollRatio;
    private String _themeAssetPath;
    /**
     * Focus is deferred until the page is ready; focusIfReady consumes both fields.
     */
    private boolean _focusRequested;
    private Runnable _pendingFocusCallback;
    private String _restoreId;
    /**
     * Source start of the caret block, captured by capturePosition when a flush finds no pending
     * edit; -1 means none, and it takes precedence in getActiveSourceStart.
     */
    private int _capturedPositionSourceStart = -1;

    ReaderFormattedEditorController(Context context, WebView webView, ReaderDraftSession session, Callback callback) {
        _context = context;
        _webView = webView;
        _session = session;
        _callback = callback;
    }

    static boolean isSupported() {
        return WebViewFeature.isFeatureSupported(WebViewFeature.WEB_MESSAGE_LISTENER);
    }

    /**
     * Returns false when already destroyed or when web message listeners are unavailable;
     * otherwise the page loads asynchronously and the model is sent once it posts "ready".
     */
    boolean initialize() {
        if (_lifecycle.isDestroyed() || !isSupported()) return false;
        // JavaScript is required by the editor page, while file, content and cross-origin file
        // access stay off, so content reaches the page only through the asset loader and the image
        // interception below.
        WebSettings settings = _webView.getSettings();
        settings.setJavaScriptEnabled(true);
        settings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        settings.setDomStorageEnabled(false);
        settings.setAllowFileAccess(false);
        settings.setAllowContentAccess(false);
        settings.setAllowFileAccessFromFileURLs(false);
        settings.setAllowUniversalAccessFromFileURLs(false);
        settings.setSupportZoom(false);
        // Maps /assets/ on the appassets.androidplatform.net host to the app's bundled assets.
        WebViewAssetLoader loader = new WebViewAssetLoader.Builder()
            .addPathHandler("/assets/", new WebViewAssetLoader.AssetsPathHandler(_context))
            .build();
        _webView.setWebChromeClient(new DiagnosticWebChromeClient());
        _webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean onRenderProcessGone(WebView view, RenderProcessGoneDetail detail) {
                Diagnostics.signal("editor", "render", "process_exit", "RENDERER_PROCESS_EXIT");
                if (_lifecycle.destroy()) {
                    _focusRequested = false;
                    _pendingFocusCallback = null;
                    _webView = null;
                    if (view.getParent() instanceof ViewGroup) ((ViewGroup) view.getParent()).removeView(view);
                    view.destroy();
                    _callback.onRenderProcessGone();
                }
                return true;
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, WebResourceRequest request) {
                // Both overloads route to interceptResource; a missing URL falls through to normal
                // loading.
                if (request == null || request.getUrl() == null) return null;
                return interceptResource(loader, request.getUrl());
            }

            @Override
            public WebResourceResponse shouldInterceptRequest(WebView view, String url) {
                if (url == null) return null;
                return interceptResource(loader, Uri.parse(url));
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, WebResourceRequest request) {
                return request == null || request.getUrl() == null
                    || !"https://appassets.androidplatform.net/assets/reader-editor/editor.html".equals(request.getUrl().toString());
            }

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                return !"https://appassets.androidplatform.net/assets/reader-editor/editor.html".equals(url);
            }
        });
        // Messages are accepted only from the asset origin, and onMessage checks origin and main
        // frame again; replyProxy is unused because replies go through evaluateJavascript.
        WebViewCompat.addWebMessageListener(_webView, "mdviewerEditorBridge",
            Collections.singleton("https://appassets.androidplatform.net"),
            (view, message, sourceOrigin, isMainFrame, replyProxy) -> onMessage(message, sourceOrigin, isMainFrame));
        _webView.loadUrl("https://appassets.androidplatform.net/assets/reader-editor/editor.html");
        return true;
    }

    /**
     * URLs claimed by ReaderFormattedImageResources are answered from the resolved file; all
     * others go to the asset loader, which returns null when no handler matches. An unresolved
     * image, or a file that fails to open (FileNotFoundException is an IOException), gets an empty
     * 404 rather than a network fetch.
     */
    private WebResourceResponse interceptResource(WebViewAssetLoader loader, Uri uri) {
        String url = uri.toString();
        if (!ReaderFormattedImageResources.owns(url)) return loader.shouldInterceptRequest(uri);
        File file = ReaderFormattedImageResources.resolve(_callback.getDocumentRoot(), _callback.getDocumentFile(), url);
        if (file != null) {
            try {
                return new WebResourceResponse(ReaderFormattedImageResources.mimeType(file), null, new FileInputStream(file));
            } catch (IOException ignored) {
            }
        }
        return new WebResourceResponse("text/plain", "UTF-8", 404, "Not Found",
            Collections.<String, String>emptyMap(), new ByteArrayInputStream(new byte[0]));
    }

    /**
     * If the page is not ready yet, the rebuilt model waits; the "ready" handler sends _document.
     */
    void showDocument() {
        rebuildModel();
        if (_lifecycle.isReady()) sendModel();
    }

    /**
     * An editable block at the offset gets the caret at its start; a read-only one is only
     * scrolled to. findBlockAt picks the containing block, else the next one, else the last.
     */
    void showDocumentAtSourceOffset(int sourceOffset) {
        rebuildModel();
        _pendingScrollId = null;
        _capturedPositionSourceStart = -1;
        ReaderFormattedDocument.Block block = findBlockAt(sourceOffset);
        if (block != null && block.editable) {
            setRestore(block.id, 0, 0);
            _lastActiveId = block.id;
        } else if (block != null) {
            _restoreId = null;
            _pendingScrollId = block.id;
        }
        if (_lifecycle.isReady()) sendModel();
    }

    /**
     * Scrolls to a block only when its start equals the source offset exactly; otherwise it falls
     * back to the location's progress ratio, or 0 for a null location.
     */
    void showDocumentAtReadingLocation(ReaderLocation location) {
        rebuildModel();
        _restoreId = null;
        _lastActiveId = null;
        _pendingScrollId = null;
        _capturedPositionSourceStart = -1;
        int sourceOffset = ReaderEditScrollState.findSourceOffset(_session.getText(), location);
        for (ReaderFormattedDocument.Block block : _document.getBlocks()) {
            if (block.start == sourceOffset) { _pendingScrollId = block.id; break; }
        }
        _pendingScrollRatio = _pendingScrollId == null ? (location == null ? 0 : location.progress) : null;
        if (_lifecycle.isReady()) sendModel();
    }

    /**
     * A second call before the page is ready replaces the earlier callback; the callback runs
     * after the page's focus script returns.
     */
    void focus(@Nullable Runnable afterReady) {
        _focusRequested = true;
        _pendingFocusCallback = afterReady;
        focusIfReady();
    }

    int getActiveSourceStart() {
        if (_capturedPositionSourceStart >= 0) return _capturedPositionSourceStart;
        Range range = _ranges.get(_lastActiveId);
        return range == null ? -1 : range.start;
    }

    /**
     * When not replacing, a non-empty label and an href accepted by isSafeHref are required; the
     * return value reflects only this check, and nothing is sent if the page is not ready.
     */
    boolean applyLink(@Nullable String label, @Nullable String href, boolean replace) {
        String safeLabel = label == null ? "" : label.trim();
        String safeHref = href == null ? "" : href.trim();
        if (!replace && (safeLabel.isEmpty() || !HtmlToMarkdownConverter.isSafeHref(safeHref))) return false;
        // JSONObject.quote yields a quoted, escaped string literal that is also valid JavaScript.
        if (_lifecycle.isReady()) _webView.evaluateJavascript("window.MDViewerEditor.applyLink("
            + JSONObject.quote(safeLabel) + "," + JSONObject.quote(safeHref) + "," + replace + ");", null);
        return true;
    }

    void setThemeAssetPath(@Nullable String themeAssetPath) {
        // Only paths under markdown-themes/ with no ".." segment are kept; anything else becomes
        // null, which applyTheme sends as an empty string.
        _themeAssetPath = themeAssetPath == null || !themeAssetPath.startsWith("markdown-themes/") || themeAssetPath.contains("..") ? null : themeAssetPath;
        applyTheme();
    }

    void command(String command) {
        if (_lifecycle.isReady() && command != null) _webView.evaluateJavascript("window.MDViewerEditor.command(" + JSONObject.quote(command) + ");", null);
    }

    /**
     * Flushing first commits the page's unsent edit to the session, so undo removes that edit
     * instead of an older one.
     */
    void undo() {
        if (_lifecycle.isDestroyed()) return;
        flush(this::undoCommitted);
    }

    private void undoCommitted() {
        if (_session.undo()) { showDocumentRestoringSelection(); _callback.onDraftChanged(); notifyHistoryState(); }
    }

    void redo() {
        if (_lifecycle.isDestroyed()) return;
        flush(this::redoCommitted);
    }

    private void redoCommitted() {
        if (_session.redo()) { showDocumentRestoringSelection(); _callback.onDraftChanged(); notifyHistoryState(); }
    }

    /**
     * The check and undo run after the flush, so any edit committed by the flush is already
     * counted in the session revision.
     */
    void undoIfRevision(int revision) {
        if (_lifecycle.isDestroyed()) return;
        flush(() -> undoCommittedIfRevision(revision));
    }

    private void undoCommittedIfRevision(int revision) {
        if (_session.undoIfRevision(revision)) { showDocumentRestoringSelection(); _callback.onDraftChanged(); notifyHistoryState(); }
    }

    /**
     * Without a ready page the callback runs at once. Otherwise the page is asked for a snapshot:
     * a pending edit is applied through handleChange, a null or empty snapshot leads to
     * capturePosition, and during IME composition a notice is shown and afterFlush is never run,
     * so the undo or redo is dropped.
     */
    void flush(@Nullable Runnable afterFlush) {
        if (!_lifecycle.isReady()) {
            if (afterFlush != null) afterFlush.run();
            return;
        }
        // Cleared so that a stale captured position is not returned if this flush commits an edit.
        _capturedPositionSourceStart = -1;
        _webView.evaluateJavascript("window.MDViewerEditor.snapshot();", result -> {
            if (_lifecycle.isDestroyed()) return;
            try {
                // evaluateJavascript returns the result JSON-encoded, so a string comes back
                // quoted; wrapping it as "[...]" and reading element 0 decodes it, e.g. "\"{}\""
                // becomes {}.
                String json = result == null || "null".equals(result) ? null : new JSONArray("[" + result + "]").optString(0, null);
                if (json != null && !json.isEmpty()) {
                    JSONObject snapshot = new JSONObject(json);
                    if (snapshot.optBoolean("composing")) {
                        PaperNotice.makeText(_context, R.string.reader_finish_composing, Toast.LENGTH_SHORT).show();
                        return;
                    }
                    handleChange(snapshot);
                    if (afterFlush != null) afterFlush.run();
                    return;
                }
            } catch (JSONException ignored) {
            }
            // Reached when the snapshot is null, empty or malformed.
            capturePosition(afterFlush);
        });
    }

    /**
     * Records where the caret sits so getActiveSourceStart still answers after a flush that
     * changed nothing; afterFlush runs whether or not a position was found.
     */
    private void capturePosition(@Nullable Runnable afterFlush) {
        _webView.evaluateJavascript("JSON.stringify(window.MDViewerEditor.position());", result -> {
            if (_lifecycle.isDestroyed()) return;
            try {
                String json = result == null || "null".equals(result) ? null : new JSONArray("[" + result + "]").optString(0, null);
                // JSON.stringify(null) yields the string "null", hence the extra check after
                // decoding.
                if (json != null && !json.isEmpty() && !"null".equals(json)) {
                    JSONObject position = new JSONObject(json);
                    Range range = _ranges.get(position.optString("id"));
                    if (range != null) _capturedPositionSourceStart = range.start;
                }
            } catch (JSONException ignored) {
            }
            if (afterFlush != null) afterFlush.run();
        });
    }

    void destroy() {
        if (!_lifecycle.destroy()) return;
        _focusRequested = false;
        _pendingFocusCallback = null;
        WebView view = _webView;
        _webView = null;
        view.stopLoading();
        view.destroy();
    }

    /**
     * Messages are ignored after destroy, from subframes, from any other origin, or without string
     * data; malformed JSON is dropped silently.
     */
    private void onMessage(WebMessageCompat message, Uri sourceOrigin, boolean isMainFrame) {
        if (_lifecycle.isDestroyed() || !isMainFrame || !"https://appassets.androidplatform.net".equals(sourceOrigin.toString()) || message.getData() == null) return;
        try {
            JSONObject json = new JSONObject(message.getData());
            String type = json.optString("type");
            // Ready must be marked first, because applyTheme, sendModel and focusIfReady each do
            // nothing until it is.
            if ("ready".equals(type)) { _lifecycle.markReady(); applyTheme(); if (_document != null) sendModel(); focusIfReady(); return; }
            else if ("change".equals(type)) handleChange(json);
            else if ("delete".equals(type)) handleDelete(json);
            else if ("source".equals(type)) {
                Range range = _ranges.get(json.optString("id"));
                if (range != null) _callback.onOpenSourceRequested(range.start, range.end);
            } else if ("unavailable".equals(type)) _callback.onEditorUnavailable();
            else if ("selectionState".equals(type)) handleSelectionState(json);
            else if ("editLink".equals(type)) _callback.onEditLinkRequested(new LinkRequest(json.optString("text"), json.optString("href")));
        } catch (JSONException ignored) {
        }
    }

    /**
     * An unknown id goes to the insert path, and a read-only or missing block triggers a resend.
     * HTML longer than 2097152 characters makes the editor unavailable. Otherwise the converted
     * markdown replaces the block's range at the page's revision; on rejection the page is only
     * acknowledged if its revision still matches the session, and otherwise gets the whole model
     * again.
     */
    private void handleChange(JSONObject json) {
        String id = json.optString("id");
        Range range = _ranges.get(id);
        if (range == null) { handleInsert(json, id); return; }
        ReaderFormattedDocument.Block block = _document == null ? null : _document.find(id);
        if (block == null || !block.editable) { showDocumentRestoringSelection(); return; }
        int revision = json.optInt("revision", -1);
        String html = json.optString("html", "");
        if (html.length() > 2097152) { _callback.onEditorUnavailable(); return; }
        String replacement = ReaderFormattedDocument.convertEditorHtml(html);
        ReaderFormattedBlockInsertion.Prepared prepared =
            ReaderFormattedBlockInsertion.prepare(_session.getText(), range.start, replacement);
        replacement = prepared.markdown;
        int oldEnd = range.end;
        if (!_session.replaceRange(range.start, oldEnd, replacement, revision)) {
            if (revision == _session.getRevision()) acknowledgeRevision(id, html); else showDocumentRestoringSelection();
            return;
        }
        // Blocks starting at or after the old end move by the size change: replacing 10..20 with
        // 15 characters gives delta 5, so a block at 25..30 becomes 30..35.
        int delta = replacement.length() - (oldEnd - range.start);
        range.end = range.start + replacement.length();
        // Remembers the page revision that emptied this block, so a backspace merge arriving right
        // after is accepted in handleDelete.
        range.clearedFromRevision = replacement.isEmpty() ? revision : -1;
        for (Map.Entry<String, Range> entry : _ranges.entrySet())
            if (!entry.getKey().equals(id) && entry.getValue().start >= oldEnd) { entry.getValue().start += delta; entry.getValue().end += delta; }
        _lastActiveId = id;
        _lastChildIndex = json.optInt("childIndex", 0);
        _lastCaretOffset = json.optInt("caretOffset", 0);
        // A structural change re-parses and puts the caret in the block at the old index plus
        // childIndex, clamped to the list: old index 3 and childIndex 2 give 5 with ten blocks,
        // but 3 with four.
        if (!replacement.isEmpty() && json.optBoolean("structureChanged")) {
            int oldIndex = blockIndex(id);
            rebuildModel();
            int nextIndex = Math.max(0, Math.min(_document.getBlocks().size() - 1, oldIndex + Math.max(0, _lastChildIndex)));
            ReaderFormattedDocument.Block next = _document.getBlocks().get(nextIndex);
            if (next.editable) setRestore(next.id, 0, _lastCaretOffset);
            sendModel();
        } else {
            acknowledgeRevision(id, html);
        }
        _callback.onDraftChanged();
        notifyHistoryState();
    }

    /**
     * Only ids shaped like new-N-N are inserted, either before the block named by beforeId or at
     * the end of the text; anything else, or a write rejected at that revision, resends the model.
     * Empty markdown is acknowledged without touching the session.
     */
    private void handleInsert(JSONObject json, String id) {
        String beforeId = json.optString("beforeId");
        Range after = _ranges.get(beforeId);
        boolean atEnd = json.optBoolean("insertAtEnd");
        if (!id.matches("new-[0-9]+-[0-9]+") || (!atEnd && after == null)) {
            showDocument();
            return;
        }
        int revision = json.optInt("revision", -1);
        String html = json.optString("html", "");
        if (html.length() > 2097152) {
            _callback.onEditorUnavailable();
            return;
        }
        String markdown = ReaderFormattedDocument.convertEditorHtml(html);
        if (markdown.isEmpty()) { acknowledgeRevision(id, html); return; }
        int insertAt = atEnd ? _session.getText().length() : after.start;
        ReaderFormattedBlockInsertion.Prepared insertion = atEnd
            ? ReaderFormattedBlockInsertion.prepareAtEnd(_session.getText(), markdown)
            : ReaderFormattedBlockInsertion.prepare(_session.getText(), insertAt, markdown);
        if (!_session.replaceRange(insertAt, insertAt, insertion.text, revision)) {
            showDocument();
            return;
        }
        // The markdown is taken to be the tail of insertion.text: inserting "\n\nfoo" (5
        // characters) at 100 with markdown "foo" (3) puts the caret block at 102.
        int selectionSourceStart = insertAt + insertion.text.length() - insertion.markdown.length();
        rebuildModel();
        ReaderFormattedDocument.Block inserted = findBlockAt(selectionSourceStart);
        if (inserted != null && inserted.editable) setRestore(inserted.id, json.optInt("childIndex", 0), json.optInt("caretOffset", 0));
        sendModel();
        _callback.onDraftChanged();
        notifyHistoryState();
    }

    /**
     * A deletion must carry the session's current revision, except for the backspace case below;
     * anything else resends the model. ReaderFormattedBlockDeletion decides the exact span from
     * all known block ranges, and a null result also resends.
     */
    private void handleDelete(JSONObject json) {
        String id = json.optString("id");
        boolean merge = json.optBoolean("backspace");
        Range range = _ranges.get(id);
        int revision = json.optInt("revision", -1);
        // A backspace merge that already cleared this block one revision ago
        // is treated as based on the current revision.
        if (merge && range != null && revision >= 0
                && range.clearedFromRevision == revision && revision + 1 == _session.getRevision())
            revision = _session.getRevision();
        if (_document == null || revision != _session.getRevision()) { showDocumentRestoringSelection(); return; }
        // Block ranges are listed in document order; only ids still present in _ranges are
        // included.
        List<ReaderFormattedBlockDeletion.BlockRange> ranges = new ArrayList<>();
        for (ReaderFormattedDocument.Block block : _document.getBlocks()) {
            Range value = _ranges.get(block.id);
            if (value != null) ranges.add(new ReaderFormattedBlockDeletion.BlockRange(
                block.id, value.start, value.end, block.editable));
        }
        ReaderFormattedBlockDeletion.DeleteRange delete = ReaderFormattedBlockDeletion.calculate(
            _session.getText(), ranges, id);
        if (delete == null) { showDocumentRestoringSelection(); return; }
        // Read before the session changes, so its start is still in pre-deletion offsets.
        Range merged = merge ? _ranges.get(json.optString("focusId")) : null;
        // An empty backspace span continues even if the session reports no change, so the merge
        // still re-renders and moves the caret.
        if (!_session.replaceRange(delete.start, delete.end, "", revision)
                && !(merge && delete.start == delete.end)) {
            showDocumentRestoringSelection();
            return;
        }
        rebuildModel();
        ReaderFormattedDocument.Block target = null;
        if (merged != null) {
            int mergedStart = merged.start;
            // Shifts the focus block back by the deleted length: deleting 40..55 moves a start of
            // 60 to 45.
            if (mergedStart >= delete.end) mergedStart -= delete.end - delete.start;
            target = findBlockAt(mergedStart);
        } else if (!merge) target = findEditableAtOrAfter(delete.start);
        if (target != null && target.editable) setRestore(target.id, 0, 0);
        sendModel(merge && json.optBoolean("focusAtEnd"));
        _callback.onDraftChanged();
        notifyHistoryState();
        if (!merge) _callback.onBlockDeleted(_session.getRevision());
    }

    /**
     * The caret is recorded only for ids still known, but the host is told about every selection
     * message.
     */
    private void handleSelectionState(JSONObject json) {
        String id = json.optString("id");
        if (_ranges.containsKey(id)) {
            _lastActiveId = id;
            _lastChildIndex = json.optInt("childIndex", 0);
            _lastCaretOffset = json.optInt("caretOffset", 0);
        }
        _callback.onSelectionStateChanged(new SelectionState(json));
    }

    /**
     * Tells the page the session's current revision for the block HTML it sent, without resending
     * the model.
     */
    private void acknowledgeRevision(String id, String html) {
        if (_lifecycle.isReady()) _webView.evaluateJavascript("window.MDViewerEditor.ack(" + _session.getRevision() + ","
            + JSONObject.quote(id) + "," + JSONObject.quote(html) + ");", null);
    }

    private void applyTheme() {
        if (_lifecycle.isReady()) _webView.evaluateJavascript("window.MDViewerEditor.setTheme(" + JSONObject.quote(_themeAssetPath == null ? "" : _themeAssetPath) + ");", null);
    }

    /**
     * Replaces every Range, so in-place shifts and clearedFromRevision marks are dropped.
     */
    private void rebuildModel() {
        _document = ReaderFormattedDocument.parse(_session.getText());
        _ranges.clear();
        for (ReaderFormattedDocument.Block block : _document.getBlocks())
            _ranges.put(block.id, new Range(block.start, block.end));
    }

    /**
     * The caret is restored only if the last active id still exists after the re-parse.
     */
    private void showDocumentRestoringSelection() {
        String activeId = _lastActiveId;
        rebuildModel();
        if (activeId != null && _ranges.containsKey(activeId))
            setRestore(activeId, _lastChildIndex, _lastCaretOffset);
        if (_lifecycle.isReady()) sendModel();
    }

    /**
     * Returns 0 both for the first block and for an unknown id or missing document.
     */
    private int blockIndex(String id) {
        if (_document == null) return 0;
        for (int i = 0; i < _document.getBlocks().size(); i++)
            if (_document.getBlocks().get(i).id.equals(id)) return i;
        return 0;
    }

    /**
     * The offset is clamped to the text, and a block's end counts as inside it. With blocks 0..10
     * and 12..20, offset 11 picks the second block, and an offset past every block also picks the
     * last one; null only when there is no document or no block.
     */
    private ReaderFormattedDocument.Block findBlockAt(int offset) {
        if (_document == null) return null;
        offset = Math.max(0, Math.min(_session.getText().length(), offset));
        ReaderFormattedDocument.Block current = null;
        for (ReaderFormattedDocument.Block block : _document.getBlocks()) {
            if ((offset >= block.start && offset <= block.end) || block.start > offset) return block;
            current = block;
        }
        return current;
    }

    /**
     * Uses _document without a null check; its one caller rebuilds the model first.
     */
    private ReaderFormattedDocument.Block findEditableAtOrAfter(int offset) {
        ReaderFormattedDocument.Block fallback = null;
        for (ReaderFormattedDocument.Block block : _document.getBlocks()) {
            if (!block.editable) continue;
            if (block.start >= offset) return block;
            fallback = block;
        }
        return fallback;
    }

    /**
     * Negative child index or offset from the page is clamped to 0.
     */
    private void setRestore(String id, int childIndex, int offset) {
        _restoreId = id;
        _restoreChildIndex = Math.max(0, childIndex);
        _restoreCaretOffset = Math.max(0, offset);
    }

    private void notifyHistoryState() {
        _callback.onHistoryStateChanged(_session.canUndo(), _session.canRedo());
    }

    /**
     * The request is cleared before focusing so a later ready message does not refocus. The
     * callback is held locally, so a focus() call made meanwhile cannot replace it.
     */
    private void focusIfReady() {
        if (!_lifecycle.isReady() || !_focusRequested) return;
        _focusRequested = false;
        Runnable callback = _pendingFocusCallback;
        _pendingFocusCallback = null;
        _webView.requestFocus();
        _webView.evaluateJavascript("window.MDViewerEditor.focus();", result -> {
            if (!_lifecycle.isDestroyed() && callback != null) callback.run();
        });
    }

    private void sendModel() { sendModel(false); }

    /**
     * Does nothing until the page is ready and a document exists; pending restore and scroll
     * values then survive until a later send. At most one of restore, block scroll or scroll ratio
     * is sent, in that order, and all three are cleared after the load call; restoreAtEnd is added
     * only alongside a restore id.
     */
    private void sendModel(boolean forcePreviousBlockEnd) {
        if (!_lifecycle.isReady() || _document == null) return;
        try {
            JSONObject json = _document.toJson(_session.getRevision());
            JSONArray blocks = json.getJSONArray("blocks");
            for (int i = 0; i < blocks.length(); i++) {
                JSONObject block = blocks.getJSONObject(i);
                // Each block's HTML goes through ReaderFormattedImageResources.prepareHtml before
                // reaching the page.
                block.put("html", ReaderFormattedImageResources.prepareHtml(block.getString("html")));
            }
            // Localized strings for the page's insert, delete and read-only controls go with each
            // load.
            JSONObject labels = new JSONObject();
            labels.put("insertHere", _context.getString(R.string.reader_formatted_insert_here));
            labels.put("insertStart", _context.getString(R.string.reader_formatted_insert_start));
            labels.put("insertEnd", _context.getString(R.string.reader_formatted_insert_end));
            labels.put("blockActions", _context.getString(R.string.reader_formatted_block_actions));
            labels.put("insertBefore", _context.getString(R.string.reader_formatted_insert_before));
            labels.put("insertAfter", _context.getString(R.string.reader_formatted_insert_after));
            labels.put("deleteBlock", _context.getString(R.string.reader_formatted_delete_block));
            labels.put("readonly", _context.getString(R.string.reader_formatted_readonly_hint));
            json.put("labels", labels);
            if (_restoreId != null) {
                json.put("restoreId", _restoreId);
                json.put("restoreChildIndex", _restoreChildIndex);
                json.put("restoreOffset", _restoreCaretOffset);
                if (forcePreviousBlockEnd) json.put("restoreAtEnd", true);
            } else if (_pendingScrollId != null) {
                json.put("scrollId", _pendingScrollId);
            } else if (_pendingScrollRatio != null) {
                json.put("scrollRatio", _pendingScrollRatio.doubleValue());
            }
            String payload = json.toString();
            _webView.evaluateJavascript("window.MDViewerEditor.load(" + payload + ");", null);
            _restoreId = null;
            _pendingScrollId = null;
            _pendingScrollRatio = null;
            notifyHistoryState();
        } catch (JSONException e) {
            _callback.onEditorUnavailable();
        }
    }

    /**
     * Mutable source span of one block; clearedFromRevision stays -1 unless a change emptied the
     * block.
     */
    private static final class Range {
        int start;
        int end;
        int clearedFromRevision = -1;
        Range(int start, int end) { this.start = start; this.end = end; }
    }

    /**
     * Built from optString values, so neither field is null; isExisting is true when the link
     * already has an href.
     */
    static final class LinkRequest {
        final String text;
        final String href;
        LinkRequest(String text, String href) { this.text = text; this.href = href; }
        boolean isExisting() { return !href.isEmpty(); }
    }

    /**
     * Formatting state of the current selection; missing keys read as false, and blockType as an
     * empty string.
     */
    static final class SelectionState {
        final String blockType;
        final boolean bold;
        final boolean italic;
        final boolean underline;
        final boolean strike;
        final boolean code;
        final boolean link;
        final boolean task;

        SelectionState(JSONObject json) {
            blockType = json.optString("blockType", "");
            bold = json.optBoolean("bold");
            italic = json.optBoolean("italic");
            underline = json.optBoolean("underline");
            strike = json.optBoolean("strike");
            code = json.optBoolean("code");
            link = json.optBoolean("link");
            task = json.optBoolean("task");
        }
    }
}
