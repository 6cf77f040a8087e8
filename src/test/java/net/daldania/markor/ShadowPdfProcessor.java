/*
 * Stands in for the platform's PDF processor under Robolectric. It loads the whole document with
 * PDFBox and answers the page count, page sizes and rendering from that loaded copy. create has to
 * run first, because every other method except ensurePdfDestroyed reads _document without a null
 * check. Page sizes come from each page's media box, truncated to whole points. Rendering scales
 * the page to the bitmap's width and copies the overlapping pixels from the top-left corner.
 * ensurePdfDestroyed closes the document and clears the field.
 */
package net.daldania.markor;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.LoadParams;
import android.graphics.pdf.PdfProcessor;
import android.graphics.pdf.RenderParams;
import android.os.ParcelFileDescriptor;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.awt.image.BufferedImage;
import java.io.FileInputStream;
import java.io.IOException;

/**
 * The test host's PDF engine: Robolectric has no PDFium behind the platform's PdfRenderer, so its
 * document processor is shadowed with PDFBox, which reads the pages and draws them into the bitmap.
 */
@Implements(value = PdfProcessor.class, isInAndroidSdk = false)
public class ShadowPdfProcessor {
    /**
     * Holds the whole parsed document from create until ensurePdfDestroyed, so retaining or
     * releasing single pages has nothing to do.
     */
    private PDDocument _document;

    @Implementation
    protected void create(final ParcelFileDescriptor input, final LoadParams params) throws IOException {
        // The descriptor stays the caller's, so the bytes are read without closing it.
        _document = PDDocument.load(new FileInputStream(input.getFileDescriptor()).readAllBytes());
    }

    @Implementation
    protected int getNumPages() {
        return _document.getNumberOfPages();
    }

    /**
     * The media box is in PDF points; the width and height getters cast to int, so a width of
     * 595.28 reports as 595.
     */
    private PDRectangle size(final int page) {
        return _document.getPage(page).getMediaBox();
    }

    @Implementation
    protected int getPageWidth(final int page) {
        return (int) size(page).getWidth();
    }

    @Implementation
    protected int getPageHeight(final int page) {
        return (int) size(page).getHeight();
    }

    @Implementation
    protected void retainPage(final int page) {
    }

    @Implementation
    protected void releasePage(final int page) {
    }

    @Implementation
    protected void renderPage(final int page, final Bitmap bitmap, final Rect clip, final Matrix transform,
                              final RenderParams params, final boolean forms) {
        final BufferedImage image;
        try {
            // The scale is the bitmap width over the page width: a 1190-pixel bitmap for a
            // 595-point page gives 2.0, applied to both axes. The clip, transform, params and
            // forms arguments are not used.
            image = new PDFRenderer(_document).renderImage(page, bitmap.getWidth() / size(page).getWidth());
        } catch (final IOException e) {
            // The overridden signature declares no checked exception, so the PDFBox failure is
            // wrapped.
            throw new IllegalStateException(e);
        }
        // The image height follows the page's aspect ratio, not the bitmap's, so the two sizes can
        // differ; only the area both share is copied, which keeps setPixels inside the bitmap.
        final int width = Math.min(bitmap.getWidth(), image.getWidth()), height = Math.min(bitmap.getHeight(), image.getHeight());
        // getRGB packs ARGB ints row after row with a stride of width, which is the layout
        // setPixels reads.
        final int[] pixels = image.getRGB(0, 0, width, height, null, 0, width);
        bitmap.setPixels(pixels, 0, width, 0, 0, width, height);
    }

    @Implementation
    protected void ensurePdfDestroyed() {
        // A failed close is ignored and the field is still cleared, so a second call finds null
        // and does nothing.
        try {
            if (_document != null) {
                _document.close();
            }
        } catch (final IOException ignored) {
        }
        _document = null;
    }
}
