/*
 * Holds the fixed table of LaTeX snippets the Formula Assistant offers, each with a category, a
 * short label, a description and the pattern to insert. The table is built once in TEMPLATES, and
 * no other instances exist because the constructor is private. Callers ask forCategory for one
 * group and read each entry through the getters. There are 40 entries: 11 STRUCTURE, 14 SYMBOL and
 * 15 GREEK.
 */
package net.daldania.markor.activity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

/**
 * A LaTeX snippet offered by the Formula Assistant. Each empty group "{}" in the pattern is a
 * slot: FormulaTemplateInserter puts the selected text into the first slot and the caret into the
 * next empty one. Commands without a slot end with a space, so a letter typed next does not
 * extend the command name.
 */
final class FormulaTemplate {
    /**
     * Entry order is the order of the buttons. The list is unmodifiable and shared by all callers.
     */
    private static final List<FormulaTemplate> TEMPLATES = Collections.unmodifiableList(Arrays.asList(
            template(Category.STRUCTURE, "a/b", "分数", "\\frac{}{}"),
            template(Category.STRUCTURE, "√x", "平方根", "\\sqrt{}"),
            template(Category.STRUCTURE, "xⁿ", "上标", "{}^{}"),
            template(Category.STRUCTURE, "xₙ", "下标", "{}_{}"),
            template(Category.STRUCTURE, "∑", "求和", "\\sum_{}^{}"),
            template(Category.STRUCTURE, "∫", "积分", "\\int_{}^{}"),
            template(Category.STRUCTURE, "lim", "极限", "\\lim_{}"),
            template(Category.STRUCTURE, "( )", "括号", "\\left({}\\right)"),
            template(Category.STRUCTURE, "x̄", "上划线", "\\overline{}"),
            template(Category.STRUCTURE, "x⃗", "向量", "\\vec{}"),
            template(Category.STRUCTURE, "[ ]", "矩阵", "\\begin{pmatrix} {} & {} \\\\ {} & {} \\end{pmatrix}"),
            template(Category.SYMBOL, "±", "正负号", "\\pm "),
            template(Category.SYMBOL, "×", "乘号", "\\times "),
            template(Category.SYMBOL, "÷", "除号", "\\div "),
            template(Category.SYMBOL, "·", "点乘", "\\cdot "),
            template(Category.SYMBOL, "≠", "不等于", "\\neq "),
            template(Category.SYMBOL, "≤", "小于等于", "\\leq "),
            template(Category.SYMBOL, "≥", "大于等于", "\\geq "),
            template(Category.SYMBOL, "≈", "约等于", "\\approx "),
            template(Category.SYMBOL, "∞", "无穷大", "\\infty "),
            template(Category.SYMBOL, "→", "箭头", "\\to "),
            template(Category.SYMBOL, "⇒", "推出", "\\Rightarrow "),
            template(Category.SYMBOL, "∈", "属于", "\\in "),
            template(Category.SYMBOL, "∂", "偏导", "\\partial "),
            template(Category.SYMBOL, "°", "度", "^{\\circ}"),
            template(Category.GREEK, "α", "alpha", "\\alpha "),
            template(Category.GREEK, "β", "beta", "\\beta "),
            template(Category.GREEK, "γ", "gamma", "\\gamma "),
            template(Category.GREEK, "δ", "delta", "\\delta "),
            template(Category.GREEK, "ε", "epsilon", "\\epsilon "),
            template(Category.GREEK, "θ", "theta", "\\theta "),
            template(Category.GREEK, "λ", "lambda", "\\lambda "),
            template(Category.GREEK, "μ", "mu", "\\mu "),
            template(Category.GREEK, "π", "pi", "\\pi "),
            template(Category.GREEK, "σ", "sigma", "\\sigma "),
            template(Category.GREEK, "φ", "phi", "\\phi "),
            template(Category.GREEK, "ω", "omega", "\\omega "),
            template(Category.GREEK, "Δ", "Delta", "\\Delta "),
            template(Category.GREEK, "Σ", "Sigma", "\\Sigma "),
            template(Category.GREEK, "Ω", "Omega", "\\Omega ")));

    /**
     * Decides which forCategory list the entry joins. It is stored as given and never null in the
     * table.
     */
    private final Category _category;
    /**
     * Label and description are only handed out by their getters; nothing in this class reads
     * them.
     */
    private final String _label;
    private final String _description;
    /**
     * The LaTeX text handed to the inserter: "\frac{}{}" carries two slots, "\begin{pmatrix}…"
     * four, "\pm " none.
     */
    private final String _pattern;

    /**
     * Private, so every instance is one of the table rows and all fields stay fixed after
     * construction.
     */
    private FormulaTemplate(Category category, String label, String description, String pattern) {
        _category = category;
        _label = label;
        _description = description;
        _pattern = pattern;
    }

    String getLabel() {
        return _label;
    }

    String getDescription() {
        return _description;
    }

    String getPattern() {
        return _pattern;
    }

    /**
     * The templates of one category in table order.
     */
    static List<FormulaTemplate> forCategory(Category category) {
        // A fresh list is built on each call by one pass over the whole table, so its size matches
        // the counts above, e.g. 15 for GREEK.
        List<FormulaTemplate> result = new ArrayList<>();
        for (FormulaTemplate template : TEMPLATES) {
            // Enum constants compare by identity; a null category matches no entry and yields an
            // empty list.
            if (template._category == category) {
                result.add(template);
            }
        }
        // Wrapped so a caller cannot add to or reorder its copy; each call returns its own list.
        return Collections.unmodifiableList(result);
    }

    /**
     * Used only by the TEMPLATES initializer.
     */
    private static FormulaTemplate template(Category category, String label, String description, String pattern) {
        return new FormulaTemplate(category, label, description, pattern);
    }

    /**
     * The three groups forCategory filters by; every table entry names exactly one.
     */
    enum Category {
        STRUCTURE,
        SYMBOL,
        GREEK
    }
}
