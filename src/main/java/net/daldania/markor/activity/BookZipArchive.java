/*
 * Checks and unpacks a ZIP archive into a target folder. inspect parses the end record and central
 * directory, refuses split archives, encryption, links and methods other than stored or deflate,
 * enforces size, count and name rules, and checks each local header, replacing each entry's offset
 * with its data start. extract depends on those offsets: it streams each entry through a
 * length-bounded reader and optional raw inflater, enforces the limits again while writing, and
 * compares the written length and CRC-32 with the directory values.
 */
package net.daldania.markor.activity;

import java.io.EOFException;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.zip.CRC32;
import java.util.zip.Inflater;
import java.util.zip.InflaterInputStream;
import java.util.zip.ZipException;

/** ZIP reader with strict path validation and hard size limits. */
abstract class BookZipArchive {

    /**
     * Holds one entry's central-directory values; raw keeps the undecoded name bytes for a
     * byte-for-byte match with the local header, and offset starts as the local header position
     * and becomes the data start once inspect has checked that header.
     */
    static final class Entry {
        String name;
        byte[] raw;
        int flags, method;
        long crc, compressed, size, offset;
    }

    static List inspect(RandomAccessFile z) throws IOException {
        long len = z.length();
        // 22 bytes is the size of an end record with no comment.
        if (len > 536870912L || len < 22) throw new ZipException("Invalid ZIP or exceeds 512 MiB");
        byte[] b = null;
        long eocd = -1;
        // Scan backwards for the end-of-central-directory record, allowing for a trailing comment
        for (long i = len - 22; i >= Math.max(0, len - 0xFFFF - 22); i--) {
            z.seek(i); if (z.read() == 'P') {
                z.seek(i); b = bytes(z, 22);
                // A candidate counts only if its comment length at offset 20 makes the record end
                // exactly at the file end; with a 10-byte comment the record must start at len-32.
                if (u32(b,0)==0x06054b50 && i+22+u16(b,20)==len) { eocd=i; break; }
            }
        }
        // Zero disk numbers and matching per-disk and total counts rule out multi-part archives.
        if (eocd < 0 || u16(b,4)!=0 || u16(b,6)!=0 || u16(b,8)!=u16(b,10)) throw new ZipException("Unsupported split or damaged ZIP");
        int count=u16(b,10); long start=u32(b,16), cdSize=u32(b,12);
        // The directory must end exactly where the end record begins.
        if (count>10000 || start+cdSize!=eocd) throw new ZipException("ZIP file count or directory limit exceeded");
        List out=new ArrayList(); long totA=0,totT=0; Map paths=new HashMap();
        z.seek(start);
        for(int i=0;i<count;i++){
            b=bytes(z,46); if(u32(b,0)!=0x02014b50) throw new ZipException("Damaged ZIP directory");
            Entry e=new Entry(); e.flags=u16(b,8); e.method=u16(b,10); e.crc=u32(b,16); e.compressed=u32(b,20); e.size=u32(b,24); e.offset=u32(b,42);
            // Only flag bits 1, 2, 3 and 11 pass, so encrypted entries fail; the high half of the
            // external attributes carries the Unix file type, and only none, regular file and
            // directory are allowed, so symbolic links are refused.
            int type=(int)(u32(b,38)>>>16)&0xF000; if((e.flags&~0x080e)!=0||(e.method!=0&&e.method!=8)||(type!=0&&type!=0x8000&&type!=0x4000)||u16(b,34)!=0||e.offset>=start) throw new ZipException("Encrypted, linked or unsupported ZIP entry");
            // Strict UTF-8 is tried first; strict GB18030 is the fallback only when the UTF-8 flag
            // is clear.
            e.raw=bytes(z,u16(b,28)); try{e.name=StandardCharsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT).decode(ByteBuffer.wrap(e.raw)).toString();}
            catch(CharacterCodingException x){if((e.flags&0x800)!=0)throw new IOException("Invalid UTF-8 ZIP name",x);e.name=Charset.forName("GB18030").newDecoder().onMalformedInput(CodingErrorAction.REPORT).decode(ByteBuffer.wrap(e.raw)).toString();}
            boolean dir=e.name.endsWith("/"); String p=safePath(e.name);
            // Keys are lower-cased, so 'A.txt' and 'a.txt', or a file 'x' and folder 'x/',
            // collide; the value records whether the path is a folder.
            if(paths.put(p.toLowerCase(Locale.ROOT),dir)!=null)throw new ZipException("Conflicting ZIP path: "+p);
            totA+=e.size;
            // ZIP64 marker values of 0xFFFFFFFF exceed these limits and are refused.
            if(totA>536870912L||e.compressed>536870912L)throw new ZipException("Unpacked ZIP exceeds 512 MiB");
            if(BookImportGraph.isText(p)){totT+=e.size;if(e.size>16777216L||totT>67108864L)throw new ZipException("ZIP text limit exceeded");}
            if(dir&&e.size!=0)throw new ZipException("Invalid ZIP directory");
            z.seek(z.getFilePointer()+u16(b,30)+u16(b,32)); if(z.getFilePointer()>eocd)throw new ZipException("Damaged ZIP directory"); out.add(e);
        }
        if(z.getFilePointer()!=eocd)throw new ZipException("Damaged ZIP directory");
        // If any parent of a path is recorded as a file, such as file 'a' beside entry 'a/b.txt',
        // the archive is refused.
        for(Object q:out)for(String p=safePath(((Entry)q).name).toLowerCase(Locale.ROOT);;){int s=p.lastIndexOf('/');if(s<0)break;p=p.substring(0,s);if(Boolean.FALSE.equals(paths.get(p)))throw new ZipException("Conflicting ZIP directory");}
        List sorted=new ArrayList(out); sorted.sort(Comparator.comparingLong(z2->((Entry)z2).offset));
        // Sorting by offset lets each local header be checked against the previous entry's data
        // end, so data cannot overlap a later header or run into the directory.
        long prev=0; for(Object q:sorted){Entry e=(Entry)q; if(e.offset<prev)throw new ZipException("Overlapping ZIP entries"); z.seek(e.offset); b=bytes(z,30); if(u32(b,0)!=0x04034b50||u16(b,6)!=e.flags||u16(b,8)!=e.method||!Arrays.equals(bytes(z,u16(b,26)),e.raw))throw new ZipException("ZIP entry mismatch"); e.offset=z.getFilePointer()+u16(b,28); prev=e.offset+e.compressed; if(prev>start)throw new ZipException("Truncated ZIP entry");}
        return out;
    }

    /**
     * Strips one trailing slash, so 'a/b/' gives 'a/b'; empty segments catch leading or doubled
     * slashes.
     */
    static String safePath(String path) throws ZipException {
        String p=path.endsWith("/")?path.substring(0,path.length()-1):path;
        if(p.isEmpty()||p.length()>1024||p.contains("\\")||p.contains(":"))throw new ZipException("Unsafe ZIP path: "+path);
        for(String s:p.split("/",-1)){
            if(s.isEmpty()||s.equals(".")||s.equals("..")||s.endsWith(".")||s.endsWith(" "))throw new ZipException("Unsafe ZIP path: "+path);
            for(char c:s.toCharArray())if(c<32)throw new ZipException("Unsafe ZIP path");
        }
        return p;
    }

    /**
     * The bounded stream hands out at most the compressed length and throws on an early end. Each
     * chunk is counted and checked before it is written, so no file grows past its declared size.
     * The inflater is ended in finally to free its native memory.
     */
    static List extract(File f,File out,NotebookCollection.Cancellation c,NotebookCollection.Progress p)throws IOException{List written=new ArrayList();try(RandomAccessFile z=new RandomAccessFile(f,"r")){long done=0,doneText=0;byte[] q=new byte[32768];for(Object item:inspect(z)){Entry e=(Entry)item;c.check();File t=new File(out,safePath(e.name));if(!WorkspaceLibrary.inside(out,t))throw new ZipException("Unsafe ZIP path");if(e.name.endsWith("/")){if(!t.isDirectory()&&!t.mkdirs())throw new IOException("Cannot create ZIP directory");continue;}if(!t.getParentFile().isDirectory()&&!t.getParentFile().mkdirs())throw new IOException("Cannot create ZIP directory");z.seek(e.offset);InputStream s=new InputStream(){long left=e.compressed;public int read()throws IOException{byte[] o=new byte[1];return read(o,0,1)<0?-1:o[0]&255;}public int read(byte[] b,int off,int len)throws IOException{if(left==0)return -1;int r=z.read(b,off,(int)Math.min(left,len));if(r<0)throw new EOFException();left-=r;return r;}};Inflater inf=e.method==8?new Inflater(true):null;CRC32 crc=new CRC32();long entryDone=0;try(InputStream data=inf==null?s:new InflaterInputStream(s,inf);FileOutputStream o=new FileOutputStream(t)){for(int r;(r=data.read(q))!=-1;){c.check();done+=r;entryDone+=r;if(BookImportGraph.isText(e.name))doneText+=r;if(entryDone>e.size||done>536870912L||doneText>67108864L)throw new ZipException("ZIP extraction limit exceeded");o.write(q,0,r);crc.update(q,0,r);p.update(e.name,done);}o.getFD().sync();}finally{if(inf!=null)inf.end();}if(entryDone!=e.size||crc.getValue()!=e.crc)throw new ZipException("Damaged ZIP entry: "+e.name);written.add(e.name);}}return written;}

    /**
     * Little-endian readers: bytes 50 4B 05 06 give 0x06054B50; bytes reads exactly n bytes or
     * throws EOFException.
     */
    static int u16(byte[] b,int o){return (b[o]&255)|((b[o+1]&255)<<8);}  static long u32(byte[] b,int o){return (u16(b,o)&0xFFFFFFFFL)|(((long)u16(b,o+2))<<16);} static byte[] bytes(RandomAccessFile z,int n)throws IOException{byte[] b=new byte[n];z.readFully(b);return b;}
}
