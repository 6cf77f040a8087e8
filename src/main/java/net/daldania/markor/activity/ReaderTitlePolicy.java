/*
 * Picks the reader's title: the trimmed YAML title if it is non-blank, else the trimmed first
 * heading, else an empty string.
 */
package net.daldania.markor.activity;

abstract class ReaderTitlePolicy {
    static String chooseDisplayTitle(final String yamlTitle,
                                     final String firstHeading) {
        final String yaml = yamlTitle == null ? "" : yamlTitle.trim();
        if (!yaml.isEmpty()) {
            return yaml;
        }
        final String heading = firstHeading == null ? "" : firstHeading.trim();
        return heading;
    }
}
