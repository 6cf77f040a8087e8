package net.daldania.markor.frontend.textview;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.text.Spannable;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.ReplacementSpan;
import android.text.style.UnderlineSpan;
import android.util.Patterns;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.daldania.markor.model.AppSettings;

/**
 * Colours an editor's text with spans. Subclasses choose the spans in generateSpans; each run
 * first removes the spans of the run before.
 */
public abstract class SyntaxHighlighterBase {
    private static final Pattern HEX_COLOR = Pattern.compile("(?<![\\w#])#(?:[0-9a-fA-F]{8}|[0-9a-fA-F]{6})(?![0-9a-fA-F])");
    private static final int LINK_COLOR = 0xFF1EA3FE;

    /**
     * Width of a tab, in spaces.
     */
    protected int _tabSize = 4;
    protected Spannable _spannable;
    private final List<Object> _spans = new ArrayList<>();

    public SyntaxHighlighterBase(final AppSettings appSettings) {
    }

    /**
     * Highlights the text anew.
     */
    public SyntaxHighlighterBase run(final Spannable spannable) {
        clear();
        _spannable = spannable;
        generateSpans();
        return this;
    }

    /**
     * Removes the spans this highlighter applied.
     */
    public void clear() {
        if (_spannable != null) {
            for (final Object span : _spans) {
                _spannable.removeSpan(span);
            }
        }
        _spans.clear();
    }

    protected abstract void generateSpans();

    protected void addSpan(final Object span, final int start, final int end) {
        _spannable.setSpan(span, start, end, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        _spans.add(span);
    }

    protected void createColorSpanForMatches(final Pattern pattern, final int color) {
        final Matcher matcher = pattern.matcher(_spannable);
        while (matcher.find()) {
            // Empty matches colour nothing.
            if (matcher.end() > matcher.start()) {
                addSpan(new ForegroundColorSpan(color), matcher.start(), matcher.end());
            }
        }
    }

    /**
     * Every tab takes the width of tabSize spaces.
     */
    protected void createTabSpans(final int tabSize) {
        for (int i = 0; i < _spannable.length(); i++) {
            if (_spannable.charAt(i) == '\t') {
                addSpan(new TabWidthSpan(tabSize), i, i + 1);
            }
        }
    }

    /**
     * Colour literals like #FF8800 are shown underlined, in the colour they name.
     */
    protected void createUnderlineHexColorsSpans() {
        final Matcher matcher = HEX_COLOR.matcher(_spannable);
        while (matcher.find()) {
            final String hex = matcher.group().substring(1);
            // #RRGGBBAA is read as CSS does, with the alpha last.
            final int color = hex.length() == 8
                    ? (int) Long.parseLong(hex.substring(6) + hex.substring(0, 6), 16)
                    : Color.parseColor("#" + hex);
            addSpan(new ForegroundColorSpan(color), matcher.start(), matcher.end());
            addSpan(new UnderlineSpan(), matcher.start(), matcher.end());
        }
    }

    /**
     * Web addresses are set smaller and blue.
     */
    protected void createSmallBlueLinkSpans() {
        final Matcher matcher = Patterns.WEB_URL.matcher(_spannable);
        while (matcher.find()) {
            if (matcher.group().contains("://")) {
                addSpan(new ForegroundColorSpan(LINK_COLOR), matcher.start(), matcher.end());
                addSpan(new RelativeSizeSpan(0.85f), matcher.start(), matcher.end());
            }
        }
    }

    /**
     * Draws nothing and takes the width of a number of spaces.
     */
    private static final class TabWidthSpan extends ReplacementSpan {
        private final int _spaces;

        TabWidthSpan(final int spaces) {
            _spaces = Math.max(1, spaces);
        }

        @Override
        public int getSize(final Paint paint, final CharSequence text, final int start, final int end, final Paint.FontMetricsInt fm) {
            if (fm != null) {
                paint.getFontMetricsInt(fm);
            }
            return Math.round(paint.measureText(" ") * _spaces);
        }

        @Override
        public void draw(final Canvas canvas, final CharSequence text, final int start, final int end, final float x,
                         final int top, final int y, final int bottom, final Paint paint) {
        }
    }
}
