/*
 * Adapts a ReaderFragment to the formatted editor controller's Callback by passing each event
 * straight into the fragment. It holds no state of its own. Each method either reads fragment
 * fields, such as the document file and root, or writes fragment fields before calling a fragment
 * method, so its behaviour depends on the fragment's current mutable state.
 */
package net.daldania.markor.activity;

import android.view.View;

import androidx.fragment.app.FragmentActivity;

import java.io.File;

import net.daldania.markor.R;

class ReaderFragmentEditorCallback implements ReaderFormattedEditorController.Callback {
    final ReaderFragment fragment;

    ReaderFragmentEditorCallback(ReaderFragment fragment) {
        this.fragment = fragment;
    }

    @Override
    public File getDocumentFile() {
        // With no document loaded this returns null rather than throwing.
        return fragment._document == null ? null : fragment._document.file;
    }

    @Override
    public File getDocumentRoot() {
        return fragment.getReaderDocumentRoot();
    }

    @Override
    public void onDraftChanged() {
        fragment.onDraftChanged();
    }

    @Override
    public void onOpenSourceRequested(int visibleStart, int visibleEnd) {
        // The visible range is stored on the fragment before switchToSourceMode runs, so it is
        // already in place when the switch happens.
        fragment._pendingSourceSelectionStart = visibleStart;
        fragment._pendingSourceSelectionEnd = visibleEnd;
        fragment.switchToSourceMode();
    }

    @Override
    public void onEditorUnavailable() {
        fragment.fallbackToSourceMode(R.string.reader_formatted_unavailable);
    }

    @Override
    public void onRenderProcessGone() {
        // The WebView reference is cleared before the lost-renderer handling runs, so that
        // handling does not see a view whose render process is gone.
        fragment._formattedEditorWebView = null;
        fragment.onReaderRendererLost();
    }

    @Override
    public void onHistoryStateChanged(boolean canUndo, boolean canRedo) {
        fragment.updateFormattedHistoryState(canUndo, canRedo);
    }

    @Override
    public void onSelectionStateChanged(ReaderFormattedEditorController.SelectionState state) {
        fragment.updateFormattedSelectionState(state);
    }

    @Override
    public void onEditLinkRequested(ReaderFormattedEditorController.LinkRequest request) {
        fragment.showFormattedLinkDialog(request);
    }

    /**
     * The snackbar is skipped when the fragment is detached, because there is no activity to show
     * it in.
     */
    @Override
    public void onBlockDeleted(int revision) {
        FragmentActivity activity = fragment.getActivity();
        if (activity != null) {
            fragment._cu.showSnackBar(activity, R.string.reader_formatted_block_deleted, true, R.string.undo, new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The controller is checked again at click time because the snackbar can still
                    // be tapped after the editor is gone. The captured revision means only the
                    // deletion that raised this snackbar is undone.
                    if (fragment._formattedEditorController != null) {
                        fragment._formattedEditorController.undoIfRevision(revision);
                    }
                }
            });
        }
    }
}
