/*
 * Wraps a native CHM reader handle. The constructor opens the file, reads the language and indexes
 * every entry by name, both into a JSON list of paths and sizes and into a name-to-index map;
 * duplicate names are rejected. size and open look entries up by name and read them through the
 * handle. close releases the handle and sets it to zero, after which lookups report the entry as
 * missing.
 */
package net.daldania.markor.activity;

import java.io.ByteArrayInputStream;
import java.io.Closeable;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

import lombok.SneakyThrows;

import org.json.JSONArray;
import org.json.JSONObject;

final class ChmArchive implements Closeable {
    /**
     * A separate lock from this, so that close and cancelRead agree on the handle without waiting
     * for a read synchronized on the archive.
     */
    private final Object lifetime = new Object();
    /**
     * Zero means closed; volatile so that cancelRead sees a close made on another thread.
     */
    private volatile long handle;
    final JSONArray entries = new JSONArray();
    private final Map<String, Integer> index = new HashMap<>();
    final int language;

    @SneakyThrows
    ChmArchive(File file, NotebookCollection.Cancellation cancellation) {
        // The path is passed to native code as UTF-8 bytes.
        handle = nativeOpen(file.getAbsolutePath().getBytes(StandardCharsets.UTF_8));
        // Any failure while indexing, including cancellation, closes the native handle before
        // rethrowing.
        try {
            language = nativeLanguage(handle);
            for (int entry = 0, count = nativeCount(handle); entry < count; entry++) {
                cancellation.check();
                String name = new String(nativeName(handle, entry), StandardCharsets.UTF_8);
                // Lookups are by name, so two entries with one name would be ambiguous and the
                // archive is refused.
                if (index.put(name, entry) != null) throw new IOException("CHM 中存在重名资源");
                entries.put(new JSONObject().put("path", name).put("size", nativeSize(handle, entry)));
            }
        } catch (Throwable e) { close(); throw e; }
    }

    @SneakyThrows
    synchronized long size(String path) {
        // Returns -1 both for an unknown path and for a closed archive.
        Integer entry = index.get(path); return handle == 0 || entry == null ? -1 : nativeSize(handle, entry);
    }

    @SneakyThrows
    synchronized InputStream open(String path) {
        Integer entry = index.get(path);
        if (handle == 0 || entry == null) throw new IOException("CHM 资源不存在");
        // The entire entry is read into memory before a stream is returned.
        return new ByteArrayInputStream(nativeRead(handle, entry));
    }

    /**
     * Not synchronized on this, so it can run while open() is blocked in nativeRead; holding
     * lifetime keeps close from freeing the handle during the call.
     */
    void cancelRead() { synchronized (lifetime) { if (handle != 0) nativeCancel(handle); } }

    @Override
    public synchronized void close() {
        // Safe to call twice, because the handle is zeroed after the first close.
        synchronized (lifetime) { if (handle != 0) nativeClose(handle); handle = 0; }
    }

    static { System.loadLibrary("mdviewer_chm_jni"); }
    private static native long nativeOpen(byte[] file) throws IOException;
    private static native int nativeLanguage(long handle);
    private static native int nativeCount(long handle);
    private static native byte[] nativeName(long handle, int entry) throws IOException;
    private static native long nativeSize(long handle, int entry) throws IOException;
    private static native byte[] nativeRead(long handle, int entry) throws IOException;
    private static native void nativeClose(long handle);
    private static native void nativeCancel(long handle);
}
