package net.daldania.markor.frontend;

import android.content.Context;
import android.content.res.Configuration;
import android.util.TypedValue;

import androidx.core.content.ContextCompat;

/**
 * Colours of the current theme.
 */
public final class AppThemeColors {
    /**
     * A colour resource.
     */
    public static int color(final Context context, final int colorRes) {
        return PaperUi.color(context, colorRes);
    }

    /**
     * The colour a theme attribute gives, following a reference to a colour resource. 0 when the
     * theme does not set the attribute.
     */
    public static int resolve(final Context context, final int attr) {
        final TypedValue value = new TypedValue();
        if (!context.getTheme().resolveAttribute(attr, value, true)) {
            return 0;
        }
        if (value.type >= TypedValue.TYPE_FIRST_COLOR_INT && value.type <= TypedValue.TYPE_LAST_COLOR_INT) {
            return value.data;
        }
        return value.resourceId != 0 ? ContextCompat.getColor(context, value.resourceId) : value.data;
    }

    public static boolean isNight(final Context context) {
        return (context.getResources().getConfiguration().uiMode & Configuration.UI_MODE_NIGHT_MASK)
                == Configuration.UI_MODE_NIGHT_YES;
    }
}
