/*
 * Shows a book's chapters in a RecyclerView, either as a numbered list whose rows can expand into
 * their outline headings, or, while a search filter is set, as a search summary row followed by
 * one row per hit. Every change to the expanded, loading, failed, outline, filter or search-result
 * state ends in rebuild(), which regenerates the flat shown list that binding reads by position.
 * Outline reads and searches run on one background executor. Their results come back to the main
 * thread and are dropped once the adapter is disposed or, for searches, once a newer query has
 * started.
 */
package net.daldania.markor.activity;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Handler;
import android.os.Looper;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatImageButton;
import androidx.recyclerview.widget.RecyclerView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.daldania.markor.R;

final class ChapterNavigationAdapter extends RecyclerView.Adapter<ChapterNavigationAdapter.Row> {
    /**
     * Static and single-threaded, so outline reads and searches from every adapter run one at a
     * time in the order they were submitted.
     */
    private static final ExecutorService LOADER = Executors.newSingleThreadExecutor();
    private final WorkspaceLibrary.Book book;private final List<BookChapter> all;
    private final BookChapter current;private final Selected selected;
    private final List<Entry> shown = new ArrayList<>();
    /**
     * Chapter ids whose outline is expanded, is being read, or failed its last read.
     */
    private final Set<String> expanded = new HashSet<>(),loading = new HashSet<>(),failed = new HashSet<>();
    private final Map<String,List<ChapterOutline.Heading>> outlines = new HashMap<>();
    // generation invalidates pending searches whenever the query changes or the adapter is closed
    private volatile int generation; private volatile boolean disposed; private String filter=""; private BookTextSearch.Result searchResult;
    private final Handler handler = new Handler(Looper.getMainLooper());
    /**
     * Colours used until appearance() replaces them; activeHeading -1 matches no heading, since
     * heading indexes start at 0.
     */
    private int foreground=0xFF171B25,secondary=0xFF61646C,accent=0xFF007F80;private int activeHeading=-1;

    /**
     * The current chapter starts expanded; rebuild runs before load so its row first shows the
     * loading placeholder.
     */
    ChapterNavigationAdapter(WorkspaceLibrary.Book book, BookChapter current, Selected selected) {
        this.book = book; all = BookChapters.list(book); this.current = current; this.selected = selected;
        if (current != null) expanded.add(current.id);
        rebuild();
        if (current != null) load(current);
    }
    /**
     * Rows are built in code: the label takes all spare width and the toggle is a 48dp square
     * beside it.
     */
    @Override public Row onCreateViewHolder(ViewGroup parent, int viewType) {
        Context context = parent.getContext(); LinearLayout row = new LinearLayout(context); row.setGravity(Gravity.CENTER_VERTICAL);
        TextView label = new TextView(context); label.setTextSize(16);
        row.addView(label, new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1));
        ImageButton toggle = new AppCompatImageButton(context);
        toggle.setImageResource(R.drawable.ic_arrow_back_white_24dp); toggle.setBackgroundColor(Color.TRANSPARENT);
        row.addView(toggle, new LinearLayout.LayoutParams(dp(context,48),dp(context,48)));
        row.setLayoutParams(new RecyclerView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,ViewGroup.LayoutParams.WRAP_CONTENT));
        return new Row(row,label,toggle);
    }
    @Override public void onBindViewHolder(Row holder, int position) {
        Entry entry = shown.get(position); BookChapter chapter=entry.chapter;
        Context context=holder.itemView.getContext(); TextView label=holder.label; boolean searching=!filter.isEmpty();
        // Outline children get a left inset of 16 plus 12 per level below h1 (capped at 4 steps)
        // plus 16; for example an h3 gives 16+2*12+16 = 56dp and a placeholder gives 32dp. The
        // right inset is smaller outside search because the toggle sits there.
        holder.toggle.setVisibility(View.GONE); holder.label.setPadding(dp(context,!searching&&entry.child?16+Math.min(4,entry.heading==null?0:entry.heading.level-1)*12+16:16),dp(context,14),dp(context,searching?16:8),dp(context,14));
        // Checked in order: search rows use the foreground colour, the active heading of the
        // current chapter uses the accent, other children are muted, the current chapter's own row
        // uses the accent, and the rest use the foreground colour.
        label.setTextColor(searching?foreground:(current!=null&&current.id.equals(chapter.id))&&entry.child&&entry.heading!=null&&entry.heading.index==activeHeading?accent:entry.child?secondary:(current!=null&&current.id.equals(chapter.id))?accent:foreground);
        label.setTypeface(null,searching||!(current!=null&&current.id.equals(chapter.id))||entry.child?Typeface.NORMAL:Typeface.BOLD);
        // Holders are recycled, so a previous listener is cleared; the search summary row keeps
        // none.
        label.setOnClickListener(null);
        if (!searching) {
            if (entry.child) {
                if (entry.heading != null) { label.setText(entry.heading.text); label.setOnClickListener(v->selected.heading(chapter,entry.heading.index)); return; }
                // A child with no heading is a placeholder whose text reflects whether the outline
                // is loading, failed, or loaded with no headings.
                label.setText(loading.contains(chapter.id)?R.string.book_outline_loading:failed.contains(chapter.id)?R.string.book_outline_retry:R.string.book_outline_empty);
                // Only the failed placeholder reacts, starting a new read and showing the loading
                // text again.
                label.setOnClickListener(v->{ if (failed.contains(chapter.id)){load(chapter); rebuild();} });
                return;
            }
            holder.toggle.setVisibility(View.VISIBLE);
            // Chapters are numbered from 1 by their position in the full chapter list.
            label.setText(all.indexOf(chapter)+1+". "+chapter.title); label.setOnClickListener(v->selected.select(chapter));
            holder.toggle.setRotation(expanded.contains(chapter.id)?270:180); holder.toggle.setImageTintList(ColorStateList.valueOf(secondary));
            holder.toggle.setContentDescription(context.getString(expanded.contains(chapter.id)?R.string.book_outline_collapse:R.string.book_outline_expand,chapter.title));
            // remove() returns false when the chapter was collapsed, so that click expands it and
            // starts a read; load ignores chapters already loading.
            holder.toggle.setOnClickListener(v->{ if (!expanded.remove(chapter.id)){expanded.add(chapter.id); load(chapter);} rebuild(); });
        } else if (entry.hit == null) {
            // Summary row: the running text until a result exists, then the hit count when
            // complete or scanned/total progress otherwise, with notes added for a limited hit
            // list and for unreadable chapters.
            label.setText(searchResult==null?context.getString(R.string.book_search_running):(searchResult.complete?context.getString(R.string.book_search_summary,searchResult.hits.size()):context.getString(R.string.book_search_progress,searchResult.scanned,searchResult.total,searchResult.hits.size()))+(searchResult.limited?context.getString(R.string.book_search_limited):"")+(searchResult.unreadable>0?context.getString(R.string.book_search_unreadable,searchResult.unreadable):""));
        } else {
            String text = chapter.title+"\n"+entry.hit.snippet; SpannableString span = new SpannableString(text);
            // found is relative to the substring, so adding it to offset gives the absolute start;
            // skipping the filter length prevents overlapping matches. For "abcab" with "ab",
            // spans cover 0–2 and 3–5.
            for(int offset=0; offset<text.length();) { int found=BookTextSearch.indexOf(text.substring(offset),filter); if(found<0)break; span.setSpan(new ForegroundColorSpan(accent),offset+=found,offset+filter.length(),0); span.setSpan(new StyleSpan(Typeface.BOLD),offset,offset+filter.length(),0); offset+=filter.length(); }
            label.setText(span); label.setOnClickListener(v->selected.result(entry.hit));
        }
    }
        /**
         * Only stores the values and does not refresh visible rows.
         */
        void appearance(int text,int muted,int highlight,int active){foreground=text;secondary=muted;accent=highlight;activeHeading=active;}
    void setActiveHeading(int index){if(!disposed&&activeHeading!=index){activeHeading=index;notifyDataSetChanged();}}
        /**
         * Returns the first row whose chapter is the current one, or 0 when there is none.
         */
        int currentPosition(){for(int i=0;i<shown.size();i++)if(current!=null&&shown.get(i).chapter!=null&&shown.get(i).chapter.id.equals(current.id))return i; return 0;}
    /**
     * Each call bumps generation, so older work sees run != generation and drops its results. The
     * query is delayed 300ms so rapid typing starts one search, and it is given a copy of the
     * chapter list. Progress and the final result are each posted to the main thread and rechecked
     * there before replacing searchResult.
     */
    void search(String value){filter=value.trim();final int run=++generation;searchResult=null;rebuild();if(filter.isEmpty())return;final String query=filter;final java.io.File directory=book.directory;final java.util.ArrayList<BookChapter> chapters = new java.util.ArrayList<>(all);handler.postDelayed(()->{if(disposed||run!=generation)return;LOADER.execute(()->{final BookTextSearch.Result finished=BookTextSearch.search(directory,chapters,query,()->disposed||run!=generation,result->handler.post(()->{if(disposed||run!=generation)return;searchResult=result;rebuild();}));handler.post(()->{if(disposed||run!=generation)return;searchResult=finished;rebuild();});});},300);}
    /**
     * Search mode shows one summary row plus the hits. Otherwise each chapter is followed, when
     * expanded, by its headings, or by a single placeholder when no non-empty outline is stored.
     */
    private void rebuild() {
        shown.clear();
        if (!filter.isEmpty()) {
            shown.add(new Entry(null,null,true));
            if (searchResult != null) for (BookTextSearch.Hit hit : searchResult.hits) { Entry entry=new Entry(hit.chapter,null,true); entry.hit=hit; shown.add(entry); }
            notifyDataSetChanged(); return;
        }
        for (BookChapter chapter : all) { shown.add(new Entry(chapter,null,false));
            if (expanded.contains(chapter.id)) { List<ChapterOutline.Heading> items=outlines.get(chapter.id);
                if (items != null && !items.isEmpty()) for (ChapterOutline.Heading heading:items) shown.add(new Entry(chapter,heading,true));
                else shown.add(new Entry(chapter,null,true)); }
        } notifyDataSetChanged();
    }
    /**
     * Marking the chapter as loading before queuing the read stops duplicate reads from repeated
     * clicks.
     */
    private void load(BookChapter chapter) { if (loading.contains(chapter.id)) return; loading.add(chapter.id); failed.remove(chapter.id);
        // The weak reference keeps queued reads from holding the adapter in memory.
        java.lang.ref.WeakReference<ChapterNavigationAdapter> reference=new java.lang.ref.WeakReference<>(this); java.io.File directory=book.directory;
        // Any exception during the read leaves headings null, which is recorded as a failure.
        LOADER.execute(()->{ java.util.List<ChapterOutline.Heading> headings=null; try{headings=ChapterOutline.read(directory,chapter);}catch(Exception ignored){} final java.util.List<ChapterOutline.Heading> result=headings;
            new Handler(Looper.getMainLooper()).post(()->{ ChapterNavigationAdapter adapter=reference.get(); if(adapter==null||adapter.disposed)return; adapter.loading.remove(chapter.id); if(result==null)adapter.failed.add(chapter.id);else adapter.outlines.put(chapter.id,result); adapter.rebuild(); }); }); }
    /**
     * Converts dp to pixels; 48dp at density 2.0 gives 96px.
     */
    @Override public int getItemCount(){ return shown.size(); } private static int dp(Context context,int value){ return Math.round(value*context.getResources().getDisplayMetrics().density); }
    /**
     * Closing or detaching sets disposed, cancels running searches via generation and drops posts
     * still queued on this handler. The Selected defaults route heading and search-hit picks to
     * select.
     */
    void close(){disposed=true;generation++;handler.removeCallbacksAndMessages(null);}@Override public void onDetachedFromRecyclerView(RecyclerView recycler){disposed=true;generation++;handler.removeCallbacksAndMessages(null);super.onDetachedFromRecyclerView(recycler);}interface Selected{void select(BookChapter chapter); default void heading(BookChapter c,int i){select(c);} default void result(BookTextSearch.Hit hit){select(hit.chapter);} }
    static final class Row extends RecyclerView.ViewHolder{final TextView label;final ImageButton toggle;Row(LinearLayout view,TextView label,ImageButton toggle){super(view);this.label=label;this.toggle=toggle;}}
    /**
     * child is true for outline rows and all search rows; chapter is null only for the search
     * summary row, and hit is set only on search hits.
     */
    private static final class Entry{final BookChapter chapter;final ChapterOutline.Heading heading;final boolean child;BookTextSearch.Hit hit;Entry(BookChapter chapter,ChapterOutline.Heading heading,boolean child){this.chapter=chapter;this.heading=heading;this.child=child;}}
}
