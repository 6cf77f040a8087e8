/*
 * Replaces a layout's hex text field with a new EditText that accepts at most six hex digits, and
 * keeps that field and a ColorPickerView in two-way sync. bind copies the original field's id,
 * appearance, hint and text, puts the replacement at the same index with the same layout params,
 * and returns it; callers then use the replacement instead of the original. An input filter passes
 * every edit through WechatColorHexPolicy. A text watcher pushes complete six-digit values into
 * the picker, and a picker observer writes the picker's color back as lowercase hex. A shared flag
 * keeps each side from echoing the other's update.
 */
package net.daldania.markor.activity;

import android.graphics.Color;
import android.text.Editable;
import android.text.InputFilter;
import android.text.InputType;
import android.text.TextWatcher;
import android.text.method.TextKeyListener;
import android.util.TypedValue;
import android.view.ViewGroup;
import android.widget.EditText;

import com.rarepebble.colorpicker.ColorPickerView;

import java.util.Locale;

abstract class WechatColorHexEditor {
    /**
     * The original field must already sit in a ViewGroup parent; after the call it is detached
     * from that parent.
     */
    static EditText bind(final ColorPickerView picker, final EditText original) {
        final EditText insertionFilteringEdit = new EditText(original.getContext());
        insertionFilteringEdit.setId(original.getId());
        insertionFilteringEdit.setSingleLine(original.getMaxLines() == 1);
        insertionFilteringEdit.setMinLines(original.getMinLines());
        insertionFilteringEdit.setMaxLines(original.getMaxLines());
        insertionFilteringEdit.setImeOptions(original.getImeOptions());
        insertionFilteringEdit.setImeActionLabel(original.getImeActionLabel(), original.getImeActionId());
        insertionFilteringEdit.setBackground(original.getBackground());
        insertionFilteringEdit.setTextColor(original.getTextColors());
        insertionFilteringEdit.setHintTextColor(original.getHintTextColors());
        insertionFilteringEdit.setTextSize(TypedValue.COMPLEX_UNIT_PX, original.getTextSize());
        insertionFilteringEdit.setTypeface(original.getTypeface());
        insertionFilteringEdit.setGravity(original.getGravity());
        insertionFilteringEdit.setPadding(
                original.getPaddingLeft(), original.getPaddingTop(),
                original.getPaddingRight(), original.getPaddingBottom()
        );
        insertionFilteringEdit.setIncludeFontPadding(original.getIncludeFontPadding());
        insertionFilteringEdit.setMinWidth(original.getMinWidth());
        insertionFilteringEdit.setMinHeight(original.getMinHeight());
        insertionFilteringEdit.setHint(original.getHint());
        // A plain text key listener without auto-capitalization replaces any key listener the
        // field would otherwise have.
        insertionFilteringEdit.setKeyListener(TextKeyListener.getInstance(false, TextKeyListener.Capitalize.NONE));
        // Room left is 6 minus the characters that survive the edit; e.g. replacing 2 of 4
        // existing characters leaves 6 - (4 - 2) = 4. Returning null accepts the source as is,
        // otherwise the filtered string is inserted instead.
        insertionFilteringEdit.setFilters(new InputFilter[]{(source, start, end, dest, dstart, dend) -> {
            final String sourceText = source.subSequence(start, end).toString();
            // Only an edit that covers the whole current text counts as a replacement, which lets
            // a pasted "#RRGGBB" or eight-digit value be reduced to six digits.
            final boolean wholeText = dstart == 0 && dend == dest.length();
            final String allowed = WechatColorHexPolicy.insertion(
                    sourceText, 6 - (dest.length() - (dend - dstart)), wholeText
            );
            return allowed.equals(sourceText) ? null : allowed;
        }});
        insertionFilteringEdit.setRawInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        insertionFilteringEdit.setLongClickable(true);
        // The text is set after the filter is installed, so the copied text also passes through
        // the filter.
        insertionFilteringEdit.setText(original.getText());

        final ViewGroup parent = (ViewGroup) original.getParent();
        final int index = parent.indexOfChild(original);
        final ViewGroup.LayoutParams layoutParams = original.getLayoutParams();
        parent.removeView(original);
        parent.addView(insertionFilteringEdit, index, layoutParams);

        // One-element array so the anonymous watcher and the lambda can share a mutable flag; it
        // is true while one side is pushing a value into the other.
        final boolean[] updatingFromPicker = { false };
        insertionFilteringEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Partial input, such as four digits, is ignored until exactly six hex digits are
                // present.
                if (updatingFromPicker[0] || !s.toString().matches("[0-9a-fA-F]{6}")) {
                    return;
                }
                final int color = Color.parseColor("#" + s);
                // Only the RGB bits are compared, so a picker color that differs from the typed
                // value in alpha alone is left untouched.
                if ((picker.getColor() & 0x00ffffff) != (color & 0x00ffffff)) {
                    updatingFromPicker[0] = true;
                    try {
                        picker.setCurrentColor(color);
                    } finally {
                        updatingFromPicker[0] = false;
                    }
                }
            }
        });
        picker.addColorObserver(color -> {
            if (updatingFromPicker[0]) {
                return;
            }
            // Alpha is masked off and the value zero-padded to six digits; e.g. 0xFF00A0FF becomes
            // "00a0ff".
            final String pickerHex = String.format(Locale.ROOT, "%06x", color.getColor() & 0x00ffffff);
            // The case-insensitive comparison keeps user-typed "00A0FF" from being rewritten as
            // the same color in lowercase.
            if (!pickerHex.equalsIgnoreCase(insertionFilteringEdit.getText().toString())) {
                updatingFromPicker[0] = true;
                try {
                    insertionFilteringEdit.setText(pickerHex);
                    // Puts the cursor at the end after the text is replaced programmatically.
                    insertionFilteringEdit.setSelection(insertionFilteringEdit.length());
                } finally {
                    updatingFromPicker[0] = false;
                }
            }
        });
        return insertionFilteringEdit;
    }
}
