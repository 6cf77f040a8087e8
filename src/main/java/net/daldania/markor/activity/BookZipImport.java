/*
 * Sends opened or shared book files either to the EPUB reader or to the ZIP chapter importer, and
 * prepares a ZIP import by copying and unpacking it. incoming pulls one URI from the intent, looks
 * up its display name, filters it, tries to take persistable read permission, wraps it as a
 * DocumentSource and calls launch. launch sends archive book formats to EpubReaderActivity and
 * plain ZIPs to ChapterBookActivity.launchZip with the notebook directory. prepare works on a
 * ChapterBookImporter.Prepared, filling its chapters, warnings, author, language, cover and ZIP
 * flag, and returns the package description or null.
 */
package net.daldania.markor.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Locale;

import net.daldania.markor.R;
import net.daldania.markor.format.ArchiveBookFormat;
import net.daldania.markor.model.AppSettings;
import net.daldania.markor.model.DocumentSource;
import net.daldania.markor.model.FileDocumentSource;
import net.daldania.markor.model.UriDocumentSource;
import net.daldania.markor.opener.UnsupportedFileFormat;

/// Preparation-only ZIP handling.
@SuppressWarnings("ResultOfMethodCallIgnored") abstract class BookZipImport {
    /// Plain ZIP by extension or MIME type; notice-only files and archive book formats are excluded.
    static boolean matches(String n,String m){return !UnsupportedFileFormat.isNoticeOnlyFile(n)&&!ArchiveBookFormat.matches(n,m)&&((n!=null&&n.toLowerCase(Locale.ROOT).endsWith(".zip"))||"application/zip".equals(m)||"application/x-zip-compressed".equals(m)||"application/x-zip".equals(m));}
    /**
     * Notice-only files are rejected first, so they return false even when they also match an
     * archive book format; archive formats are checked before matches because matches excludes
     * them.
     */
    static boolean launch(Activity activity, DocumentSource source){if(activity==null||source==null||UnsupportedFileFormat.isNoticeOnlyFile(source.getDisplayName()))return false;if(ArchiveBookFormat.matches(source.getDisplayName(),source.getMimeType())){EpubReaderActivity.launch(activity,source);return true;}if(!matches(source.getDisplayName(),source.getMimeType()))return false;ChapterBookActivity.launchZip(activity,source,new AppSettings(activity).getNotebookDirectory());return true;}
    static boolean incoming(Activity activity, Intent intent){
        Uri u=intent.getData();
        // The URI is looked for in order: intent data, then EXTRA_STREAM, then clip data only when
        // it holds exactly one item, so a share of several files returns false.
        if(u==null)u=intent.getParcelableExtra(Intent.EXTRA_STREAM);
        if(u==null&&intent.getClipData()!=null&&intent.getClipData().getItemCount()==1)u=intent.getClipData().getItemAt(0).getUri();
        if(u==null)return false;
        // The name starts as the last path segment and the MIME type as the intent type; the name
        // is replaced by DISPLAY_NAME only when the provider returns a row.
        String n=u.getLastPathSegment();String m=intent.getType();
        // Query failures are swallowed so the path-segment name stays in use.
        try(Cursor c=activity.getContentResolver().query(u,new String[]{OpenableColumns.DISPLAY_NAME},null,null,null)){if(c!=null&&c.moveToFirst())n=c.getString(0);}catch(Exception ignored){}
        // Both plain ZIPs and archive book formats pass here; launch decides between them.
        if(UnsupportedFileFormat.isNoticeOnlyFile(n)||(!matches(n,m)&&!ArchiveBookFormat.matches(n,m)))return false;
        // Failure to persist the grant is ignored, so the import still proceeds with whatever
        // access the intent gave.
        try{activity.getContentResolver().takePersistableUriPermission(u,Intent.FLAG_GRANT_READ_URI_PERMISSION);}catch(Exception ignored){}
        // Only the file scheme becomes a FileDocumentSource; any other URI keeps its resolved
        // name, or "book.zip" when none was found.
        DocumentSource s="file".equals(u.getScheme())?new FileDocumentSource(new File(u.getPath())):new UriDocumentSource(u.toString(),n==null?"book.zip":n,m,true,false);
        return launch(activity,s);
    }
    /**
     * Copies the source to source.zip in the operation folder, then unpacks it into package under
     * the payload folder. It returns null when an EPUB or CHM header is found, with epubSource
     * set, and also when no package description was read. It throws NoMarkdownChapters when no
     * chapter is found.
     */
    static BookPackageFormat.Description prepare(Context c, ChapterBookImporter.Prepared prepared, DocumentSource s, boolean calibre, NotebookCollection.Cancellation cancel, NotebookCollection.Progress progress)throws IOException{
        File zip=new File(prepared.operation,"source.zip"),root=new File(prepared.payload,"package");
        try(InputStream in=s.openInputStream(c);FileOutputStream out=new FileOutputStream(zip)){
            if(in==null)throw new IOException("Cannot read ZIP");
            // Reads in 32 KiB chunks, checking cancellation on each. The 512 MiB limit (536870912
            // bytes) is tested after adding a chunk and before writing it. Progress gets the
            // running byte total, and sync flushes the file to disk before its header is
            // inspected.
            byte[] b=new byte[32768];long total=0;int r;
            while((r=in.read(b))!=-1){cancel.check();total+=r;if(total>512L*1024*1024)throw new IOException("ZIP exceeds 512 MiB");out.write(b,0,r);progress.update(s.getDisplayName(),total);}out.getFD().sync();
        }
        // EPUB/CHM payloads are passed on via epubSource instead of being extracted.
        if(EpubBook.hasMimeHeader(zip)||EpubBook.hasChmHeader(zip)){prepared.epubSource=zip;return null;}
        // Entry names returned here are later resolved against root.
        java.util.List<String> entries=BookZipArchive.extract(zip,root,cancel,progress);
        // With calibre set, no package description is read, so chapters come only from Markdown
        // entries.
        BookPackageFormat.Description desc=calibre?null:BookPackageFormat.read(root,cancel);
        java.util.ArrayList<BookChapter> chs=new java.util.ArrayList<>();
        if(desc!=null)chs.addAll(desc.chapters);
        else{for(String e:entries)if(CollectionResourceScanner.isMarkdownDocument(e))chs.add(new BookChapter(java.util.UUID.randomUUID().toString(),e,"","","",0,1));
            // Ordering uses compareNames on the bare file name, with ties broken by full path, so
            // "b/1.md" and "a/1.md" end up as a/1.md then b/1.md.
            java.util.Collections.sort(chs,(a,b)->{int order=BookChapter.compareNames(new File(a.path).getName(),new File(b.path).getName());return order!=0?order:a.path.compareTo(b.path);});}
        if(chs.isEmpty()){
            throw new NoMarkdownChapters(c.getString(R.string.book_zip_no_markdown));
        }
        // Each chapter is scanned on its own, stored under "package/" plus its path and tagged
        // "zip:" plus its path; a title from the description overrides the derived one.
        for(BookChapter ch:chs){
            cancel.check();
            File f=new File(root,ch.path);
            BookImportGraph a=BookImportGraph.scanOne(ch.path,()->new java.io.FileInputStream(f),NotebookCollection.files(root),root.getAbsolutePath(),cancel,progress);
            BookImportGraph.Item it=a.items.get(ch.path);
            BookChapter x=ChapterBookImporter.describe("package/"+ch.path,it.text,ChapterBookImporter.hex(it.digest),"zip:"+ch.path);
            if(desc!=null)x.title=ch.title;
            prepared.chapters.add(x);
            // Counts link targets that fail the safe check or do not name an existing file under
            // root, giving one warning per chapter with that count.
            long bad=it.edges.stream().filter(e->e.target!=null&&(!BookImportGraph.safe(e.target)||!new File(root,e.target).isFile())).count();
            if(bad>0)prepared.warnings.add(ch.path+": "+c.getString(R.string.book_missing_resources,bad));}
        // Text entries that were not imported as chapters are still scanned, but only to report
        // missing resources.
        java.util.Set<String> imported=new java.util.HashSet<>();for(BookChapter ch:chs)imported.add(ch.path);
        for(String e:entries)if(BookImportGraph.isText(e)&&!imported.contains(e)){cancel.check();File f=new File(root,e);BookImportGraph a=BookImportGraph.scanOne(e,()->new java.io.FileInputStream(f),NotebookCollection.files(root),root.getAbsolutePath(),cancel,progress);long bad=a.items.get(e).edges.stream().filter(g->g.target!=null&&(!BookImportGraph.safe(g.target)||!new File(root,g.target).isFile())).count();if(bad>0)prepared.warnings.add(e+": "+c.getString(R.string.book_missing_resources,bad));}
        // Without a description, the author is empty, the language is "zh-CN" and the cover is
        // null; a cover from the description is prefixed with "package/" to match the chapter
        // paths.
        prepared.author=desc==null?"":desc.author;prepared.language=desc==null?"zh-CN":desc.language;prepared.zipImport=true;prepared.coverPath=desc!=null&&!desc.cover.isEmpty()?"package/"+desc.cover:null;return desc;
    }

    /**
     * A separate IOException subtype, so callers can catch the no-chapters case apart from read
     * failures.
     */
    static final class NoMarkdownChapters extends IOException {
        NoMarkdownChapters(String message) { super(message); }
    }
}
