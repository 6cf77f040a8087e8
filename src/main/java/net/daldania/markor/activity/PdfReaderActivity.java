/*
 * Shows PDF pages by rendering them with the platform PdfRenderer on one background thread and
 * handing each bitmap to a PdfPageView. loadPage reads the view size on the UI thread. The worker
 * then opens the renderer on first use, clamps the page index, renders, and posts the bitmap back,
 * where it is recycled if the activity has already closed. The renderer is opened, used and closed
 * only on that worker, so all its calls run in submission order. The toolbar zoom buttons and the
 * view's fling page turns drive the same page view.
 */
package net.daldania.markor.activity;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.net.Uri;
import android.os.Build;
import android.os.ParcelFileDescriptor;
import android.text.TextUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;

import androidx.appcompat.widget.Toolbar;
import androidx.core.graphics.ColorUtils;
import androidx.core.view.WindowCompat;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import net.daldania.markor.R;
import net.daldania.markor.frontend.PaperUi;

/**
 * Android PDF viewer using the platform {@link PdfRenderer}.
 */
public final class PdfReaderActivity extends PagedDocumentActivity {
    /**
     * A single thread keeps renderer calls strictly one after another, so only one
     * PdfRenderer.Page is open at a time, as that class requires.
     */
    private final ExecutorService renderWorker=Executors.newSingleThreadExecutor();
    private PdfPageView pageView;
    private PdfRenderer renderer;

    @Override String pageStateKey(){return "pdf";}

    /**
     * Status bar icons are set dark when the chrome color's luminance is above 0.5. The zoom
     * factors 0.8 and 1.25 are reciprocals, so one step out undoes one step in.
     */
    @Override void styleToolbar(Toolbar toolbar,MenuItem decrease,MenuItem increase){final int chrome=PaperUi.color(this,R.color.interface_control_surface);toolbar.setBackgroundColor(chrome);if(source!=null && !TextUtils.isEmpty(source.getDisplayName()))toolbar.setTitle(source.getDisplayName());if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.M){getWindow().setStatusBarColor(chrome);WindowCompat.getInsetsController(getWindow(),toolbar).setAppearanceLightStatusBars(ColorUtils.calculateLuminance(chrome)>.5d);}setZoomAction(decrease,"−",R.string.pdf_zoom_out,.8f);setZoomAction(increase,"+",R.string.pdf_zoom_in,1.25f);}

    /**
     * Both minimum-width setters are called so neither the text view's nor the view's own minimum
     * drops below 48 dp.
     */
    private void setZoomAction(MenuItem item,String label,int description,float factor){final Button button=new Button(this);PaperUi.outlinedButton(button);button.setMinWidth(PaperUi.dp(this,48f));button.setMinimumWidth(PaperUi.dp(this,48f));button.setTextSize(21f);button.setText(label);button.setContentDescription(getString(description));button.setOnClickListener($->zoomBy(factor));item.setActionView(button);}

    @Override View createPageView(){
        pageView=new PdfPageView(this,null);pageView.setContentDescription(getString(readerTitle()));
        // The view calls turnPage with +1 for a leftward fling and -1 for a rightward one.
        pageView.setPageTurnListener(this::turnPage);
        return pageView;
    }

    @Override void zoomBy(float factor){pageView.zoomBy(factor);}

    @Override void loadPage(int requestedPage){
        if(!startPageLoad())return;
        // Before layout the view reports zero size, so each dimension is raised to 1 to keep the
        // fit ratio in renderPage positive.
        final int width=Math.max(1,pageView.getWidth()),height=Math.max(1,pageView.getHeight());
        // A request past the end is clamped, so page 10 of a 5-page file renders page 4. Any
        // IOException or RuntimeException on the worker, including an empty document, ends in
        // showError on the UI thread.
        renderWorker.execute(()->{try{if(renderer==null)renderer=openRenderer();final int count=renderer.getPageCount();if(count<=0)throw new IOException("Empty PDF");final int page=Math.max(0,Math.min(requestedPage,count-1));final Bitmap bitmap=renderPage(page,width,height);runOnUiThread(()->{if(closed){bitmap.recycle();return;}pageView.setPage(bitmap);finishPageLoad(page,count,0);});}catch(final IOException | RuntimeException error){runOnUiThread(()->showError(openError()));}});
    }

    /**
     * fit is doubled so the bitmap stays sharp when zoomed in. bitmapLimit caps the longest side
     * at 4096 px and the area at 4,000,000 pixels. For a 612x792 page in a 1080x1920 view, fit is
     * 3.53 and the limit is min(5.17, 2.87), so the bitmap is 1758x2275. The bitmap is filled
     * white first because render draws onto it as it is. It is recycled if render throws, and the
     * page is closed by try-with-resources.
     */
    private Bitmap renderPage(int index,int viewWidth,int viewHeight){try(PdfRenderer.Page page=renderer.openPage(index)){final int pageWidth=page.getWidth(),pageHeight=page.getHeight();if(pageWidth<=0||pageHeight<=0)throw new IllegalArgumentException("Invalid PDF page size");final double fit=Math.min(viewWidth/(double)pageWidth,viewHeight/(double)pageHeight)*2d;final double bitmapLimit=Math.min(4096d/Math.max(pageWidth,pageHeight),Math.sqrt(4_000_000d/((double)pageWidth*pageHeight)));final double scale=Math.min(fit,bitmapLimit);final Bitmap bitmap=Bitmap.createBitmap(Math.max(1,(int)(pageWidth*scale)),Math.max(1,(int)(pageHeight*scale)),Bitmap.Config.ARGB_8888);try{bitmap.eraseColor(Color.WHITE);page.render(bitmap,null,null,PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);return bitmap;}catch(RuntimeException error){bitmap.recycle();throw error;}}}

    /**
     * Sources are tried in order: a direct file, then a content-URI descriptor, then a copy into a
     * cache file. The copy is deleted in finally, which is only after the descriptor is open, or
     * at once if the copy fails. An open descriptor still reads the unlinked file.
     */
    private PdfRenderer openRenderer()throws IOException{final File file=source.asFile();if(file!=null)return takeDescriptor(ParcelFileDescriptor.open(file,ParcelFileDescriptor.MODE_READ_ONLY));final String uri=source.getContentUri();if(uri!=null){try{return takeDescriptor(getContentResolver().openFileDescriptor(Uri.parse(uri),"r"));}catch(final FileNotFoundException | IllegalArgumentException unavailable){/* Fall back to copying into a temporary file below. */}}final File cached=File.createTempFile("pdf-read-",".pdf",getCacheDir());try{try(InputStream input=source.openInputStream(this); FileOutputStream output=new FileOutputStream(cached)){final byte[] buffer=new byte[65536];while(true){final int count=input.read(buffer);if(count==-1)break;output.write(buffer,0,count);}}return takeDescriptor(ParcelFileDescriptor.open(cached,ParcelFileDescriptor.MODE_READ_ONLY));}finally{cached.delete();}}

    /**
     * If the renderer cannot be built, the descriptor is closed here, because nothing else holds
     * it. A failure while closing is added to the original error as suppressed.
     */
    private static PdfRenderer takeDescriptor(ParcelFileDescriptor descriptor)throws IOException{if(descriptor==null)throw new IOException("No PDF descriptor");try{return new PdfRenderer(descriptor);}catch(final IOException | RuntimeException error){try{descriptor.close();}catch(final IOException closeError){error.addSuppressed(closeError);}throw error;}}

    /**
     * closed is set first so renders still pending recycle their bitmaps. Closing the renderer is
     * queued behind those renders, and shutdown lets queued tasks finish.
     */
    @Override protected void onDestroy(){closed=true;renderWorker.execute(()->{if(renderer!=null)renderer.close();});renderWorker.shutdown();super.onDestroy();}

    @Override int openError(){return R.string.pdf_open_error;}

    @Override int readerTitle(){return R.string.pdf_reader_title;}
}
