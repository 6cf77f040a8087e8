/*
 * Shows a themed bottom sheet of actions for a classified link: copy and open-in-browser for web
 * links, or open-file for local links. A tap on an action dismisses the sheet and then hands the
 * link to the Callback. onDismiss runs when a sheet that was shown closes, whether from a tap or
 * otherwise. Returns the shown dialog, or null when no sheet was shown.
 */
package net.daldania.markor.activity;

import android.app.Activity;
import android.content.res.ColorStateList;
import android.view.View;
import android.widget.TextView;

import androidx.core.widget.TextViewCompat;

import com.google.android.material.bottomsheet.BottomSheetDialog;

import net.daldania.markor.R;
import net.daldania.markor.frontend.PaperNotice;
import net.daldania.markor.model.ReaderBackgroundStyle;

abstract class ReaderLinkActionBottomSheet {
    interface Callback {
        void onOpenExternalLink(String rawUrl);

        void onCopyExternalLink(String rawUrl);

        void onOpenLocalTarget(ReaderLinkAction action);
    }

    static BottomSheetDialog show(
            Activity activity,
            ReaderLinkAction action,
            ReaderBackgroundStyle style,
            Callback callback,
            Runnable onDismiss) {
        // Returns null, with no sheet shown, for a finishing or destroyed activity, a null action
        // or a FALL_THROUGH link.
        if (activity == null || activity.isFinishing() || activity.isDestroyed()
                || action == null || action.getKind() == ReaderLinkAction.Kind.FALL_THROUGH) {
            return null;
        }

        BottomSheetDialog dialog = new BottomSheetDialog(activity);
        dialog.setContentView(R.layout.reader_link_action_bottom_sheet);

        View root = dialog.findViewById(R.id.reader_link_action__root);
        TextView title = dialog.findViewById(R.id.reader_link_action__title);
        TextView copy = dialog.findViewById(R.id.reader_link_action__copy);
        TextView openLocal = dialog.findViewById(R.id.reader_link_action__open_local);
        TextView openBrowser = dialog.findViewById(R.id.reader_link_action__open_browser);
        // When the layout lacks an expected view, the dialog is dismissed before its dismiss
        // listener is attached, so onDismiss does not run in this case.
        if (root == null || title == null || copy == null || openLocal == null || openBrowser == null) {
            dialog.dismiss();
            return null;
        }

        applyStyle(root, title, copy, openLocal, openBrowser, style);
        // Only one set of actions is visible: local links show open-local only, and web links show
        // copy and open-browser.
        boolean localFile = action.getKind() == ReaderLinkAction.Kind.LOCAL_FILE;
        copy.setVisibility(localFile ? View.GONE : View.VISIBLE);
        openBrowser.setVisibility(localFile ? View.GONE : View.VISIBLE);
        openLocal.setVisibility(localFile ? View.VISIBLE : View.GONE);

        if (localFile) {
            boolean canOpen = action.canOpenLocalTarget();
            openLocal.setEnabled(canOpen);
            openLocal.setAlpha(canOpen ? 1f : 0.45f);
            openLocal.setContentDescription(activity.getString(canOpen
                    ? R.string.reader_link_action_open_local
                    : R.string.reader_link_action_open_failed));
            // An unopenable local target gets no click listener and is dimmed to 45% alpha, with
            // its description switched to the failure text.
            if (canOpen) {
                openLocal.setOnClickListener(v -> {
                    dialog.dismiss();
                    callback.onOpenLocalTarget(action);
                });
            }
        } else {
            copy.setOnClickListener(v -> {
                dialog.dismiss();
                callback.onCopyExternalLink(action.getRawUrl());
            });
            openBrowser.setOnClickListener(v -> {
                dialog.dismiss();
                callback.onOpenExternalLink(action.getRawUrl());
            });
        }

        // Attached after every early return, so it covers each way a shown sheet can close,
        // including the dismiss calls in the click handlers.
        dialog.setOnDismissListener(unused -> {
            if (onDismiss != null) {
                onDismiss.run();
            }
        });
        dialog.show();
        // The target is checked again after show, and a notice announces a local target that
        // cannot be opened.
        if (localFile && !action.canOpenLocalTarget()) {
            PaperNotice.makeText(activity, R.string.reader_link_action_open_failed, 0).show();
        }
        return dialog;
    }

    private static void applyStyle(
            View root,
            TextView title,
            TextView copy,
            TextView openLocal,
            TextView openBrowser,
            ReaderBackgroundStyle style) {
        // A null style leaves the layout's own colours untouched.
        if (style == null) {
            return;
        }
        root.setBackgroundColor(style.getBackgroundColor());
        title.setTextColor(style.getTextColor());
        ColorStateList textTint = ColorStateList.valueOf(style.getTextColor());
        for (TextView action : new TextView[]{copy, openLocal, openBrowser}) {
            action.setTextColor(style.getTextColor());
            // Compound icons are tinted as well, so they match the text colour.
            TextViewCompat.setCompoundDrawableTintList(action, textTint);
        }
    }
}
