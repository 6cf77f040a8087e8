/*
 * Runs the WeChat style picker, where every control writes into one WechatStyleSelectionSession
 * and then runs a shared "changed" runnable that rebuilds the colour rows and sends onPreview.
 * show wires the layout radios, the colour rows and the add button to that runnable. The sheet's
 * dismiss listener then reports either onComplete or onCancel, depending on whether "done" was
 * pressed. UiState is passed in by the caller and outlives the sheet: it holds the live dialogs so
 * dispose can close them silently, and it holds the editor kind, target, drafts and scroll offset,
 * which snapshot saves and a later show reopens.
 */
package net.daldania.markor.activity;

import android.app.Activity;
import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Bundle;
import android.text.InputFilter;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.ScrollView;

import androidx.appcompat.app.AlertDialog;

import com.google.android.material.bottomsheet.BottomSheetDialog;
import com.rarepebble.colorpicker.ColorPickerView;

import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.daldania.markor.R;
import net.daldania.opoc.wrapper.GsTextWatcherAdapter;

/**
 * The WeChat assistant's style sheet: a layout, and a colour among the built-in and up to eight
 * custom ones, which can be added, renamed and deleted. Every change is previewed at once; "done"
 * completes the choice, and cancel, back or a tap outside restores the original style. The
 * editing state lives in WechatStyleSelectionSession, the open editor and its drafts in UiState,
 * so the sheet can be rebuilt after the activity is recreated.
 */
final class WechatWritingAssistantStyleBottomSheet {
    /**
     * These values are stored in UiState._dialog and saved in the Bundle; show compares a restored
     * value against them, so an unknown string reopens no editor and is cleared.
     */
    private static final String DIALOG_ADD = "add";
    private static final String DIALOG_RENAME = "rename";

    /**
     * onPreview runs on every change after the sheet is open, and at most one of onComplete or
     * onCancel follows when a sheet still held by UiState is dismissed.
     */
    interface Callback {
        void onPreview(WechatArticleStyle style, List customColors);

        void onComplete(WechatArticleStyle style, List customColors);

        void onCancel(WechatArticleStyle style, List customColors);
    }

    /**
     * Transient state of an open sheet: which editor is open, its drafts and the scroll position.
     * It also holds the live dialogs, which dispose dismisses without reporting a cancel.
     */
    static final class UiState {
        private String _dialog;
        /**
         * The id of the colour being renamed; it is null while adding.
         */
        private String _targetId;
        private String _draftName;
        private String _draftHex;
        /**
         * It is refreshed from the live ScrollView only in snapshot, and show reads it once when
         * the sheet opens.
         */
        private int _scrollY;
        /**
         * The live views are never written to the Bundle; they are only non-null while the sheet
         * or editor is open.
         */
        private BottomSheetDialog _sheet;
        private AlertDialog _editor;
        private ScrollView _scroll;

        UiState() {
        }

        /**
         * The keys match those written by snapshot; a null Bundle leaves no editor open and the
         * scroll offset at 0.
         */
        UiState(Bundle state) {
            if (state != null) {
                _dialog = state.getString("dialog");
                _targetId = state.getString("target_id");
                _draftName = state.getString("draft_name");
                _draftHex = state.getString("draft_hex");
                _scrollY = state.getInt("scroll_y", 0);
            }
        }

        /**
         * While the sheet is open the current scroll offset is read from the view; otherwise the
         * last known value is saved.
         */
        Bundle snapshot() {
            if (_scroll != null) {
                _scrollY = _scroll.getScrollY();
            }
            Bundle state = new Bundle();
            state.putString("dialog", _dialog);
            state.putString("target_id", _targetId);
            state.putString("draft_name", _draftName);
            state.putString("draft_hex", _draftHex);
            state.putInt("scroll_y", _scrollY);
            return state;
        }

        /**
         * _dialog and the drafts survive dispose, because the editor's dismiss listener clears
         * them only while it is still the held editor, so a later show can reopen the same editor.
         */
        void dispose() {
            // The fields are cleared before dismissing, so the dismiss listeners see the dialogs as
            // gone and report nothing.
            AlertDialog editor = _editor;
            BottomSheetDialog sheet = _sheet;
            _editor = null;
            _sheet = null;
            _scroll = null;
            if (editor != null) {
                editor.dismiss();
            }
            if (sheet != null) {
                sheet.dismiss();
            }
        }
    }

    private WechatWritingAssistantStyleBottomSheet() {
    }

    static void show(final Activity activity,
                     final String layoutId,
                     final String colorId,
                     final List customColors,
                     final String originalLayoutId,
                     final String originalColorId,
                     final List originalCustomColors,
                     final UiState ui,
                     final Callback callback) {
        // A dialog cannot be attached to the window of a finishing or destroyed activity.
        if (activity == null || activity.isFinishing() || activity.isDestroyed()) {
            return;
        }
        // The session exists only as long as this sheet; a rebuilt sheet starts again from the
        // values passed to this call.
        final WechatStyleSelectionSession session = new WechatStyleSelectionSession(
                layoutId, colorId, customColors, originalLayoutId, originalColorId, originalCustomColors);
        final BottomSheetDialog dialog = new BottomSheetDialog(activity);
        dialog.setContentView(R.layout.wechat_style_bottom_sheet);
        final ScrollView scroll = dialog.findViewById(R.id.wechat_style__scroll);
        final LinearLayout colors = dialog.findViewById(R.id.wechat_style__colors);
        final Button add = dialog.findViewById(R.id.wechat_style__add_color);
        // The sheet is stored before any listener can run, so the dismiss listener's identity
        // check recognises it.
        ui._sheet = dialog;
        ui._scroll = scroll;
        // Only "done" sets this flag, so the cancel button, back and a tap outside all take the
        // cancel branch; a one-element array is used because lambdas need an effectively final
        // holder.
        final boolean[] completed = {false};
        // Every change rebuilds the colour rows and previews the style.
        final Runnable[] changed = new Runnable[1];
        // refresh and changed refer to each other, which is why changed sits in an array. refresh
        // alone is used for the first build, so opening the sheet sends no preview.
        final Runnable refresh = () -> {
            bindColors(activity, colors, session, ui, changed[0]);
            // This disables the add button once the custom list holds MAX_CUSTOM_COLOR_COUNT
            // colours; the session's "limit" error is the second guard.
            add.setEnabled(session.customColors().size() < WechatCustomColorStore.MAX_CUSTOM_COLOR_COUNT);
        };
        changed[0] = () -> {
            refresh.run();
            callback.onPreview(session.currentStyle(), session.customColors());
        };

        bindLayout(dialog, R.id.wechat_style__layout_tech_brief, WechatArticleStylePolicy.LAYOUT_TECH_BRIEF, session, changed[0]);
        bindLayout(dialog, R.id.wechat_style__layout_fresh_card, WechatArticleStylePolicy.LAYOUT_FRESH_CARD, session, changed[0]);
        bindLayout(dialog, R.id.wechat_style__layout_active_sections, WechatArticleStylePolicy.LAYOUT_ACTIVE_SECTIONS, session, changed[0]);
        // An empty name and a null hex make the picker start from the currently selected colour.
        add.setOnClickListener(v -> showEditor(activity, session, ui, DIALOG_ADD, null, "", null, changed[0]));
        dialog.findViewById(R.id.wechat_style__cancel).setOnClickListener(v -> dialog.dismiss());
        dialog.findViewById(R.id.wechat_style__done).setOnClickListener(v -> {
            completed[0] = true;
            dialog.dismiss();
        });
        dialog.setOnDismissListener(d -> {
            // A sheet dismissed by dispose is no longer held by the state and reports nothing.
            if (ui._sheet != dialog) {
                return;
            }
            ui._sheet = null;
            ui._scroll = null;
            if (completed[0]) {
                callback.onComplete(session.currentStyle(), session.customColors());
            } else {
                // A cancel reports the session's cancel values rather than its current ones.
                callback.onCancel(session.cancelStyle(), session.cancelCustomColors());
            }
        });
        refresh.run();
        dialog.show();
        // The offset is copied into a final local, and the scroll is posted so it runs after
        // layout, because before layout the content has no height to scroll into.
        final int scrollY = ui._scrollY;
        scroll.post(() -> scroll.scrollTo(0, scrollY));
        // An editor that was open before the activity was recreated opens again with its drafts.
        if (DIALOG_ADD.equals(ui._dialog)) {
            showEditor(activity, session, ui, DIALOG_ADD, null, ui._draftName, ui._draftHex, changed[0]);
        } else if (DIALOG_RENAME.equals(ui._dialog) && findCustom(session, ui._targetId) != null) {
            showEditor(activity, session, ui, DIALOG_RENAME, ui._targetId, ui._draftName, null, changed[0]);
        } else {
            ui._dialog = null;
        }
    }

    private static void bindLayout(BottomSheetDialog dialog, int buttonId, String layout,
                                   WechatStyleSelectionSession session, Runnable changed) {
        final RadioButton button = dialog.findViewById(buttonId);
        // The radio's checked state comes from the session's current layout, not from the previous
        // click.
        button.setChecked(layout.equals(session.currentStyle().layoutId));
        button.setOnClickListener(v -> {
            session.selectLayout(layout);
            changed.run();
        });
    }

    /**
     * One row per colour, built-in ones first. The selected colour's radio is checked; custom
     * rows also offer rename and delete.
     */
    private static void bindColors(Activity activity, LinearLayout colors, WechatStyleSelectionSession session,
                                   UiState ui, Runnable changed) {
        // Rows are rebuilt from scratch on every change. The row radios belong to no RadioGroup,
        // so this rebuild is what keeps exactly the session's selected colour checked.
        colors.removeAllViews();
        final String selected = session.currentStyle().colorId;
        for (Object item : WechatArticleStylePolicy.builtInColors()) {
            final WechatArticleColorPreset color = (WechatArticleColorPreset) item;
            colors.addView(colorRow(activity, color.id, activity.getString(color.titleResId), color.hex,
                    color.id.equals(selected), session, changed));
        }
        for (Object item : session.customColors()) {
            final WechatCustomColorPreset color = (WechatCustomColorPreset) item;
            final LinearLayout row = colorRow(activity, color.id, color.name, color.hex,
                    color.id.equals(selected), session, changed);
            final Button rename = new Button(activity);
            rename.setText(R.string.rename);
            // Rename opens with the current name as its draft and has no hex draft.
            rename.setOnClickListener(v -> showEditor(activity, session, ui, DIALOG_RENAME, color.id, color.name, null, changed));
            row.addView(rename);
            final Button delete = new Button(activity);
            delete.setText(R.string.delete);
            delete.setOnClickListener(v -> {
                session.deleteCustomColor(color.id);
                changed.run();
            });
            row.addView(delete);
            colors.addView(row);
        }
    }

    private static LinearLayout colorRow(Activity activity, String id, String name, String hex, boolean selected,
                                         WechatStyleSelectionSession session, Runnable changed) {
        final LinearLayout row = new LinearLayout(activity);
        row.setOrientation(LinearLayout.HORIZONTAL);
        final RadioButton button = new RadioButton(activity);
        // The label shows the name and the hex, for example "Blue  #0000FF".
        button.setText(name + "  " + hex);
        button.setChecked(selected);
        // Color.parseColor throws on a malformed string, so every hex reaching this method must be
        // in a form it accepts, such as "#RRGGBB".
        button.setButtonTintList(ColorStateList.valueOf(Color.parseColor(hex)));
        final GradientDrawable swatch = new GradientDrawable();
        swatch.setColor(Color.parseColor(hex));
        // This converts 20 dp to pixels; at density 2.0 it gives 40 px, with a corner radius of 10
        // and 20 px of padding beside the text.
        final int size = Math.round(20 * activity.getResources().getDisplayMetrics().density);
        swatch.setSize(size, size);
        swatch.setCornerRadius(size / 4f);
        button.setCompoundDrawablesWithIntrinsicBounds(null, null, swatch, null);
        button.setCompoundDrawablePadding(size / 2);
        button.setOnClickListener(v -> {
            session.selectColor(id);
            changed.run();
        });
        // A width of 0 with weight 1 lets the radio fill the space that the wrap-sized rename and
        // delete buttons leave.
        row.addView(button, new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1f));
        return row;
    }

    /**
     * The editor for a new colour (name, picker and hex) or for a new name. It stays open while
     * the input is refused, and shows why next to the field.
     */
    private static void showEditor(Activity activity, WechatStyleSelectionSession session, UiState ui, String kind,
                                   String targetId, String name, String hex, Runnable changed) {
        // Only one editor can be open at a time, so a second tap while one is showing is ignored.
        if (ui._editor != null || activity.isFinishing() || activity.isDestroyed()) {
            return;
        }
        final boolean adding = DIALOG_ADD.equals(kind);
        // The kind, target and draft are recorded as soon as the editor opens, so a snapshot taken
        // meanwhile can reopen it.
        ui._dialog = kind;
        ui._targetId = targetId;
        ui._draftName = name == null ? "" : name;
        final AlertDialog.Builder builder = new AlertDialog.Builder(activity, R.style.Theme_AppCompat_DayNight_Dialog_Rounded);
        final Context context = builder.getContext();
        final LinearLayout content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        final int pad = Math.round(24 * activity.getResources().getDisplayMetrics().density);
        content.setPadding(pad, pad / 2, pad, 0);
        final WechatColorNameEditor nameEdit = new WechatColorNameEditor(context);
        nameEdit.setSingleLine(true);
        nameEdit.setHint(R.string.wechat_style_color_name_hint);
        // The length filter caps typed names at 20 characters, the upper end of the name range.
        nameEdit.setFilters(new InputFilter[]{new InputFilter.LengthFilter(20)});
        nameEdit.setText(ui._draftName);
        nameEdit.addTextChangedListener(GsTextWatcherAdapter.after(s -> ui._draftName = s.toString()));
        content.addView(nameEdit);
        final ColorPickerView picker = adding ? new ColorPickerView(context) : null;
        EditText hexEdit = null;
        if (adding) {
            picker.showAlpha(false);
            picker.showHex(true);
            picker.showPreview(true);
            content.addView(picker);
            // normalizeHex gives null for a null or unusable draft, and the picker then falls back
            // to the selected colour.
            final String draftHex = WechatCustomColorStore.normalizeHex(hex);
            // A new colour starts from the draft, or else from the selected colour.
            picker.setColor(Color.parseColor(draftHex == null ? session.currentStyle().colorHex : draftHex));
            final EditText original = picker.findViewById(R.id.hexEdit);
            // If the picker has no hex field, hexEdit stays null and saving takes the colour from
            // the picker itself.
            hexEdit = original == null ? null : WechatColorHexEditor.bind(picker, original);
            if (hexEdit != null) {
                if (hex != null && draftHex == null) {
                    // A partial hex draft is given back as it was typed.
                    hexEdit.setText(hex);
                }
                hexEdit.addTextChangedListener(GsTextWatcherAdapter.after(s -> ui._draftHex = s.toString()));
                // The draft is set once here because the watcher was attached after any restored
                // text was written.
                ui._draftHex = hexEdit.getText().toString();
            }
        }
        final EditText hexField = hexEdit;
        final AlertDialog editor = builder
                .setTitle(adding ? R.string.wechat_style_add_color : R.string.rename)
                .setView(content)
                .setNegativeButton(R.string.cancel, null)
                .setPositiveButton(R.string.save, null)
                .create();
        ui._editor = editor;
        // The identity check lets dispose, which has already cleared _editor, close the editor
        // without erasing _dialog or the drafts.
        editor.setOnDismissListener(d -> {
            if (ui._editor == editor) {
                ui._editor = null;
                ui._dialog = null;
            }
        });
        editor.show();
        // The click listener is replaced after show(), so a refused input keeps the editor open.
        editor.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(v -> {
            final String enteredName = nameEdit.getText().toString();
            final String error = adding
                    ? session.addCustomColor("custom-" + UUID.randomUUID(), enteredName, hexField != null
                    ? hexField.getText().toString()
                    : String.format(Locale.ROOT, "%06X", picker.getColor() & 0x00ffffff))
                    : session.renameCustomColor(targetId, enteredName);
            if (error == null) {
                editor.dismiss();
                // dismiss runs first, so its listener clears _dialog before changed rebuilds the
                // rows and sends the preview.
                changed.run();
            } else if ("hex".equals(error) && hexField != null) {
                hexField.setError(activity.getString(R.string.wechat_style_error_hex));
                hexField.requestFocus();
            } else {
                nameEdit.setError(errorMessage(activity, error));
                nameEdit.requestFocus();
            }
        });
    }

    /**
     * Any code not listed here, including name errors, falls back to the generic name message.
     */
    private static String errorMessage(Activity activity, String error) {
        switch (error) {
            case "limit":
                return activity.getString(R.string.wechat_style_error_limit, WechatCustomColorStore.MAX_CUSTOM_COLOR_COUNT);
            case "duplicate":
                return activity.getString(R.string.wechat_style_error_duplicate);
            case "hex":
                return activity.getString(R.string.wechat_style_error_hex);
            default:
                return activity.getString(R.string.wechat_style_error_name);
        }
    }

    /**
     * This is a linear search over the session's list; a null or unknown id matches nothing and
     * yields null.
     */
    private static WechatCustomColorPreset findCustom(WechatStyleSelectionSession session, String id) {
        for (Object item : session.customColors()) {
            final WechatCustomColorPreset color = (WechatCustomColorPreset) item;
            if (color.id.equals(id)) {
                return color;
            }
        }
        return null;
    }
}
