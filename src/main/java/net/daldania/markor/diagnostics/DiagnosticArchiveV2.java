/*
 * Packs an incident report into a zip in the store directory: a manifest listing each member's
 * byte count and SHA-256, then the incident, environment, breadcrumb and stack members. After a
 * build, the archive's hash and size are written back into the report, and from then on that
 * report is committed: later calls only check that the file still matches the hash and return it.
 * exportSnapshot builds a separate ".export" zip from a copy of a report that has no consent
 * timestamp, so the caller's report stays unchanged. Every build writes a temporary file, syncs it
 * and renames it into place.
 */
package net.daldania.markor.diagnostics;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.json.JSONArray;
import org.json.JSONObject;

public final class DiagnosticArchiveV2 {
    public static File freeze(DiagnosticStore store, JSONObject report) throws Exception { return build(store, report, false); }
    public static File exportSnapshot(DiagnosticStore store, JSONObject report) throws Exception {
        // A report with a consent timestamp is exported as its frozen archive, and it is frozen
        // now if it was not already.
        if (!report.optString("consentedAt").isEmpty()) return freeze(store, report);
        // Copying through a JSON string round trip keeps the caller's report untouched, and the
        // cleared hash forces a fresh export build each time.
        JSONObject clean=new JSONObject(report.toString()); clean.put("archiveSha256", "").put("archiveBytes", 0);
        return build(store, clean, true);
    }

    /**
     * The class-wide lock serialises builds, so two callers never write the same temporary file at
     * once, and sneakyThrow lets checked exceptions escape without being declared.
     */
    private static synchronized File build(DiagnosticStore store, JSONObject report, boolean export) {
        try {
            String id=report.getJSONObject("incident").getString("incidentId");
            File zip=new File(store.directory, id+(export?".export":"")+".zip");
            if (export && zip.exists() && !zip.delete()) throw new IOException("Previous export unavailable");
            // A zip on disk with no recorded hash is taken as left over from an interrupted build
            // and removed before rebuilding.
            if (report.optString("archiveSha256").isEmpty() && zip.isFile() && !zip.delete()) throw new IOException("Uncommitted archive cannot be rebuilt");
            if (!report.optString("archiveSha256").isEmpty()) {
                // A missing file or a hash mismatch fails rather than rebuilding, so the content
                // of a committed archive cannot change silently.
                if (!zip.isFile() || !DiagnosticPolicy.sha256(bytes(zip)).equals(report.getString("archiveSha256"))) throw new IOException("Frozen archive unavailable");
                return zip;
            }
            // Insertion order fixes the order of the members in both the manifest and the zip.
            Map<String,byte[]> entries=new LinkedHashMap<>();
            entries.put("incident.json", report.getJSONObject("incident").toString().getBytes(StandardCharsets.UTF_8));
            entries.put("environment.json", report.getJSONObject("environment").toString().getBytes(StandardCharsets.UTF_8));
            StringBuilder breadcrumbs=new StringBuilder(); JSONArray array=report.optJSONArray("breadcrumbs");
            // Each breadcrumb object becomes one line, which gives newline-delimited JSON; with no
            // array the member is empty.
            if (array!=null) for (int i=0;i<array.length();i++) breadcrumbs.append(array.getJSONObject(i)).append('\n');
            entries.put("breadcrumbs.ndjson", breadcrumbs.toString().getBytes(StandardCharsets.UTF_8));
            entries.put("stacks.txt", report.optString("stacks").getBytes(StandardCharsets.UTF_8));
            JSONObject manifestEntries=new JSONObject();
            for (Map.Entry<String,byte[]> entry:entries.entrySet()) manifestEntries.put(entry.getKey(), new JSONObject().put("bytes", entry.getValue().length).put("sha256", DiagnosticPolicy.sha256(entry.getValue())));
            // The incident must contain missingEvidence or getJSONArray throws, while
            // truncatedFields defaults to an empty array.
            JSONObject manifest=new JSONObject().put("schemaVersion", 2).put("incidentId", id).put("members", manifestEntries)
                    .put("missingEvidence", report.getJSONObject("incident").getJSONArray("missingEvidence"))
                    .put("truncatedFields", report.optJSONArray("truncatedFields")==null?new JSONArray():report.getJSONArray("truncatedFields"));
            File tmp=new File(store.directory, id+(export?".export":"")+".zip.tmp"); long total=0L;
            // The 8 MiB limit applies to the summed uncompressed members without the manifest, and
            // it is checked before anything is written.
            store.reserve(id, 2097152L); for (byte[] bytes:entries.values()) total+=bytes.length;
            if (total>8388608L) throw new IOException("Expanded archive size limit");
            try (FileOutputStream out=new FileOutputStream(tmp); ZipOutputStream zipOut=new ZipOutputStream(out)) {
                write(zipOut, "manifest.json", manifest.toString().getBytes(StandardCharsets.UTF_8));
                for (Map.Entry<String,byte[]> entry:entries.entrySet()) write(zipOut, entry.getKey(), entry.getValue());
            }
            // The 2 MiB cap on the compressed file can only be checked once the zip stream has
            // closed and flushed.
            if (tmp.length()>2097152L) { tmp.delete(); throw new IOException("Archive size limit"); }
            // Opening in append mode gets a descriptor without truncating the file, so sync pushes
            // the written bytes to storage before the rename publishes them.
            try (FileOutputStream flush=new FileOutputStream(tmp, true)) { flush.getFD().sync(); }
            if (!tmp.renameTo(zip)) { tmp.delete(); throw new IOException("Archive freeze failed"); }
            // The hash is computed from the final file, and putting it into the report commits it,
            // so the next call with this report only verifies.
            report.put("archiveSha256", DiagnosticPolicy.sha256(bytes(zip))).put("archiveBytes", zip.length());
            return zip;
        } catch (Throwable error) { throw sneakyThrow(error); }
    }

    private static void write(ZipOutputStream out, String name, byte[] bytes) {
        // Every entry gets a fixed timestamp, so the archive bytes do not depend on when it was
        // built.
        try { ZipEntry entry=new ZipEntry(name); entry.setTime(0); out.putNextEntry(entry); out.write(bytes); out.closeEntry(); } catch (Throwable error) { throw sneakyThrow(error); }
    }
    /**
     * Reads a whole file, rejecting it above 2 MiB both by its reported length and by the bytes
     * actually read, in case the file grows while it is read.
     */
    public static byte[] bytes(File file) throws IOException {
        if (file.length()>2097152L) throw new IOException("Archive size limit");
        try (InputStream in=new FileInputStream(file); ByteArrayOutputStream out=new ByteArrayOutputStream()) { byte[] b=new byte[8192]; int r; while((r=in.read(b))>=0){ if(out.size()+r>2097152) throw new IOException("Archive size limit"); out.write(b,0,r);} return out.toByteArray();}
    }

    /** Rethrows checked exceptions unchanged without declaring them. */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable error) throws T { throw (T) error; }
}
