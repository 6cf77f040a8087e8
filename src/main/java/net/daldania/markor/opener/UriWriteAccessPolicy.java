/*
 * Treats a URI as writable only when the write-grant flag is set and the probe opens and closes
 * without throwing. Without the flag, the probe is never run.
 */
package net.daldania.markor.opener;

import java.io.IOException;

public final class UriWriteAccessPolicy {
    public interface ChannelProbe {
        void openAndClose() throws IOException, SecurityException;
    }

    public static boolean isWritable(final boolean persistedWriteGrant, final ChannelProbe probe) {
        if (!persistedWriteGrant) {
            return false;
        }
        try {
            probe.openAndClose();
            return true;
        } catch (IOException | SecurityException | IllegalArgumentException ignored) {
            return false;
        }
    }
}
