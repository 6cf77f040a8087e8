// Stand-in for the colour picker library's view (no registry here serves it), written from the
// app's callers: hue, saturation, value and alpha sliders, a preview of the original and the
// current colour, and a hex field with the app's id R.id.hexEdit. Every change notifies the
// observers.
package com.rarepebble.colorpicker;

import android.content.Context;
import android.graphics.Color;
import android.text.Editable;
import android.text.InputType;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.SeekBar;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.daldania.markor.R;

/**
 * Builds every control in code from plain SeekBars and an EditText, and applyColor is the one path
 * that stores a colour: it moves the sliders and rewrites the hex text while _updating is set, so
 * the hex field's watcher ignores that text instead of feeding it back, and only then notifies the
 * observers. Only a Context constructor exists here, so unlike the library's view, which can be
 * declared in a layout with its own attributes, this one can only be created in code.
 */
public class ColorPickerView extends LinearLayout {
    public interface ColorObserver {
        void updateColor(ColorPickerView picker);
    }

    private final List<ColorObserver> _observers = new ArrayList<>();
    private final LinearLayout _preview;
    private final View _originalSwatch;
    private final View _currentSwatch;
    private final SeekBar _hue;
    private final SeekBar _saturation;
    private final SeekBar _value;
    private final SeekBar _alpha;
    private final EditText _hexEdit;
    private int _color = Color.WHITE;
    private boolean _updating;

    public ColorPickerView(Context context) {
        super(context);
        setOrientation(VERTICAL);
        _preview = new LinearLayout(context);
        _originalSwatch = new View(context);
        _currentSwatch = new View(context);
        int swatchHeight = Math.round(40 * context.getResources().getDisplayMetrics().density);
        _preview.addView(_originalSwatch, new LayoutParams(0, swatchHeight, 1f));
        _preview.addView(_currentSwatch, new LayoutParams(0, swatchHeight, 1f));
        addView(_preview, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        _hue = addSlider(context, 360);
        _saturation = addSlider(context, 1000);
        _value = addSlider(context, 1000);
        _alpha = addSlider(context, 255);
        _hexEdit = new EditText(context);
        _hexEdit.setId(R.id.hexEdit);
        _hexEdit.setSingleLine(true);
        _hexEdit.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        _hexEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                String text = s.toString().trim();
                if (_updating || !text.matches("#?([0-9a-fA-F]{6}|[0-9a-fA-F]{8})")) {
                    return;
                }
                String digits = text.startsWith("#") ? text.substring(1) : text;
                int parsed = (int) Long.parseLong(digits, 16);
                // Six digits keep the current alpha.
                applyColor(digits.length() == 6 ? (_color & 0xff000000) | (parsed & 0x00ffffff) : parsed, false);
            }
        });
        addView(_hexEdit, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        showAlpha(true);
        showHex(true);
        showPreview(true);
        setColor(_color);
    }

    public int getColor() {
        return _color;
    }

    /**
     * Sets the original colour shown in the preview, and the current colour.
     */
    public void setColor(int color) {
        _originalSwatch.setBackgroundColor(color);
        applyColor(color, true);
    }

    /**
     * Sets only the current colour; the original stays in the preview.
     */
    public void setCurrentColor(int color) {
        applyColor(color, true);
    }

    public void addColorObserver(ColorObserver observer) {
        _observers.add(observer);
    }

    public void showAlpha(boolean show) {
        _alpha.setVisibility(show ? VISIBLE : GONE);
        updateHex();
    }

    public void showHex(boolean show) {
        _hexEdit.setVisibility(show ? VISIBLE : GONE);
    }

    public void showPreview(boolean show) {
        _preview.setVisibility(show ? VISIBLE : GONE);
    }

    private SeekBar addSlider(Context context, int max) {
        SeekBar slider = new SeekBar(context);
        slider.setMax(max);
        slider.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (fromUser && !_updating) {
                    float[] hsv = {_hue.getProgress(), _saturation.getProgress() / 1000f, _value.getProgress() / 1000f};
                    applyColor(Color.HSVToColor(_alpha.getProgress(), hsv), true);
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        addView(slider, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        return slider;
    }

    /**
     * The colour value is kept exactly as given; the sliders only show it, and the hex field is
     * rewritten unless the change came from it.
     */
    private void applyColor(int color, boolean rewriteHex) {
        _color = color;
        _updating = true;
        try {
            float[] hsv = new float[3];
            Color.colorToHSV(color, hsv);
            _hue.setProgress(Math.round(hsv[0]));
            _saturation.setProgress(Math.round(hsv[1] * 1000f));
            _value.setProgress(Math.round(hsv[2] * 1000f));
            _alpha.setProgress(Color.alpha(color));
            _currentSwatch.setBackgroundColor(color);
            if (rewriteHex) {
                updateHex();
            }
        } finally {
            _updating = false;
        }
        for (ColorObserver observer : new ArrayList<>(_observers)) {
            observer.updateColor(this);
        }
    }

    private void updateHex() {
        boolean wasUpdating = _updating;
        _updating = true;
        try {
            _hexEdit.setText(_alpha.getVisibility() == VISIBLE
                    ? String.format(Locale.ROOT, "%08x", _color)
                    : String.format(Locale.ROOT, "%06x", _color & 0x00ffffff));
        } finally {
            _updating = wasUpdating;
        }
    }
}
