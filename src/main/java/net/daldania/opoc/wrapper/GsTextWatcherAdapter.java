package net.daldania.opoc.wrapper;

import android.text.Editable;
import android.text.TextWatcher;

import java.util.function.Consumer;

/**
 * A TextWatcher whose methods do nothing; override only what is needed.
 */
public class GsTextWatcherAdapter implements TextWatcher {
    /**
     * A watcher that calls back after every change.
     */
    public static TextWatcher after(final Consumer<Editable> callback) {
        return new GsTextWatcherAdapter() {
            @Override
            public void afterTextChanged(final Editable s) {
                callback.accept(s);
            }
        };
    }

    @Override
    public void beforeTextChanged(final CharSequence s, final int start, final int count, final int after) {
    }

    @Override
    public void onTextChanged(final CharSequence s, final int start, final int before, final int count) {
    }

    @Override
    public void afterTextChanged(final Editable s) {
    }
}
