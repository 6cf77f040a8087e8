// Stand-in for the native CHM library behind ChmArchive (System.loadLibrary("mdviewer_chm_jni"); no
// registry serves it). It is a Robolectric shadow of ChmArchive, named in robolectric.properties:
// Robolectric then instruments ChmArchive, turns its loadLibrary call into a no-op and runs these
// Java bodies for its static native methods, so ChmArchive itself stays as it is.
// It reads the CHM (ITSF) container after its public description: the header, the directory's
// listing chunks (PMGL), content section 0 (stored) and section 1 (MSCompressed: LZX frames of
// 32 KiB, restarted at the points its reset table gives). The listed entries are the book's own
// files: the names under "/" without that leading "/", folders and the container's internal
// "::" files left out.
package net.daldania.markor.activity;

import java.io.File;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Each nativeOpen reads every listing chunk at once and files the parsed archive under a new
 * number from a counter, in a concurrent map that every other call looks up by that number; an
 * entry index is a position in the listed order. Reads of section 1 share one decoder per archive,
 * made on first use, and are serialized by the synchronized read. Each such read decodes afresh
 * from the reset point at or before its first frame, so it can decode up to one reset interval
 * more than it returns. Cancelling sets a flag that a running read checks after each frame.
 * Closing removes the number and closes the file.
 */
@Implements(className = "net.daldania.markor.activity.ChmArchive", isInAndroidSdk = false)
public final class ChmArchiveNatives {
    private static final AtomicLong _handles = new AtomicLong();
    private static final Map<Long, Chm> _open = new ConcurrentHashMap<>();

    @Implementation
    protected static long nativeOpen(final byte[] file) throws IOException {
        final long handle = _handles.incrementAndGet();
        _open.put(handle, new Chm(new File(new String(file, StandardCharsets.UTF_8))));
        return handle;
    }

    @Implementation
    protected static int nativeLanguage(final long handle) {
        return _open.get(handle).language;
    }

    @Implementation
    protected static int nativeCount(final long handle) {
        return _open.get(handle).listed.size();
    }

    @Implementation
    protected static byte[] nativeName(final long handle, final int entry) throws IOException {
        return _open.get(handle).listed.get(entry).name.substring(1).getBytes(StandardCharsets.UTF_8);
    }

    @Implementation
    protected static long nativeSize(final long handle, final int entry) throws IOException {
        return _open.get(handle).listed.get(entry).length;
    }

    @Implementation
    protected static byte[] nativeRead(final long handle, final int entry) throws IOException {
        final Chm chm = _open.get(handle);
        return chm.read(chm.listed.get(entry));
    }

    @Implementation
    protected static void nativeClose(final long handle) {
        final Chm chm = _open.remove(handle);
        if (chm != null) {
            try {
                chm.file.close();
            } catch (final IOException ignored) {
            }
        }
    }

    @Implementation
    protected static void nativeCancel(final long handle) {
        final Chm chm = _open.get(handle);
        if (chm != null) {
            chm.cancelled = true;
        }
    }

    private static final class Entry {
        final String name;
        final int section;
        final long offset, length;

        Entry(final String name, final int section, final long offset, final long length) {
            this.name = name;
            this.section = section;
            this.offset = offset;
            this.length = length;
        }
    }

    private static final class Chm {
        final RandomAccessFile file;
        final int language;
        final long contentOffset;
        final List<Entry> listed = new ArrayList<>();
        final Map<String, Entry> all = new HashMap<>();
        volatile boolean cancelled;
        private Lzx lzx;

        Chm(final File path) throws IOException {
            file = new RandomAccessFile(path, "r");
            try {
                final byte[] head = bytes(0, (int) Math.min(0x58, file.length()));
                if (head.length < 0x58 || head[0] != 'I' || head[1] != 'T' || head[2] != 'S' || head[3] != 'F') {
                    throw new IOException("不是 CHM 文件");
                }
                language = u32(head, 0x14);
                final long directory = u64(head, 0x48), directoryLength = u64(head, 0x50);
                // Version 3 headers name the content offset; in version 2 the content follows the directory.
                contentOffset = u32(head, 4) >= 3 && u32(head, 8) >= 0x60
                        ? u64(bytes(0x58, 8), 0) : directory + directoryLength;
                final byte[] itsp = bytes(directory, 0x54);
                if (itsp[0] != 'I' || itsp[1] != 'T' || itsp[2] != 'S' || itsp[3] != 'P') {
                    throw new IOException("CHM 目录损坏");
                }
                final int chunkSize = u32(itsp, 0x10), chunks = u32(itsp, 0x2C);
                final long first = directory + u32(itsp, 8);
                if (chunkSize < 0x20 || chunkSize > 0x100000 || chunks < 0
                        || first + (long) chunks * chunkSize > file.length()) {
                    throw new IOException("CHM 目录损坏");
                }
                for (int c = 0; c < chunks; c++) {
                    final byte[] chunk = bytes(first + (long) c * chunkSize, chunkSize);
                    if (chunk[0] == 'P' && chunk[1] == 'M' && chunk[2] == 'G' && chunk[3] == 'L') {
                        listing(chunk, chunkSize - u32(chunk, 4));
                    }
                }
            } catch (final IOException e) {
                file.close();
                throw e;
            } catch (final RuntimeException e) {
                file.close();
                throw new IOException("CHM 目录损坏", e);
            }
        }

        private void listing(final byte[] chunk, final int end) throws IOException {
            final int[] at = {0x14};
            while (at[0] < end) {
                final int length = (int) encint(chunk, at);
                final String name = new String(chunk, at[0], length, StandardCharsets.UTF_8);
                at[0] += length;
                final Entry entry = new Entry(name, (int) encint(chunk, at), encint(chunk, at), encint(chunk, at));
                all.put(name, entry);
                if (name.startsWith("/") && name.length() > 1 && !name.endsWith("/")) {
                    listed.add(entry);
                }
            }
        }

        synchronized byte[] read(final Entry entry) throws IOException {
            if (entry.length > Integer.MAX_VALUE - 1024) {
                throw new IOException("CHM 资源过大");
            }
            if (entry.section == 0) {
                return stored(entry);
            }
            if (entry.section != 1) {
                throw new IOException("CHM 资源所在的分区不受支持");
            }
            if (lzx == null) {
                lzx = new Lzx(this);
            }
            return lzx.read(entry.offset, (int) entry.length);
        }

        byte[] stored(final Entry entry) throws IOException {
            if (entry.offset < 0 || contentOffset + entry.offset + entry.length > file.length()) {
                throw new IOException("CHM 资源损坏");
            }
            return bytes(contentOffset + entry.offset, (int) entry.length);
        }

        byte[] internal(final String name) throws IOException {
            final Entry entry = all.get(name);
            if (entry == null || entry.section != 0) {
                throw new IOException("CHM 压缩分区缺少 " + name);
            }
            return stored(entry);
        }

        byte[] bytes(final long offset, final int length) throws IOException {
            final byte[] value = new byte[length];
            file.seek(offset);
            file.readFully(value);
            return value;
        }
    }

    /** Section 1: LZX frames of 32 KiB; decoding starts afresh at each reset point. */
    private static final class Lzx {
        private static final String STORAGE = "::DataSpace/Storage/MSCompressed/";
        private static final int FRAME = 0x8000;
        private static final int[] EXTRA = new int[52], BASE = new int[52];

        static {
            for (int i = 0, j = 0; i < 51; i += 2) {
                EXTRA[i] = EXTRA[i + 1] = j;
                if (i != 0 && j < 17) j++;
            }
            for (int i = 0, j = 0; i < 51; i++) {
                BASE[i] = j;
                j += 1 << EXTRA[i];
            }
        }

        private final Chm chm;
        private final long content, compressedLength, uncompressedLength;
        private final long[] resets;
        private final int framesPerReset, windowBits, mainSize;
        // Decoder state
        private byte[] window, out;
        private long total, sinceReset, inputPos, inputEnd;
        private int bitBuffer, bitCount, blockType, e8Size;
        private long blockRemaining, r0, r1, r2;
        private boolean headerRead;
        private final int[] mainLengths, lengthLengths = new int[249], alignedLengths = new int[8];
        private Tree mainTree, lengthTree, alignedTree;

        Lzx(final Chm chm) throws IOException {
            this.chm = chm;
            final byte[] control = chm.internal(STORAGE + "ControlData");
            if (control.length < 24 || control[4] != 'L' || control[5] != 'Z' || control[6] != 'X' || control[7] != 'C') {
                throw new IOException("CHM 压缩参数损坏");
            }
            // Version 2 gives the reset interval and window size in units of 32 KiB.
            final long unit = u32(control, 8) == 2 ? FRAME : 1;
            final long resetInterval = u32(control, 12) * unit, windowSize = u32(control, 16) * unit;
            windowBits = Long.numberOfTrailingZeros(windowSize);
            if (Long.bitCount(windowSize) != 1 || windowBits < 15 || windowBits > 21 || resetInterval < FRAME) {
                throw new IOException("CHM 压缩参数损坏");
            }
            framesPerReset = (int) (resetInterval / FRAME);
            final int slots = windowBits == 21 ? 50 : windowBits == 20 ? 42 : windowBits * 2;
            mainSize = 256 + slots * 8;
            mainLengths = new int[mainSize];
            final byte[] table = chm.internal(STORAGE + "Transform/{7FC28940-9D31-11D0-9B27-00A0C91E9C7C}/InstanceData/ResetTable");
            final int count = u32(table, 4), entrySize = u32(table, 8), headerLength = u32(table, 12);
            uncompressedLength = u64(table, 16);
            compressedLength = u64(table, 24);
            if (count < 0 || entrySize < 8 || headerLength + (long) count * entrySize > table.length) {
                throw new IOException("CHM 压缩索引损坏");
            }
            resets = new long[count];
            for (int i = 0; i < count; i++) {
                resets[i] = u64(table, headerLength + i * entrySize);
            }
            final Entry data = chm.all.get(STORAGE + "Content");
            if (data == null || data.section != 0 || data.length < compressedLength
                    || chm.contentOffset + data.offset + compressedLength > chm.file.length()) {
                throw new IOException("CHM 压缩内容缺失");
            }
            content = chm.contentOffset + data.offset;
        }

        byte[] read(final long offset, final int length) throws IOException {
            if (offset < 0 || offset + length > uncompressedLength) {
                throw new IOException("CHM 资源超出压缩内容");
            }
            if (length == 0) {
                return new byte[0];
            }
            final int first = (int) (offset / FRAME), last = (int) ((offset + length - 1) / FRAME);
            final int start = first - first % framesPerReset;
            window = new byte[1 << windowBits];
            // Room for every frame from the reset point on, and for a match running past the last.
            out = new byte[(last - start + 1) * FRAME + 512];
            total = 0;
            for (int frame = start; frame <= last; frame++) {
                if ((frame - start) % framesPerReset == 0) {
                    if (frame >= resets.length) {
                        throw new IOException("CHM 压缩索引损坏");
                    }
                    reset(content + resets[frame]);
                }
                final long frameStart = (long) (frame - start) * FRAME;
                final int size = (int) Math.min(FRAME, uncompressedLength - (long) frame * FRAME);
                decode(frameStart + size);
                // Each frame ends on a 16-bit boundary of the compressed stream.
                bitCount = 0;
                translate((int) frameStart, size, (long) frame * FRAME);
                if (chm.cancelled) {
                    throw new InterruptedIOException("CHM 读取已取消");
                }
            }
            final byte[] value = new byte[length];
            System.arraycopy(out, (int) (offset - (long) start * FRAME), value, 0, length);
            window = out = null;
            return value;
        }

        private void reset(final long position) {
            inputPos = position;
            inputEnd = content + compressedLength;
            bitCount = 0;
            r0 = r1 = r2 = 1;
            Arrays.fill(mainLengths, 0);
            Arrays.fill(lengthLengths, 0);
            headerRead = false;
            blockRemaining = 0;
            sinceReset = 0;
        }

        private void decode(final long end) throws IOException {
            if (!headerRead) {
                e8Size = bit() == 1 ? bits(16) << 16 | bits(16) : 0;
                headerRead = true;
            }
            while (total < end) {
                if (blockRemaining == 0) {
                    block();
                }
                final long stop = total + Math.min(blockRemaining, end - total), begin = total;
                if (blockType == 3) {
                    while (total < stop) {
                        put(input());
                    }
                    if (blockRemaining == stop - begin && (blockLength & 1) == 1) {
                        input();
                    }
                } else {
                    while (total < stop) {
                        symbol();
                    }
                }
                if (total - begin > blockRemaining) {
                    throw new IOException("CHM 压缩内容损坏");
                }
                blockRemaining -= total - begin;
            }
        }

        private long blockLength;

        private void block() throws IOException {
            blockType = bits(3);
            blockRemaining = blockLength = (long) bits(16) << 8 | bits(8);
            if (blockLength == 0) {
                throw new IOException("CHM 压缩内容损坏");
            }
            if (blockType == 3) {
                // Raw blocks start on the next 16-bit boundary, skipping a whole word if already there.
                if (bitCount == 0) {
                    input();
                    input();
                }
                bitCount = 0;
                r0 = u32le();
                r1 = u32le();
                r2 = u32le();
                return;
            }
            if (blockType == 2) {
                for (int i = 0; i < 8; i++) alignedLengths[i] = bits(3);
                alignedTree = new Tree(alignedLengths);
            } else if (blockType != 1) {
                throw new IOException("CHM 压缩块类型无效");
            }
            lengths(mainLengths, 0, 256);
            lengths(mainLengths, 256, mainSize);
            mainTree = new Tree(mainLengths);
            lengths(lengthLengths, 0, 249);
            lengthTree = new Tree(lengthLengths);
        }

        /** Code lengths as changes to the previous block's, coded with a pretree of 20 symbols. */
        private void lengths(final int[] lengths, final int from, final int to) throws IOException {
            final int[] pre = new int[20];
            for (int i = 0; i < 20; i++) pre[i] = bits(4);
            final Tree pretree = new Tree(pre);
            for (int i = from; i < to; ) {
                int z = pretree.decode(this);
                if (z == 17 || z == 18) {
                    for (int n = z == 17 ? bits(4) + 4 : bits(5) + 20; n > 0 && i < to; n--) lengths[i++] = 0;
                } else if (z == 19) {
                    final int n = bits(1) + 4;
                    z = pretree.decode(this);
                    final int value = (lengths[i] - z + 17) % 17;
                    for (int k = 0; k < n && i < to; k++) lengths[i++] = value;
                } else {
                    lengths[i] = (lengths[i] - z + 17) % 17;
                    i++;
                }
            }
        }

        private void symbol() throws IOException {
            int main = mainTree.decode(this);
            if (main < 256) {
                put(main);
                return;
            }
            main -= 256;
            int length = main & 7;
            if (length == 7) length += lengthTree.decode(this);
            length += 2;
            final int slot = main >> 3;
            long offset;
            if (slot == 0) {
                offset = r0;
            } else if (slot == 1) {
                offset = r1;
                r1 = r0;
                r0 = offset;
            } else if (slot == 2) {
                offset = r2;
                r2 = r0;
                r0 = offset;
            } else {
                final int extra = EXTRA[slot];
                offset = BASE[slot] - 2 + (blockType == 2 && extra >= 3
                        ? ((long) bits(extra - 3) << 3) + alignedTree.decode(this) : bits(extra));
                r2 = r1;
                r1 = r0;
                r0 = offset;
            }
            if (offset <= 0 || offset > sinceReset || offset > window.length) {
                throw new IOException("CHM 压缩内容损坏");
            }
            final int mask = window.length - 1;
            for (int i = 0; i < length; i++) {
                put(window[(int) ((total - offset) & mask)] & 0xff);
            }
        }

        private void put(final int value) throws IOException {
            if (total >= out.length) {
                throw new IOException("CHM 压缩内容损坏");
            }
            window[(int) (total & (window.length - 1))] = (byte) value;
            out[(int) total++] = (byte) value;
            sinceReset++;
        }

        /** Undoes the x86 call translation (E8) of a frame when the stream's header asked for it. */
        private void translate(final int at, final int size, final long position) {
            if (e8Size == 0 || size <= 10 || position / FRAME >= 32768) return;
            for (int i = 0; i < size - 10; i++) {
                if ((out[at + i] & 0xff) != 0xE8) continue;
                final long current = position + i;
                final int absolute = u32(out, at + i + 1);
                if (absolute >= -current && absolute < e8Size) {
                    final long relative = absolute >= 0 ? absolute - current : absolute + e8Size;
                    for (int k = 0; k < 4; k++) out[at + i + 1 + k] = (byte) (relative >> (8 * k));
                }
                i += 4;
            }
        }

        int bit() throws IOException {
            if (bitCount == 0) {
                bitBuffer = input() | input() << 8;
                bitCount = 16;
            }
            return bitBuffer >>> --bitCount & 1;
        }

        private int bits(final int count) throws IOException {
            int value = 0;
            for (int i = 0; i < count; i++) value = value << 1 | bit();
            return value;
        }

        private long u32le() throws IOException {
            return input() | input() << 8 | input() << 16 | (long) input() << 24;
        }

        private final byte[] buffer = new byte[8192];
        private long bufferStart = -1;

        private int input() throws IOException {
            if (inputPos >= inputEnd) {
                throw new IOException("CHM 压缩内容不完整");
            }
            if (bufferStart < 0 || inputPos < bufferStart || inputPos >= bufferStart + buffer.length) {
                bufferStart = inputPos;
                chm.file.seek(inputPos);
                chm.file.read(buffer, 0, (int) Math.min(buffer.length, inputEnd - inputPos));
            }
            return buffer[(int) (inputPos++ - bufferStart)] & 0xff;
        }
    }

    /** A canonical Huffman code of at most 16 bits, decoded a bit at a time. */
    private static final class Tree {
        private final int[] counts = new int[17];
        private final int[] symbols;

        Tree(final int[] lengths) {
            int used = 0;
            for (final int length : lengths) {
                counts[length]++;
                if (length > 0) used++;
            }
            symbols = new int[used];
            final int[] next = new int[17];
            for (int length = 1; length < 16; length++) next[length + 1] = next[length] + counts[length];
            for (int symbol = 0; symbol < lengths.length; symbol++) {
                if (lengths[symbol] > 0) symbols[next[lengths[symbol]]++] = symbol;
            }
        }

        int decode(final Lzx in) throws IOException {
            int code = 0, first = 0, index = 0;
            for (int length = 1; length <= 16; length++) {
                code |= in.bit();
                final int count = counts[length];
                if (code - count < first) return symbols[index + code - first];
                index += count;
                first = first + count << 1;
                code <<= 1;
            }
            throw new IOException("CHM 压缩内容损坏");
        }
    }

    private static long encint(final byte[] data, final int[] at) {
        long value = 0;
        int b;
        do {
            b = data[at[0]++] & 0xff;
            value = value << 7 | b & 0x7f;
        } while ((b & 0x80) != 0);
        return value;
    }

    private static int u32(final byte[] data, final int at) {
        return data[at] & 0xff | (data[at + 1] & 0xff) << 8 | (data[at + 2] & 0xff) << 16 | (data[at + 3] & 0xff) << 24;
    }

    private static long u64(final byte[] data, final int at) {
        return u32(data, at) & 0xffffffffL | (long) u32(data, at + 4) << 32;
    }
}
