/*
 * Shows a Material bottom sheet for choosing a MindMap export format. When capabilities are not
 * unlocked, it shows a locked panel with an unlock button instead. show inflates the layout and
 * gives up early if the activity is going away or a required view is missing. It then toggles the
 * panels and wires the three format rows through bindFormat. Every click dismisses the dialog
 * before calling the Callback.
 */
package net.daldania.markor.activity;

import android.app.Activity;
import android.view.View;
import android.widget.TextView;

import com.google.android.material.bottomsheet.BottomSheetDialog;

import net.daldania.markor.R;

/** Bottom sheet offering the MindMap export formats. */
public final class MindMapExportBottomSheet {
    /**
     * Receives the user's action after the sheet has been dismissed.
     */
    public interface Callback {
        void onUnlockRequested();

        void onFormatSelected(MindMapExportFormat format);
    }

    public static void show(final Activity activity, final boolean capabilitiesUnlocked,
                            final boolean unlockInProgress, final Callback callback) {
        // Avoids creating a dialog window for an activity that is finishing or already destroyed.
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
            return;
        }
        final BottomSheetDialog dialog = new BottomSheetDialog(activity);
        dialog.setContentView(R.layout.mindmap_export_bottom_sheet);

        final View close = dialog.findViewById(R.id.mindmap_export__close);
        final View locked = dialog.findViewById(R.id.mindmap_export__locked_panel);
        final View unlocked = dialog.findViewById(R.id.mindmap_export__unlocked_panel);
        final View unlockButton = dialog.findViewById(R.id.mindmap_export__unlock_button);
        // If any of the four required views is absent from the layout, the sheet is dismissed
        // without being shown, and the callback is never called.
        if (close == null || locked == null || unlocked == null || unlockButton == null) {
            dialog.dismiss();
            return;
        }

        close.setOnClickListener(v -> dialog.dismiss());
        // Exactly one of the two panels is visible at a time.
        locked.setVisibility(capabilitiesUnlocked ? View.GONE : View.VISIBLE);
        unlocked.setVisibility(capabilitiesUnlocked ? View.VISIBLE : View.GONE);
        // Disabled while an unlock is in progress, so a second unlock request cannot be started
        // from this sheet.
        unlockButton.setEnabled(!unlockInProgress);
        unlockButton.setOnClickListener(v -> {
            dialog.dismiss();
            callback.onUnlockRequested();
        });

        // Formats are usable only when unlocked with no unlock pending; for example, unlocked with
        // an unlock in progress gives dimmed rows marked as locked.
        final boolean formatEnabled = capabilitiesUnlocked && !unlockInProgress;
        bindFormat(dialog, R.id.mindmap_export__xmind, MindMapExportFormat.XMIND, formatEnabled, callback);
        bindFormat(dialog, R.id.mindmap_export__png, MindMapExportFormat.PNG, formatEnabled, callback);
        bindFormat(dialog, R.id.mindmap_export__freemind, MindMapExportFormat.FREEMIND_MM, formatEnabled, callback);
        dialog.show();
    }

    /**
     * A missing option row is skipped silently, so the remaining formats still bind.
     */
    private static void bindFormat(final BottomSheetDialog dialog, final int optionId,
                                   final MindMapExportFormat format, final boolean enabled,
                                   final Callback callback) {
        final View option = dialog.findViewById(optionId);
        if (option == null) {
            return;
        }
        option.setEnabled(enabled);
        // Dims disabled rows to 0.48 alpha; the click listener is attached either way, and whether
        // it fires depends on the enabled state.
        option.setAlpha(enabled ? 1f : 0.48f);
        option.setOnClickListener(v -> {
            dialog.dismiss();
            callback.onFormatSelected(format);
        });

        final TextView status = option.findViewById(R.id.mindmap_export_option__status);
        final TextView title = option.findViewById(R.id.mindmap_export_option__title);
        final TextView summary = option.findViewById(R.id.mindmap_export_option__summary);
        // Title and summary text come from the format, so each row can reuse the same child ids;
        // any format other than XMIND and PNG gets the FreeMind strings.
        if (title != null && summary != null) {
            if (format == MindMapExportFormat.XMIND) {
                title.setText(R.string.markdown_mindmap_export_xmind);
                summary.setText(R.string.markdown_mindmap_export_xmind_summary);
            } else if (format == MindMapExportFormat.PNG) {
                title.setText(R.string.markdown_mindmap_export_png);
                summary.setText(R.string.markdown_mindmap_export_png_summary);
            } else {
                title.setText(R.string.markdown_mindmap_export_freemind);
                summary.setText(R.string.markdown_mindmap_export_freemind_summary);
            }
        }
        if (status != null) {
            status.setText(enabled
                    ? R.string.markdown_mindmap_export_ready
                    : R.string.markdown_mindmap_export_locked);
        }
    }
}
