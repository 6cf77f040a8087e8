/*
 * Colors plain-text documents using regex rules loaded for the file extension and colors from the
 * "default" theme, on top of the tab, hex-color and link spans from the base class. The
 * constructor loads the rules and styles once, and generateSpans applies them each time spans are
 * rebuilt.
 */
package net.daldania.markor.format.plaintext;

import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;

import net.daldania.markor.format.plaintext.highlight.CodeTheme;
import net.daldania.markor.format.plaintext.highlight.HighlightConfigLoader;
import net.daldania.markor.format.plaintext.highlight.Syntax;
import net.daldania.markor.frontend.textview.SyntaxHighlighterBase;
import net.daldania.markor.model.AppSettings;

public class PlaintextSyntaxHighlighter extends SyntaxHighlighterBase {
    /**
     * A single static loader is shared by every highlighter instance.
     */
    public static final HighlightConfigLoader configLoader = new HighlightConfigLoader();
    private ArrayList rules;
    private HashMap styles;

    /**
     * This constructor leaves rules and styles null, so generateSpans creates only the base spans.
     */
    public PlaintextSyntaxHighlighter(final AppSettings appSettings) {
        super(appSettings);
    }

    public PlaintextSyntaxHighlighter(final AppSettings appSettings, final String extension) {
        super(appSettings);

        Syntax syntax = null;
        try {
            syntax = configLoader.getSyntax(appSettings.getContext(), extension);
        } catch (final Exception e) {
            Log.e(getClass().getName(), e.toString());
        }

        if (syntax != null) {
            this.rules = syntax.rules;

            final CodeTheme theme = configLoader.getTheme(appSettings.getContext(), "default");
            if (theme != null) {
                this.styles = theme.styles;
            }
        }
    }

    @Override
    protected void generateSpans() {
        createTabSpans(_tabSize);
        createUnderlineHexColorsSpans();
        createSmallBlueLinkSpans();
        // Coloring needs both lists loaded. A rule whose type has no style in the theme is
        // skipped.
        if (rules != null && styles != null) {
            for (final Object object : rules) {
                final Syntax.Rule rule = (Syntax.Rule) object;
                final CodeTheme.ThemeValue style = (CodeTheme.ThemeValue) styles.get(rule.type);
                if (style != null) {
                    createColorSpanForMatches(rule.getPattern(), style.getColor());
                }
            }
        }
    }
}
