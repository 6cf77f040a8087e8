/*
 * Vertically centers a toolbar's title text without font padding. apply posts the work so it runs
 * after the toolbar has laid out its children, then adjusts the child TextView whose text equals
 * the current title.
 */
package net.daldania.markor.frontend;

import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.TextView;

import androidx.appcompat.widget.Toolbar;

public final class ToolbarTitleAlignment {
public static void apply(Toolbar toolbar) {
if (toolbar == null) {return;}
toolbar.post(() -> {
TextView title = findTitleView(toolbar);
if (title == null) {return;}
title.setIncludeFontPadding(false);
title.setGravity(Gravity.CENTER_VERTICAL);
title.setTranslationY(toolbar.getResources().getDisplayMetrics().density * 0F);
});
}

/**
 * Returns the first TextView child showing exactly the toolbar's title, or null.
 */
private static TextView findTitleView(Toolbar toolbar) {
CharSequence expected = toolbar.getTitle();
for (int index = 0; index < toolbar.getChildCount(); index++) {
View child = toolbar.getChildAt(index);
if (child instanceof TextView) {
TextView candidate = (TextView) child;
if (TextUtils.equals(expected, candidate.getText())) {return candidate;}
}
}
return null;
}
}
