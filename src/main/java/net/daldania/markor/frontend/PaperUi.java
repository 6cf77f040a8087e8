package net.daldania.markor.frontend;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.RippleDrawable;
import android.graphics.drawable.StateListDrawable;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;

import androidx.core.content.ContextCompat;

import net.daldania.markor.R;

/** Shared native-component styling helpers. */
public final class PaperUi {
    /**
     * Rounds to the nearest pixel.
     */
    public static int dp(Context context, float value) {
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }

    public static int color(Context context, int resource) {
        return ContextCompat.getColor(context, resource);
    }

    public static GradientDrawable surface(Context context, int color, int radiusDp) {
        GradientDrawable drawable = new GradientDrawable();
        drawable.setCornerRadius(dp(context, radiusDp));
        drawable.setColor(color);
        return drawable;
    }

    public static void button(Button button, boolean accent) {
        button(button, accent, false);
    }

    /** A bordered, non-accent button. */
    public static void outlinedButton(Button button) {
        button(button, false, true);
    }

    private static void button(Button button, boolean accent, boolean outlined) {
        Context context = button.getContext();
        int fill = color(context, accent ? R.color.interface_accent_pressed
                : outlined ? R.color.interface_elevated : R.color.interface_control_surface);
        int text = color(context, accent ? R.color.interface_on_accent : R.color.interface_heading);

        GradientDrawable content = surface(context, fill, 10);
        // Replaces the solid fill: disabled buttons use interface_card. The first matching state
        // wins, so the empty catch-all set must come last.
        content.setColor(new ColorStateList(new int[][] {
                new int[]{-android.R.attr.state_enabled},
                new int[0]
        }, new int[] { color(context, R.color.interface_card), fill }));
        if (outlined) {
            content.setStroke(dp(context, 1), color(context, R.color.interface_divider));
        }

        button.setBackgroundTintList(null); // prevent platform material defaults overriding this component
        button.setBackground(new RippleDrawable(
                ColorStateList.valueOf(0x227F8888), content, null));
        button.setTextColor(new ColorStateList(new int[][] {
                new int[]{-android.R.attr.state_enabled},
                new int[0]
        }, new int[] { color(context, R.color.interface_disabled), text }));
        // TextView's minimum height and View's minimum height are separate limits; both are set to
        // 48dp.
        button.setMinHeight(dp(context, 48));
        button.setMinimumHeight(dp(context, 48));
        // Set after setBackground, which can replace padding with the background's own.
        button.setPadding(dp(context, 12), dp(context, 4), dp(context, 12), dp(context, 4));
        button.setAllCaps(false);
        button.setStateListAnimator(null); // remove press elevation animation
    }

    /** Control-surface fill, with an accent outline only when focused. */
    public static void field(EditText editText) {
        Context context = editText.getContext();
        int fill = color(context, R.color.interface_control_surface);
        GradientDrawable focused = surface(context, fill, 8);
        focused.setStroke(dp(context, 1), color(context, R.color.interface_accent_pressed));
        StateListDrawable background = new StateListDrawable();
        // Focused state first; the empty set matches every state and must stay last.
        background.addState(new int[]{android.R.attr.state_focused}, focused);
        background.addState(new int[0], surface(context, fill, 8));
        editText.setBackgroundTintList(null);
        editText.setBackground(background);
        editText.setPadding(dp(context, 12), dp(context, 5), dp(context, 12), dp(context, 5));
    }

    /**
     * No size is set; the caller's layout params decide it.
     */
    public static View divider(Context context) {
        View divider = new View(context);
        divider.setBackgroundColor(color(context, R.color.interface_divider));
        return divider;
    }
}
