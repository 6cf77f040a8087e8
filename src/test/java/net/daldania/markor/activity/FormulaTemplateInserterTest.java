package net.daldania.markor.activity;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

public class FormulaTemplateInserterTest {
    private static FormulaTemplate template(FormulaTemplate.Category category, String label) {
        for (FormulaTemplate template : FormulaTemplate.forCategory(category)) {
            if (template.getLabel().equals(label)) return template;
        }
        throw new AssertionError(label);
    }

    private static void assertInserted(String text, int caret, FormulaTemplateInserter.Result result) {
        assertEquals(text, result.getText());
        assertEquals(caret, result.getSelectionStart());
        assertEquals(caret, result.getSelectionEnd());
    }

    @Test
    public void templateGoesToTheCaretOrWrapsTheSelection() {
        String fraction = template(FormulaTemplate.Category.STRUCTURE, "a/b").getPattern();
        // The selected "x" becomes the numerator, and the caret waits in the denominator.
        assertInserted("\\frac{x}{}+1", 9, FormulaTemplateInserter.insert("x+1", 0, 1, fraction));
        // At a bare caret the caret lands in the first slot.
        assertInserted("a\\frac{}{}b", 7, FormulaTemplateInserter.insert("ab", 1, 1, fraction));
        // A reversed selection is swapped; a symbol without a slot replaces it, the caret after it.
        String pi = template(FormulaTemplate.Category.GREEK, "π").getPattern();
        assertInserted("2\\pi r", 5, FormulaTemplateInserter.insert("2xr", 2, 1, pi));
    }

    @Test
    public void missingOrOutOfRangeSelectionIsClampedToTheText() {
        String root = template(FormulaTemplate.Category.STRUCTURE, "√x").getPattern();
        // EditText reports -1 without a cursor: the template goes to the end.
        assertInserted("y=\\sqrt{}", 8, FormulaTemplateInserter.insert("y=", -1, -1, root));
        assertInserted("y=\\sqrt{}", 8, FormulaTemplateInserter.insert("y=", 10, 99, root));
        // The whole text selected and a slot filled by it leaves the caret after the template.
        assertInserted("\\sqrt{y}", 8, FormulaTemplateInserter.insert("y", 0, 1, root));
    }
}
