/*
 * Turns a binary protobuf native crash trace into plain-text frames, and pulls Java stack-frame
 * lines out of an ANR text trace. nativeTrace reads the whole stream through read and walks
 * top-level fields with a Proto cursor. It hands each thread's stack message to thread and each
 * frame message to frame, then joins the results with the crashing thread first. All Proto cursors
 * share one byte array, and each field returned by next must be consumed by number, message, text
 * or skip before next is called again.
 */
package net.daldania.markor.diagnostics;

import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

public final class DiagnosticSystemTrace {
    public static String nativeTrace(InputStream raw) throws IOException {
        // read enforces the 8 MiB cap (8 << 20) by throwing rather than truncating, so an
        // oversized trace fails the whole call.
        byte[] data = read(raw, 8 << 20);
        Proto trace = new Proto(data, 0, data.length);
        // crash stays 0 when field 6 is absent; the LinkedHashMap keeps threads in the order they
        // appear in the trace.
        long crash = 0; Map<Long, String> threads = new LinkedHashMap<>();
        while (trace.next()) {
            // A tag byte of 0x30 is 48, which decodes to field 6 (48 >> 3) and wire type 0 (48 &
            // 7), read as the crashing thread id.
            if (trace.field == 6 && trace.wire == 0) crash=trace.number();
            else if (trace.field == 16 && trace.wire == 2 && threads.size() < 32) {
                long id=0; String stack="";
                Proto thread = trace.message();
                while (thread.next()) {
                    if (thread.field == 1 && thread.wire == 0) id=thread.number();
                    else if (thread.field == 2 && thread.wire == 2) stack=thread(thread.message());
                    else thread.skip();
                }
                // Threads whose stack rendered no frames are dropped; a repeated id replaces the
                // earlier stack.
                if (!stack.isEmpty()) threads.put(id, stack);
            } else trace.skip();
        }
        StringBuilder out=new StringBuilder();
        // The crashing thread is removed after printing so the loop below does not print it twice;
        // if its id never appeared, no crashing_thread line is written.
        if (threads.containsKey(crash)) out.append("crashing_thread=").append(crash).append('\n').append(threads.remove(crash));
        for (Map.Entry<Long,String> e:threads.entrySet()) {
            // The check runs before each append, so the output can pass 240,000 chars by up to one
            // thread's stack.
            if (out.length()>240_000) break;
            out.append("thread=").append(e.getKey()).append('\n').append(e.getValue());
        }
        return out.toString();
    }

    private static String thread(Proto proto) throws IOException {
        StringBuilder out=new StringBuilder(); int index=0;
        while (proto.next()) {
            // Only the first 64 frames are rendered, numbered from #0 in the order found; later
            // ones are skipped.
            if (proto.field == 4 && proto.wire == 2 && index < 64) out.append(frame(proto.message(), index++));
            else proto.skip();
        }
        return out.toString();
    }

    private static String frame(Proto proto, int index) throws IOException {
        long pc=0, offset=0; String module="", symbol="", build="";
        while (proto.next()) {
            if (proto.field == 1 && proto.wire == 0) pc=proto.number();
            else if (proto.field == 5 && proto.wire == 0) offset=proto.number();
            else if (proto.field == 4 && proto.wire == 2) symbol=proto.text(512);
            else if (proto.field == 6 && proto.wire == 2) { String path=proto.text(4096); module=path.substring(path.lastIndexOf('/')+1); }
            else if (proto.field == 8 && proto.wire == 2) build=proto.text(256);
            else proto.skip();
        }
        // Values that don't match a strict shape are replaced by placeholders.
        if (!module.matches("[A-Za-z0-9_.+-]{1,120}\\.(so|oat|apk)")) module="module-unavailable";
        // text returns an empty string for an overlong value, which fails these patterns because
        // each needs at least one character.
        if (!symbol.matches("[A-Za-z_~][A-Za-z0-9_:.$<>+*(), &~=-]{0,255}")) symbol="symbol-unavailable";
        if (!build.matches("[a-fA-F0-9]{1,128}")) build="unavailable";
        // For pc 4096 and offset 16 this gives "#0 pc 1000 libx.so sym+16 buildId=..."; pc is
        // written in hex, but offset stays decimal.
        return "#" + index + " pc " + Long.toHexString(pc) + " " + module + " " + symbol + "+" + offset + " buildId=" + build + "\n";
    }

    /**
     * Reads at most 512 KiB as UTF-8 and keeps trimmed lines like "at a.B.c(B.java:12)"; lines
     * whose parenthesised part holds a slash or backslash, or is longer than 160 chars, are
     * dropped.
     */
    public static String anrTrace(InputStream raw) throws IOException {
        StringBuilder stack=new StringBuilder();
        // Keep only lines shaped like Java stack frames.
        for (String line:new String(read(raw, 512<<10), StandardCharsets.UTF_8).split("\n"))
            if (line.matches("\\s*at [A-Za-z0-9_.$]+\\([^\\r\\n/\\\\]{0,160}\\)\\s*")) stack.append(line.trim()).append('\n');
        return stack.toString();
    }

    private static byte[] read(InputStream raw, int max) throws IOException {
        try (ByteArrayOutputStream output=new ByteArrayOutputStream()) {
            byte[] buffer=new byte[4096]; int count;
            while ((count=raw.read(buffer)) >= 0) if (output.size()+count > max) throw new IOException("System trace limit"); else output.write(buffer,0,count);
            return output.toByteArray();
        }
    }

    private static final class Proto {
        /**
         * pending marks a tag already read by next whose value is not yet consumed; at and end
         * bound this cursor's window in the shared array.
         */
        private final byte[] bytes; private final int end; private int at, field, wire; private boolean pending;
        Proto(byte[] bytes, int at, int end) { this.bytes=bytes; this.at=at; this.end=end; }
        boolean next() throws IOException {
            if (pending) throw new IOException("Unconsumed field");
            // The key's high bits are the field number and its low three bits the wire type; field
            // 0 is rejected.
            if (at == end) return false; long key=varint(); field=(int)(key>>>3); wire=(int)(key&7); if (field == 0) throw new IOException("Invalid proto tag"); pending=true; return true;
        }
        /**
         * Each byte adds 7 bits, low group first, so 0x82 0x01 decodes to 2 + 1*128 = 130; ten
         * bytes cover 64 bits, and a tenth byte that still has the continuation bit throws.
         */
        long varint() throws IOException { long value=0; for (int shift=0; shift<64; shift+=7) { if (at >= end) throw new EOFException(); byte b=bytes[at++]; value |= (long)(b&0x7f)<<shift; if ((b&0x80) == 0) return value; } throw new IOException("Invalid varint"); }
        long number() throws IOException { pending=false; return varint(); }
        /**
         * A length above Long.MAX_VALUE wraps negative, hence the < 0 check; the child shares the
         * array with its own end, and this cursor jumps past it.
         */
        Proto message() throws IOException { long length=varint(); if (length < 0 || length > end-at) throw new EOFException(); Proto child=new Proto(bytes, at, (int)(at+length)); at+=(int)length; pending=false; return child; }
        String text(int max) throws IOException { Proto child=message(); return child.end-child.at > max ? "" : new String(bytes, child.at, child.end-child.at, StandardCharsets.UTF_8); }
        /**
         * Wire 1 adds 8 and falls through the guarded cases to the shared pending reset and bounds
         * check; wire 5 adds 4 the same way; wire 2 skips a length-prefixed payload; any other
         * wire type throws.
         */
        void skip() throws IOException { switch (wire) { case 0: number(); break; case 1: at+=8; case 5: if (wire == 5) at+=4; case 2: if (wire == 2) message(); pending=false; if (at > end) throw new EOFException(); return; default: throw new IOException("Unsupported proto wire type"); } }
    }
}
