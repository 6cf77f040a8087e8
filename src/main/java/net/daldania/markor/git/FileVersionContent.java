/*
 * Immutable holder of one file version's bytes with binary, too-large and size flags, which the
 * constructor stores as given without checking them against the bytes.
 */
package net.daldania.markor.git;

import java.io.UnsupportedEncodingException;

/** Content of one file version, with binary and size flags. */
public final class FileVersionContent {
    public final byte[] bytes;
    public final boolean binary;
    public final boolean tooLarge;
    public final long size;

    public FileVersionContent(final byte[] bytes, final boolean binary, final boolean tooLarge, final long size) {
        this.bytes = bytes;
        this.binary = binary;
        this.tooLarge = tooLarge;
        this.size = size;
    }

    /**
     * The fallback to the default charset cannot run, since every Java platform must support
     * UTF-8.
     */
    public String asUtf8() {
        try {
            return new String(bytes, "UTF-8");
        } catch (final UnsupportedEncodingException impossible) {
            return new String(bytes);
        }
    }
}
