/*
 * Tests BookChapter, the register entry that describes one chapter of a book. It checks that the
 * JSON value round trips to an identical string and that parse rejects wrong types and missing
 * keys. It also checks that the legacy id is stable per book and path, and the two orderings:
 * natural name comparison and chapter order by number, then path.
 */
package net.daldania.markor.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.json.JSONException;
import org.json.JSONObject;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

public class BookChapterTest {
    private static final String ID = "0f8fad5b-d9cb-469f-a165-70867728950e";

    @Test
    public void registerValueRoundTripsAndSerializesTheSameEachTime() throws JSONException {
        final BookChapter chapter = new BookChapter(ID, "package/01.md", "序章", "zip:01.md", "ab12", 2048, 7);
        // Serializing a parsed value must give the same string again, because an unchanged chapter
        // must compare equal and leave the register untouched.
        final BookChapter parsed = BookChapter.parse(new JSONObject(chapter.json().toString()));
        // BookChapters.apply rewrites a register only when these strings differ.
        assertEquals(chapter.json().toString(), parsed.json().toString());
        assertEquals(ID, parsed.id);
        assertEquals("package/01.md", parsed.path);
        assertEquals("序章", parsed.title);
        assertEquals(2048, parsed.order);
        assertEquals(7, parsed.weight);
    }

    @Test
    public void malformedRegisterValuesAreRejected() throws JSONException {
        final JSONObject good = new BookChapter(ID, "a.md", "A", "", "", 0, 1).json();
        // Each copy puts one key in the wrong JSON type: a string weight, a numeric title, a
        // fractional order. parse throws instead of converting any of them.
        for (final JSONObject bad : Arrays.asList(
                new JSONObject(good.toString()).put("weight", "1"),
                new JSONObject(good.toString()).put("title", 3),
                new JSONObject(good.toString()).put("order", 1.5))) {
            try {
                BookChapter.parse(bad);
                fail("accepted " + bad);
            } catch (JSONException expected) {
            }
        }
        final JSONObject missing = new JSONObject(good.toString());
        missing.remove("digest");
        try {
            BookChapter.parse(missing);
            fail("accepted a chapter without digest");
        } catch (JSONException expected) {
        }
    }

    @Test
    public void legacyIdIsStableAndFitsTheRegisterKeyPattern() {
        // Same inputs give the same id, and a different path gives a different one.
        final String id = BookChapter.legacyId("book-1", "book.md");
        assertEquals(id, BookChapter.legacyId("book-1", "book.md"));
        assertNotEquals(id, BookChapter.legacyId("book-1", "other.md"));
        // Thirty-six hex digits and hyphens, the length of a UUID string such as ID.
        assertTrue(id.matches("[0-9a-f-]{36}"));
    }

    @Test
    public void namesSortNaturallyAndChaptersByOrderThenPath() {
        final List<String> names = new ArrayList<>(Arrays.asList("第10章.md", "第2章.md", "b.md", "A.md", "第02章.md"));
        Collections.sort(names, BookChapter::compareNames);
        // Case is ignored (A before b) and digit runs compare by value (2 before 10); 第02章 and 第2章
        // have equal numbers, and 第02章 still sorts first.
        assertEquals(Arrays.asList("A.md", "b.md", "第02章.md", "第2章.md", "第10章.md"), names);

        final BookChapter late = new BookChapter(ID, "a.md", "", "", "", 1024, 1);
        final BookChapter tieB = new BookChapter(ID, "b.md", "", "", "", 0, 1);
        final BookChapter tieA = new BookChapter(ID, "a.md", "", "", "", 0, 1);
        final List<BookChapter> chapters = new ArrayList<>(Arrays.asList(late, tieB, tieA));
        Collections.sort(chapters, BookChapter.ORDER);
        // Order 0 comes before 1024, and the two chapters with order 0 are tied apart by path,
        // a.md before b.md.
        assertEquals(Arrays.asList(tieA, tieB, late), chapters);
    }
}
