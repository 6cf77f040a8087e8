package net.daldania.markor;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * The platform PDF renderer for the tests and StartApp (robolectric.properties): Robolectric has
 * none, and the native one cannot take a descriptor here (the render thread dies with an Error).
 * This one reads the document's page objects and its first MediaBox; pages render as blank paper.
 */
@Implements(PdfRenderer.class)
public class ShadowPdfRenderer {
    private static final Pattern PAGE = Pattern.compile("/Type\\s*/Page(?![A-Za-z])");
    private static final Pattern MEDIA_BOX = Pattern.compile(
            "/MediaBox\\s*\\[\\s*([-.\\d]+)\\s+([-.\\d]+)\\s+([-.\\d]+)\\s+([-.\\d]+)\\s*]");

    @RealObject
    private PdfRenderer _real;
    private ParcelFileDescriptor _input;
    private int _pages;
    private int _width = 612;
    private int _height = 792;

    @Implementation
    protected void __constructor__(final ParcelFileDescriptor input) throws IOException {
        // The renderer owns the descriptor and closes it in close(), so the stream stays open.
        final InputStream in = new FileInputStream(input.getFileDescriptor());
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        final byte[] buffer = new byte[8192];
        for (int count; (count = in.read(buffer)) != -1; ) bytes.write(buffer, 0, count);
        final String text = new String(bytes.toByteArray(), StandardCharsets.ISO_8859_1);
        if (!text.startsWith("%PDF-")) throw new IOException("not a PDF document");
        for (final Matcher page = PAGE.matcher(text); page.find(); ) _pages++;
        final Matcher box = MEDIA_BOX.matcher(text);
        if (box.find()) {
            _width = Math.round(Float.parseFloat(box.group(3)) - Float.parseFloat(box.group(1)));
            _height = Math.round(Float.parseFloat(box.group(4)) - Float.parseFloat(box.group(2)));
        }
        _input = input;
    }

    @Implementation
    protected int getPageCount() {
        return _pages;
    }

    @Implementation
    protected PdfRenderer.Page openPage(final int index) {
        if (index < 0 || index >= _pages) throw new IllegalArgumentException("Invalid page index");
        return ReflectionHelpers.callConstructor(PdfRenderer.Page.class,
                ClassParameter.from(PdfRenderer.class, _real), ClassParameter.from(int.class, index));
    }

    @Implementation
    protected void close() {
        try {
            _input.close();
        } catch (final IOException ignored) {
            // Closing is best effort, as in the platform's renderer.
        }
    }

    @Implements(PdfRenderer.Page.class)
    public static class ShadowPage {
        private ShadowPdfRenderer _renderer;
        private int _index;

        @Implementation
        protected void __constructor__(final PdfRenderer renderer, final int index) {
            _renderer = Shadow.extract(renderer);
            _index = index;
        }

        @Implementation
        protected int getIndex() {
            return _index;
        }

        @Implementation
        protected int getWidth() {
            return _renderer._width;
        }

        @Implementation
        protected int getHeight() {
            return _renderer._height;
        }

        @Implementation
        protected void render(final Bitmap destination, final Rect clip, final Matrix transform, final int mode) {
            // No page content is drawn: the caller's bitmap stays as it filled it.
        }

        @Implementation
        protected void close() {
        }
    }
}
