/*
 * Builds small book files byte by byte for tests. epub lays out its members and hands them to zip,
 * which stores the mimetype member uncompressed and deflates the rest in insertion order. chm
 * concatenates the given pages, compresses them with lzx into one block, and writes the headers, a
 * single directory chunk and section 0. lzx writes its bits through Bits, and encint and le encode
 * the directory and header numbers.
 */
package net.daldania.markor.activity;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/** Small books the tests build: EPUB and plain ZIP archives, and a CHM with LZX-compressed pages. */
final class TestBooks {
    private TestBooks() {
    }

    /**
     * Points readers at OEBPS/book.opf, the package epub adds.
     */
    static final String CONTAINER = "<?xml version=\"1.0\"?><container version=\"1.0\" "
            + "xmlns=\"urn:oasis:names:tc:opendocument:xmlns:container\"><rootfiles>"
            + "<rootfile full-path=\"OEBPS/book.opf\" media-type=\"application/oebps-package+xml\"/>"
            + "</rootfiles></container>";

    /** An EPUB with a stored mimetype first, container.xml, a package and one chapter. */
    static File epub(final File file) throws IOException {
        // A LinkedHashMap keeps insertion order, which zip follows, so mimetype becomes the first
        // member.
        final Map<String, String> members = new LinkedHashMap<>();
        members.put("mimetype", "application/epub+zip");
        members.put("META-INF/container.xml", CONTAINER);
        members.put("OEBPS/book.opf", "<package xmlns=\"http://www.idpf.org/2007/opf\"><metadata>"
                + "<dc:title xmlns:dc=\"http://purl.org/dc/elements/1.1/\">Sea Story</dc:title></metadata>"
                + "<manifest><item id=\"c1\" href=\"c1.xhtml\" media-type=\"application/xhtml+xml\"/></manifest>"
                + "<spine><itemref idref=\"c1\"/></spine></package>");
        members.put("OEBPS/c1.xhtml", "<html><body><p>Waves</p></body></html>");
        return zip(file, members);
    }

    static File zip(final File file, final Map<String, String> members) throws IOException {
        try (ZipOutputStream zip = new ZipOutputStream(new FileOutputStream(file))) {
            for (final Map.Entry<String, String> member : members.entrySet()) {
                final byte[] data = member.getValue().getBytes(StandardCharsets.UTF_8);
                final ZipEntry entry = new ZipEntry(member.getKey());
                // A STORED entry needs its size and CRC set before putNextEntry or ZipOutputStream
                // throws; the other members keep the default DEFLATED method and need neither.
                if (member.getKey().equals("mimetype")) {
                    final CRC32 crc = new CRC32();
                    crc.update(data);
                    entry.setMethod(ZipEntry.STORED);
                    entry.setSize(data.length);
                    entry.setCrc(crc.getValue());
                }
                zip.putNextEntry(entry);
                zip.write(data);
            }
        }
        return file;
    }

    /**
     * A version 3 CHM whose files are in the MSCompressed section: one LZX verbatim block (a 64 KiB
     * window, one frame), with its control data and reset table in section 0.
     */
    static File chm(final File file, final int language, final Map<String, String> files) throws IOException {
        // Pages are concatenated into one uncompressed stream.
        final ByteArrayOutputStream plain = new ByteArrayOutputStream();
        final Map<String, long[]> directory = new LinkedHashMap<>();
        for (final Map.Entry<String, String> entry : files.entrySet()) {
            final byte[] data = entry.getValue().getBytes(StandardCharsets.UTF_8);
            // Each page's directory entry is section 1, its offset in that stream and its length,
            // under its name with "/" prefixed.
            directory.put("/" + entry.getKey(), new long[]{1, plain.size(), data.length});
            plain.write(data);
        }
        // All pages are compressed together, so section 1 is one compressed block.
        final byte[] content = lzx(plain.toByteArray());
        final ByteArrayOutputStream section0 = new ByteArrayOutputStream();
        final String storage = "::DataSpace/Storage/MSCompressed/";
        // Each offset is section0.size() taken just before the matching write, so it points where
        // that data begins; the recorded lengths match what le writes, seven four-byte values
        // giving 28.
        directory.put(storage + "ControlData", new long[]{0, section0.size(), 28});
        section0.write(le(6, 4, 0x43585A4C, 4, 2, 4, 2, 4, 2, 4, 1, 4, 0, 4));
        // Four four-byte and four eight-byte values give the 48 bytes recorded here.
        directory.put(storage + "Transform/{7FC28940-9D31-11D0-9B27-00A0C91E9C7C}/InstanceData/ResetTable",
                new long[]{0, section0.size(), 48});
        // This table takes both the uncompressed length and the compressed length, so both must be
        // known before it is written.
        section0.write(le(2, 4, 1, 4, 8, 4, 0x28, 4, plain.size(), 8, content.length, 8, 0x8000, 8, 0, 8));
        directory.put(storage + "Content", new long[]{0, section0.size(), content.length});
        section0.write(content);

        // Directory entries in insertion order: pages first, then the three storage entries; each
        // is the name length, the name and three numbers, all in encint form.
        final ByteArrayOutputStream chunk = new ByteArrayOutputStream();
        for (final Map.Entry<String, long[]> entry : directory.entrySet()) {
            final byte[] name = entry.getKey().getBytes(StandardCharsets.UTF_8);
            encint(chunk, name.length);
            chunk.write(name);
            for (final long value : entry.getValue()) encint(chunk, value);
        }
        // 0x54 is the length of the ITSP part below (four magic bytes and 80 bytes of values), so
        // the directory is that header followed by one chunk.
        final int chunkSize = 4096, directoryLength = 0x54 + chunkSize;
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(new byte[]{'I', 'T', 'S', 'F'});
            // The ITSF part comes to 0x60 bytes (4 + 20 + 32 + 40) and the values written next to
            // 0x18 more, which is why the directory starts at 0x78 and section 0 at 0x78 plus the
            // directory length.
            out.write(le(3, 4, 0x60, 4, 1, 4, 0, 4, language, 4, 0, 8, 0, 8, 0, 8, 0, 8,
                    0x60, 8, 0x18, 8, 0x78, 8, directoryLength, 8, 0x78 + directoryLength, 8));
            // The third value comes to the file's final length, since section 0 is the last thing
            // written.
            out.write(le(0x1FE, 4, 0, 4, 0x78 + directoryLength + section0.size(), 8, 0, 8));
            out.write(new byte[]{'I', 'T', 'S', 'P'});
            out.write(le(1, 4, 0x54, 4, 10, 4, chunkSize, 4, 2, 4, 1, 4, -1, 4, 0, 4, 0, 4, -1, 4, 1, 4,
                    language, 4, 0, 8, 0, 8, 0x54, 4, -1, 4, -1, 4, -1, 4));
            out.write(new byte[]{'P', 'M', 'G', 'L'});
            // The chunk is 20 header bytes, the entries and zero padding, 4096 bytes in all, and
            // the first value is the padding length. If the entries exceed 4076 bytes, that length
            // turns negative and creating the padding array throws.
            out.write(le(chunkSize - 20 - chunk.size(), 4, 0, 4, -1, 4, -1, 4));
            out.write(chunk.toByteArray());
            out.write(new byte[chunkSize - 20 - chunk.size()]);
            section0.writeTo(out);
        }
        return file;
    }

    /**
     * An LZX stream of one verbatim block: literals have 9-bit codes ("1" and the byte), and five
     * bytes that repeat those six back are one match ("0": position slot 6, length 5, offset bits
     * "00").
     */
    private static byte[] lzx(final byte[] data) {
        final Bits bits = new Bits();
        // A cleared flag bit, block type 1 in three bits and the uncompressed length in 24 bits,
        // so the data must fit in 24 bits.
        bits.put(0, 1).put(1, 3).put(data.length, 24);
        // Main tree, literals: pretree symbol 8 (length 0 to 9) alone, coded "0".
        pretree(bits, 8, -1);
        // Each of the 256 literals becomes length 9 through that single pretree symbol, at one bit
        // each.
        for (int i = 0; i < 256; i++) bits.put(0, 1);
        // Main tree, matches: symbol 0 (stays 0) is "0", symbol 16 (0 to 1) is "1" for the one match.
        pretree(bits, 0, 16);
        // Only element 256 + 51 (6 shifted left three, or-ed with 3) gets "1". With 256 literals
        // of length 9 and this one of length 1, the code space is filled exactly: 256/512 + 1/2 =
        // 1.
        for (int i = 256; i < 512; i++) bits.put(i == 256 + (6 << 3 | 3) ? 1 : 0, 1);
        pretree(bits, 0, -1);
        // The length tree's 249 entries all stay 0, one "0" bit each under a pretree that codes
        // only symbol 0.
        for (int i = 0; i < 249; i++) bits.put(0, 1);
        for (int i = 0; i < data.length; ) {
            // A match needs six bytes behind and five ahead that equal the five starting six back.
            // For "abcdefabcdef", i = 6 matches "abcde", jumps to 11 and writes "f" as a literal.
            boolean repeat = i >= 6 && i + 5 <= data.length;
            for (int k = 0; repeat && k < 5; k++) repeat = data[i + k] == data[i + k - 6];
            if (repeat) {
                bits.put(0, 1).put(0, 2);
                i += 5;
            } else {
                // & 0xff turns a negative Java byte into its unsigned value before its eight bits
                // are taken.
                bits.put(1, 1).put(data[i++] & 0xff, 8);
            }
        }
        return bits.bytes();
    }

    /** A pretree giving code length 1 to the symbols named (-1 for none). */
    private static void pretree(final Bits bits, final int first, final int second) {
        // Twenty four-bit lengths: 1 for the named symbols and 0 for the rest.
        for (int symbol = 0; symbol < 20; symbol++) bits.put(symbol == first || symbol == second ? 1 : 0, 4);
    }

    /**
     * Collects bits most significant first into 16-bit words and writes each word low byte first.
     */
    private static final class Bits {
        private final ByteArrayOutputStream out = new ByteArrayOutputStream();
        private int word, count;

        Bits put(final int value, final int length) {
            for (int i = length - 1; i >= 0; i--) {
                // Takes bit i of value, from the top of the given length down.
                word = word << 1 | value >>> i & 1;
                // Every 16 bits make a word, written low byte first, so bits forming 0x1234 come
                // out as 0x34, 0x12.
                if (++count == 16) {
                    out.write(word & 0xff);
                    out.write(word >>> 8 & 0xff);
                    word = count = 0;
                }
            }
            return this;
        }

        byte[] bytes() {
            while (count != 0) put(0, 1);
            return out.toByteArray();
        }
    }

    /**
     * Seven bits per byte, highest group first, with 0x80 set on all but the last. 300 is 2 × 128
     * + 44, giving 0x82 then 0x2C, and 0 gives one 0x00 byte.
     */
    private static void encint(final ByteArrayOutputStream out, final long value) {
        int groups = 1;
        while (value >>> 7 * groups != 0) groups++;
        for (int g = groups - 1; g >= 0; g--) out.write((int) (value >>> 7 * g & 0x7f) | (g > 0 ? 0x80 : 0));
    }

    /** Little-endian values given as (value, byte count) pairs. */
    private static byte[] le(final long... pairs) {
        final ByteArrayOutputStream out = new ByteArrayOutputStream();
        for (int i = 0; i < pairs.length; i += 2) {
            // Low byte first, for as many bytes as the pair's count: (0x1234, 2) gives 0x34, 0x12,
            // and (-1, 4) gives four 0xFF bytes.
            for (int k = 0; k < pairs[i + 1]; k++) out.write((int) (pairs[i] >>> 8 * k));
        }
        return out.toByteArray();
    }
}
