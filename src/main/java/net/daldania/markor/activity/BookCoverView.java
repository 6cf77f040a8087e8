/*
 * Draws a plain paper cover: a vertical, centred layout showing the book title in bold serif, up
 * to three lines and ellipsised at the end, above a short dark rule. setTitle later replaces only
 * the text.
 */
package net.daldania.markor.activity;

import android.content.Context;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import net.daldania.markor.R;
import net.daldania.markor.frontend.PaperUi;

final class BookCoverView extends LinearLayout {
    private final TextView title;

    BookCoverView(Context context, String bookTitle) {
        super(context);
        setOrientation(VERTICAL);
        setGravity(Gravity.CENTER);
        setBackgroundResource(R.drawable.book_cover_paper);
        setPadding(PaperUi.dp(context, 13), PaperUi.dp(context, 8),
                PaperUi.dp(context, 7), PaperUi.dp(context, 17));
        // Children are hidden from accessibility services, so the text is not read out from this
        // view.
        setImportantForAccessibility(IMPORTANT_FOR_ACCESSIBILITY_NO_HIDE_DESCENDANTS);
        title = new TextView(context);
        title.setTextColor(0xff262a2b);
        title.setTextSize(17);
        title.setTypeface(Typeface.SERIF, Typeface.BOLD);
        title.setGravity(Gravity.CENTER);
        title.setMaxLines(3);
        title.setEllipsize(TextUtils.TruncateAt.END);
        title.setText(bookTitle);
        addView(title, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT));
        View rule = new View(context);
        rule.setBackgroundColor(0xff615b50);
        // The rule is 32 by 1 dp and sits 12 dp below the title.
        LayoutParams ruleParams = new LayoutParams(PaperUi.dp(context, 32),
                PaperUi.dp(context, 1));
        ruleParams.topMargin = PaperUi.dp(context, 12);
        addView(rule, ruleParams);
    }

    void setTitle(CharSequence bookTitle) {
        title.setText(bookTitle);
    }
}
