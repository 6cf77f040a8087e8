/*
 * Holds an editable text draft next to the last saved text, with undo and redo stacks of
 * whole-text snapshots and a revision counter that rises on every change. Discrete edits
 * (replaceRange, replaceAll, restore) each push the prior text for undo, while a source-edit span
 * records a checkpoint in beginSourceEdit, applies live changes in updateFromSource without undo
 * entries, and pushes the checkpoint once in endSourceEdit. Callers pass the revision they last
 * saw so stale range edits or undos are refused. Dirtiness is a plain comparison of draft and
 * saved text, and the saved text's SHA-256 hex hash is kept alongside.
 */
package net.daldania.markor.activity;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayDeque;
import java.util.Deque;
import java.util.Locale;

final class ReaderDraftSession {
    /**
     * Newest snapshot is on top; pushUndo caps undo at 100, and every new edit empties redo.
     */
    private final Deque<String> _undo = new ArrayDeque<>(), _redo = new ArrayDeque<>();

    /**
     * _sourceCheckpoint is non-null only between beginSourceEdit and endSourceEdit, markSaved() or
     * a reload.
     */
    private String _savedText, _text, _originalHash, _sourceCheckpoint;
    /**
     * Rises on every text change, undo, redo and reload, and is never reset.
     */
    private int _revision;

    /**
     * Null arguments become empty strings, so later equals calls on _text and _savedText need no
     * null checks. A text that differs from savedText starts dirty with no undo history.
     */
    ReaderDraftSession(String savedText, String text) {
        _savedText = safe(savedText);
        _text = safe(text);
        _originalHash = sha256(_savedText);
    }

    ReaderDraftSession(String text) {
        this(text, text);
    }

    String getText() {
        return _text;
    }

    String getOriginalHash() {
        return _originalHash;
    }

    int getRevision() {
        return _revision;
    }

    boolean isDirty() {
        return !_savedText.equals(_text);
    }

    boolean canUndo() {
        return !_undo.isEmpty();
    }

    boolean canRedo() {
        return !_redo.isEmpty();
    }

    /**
     * Refuses offsets computed on an older text rather than splicing into the wrong place. For
     * example, "abcdef" with start 2, end 4 and replacement "X" gives "abXef".
     */
    boolean replaceRange(int start, int end, String replacement, int expectedRevision) {
        if (expectedRevision != _revision || start < 0 || end < start || end > _text.length()) {
            return false;
        }
        return applyTransaction(_text.substring(0, start) + safe(replacement) + _text.substring(end));
    }

    boolean replaceAll(String text) {
        return applyTransaction(safe(text));
    }

    void beginSourceEdit() {
        _sourceCheckpoint = _text;
    }

    /**
     * No undo entry here; the span is recorded once in endSourceEdit, so without beginSourceEdit
     * first these changes never become undoable.
     */
    void updateFromSource(String text) {
        String normalized = safe(text);
        if (!_text.equals(normalized)) {
            _text = normalized;
            _revision++;
            _redo.clear();
        }
    }

    void endSourceEdit() {
        // A span that ends on its starting text adds nothing to the undo stack.
        if (_sourceCheckpoint != null && !_sourceCheckpoint.equals(_text)) {
            pushUndo(_sourceCheckpoint);
        }
        _sourceCheckpoint = null;
    }

    boolean undo() {
        if (_undo.isEmpty()) {
            return false;
        }
        _redo.push(_text);
        _text = _undo.pop();
        _revision++;
        return true;
    }

    boolean undoIfRevision(int expectedRevision) {
        return expectedRevision == _revision && undo();
    }

    boolean redo() {
        if (_redo.isEmpty()) {
            return false;
        }
        // Goes through pushUndo so the 100-entry cap also holds after redo.
        pushUndo(_text);
        _text = _redo.pop();
        _revision++;
        return true;
    }

    void restore(String text) {
        String normalized = safe(text);
        if (!_text.equals(normalized)) {
            pushUndo(_text);
            _text = normalized;
            _revision++;
            _redo.clear();
        }
    }

    void restore(String text, String hash) {
        restore(text);
        // Only a 64-character lowercase hex string, the shape sha256 returns, replaces the hash.
        if (hash != null && hash.matches("[0-9a-f]{64}")) {
            _originalHash = hash;
        }
    }

    /**
     * Undo and redo history survive; only the saved baseline moves, so isDirty turns false.
     */
    void markSaved() {
        _savedText = _text;
        _originalHash = sha256(_savedText);
        _sourceCheckpoint = null;
    }

    /**
     * The file now holds text, written while the draft moved on; the draft stays as it is.
     */
    void markSaved(String text) {
        _savedText = safe(text);
        _originalHash = sha256(_savedText);
    }

    boolean reloadSavedText(String text) {
        // A dirty draft is never overwritten. On success history starts fresh, since old snapshots
        // belong to different file content.
        if (text == null || isDirty() || _text.equals(text)) {
            return false;
        }
        _savedText = _text = text;
        _originalHash = sha256(text);
        _sourceCheckpoint = null;
        _undo.clear();
        _redo.clear();
        _revision++;
        return true;
    }

    private boolean applyTransaction(String next) {
        if (_text.equals(next)) {
            return false;
        }
        pushUndo(_text);
        _text = next;
        _revision++;
        _redo.clear();
        return true;
    }

    private void pushUndo(String value) {
        _undo.push(value);
        while (_undo.size() > 100) {
            // Oldest snapshots drop from the bottom.
            _undo.removeLast();
        }
    }

    static String sha256(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("SHA-256")
                    .digest(safe(text).getBytes(StandardCharsets.UTF_8));
            StringBuilder hex = new StringBuilder(digest.length * 2);
            for (byte b : digest) {
                // Two lowercase digits per byte gives 64 characters; b & 0xff keeps negative bytes
                // from sign-extending.
                hex.append(String.format(Locale.US, "%02x", b & 0xff));
            }
            return hex.toString();
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String safe(String value) {
        return value == null ? "" : value;
    }
}
