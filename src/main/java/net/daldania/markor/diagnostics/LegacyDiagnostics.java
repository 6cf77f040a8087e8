/*
 * Exports older plain-text diagnostic logs from the no-backup git-diagnostics directory. list
 * finds them newest first. archive copies into a cache-directory zip only the lines that match
 * fixed key=value, cause and frame patterns, together with a fixed environment record.
 */
package net.daldania.markor.diagnostics;

import android.content.Context;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

public final class LegacyDiagnostics {
    public static File[] list(Context context) {
        // Only names of 36 hex-or-dash characters followed by .log are listed. listFiles returns
        // null when the directory is missing or unreadable, and that is mapped to an empty array.
        File[] result = new File(context.getNoBackupFilesDir(), "git-diagnostics")
            .listFiles((directory, name) -> name.matches("[a-f0-9-]{36}\\.log"));
        if (result == null) return new File[0];
        Arrays.sort(result, (left, right) ->
            Long.compare(right.lastModified(), left.lastModified()));
        return result;
    }

    public static File archive(Context context, String id) throws Exception {
        // The id check keeps both joined paths inside their directories.
        if (!id.matches("[a-f0-9-]{36}")) throw new IOException("Invalid legacy ID");
        String log = DiagnosticStore.read(new File(context.getNoBackupFilesDir(),
            "git-diagnostics/" + id + ".log"), 128 * 1024);
        StringBuilder redacted = new StringBuilder();
        // A line survives only if one pattern matches it whole, e.g. "errno=ENOSPC" or " at
        // Foo.bar:42". Values over 96 characters, or with other characters, are dropped.
        for (String line : log.split("\n"))
            if (line.matches("(?:schema|incident|occurredAtMs|operation|stage|"
                + "elapsedMs|kind|rootExists|usableBytes|indexBytes|indexLockExists|"
                + "indexLockAgeMs|errno|relativePathId|appVersionAtError|"
                + "buildAtError|flavorAtError|sdkAtError)="
                + "[A-Za-z0-9_.-]{1,96}")
                || line.matches("cause\\[\\d{1,2}\\]=[A-Za-z0-9_.$]+ reason="
                + "[A-Z_]+") || line.matches(" at [A-Za-z0-9_.$<>]+:-?\\d+"))
                redacted.append(line).append('\n');
        // Archiving the same id again overwrites the earlier zip.
        File output = new File(context.getCacheDir(), "legacy-diagnostic-" + id + ".zip");
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(output))) {
            put(zip, "incident.log", redacted.toString());
            put(zip, "environment.json", "{\"schemaVersion\":1,\"sourceService\":"
                + "\"legacy_unrecorded\",\"missingEvidence\":"
                + "[\"legacy_environment_unavailable\",\"legacy_service_not_recorded\"]}");
        }
        return output;
    }

    private static void put(ZipOutputStream zip, String name, String value)
        throws IOException {
        // Writes one complete UTF-8 entry.
        zip.putNextEntry(new ZipEntry(name));
        zip.write(value.getBytes(StandardCharsets.UTF_8));
        zip.closeEntry();
    }
}
