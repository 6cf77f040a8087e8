/*
 * Extracts up to five bullet highlights for one version from a Markdown change log. findVersion
 * reduces the requested name and each "## " heading to a bare major.minor.patch string with
 * normalizeVersionName. It then collects "- " bullets under the first matching heading and wraps
 * them in a VersionSummary.
 */
package net.daldania.markor.update;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class VersionChangeLogParser {
    private static final Pattern VERSION_PREFIX = Pattern.compile("^v?(\\d+\\.\\d+\\.\\d+)");

    /**
     * Stops at the next "## " heading, but "### " subheadings do not end the section and indented
     * bullets are skipped. Returns null when the version is not found or its section has no
     * non-empty bullet.
     */
    public VersionSummary findVersion(String markdown, String currentVersionName) {
        final String currentVersion = normalizeVersionName(currentVersionName);
        if (markdown == null || currentVersion.isEmpty()) {
            return null;
        }

        String[] lines = markdown.replace("\r\n", "\n").replace('\r', '\n').split("\n", -1);
        boolean inCurrentSection = false;
        List<String> highlights = new ArrayList<>();
        for (String line : lines) {
            if (line.startsWith("## ")) {
                if (inCurrentSection) {
                    break;
                }
                final String heading = line.substring(3).trim();
                inCurrentSection = currentVersion.equals(normalizeVersionName(heading));
                continue;
            }
            if (!inCurrentSection) {
                continue;
            }
            if (line.startsWith("- ") && highlights.size() < 5) {
                String highlight = line.substring(2).trim();
                if (!highlight.isEmpty()) {
                    highlights.add(highlight);
                }
            }
        }

        return highlights.isEmpty() ? null : new VersionSummary(currentVersion, highlights);
    }

    /**
     * Keeps only a leading version, so "v1.7.15 (beta)" gives "1.7.15", while "1.7" or "Release
     * 1.7.15" gives an empty string.
     */
    static String normalizeVersionName(String versionName) {
        if (versionName == null) {
            return "";
        }
        Matcher matcher = VERSION_PREFIX.matcher(versionName.trim());
        return matcher.find() ? matcher.group(1) : "";
    }

    public static final class VersionSummary {
        public final String versionName;
        public final List<String> highlights;

        VersionSummary(String versionName, List<String> highlights) {
            this.versionName = versionName;
            // The copy keeps later changes to the caller's list from showing in the summary.
            this.highlights = java.util.Collections.unmodifiableList(new ArrayList<>(highlights));
        }
    }
}
