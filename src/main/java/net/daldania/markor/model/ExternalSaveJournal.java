package net.daldania.markor.model;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import org.json.JSONException;
import org.json.JSONObject;

import net.daldania.opoc.util.GsFileUtils;

/**
 * Keeps drafts that could not be written back to an external document, with the document's
 * content from before the edit, until the user recovers or checks them. Each record is a folder
 * holding "meta.json" (name, source URI, SHA-256 of both sides), "original" and "draft". All
 * state lives on disk; a record whose metadata cannot be read is damaged.
 */
public final class ExternalSaveJournal {
    private static final String META = "meta.json";
    private static final String ORIGINAL = "original";
    private static final String DRAFT = "draft";
    private static final String PARTIAL = ".part";

    public static final class Entry {
        public final String id;
        public final String name;
        public final boolean damaged;

        Entry(final String id, final String name, final boolean damaged) {
            this.id = id;
            this.name = name;
            this.damaged = damaged;
        }
    }

    /**
     * The picked document is not the one the record was made for.
     */
    public static final class SourceMismatch extends IOException {
        public SourceMismatch(final String message) {
            super(message);
        }
    }

    private final File _root;

    public ExternalSaveJournal(final File root) throws IOException {
        if (!root.isDirectory() && !root.mkdirs()) {
            throw new IOException("Cannot create " + root);
        }
        _root = root;
    }

    /**
     * Records a draft that failed to reach its source. Returns the new record's id.
     */
    public String record(final String sourceUri, final String name, final byte[] original, final byte[] draft) throws IOException {
        final String id = String.format(Locale.ROOT, "%013d-%s", System.currentTimeMillis(), UUID.randomUUID().toString().substring(0, 8));
        final File partial = new File(_root, id + PARTIAL);
        if (!partial.mkdirs()) {
            throw new IOException("Cannot create " + partial);
        }
        try {
            write(new File(partial, ORIGINAL), original);
            write(new File(partial, DRAFT), draft);
            final JSONObject meta = new JSONObject()
                    .put("name", name == null ? "" : name)
                    .put("source", sourceUri == null ? "" : sourceUri)
                    .put("original", sha256(original))
                    .put("draft", sha256(draft))
                    .put("created", System.currentTimeMillis());
            write(new File(partial, META), meta.toString().getBytes(StandardCharsets.UTF_8));
        } catch (final JSONException e) {
            GsFileUtils.deleteRecursive(partial);
            throw new IOException(e);
        } catch (final IOException e) {
            GsFileUtils.deleteRecursive(partial);
            throw e;
        }
        // The record appears only once complete.
        if (!partial.renameTo(new File(_root, id))) {
            GsFileUtils.deleteRecursive(partial);
            throw new IOException("Cannot publish record " + id);
        }
        return id;
    }

    public boolean pending() {
        return !recordIds().isEmpty();
    }

    /**
     * All records, oldest first.
     */
    public List<Entry> entries() {
        final List<Entry> entries = new ArrayList<>();
        for (final String id : recordIds()) {
            try {
                entries.add(new Entry(id, meta(id).getString("name"), false));
            } catch (final IOException | JSONException e) {
                entries.add(new Entry(id, id, true));
            }
        }
        return entries;
    }

    /**
     * The record's metadata; throws when the record is damaged.
     */
    public byte[] read(final String id) throws IOException {
        final JSONObject meta = meta(id);
        return meta.toString().getBytes(StandardCharsets.UTF_8);
    }

    /**
     * Writes the original or the draft of a record to target, which must not exist yet. Content
     * that no longer matches its recorded hash is refused.
     */
    public void copy(final String id, final boolean original, final File target) throws IOException {
        final JSONObject meta = meta(id);
        final byte[] content = readAll(new File(record(id), original ? ORIGINAL : DRAFT));
        try {
            if (!sha256(content).equals(meta.getString(original ? "original" : "draft"))) {
                throw new IOException("Record " + id + " is damaged");
            }
        } catch (final JSONException e) {
            throw new IOException(e);
        }
        final File parent = target.getAbsoluteFile().getParentFile();
        if (parent != null && !parent.isDirectory() && !parent.mkdirs()) {
            throw new IOException("Cannot create " + parent);
        }
        if (!target.createNewFile()) {
            throw new IOException("Exists: " + target);
        }
        try {
            write(target, content);
        } catch (final IOException e) {
            //noinspection ResultOfMethodCallIgnored
            target.delete();
            throw e;
        }
    }

    /**
     * Checks a document the user picked against a record. Throws SourceMismatch unless it is the
     * record's source (same URI, or holding the original or the draft). When it already holds the
     * draft, the save reached it and the record is removed.
     */
    public void verify(final String id, final String uri, final InputStream input) throws IOException {
        final JSONObject meta = meta(id);
        final String hash = sha256(readAll(input));
        try {
            final boolean holdsDraft = hash.equals(meta.getString("draft"));
            if (!holdsDraft && !hash.equals(meta.getString("original")) && !meta.getString("source").equals(uri)) {
                throw new SourceMismatch("The document is not the source of " + id);
            }
            if (holdsDraft && !GsFileUtils.deleteRecursive(record(id))) {
                throw new IOException("Cannot remove record " + id);
            }
        } catch (final JSONException e) {
            throw new IOException(e);
        }
    }

    private List<String> recordIds() {
        final List<String> ids = new ArrayList<>();
        final String[] names = _root.list();
        if (names != null) {
            Arrays.sort(names);
            for (final String name : names) {
                if (!name.endsWith(PARTIAL) && new File(_root, name).isDirectory()) {
                    ids.add(name);
                }
            }
        }
        return ids;
    }

    private File record(final String id) throws IOException {
        final File record = new File(_root, id);
        // Ids are folder names in the root; anything else is refused.
        if (id == null || id.contains("/") || id.startsWith(".") || !record.isDirectory()) {
            throw new IOException("No record " + id);
        }
        return record;
    }

    private JSONObject meta(final String id) throws IOException {
        try {
            final JSONObject meta = new JSONObject(new String(readAll(new File(record(id), META)), StandardCharsets.UTF_8));
            // Every key is required.
            meta.getString("name");
            meta.getString("source");
            meta.getString("original");
            meta.getString("draft");
            return meta;
        } catch (final JSONException e) {
            throw new IOException("Record " + id + " has unreadable metadata", e);
        }
    }

    private static byte[] readAll(final File file) throws IOException {
        try (InputStream input = new FileInputStream(file)) {
            return readAll(input);
        }
    }

    private static byte[] readAll(final InputStream input) throws IOException {
        final ByteArrayOutputStream output = new ByteArrayOutputStream();
        final byte[] buffer = new byte[16 * 1024];
        for (int read; (read = input.read(buffer)) != -1; ) {
            output.write(buffer, 0, read);
        }
        return output.toByteArray();
    }

    private static void write(final File file, final byte[] content) throws IOException {
        try (FileOutputStream output = new FileOutputStream(file)) {
            output.write(content);
            output.getFD().sync();
        }
    }

    private static String sha256(final byte[] content) {
        try {
            final StringBuilder hex = new StringBuilder(64);
            for (final byte b : MessageDigest.getInstance("SHA-256").digest(content)) {
                hex.append(String.format(Locale.ROOT, "%02x", b & 0xff));
            }
            return hex.toString();
        } catch (final NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
