/*
 * Extracts the heading outline of a chapter's Markdown file. It renders the Markdown to HTML and
 * collects the h1–h6 elements in document order. Results are kept in a 16-entry
 * least-recently-used cache whose key combines the canonical path, modification time and length,
 * so an edited file misses the cache.
 */
package net.daldania.markor.activity;

import java.util.Collections;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.daldania.markor.format.markdown.MarkdownTextConverter;

import org.jsoup.Jsoup;
import org.jsoup.nodes.Element;

abstract class ChapterOutline {
    /**
     * level comes from the tag digit (1–6); index is the heading's 0-based position in the
     * chapter.
     */
    static final class Heading { final int level,index; final String text; Heading(int level,String text,int index){this.level=level;this.text=text;this.index=index;} }
    /**
     * Access order plus removeEldestEntry evicts the least recently used entry beyond 16; every
     * use locks on the map.
     */
    private static final Map<String,List<Heading>> CACHE=new LinkedHashMap<String,List<Heading>>(16,.75f,true){@Override protected boolean removeEldestEntry(Map.Entry<String,List<Heading>> eldest){return size()>16;}};
    /**
     * Rejects paths outside the book folder, anything that is not a regular file, and files over
     * 16 MiB (16×1024×1024 bytes).
     */
    static List<Heading> read(File book,BookChapter chapter)throws IOException{File file=new File(book,chapter.path); if(!WorkspaceLibrary.inside(book,file)||!file.isFile()||file.length()>16777216L)throw new IOException(chapter.title); String key=file.getCanonicalPath()+':'+file.lastModified()+':'+file.length(); synchronized(CACHE){List<Heading> hit=CACHE.get(key); if(hit!=null)return hit;}
        // The cap is checked again while reading, because the file can grow after its length was
        // checked.
        byte[] bytes; try(InputStream in=new FileInputStream(file);ByteArrayOutputStream out=new ByteArrayOutputStream()){byte[] buffer=new byte[32768];int n;while((n=in.read(buffer))!=-1){if(out.size()+n>16777216)throw new IOException(chapter.title);out.write(buffer,0,n);}bytes=out.toByteArray();}
        // the file must not have changed while it was being read
        List<Heading> result=parse(new String(bytes,BookImportGraph.charset(bytes))); String verify=file.getCanonicalPath()+':'+file.lastModified()+':'+file.length(); if(!key.equals(verify))throw new IOException(chapter.title); synchronized(CACHE){CACHE.put(key,result);} return result; }
    /**
     * Heading text is the element text with tags removed. The list is unmodifiable because cached
     * copies are shared between callers.
     */
    static List<Heading> parse(String markdown){String html=MarkdownTextConverter.flexmarkRenderer.render(MarkdownTextConverter.flexmarkParser.parse(markdown));List<Heading> headings=new ArrayList<>();for(Element e:Jsoup.parseBodyFragment(html).select("h1,h2,h3,h4,h5,h6"))headings.add(new Heading(Integer.parseInt(e.tagName().substring(1)),e.text(),headings.size()));return Collections.unmodifiableList(headings);}
}
