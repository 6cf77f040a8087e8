/*
 * Tests ExternalSaveJournal in a plain JUnit temporary folder. A record keeps a source URI, a
 * display name, the source's original bytes and the unsaved draft under a generated id, and a new
 * journal over the same folder reloads it. verify compares a source's bytes with both stored
 * copies to decide whether the record is finished, stays pending or is refused, and a record whose
 * metadata cannot be parsed is flagged instead of breaking the listing.
 */
package net.daldania.markor.model;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

public class ExternalSaveJournalTest {
    @Rule
    public TemporaryFolder _folder = new TemporaryFolder();

    @Test
    public void draftIsRecoveredAndCheckedAgainstItsSource() throws IOException {
        final File root = new File(_folder.getRoot(), "external-save-recovery");
        // The third argument is the original content and the fourth the draft: copy later yields
        // "new", and verify treats "old" as the original.
        final String id = new ExternalSaveJournal(root).record("content://x/doc", "doc.md", bytes("old"), bytes("new"));

        final ExternalSaveJournal journal = new ExternalSaveJournal(root);
        assertTrue(journal.pending());
        assertEquals("doc.md", journal.entries().get(0).name);
        final File copy = new File(_folder.getRoot(), "notes/doc-draft.md");
        // The notes folder does not exist yet, so copy has to create the parent folders of its
        // destination.
        journal.copy(id, false, copy);
        assertEquals("new", new String(Files.readAllBytes(copy.toPath()), StandardCharsets.UTF_8));

        // Another document is refused; the source still holding the original keeps the record.
        try {
            // A different URI whose bytes match neither the original nor the draft throws
            // SourceMismatch.
            journal.verify(id, "content://y/other", new ByteArrayInputStream(bytes("unrelated")));
            fail();
        } catch (final ExternalSaveJournal.SourceMismatch expected) {
        }
        // A different URI still holding the original bytes is accepted without error, but the
        // draft has not reached it, so the record stays pending.
        journal.verify(id, "content://z/picked", new ByteArrayInputStream(bytes("old")));
        assertTrue(journal.pending());
        // Once the source holds the draft, the record is done.
        journal.verify(id, "content://x/doc", new ByteArrayInputStream(bytes("new")));
        assertFalse(journal.pending());
    }

    @Test
    public void unreadableRecordIsDamaged() throws IOException {
        final File root = _folder.newFolder("journal");
        final String id = new ExternalSaveJournal(root).record("content://x/doc", "doc.md", bytes("a"), bytes("b"));
        // Each record is a folder named by its id, holding a meta.json that is overwritten here
        // with malformed JSON.
        try (FileOutputStream out = new FileOutputStream(new File(new File(root, id), "meta.json"))) {
            out.write(bytes("{broken"));
        }
        final ExternalSaveJournal journal = new ExternalSaveJournal(root);
        // Listing still returns the record, flagged as damaged, while reading it throws
        // IOException.
        assertTrue(journal.entries().get(0).damaged);
        try {
            journal.read(id);
            fail();
        } catch (final IOException expected) {
        }
    }

    private static byte[] bytes(final String text) {
        return text.getBytes(StandardCharsets.UTF_8);
    }
}
