/*
 * Shows one page bitmap fitted inside the view, scaled by a zoom kept between 1 and 4 and shifted
 * by a pan offset. Touch events go to both a pinch detector and a gesture detector: pinches and
 * double taps go through scale, which keeps the touched point fixed, drags pan only while zoomed
 * in, and horizontal flings at base zoom are reported as page turns. The pan is not clamped when
 * it is set but in onDraw, so a zoomed page cannot be dragged past its edges and a page that fits
 * stays centered.
 */
package net.daldania.markor.activity;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

/**
 * Interactive PDF page view with clamped pan and focus-anchored pinch zoom.
 */
public final class PdfPageView extends View {
    interface PageTurnListener { void turn(int delta); }
    private final Paint paint=new Paint(Paint.FILTER_BITMAP_FLAG);
    private final RectF bounds=new RectF();
    private final ScaleGestureDetector scaleDetector;
    private final GestureDetector gestures;
    private Bitmap bitmap;
    /**
     * panX and panY are pixel offsets of the page center from the view center.
     */
    private float zoom=1f,panX,panY;
    private PageTurnListener pageTurns;
    /**
     * Set once a second pointer appears and cleared only on the next ACTION_DOWN, so the rest of a
     * pinch gesture cannot also scroll, double-tap or fling.
     */
    private boolean pinching;

    /** Creates a page view with pan, double-tap zoom, and swipe-to-turn gestures. */
    public PdfPageView(Context context, AttributeSet attrs){super(context,attrs);scaleDetector=new ScaleGestureDetector(context,new ScaleGestureDetector.SimpleOnScaleGestureListener(){@Override public boolean onScale(ScaleGestureDetector d){scale(d.getScaleFactor(),d.getFocusX(),d.getFocusY());return true;}});gestures=new GestureDetector(context,new GestureDetector.SimpleOnGestureListener(){@Override public boolean onDown(MotionEvent e){return true;} @Override public boolean onDoubleTap(MotionEvent e){if(!pinching)scale(zoom>1f?1f/zoom:2f,e.getX(),e.getY());return true;} @Override public boolean onScroll(MotionEvent a,MotionEvent b,float dx,float dy){if(!pinching&&zoom>1f){panX-=dx;panY-=dy;invalidate();}return true;} @Override public boolean onFling(MotionEvent a,MotionEvent b,float vx,float vy){if(a==null||bitmap==null||pinching||zoom>1f||pageTurns==null)return false;float threshold=48f*getResources().getDisplayMetrics().density;float dx=b.getX()-a.getX(),dy=b.getY()-a.getY();if(Math.abs(dx)<threshold||Math.abs(dx)<=Math.abs(dy))return false;pageTurns.turn(dx<0?1:-1);return true;}});}

    void setPageTurnListener(PageTurnListener listener) { pageTurns = listener; }

    /** Replaces the rendered page and resets view transform. */
    void setPage(Bitmap page){bitmap=page;zoom=1f;panX=panY=0f;invalidate();}
    /** Multiplies the current zoom around the view center. */
    void zoomBy(float factor){scale(factor,getWidth()/2f,getHeight()/2f);}

    /**
     * The requested zoom is clamped to [1, 4], and the ratio actually applied is used, so the pan
     * stays right at the limits. The focus is measured from the view center and the pan is moved
     * so the content under it stays put. For example, a double tap 100 px right of center at zoom
     * 1 and pan 0 gives applied 2 and panX = 100 - 100*2 = -100.
     */
    private void scale(float factor,float fx,float fy){if(bitmap==null)return;float target=Math.max(1f,Math.min(4f,zoom*factor));float applied=target/zoom;float cx=fx-getWidth()/2f;float cy=fy-getHeight()/2f;panX=cx-(cx-panX)*applied;panY=cy-(cy-panY)*applied;zoom=target;invalidate();}
    /**
     * Returning true without a bitmap would claim gestures there is nothing to act on. With a
     * bitmap it is always true, so the rest of the gesture keeps arriving.
     */
    @Override public boolean onTouchEvent(MotionEvent event){if(bitmap==null)return false;if(event.getActionMasked()==MotionEvent.ACTION_DOWN)pinching=false;if(event.getPointerCount()>1)pinching=true;scaleDetector.onTouchEvent(event);gestures.onTouchEvent(event);return true;}

    /**
     * base fits the whole bitmap inside the view, and each pan limit is half the overflow on that
     * axis. For example, a 1000x800 view and a 2000x2000 bitmap give base 0.4, and at zoom 2 the
     * page is 1600x1600, so panX stays in [-300, 300] and panY in [-400, 400].
     */
    @Override protected void onDraw(Canvas canvas){super.onDraw(canvas);if(bitmap==null)return;float base=Math.min((float)getWidth()/bitmap.getWidth(),(float)getHeight()/bitmap.getHeight());float w=bitmap.getWidth()*base*zoom,h=bitmap.getHeight()*base*zoom;float maxX=Math.max(0f,(w-getWidth())/2f),maxY=Math.max(0f,(h-getHeight())/2f);panX=Math.max(-maxX,Math.min(maxX,panX));panY=Math.max(-maxY,Math.min(maxY,panY));float x=(getWidth()-w)/2f+panX,y=(getHeight()-h)/2f+panY;bounds.set(x,y,x+w,y+h);canvas.drawBitmap(bitmap,null,bounds,paint);}
}
