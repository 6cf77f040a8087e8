/*
 * Builds and shows a dialog laid out as a side drawer on the right: a close row, then one row per
 * menu item with its title, enabled state and tinted icon. Selecting a row dismisses the drawer
 * before passing the item to onSelected. The shown dialog is returned so the caller can dismiss
 * it.
 */
package net.daldania.markor.activity;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.view.Gravity;
import android.view.MenuItem;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.List;
import java.util.function.Consumer;

import net.daldania.markor.R;

abstract class ReaderMoreDrawer {
    static Dialog show(final Context context, final List<MenuItem> items,
                       final Consumer<MenuItem> onSelected) {
        final Dialog drawer = new Dialog(context);
        drawer.requestWindowFeature(Window.FEATURE_NO_TITLE);

        final LinearLayout panel = new LinearLayout(context);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setBackgroundColor(0xFFFFFCF7);
        // 20 dp in pixels, used for panel padding, icon size and the icon-to-text gap.
        final int pad = Math.round(20 * context.getResources().getDisplayMetrics().density);
        panel.setPadding(pad, pad, pad, pad);

        final TextView close = row(context, context.getString(R.string.close));
        close.setGravity(Gravity.END | Gravity.CENTER_VERTICAL);
        close.setOnClickListener(v -> drawer.dismiss());
        panel.addView(close);

        for (final MenuItem item : items) {
            final TextView row = row(context, item.getTitle());
            row.setEnabled(item.isEnabled());
            // Disabled items are dimmed to 40% alpha.
            row.setAlpha(item.isEnabled() ? 1.0f : 0.4f);
            if (item.getIcon() != null) {
                // Tints a new drawable from the constant state, so the menu's own icon keeps its
                // tint; the icon itself is used only when it has no constant state.
                final Drawable icon = ((item.getIcon().getConstantState() == null
                        ? item.getIcon()
                        : item.getIcon().getConstantState().newDrawable()))
                        .mutate();
                icon.setTint(0xFF14213D);
                // setCompoundDrawablesRelative uses the drawable's existing bounds, so they are
                // set to pad by pad here.
                icon.setBounds(0, 0, pad, pad);
                row.setCompoundDrawablesRelative(icon, null, null, null);
                row.setCompoundDrawablePadding(pad);
            }
            row.setOnClickListener(v -> {
                drawer.dismiss();
                onSelected.accept(item);
            });
            panel.addView(row);
        }

        final ScrollView scroll = new ScrollView(context);
        scroll.setFillViewport(true);
        scroll.setBackgroundColor(0xFFFFFCF7);
        scroll.addView(panel);
        drawer.setContentView(scroll);
        drawer.setCanceledOnTouchOutside(true);

        final Window window = drawer.getWindow();
        if (window != null) {
            // A transparent window background leaves only the scroll view's color visible, over a
            // 40% dim.
            window.setBackgroundDrawable(new ColorDrawable(0));
            window.addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
            window.setDimAmount(0.4f);
            window.setGravity(Gravity.RIGHT);
            window.setWindowAnimations(R.style.ReaderMoreDrawerAnimation);
        }
        drawer.show();
        if (window != null) {
            // Applied after show: for example, a 1080 px wide display gives an 864 px drawer at
            // full height.
            window.setLayout(Math.round(context.getResources().getDisplayMetrics().widthPixels * 0.8f),
                    ViewGroup.LayoutParams.MATCH_PARENT);
        }
        return drawer;
    }

    /**
     * One full-width, focusable row with 16sp text, 14 dp vertical padding and a minimum height of
     * 52 dp.
     */
    private static TextView row(final Context context, final CharSequence label) {
        final TextView row = new TextView(context);
        row.setText(label);
        row.setTextSize(16f);
        row.setTextColor(0xFF14213D);
        row.setGravity(Gravity.CENTER_VERTICAL);
        final int pad = Math.round(14 * context.getResources().getDisplayMetrics().density);
        row.setPadding(0, pad, 0, pad);
        row.setMinHeight(Math.round(52 * context.getResources().getDisplayMetrics().density));
        row.setLayoutParams(new LinearLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT));
        row.setFocusable(true);
        return row;
    }
}
