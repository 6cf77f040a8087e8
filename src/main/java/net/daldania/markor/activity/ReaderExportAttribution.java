/*
 * Adds an attribution footer to exports in two forms: an HTML block placed before the closing body
 * tag, and a canvas drawing laid out on a fixed 1080 by 320 reference grid. The HTML block embeds
 * the bundled QR image as a base64 data URI when that image can be read. longImageFooterHeightPx
 * gives a footer height proportional to the export width, and drawLongImageFooter scales the
 * reference grid into that band.
 */
package net.daldania.markor.activity;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

import net.daldania.markor.R;

/**
 * Attribution footer rendered into exported HTML documents and long images.
 */
abstract class ReaderExportAttribution {
    /**
     * Both the HTML footer and the canvas footer use these, so both exports carry the same text.
     */
    static final String SOURCE_TITLE = "\u672c\u6587\u7531\u300cMD\u6587\u4ef6\u9605\u8bfb\u5668\u300d\u751f\u6210";
    static final String SOURCE_DESCRIPTION = "\u652f\u6301 Markdown \u9605\u8bfb\u3001\u7f16\u8f91\u3001\u591a\u79cd\u683c\u5f0f\u5bfc\u51fa\u5206\u4eab";
    static final String DOWNLOAD_URL = "https://reader-download.example";

    /**
     * The canvas footer is drawn in these reference units and then scaled, so it keeps its
     * 1080:320 aspect at any width.
     */
    private static final int LONG_IMAGE_REFERENCE_WIDTH = 1080;
    private static final int LONG_IMAGE_REFERENCE_FOOTER_HEIGHT = 320;

    /**
     * Scales the reference height by the width: a width of 720 gives round(720 / 1080 * 320) =
     * 213. The floor of 1 stops a tiny width, such as 1, from rounding to an empty footer.
     */
    static int longImageFooterHeightPx(int longImageWidth, boolean appendAttribution) {
        if (!appendAttribution || longImageWidth <= 0) {
            return 0;
        }
        return Math.max(1, Math.round(
                longImageWidth / (float) LONG_IMAGE_REFERENCE_WIDTH * LONG_IMAGE_REFERENCE_FOOTER_HEIGHT));
    }

    /**
     * Returns the input unchanged when attribution is off or the document is null or empty.
     * Otherwise the footer goes right before the last closing body tag, matched
     * case-insensitively, or at the end when there is no such tag.
     */
    static String appendFooterHtml(String htmlDocument, String qrDataUri, boolean appendAttribution) {
        if (!appendAttribution || htmlDocument == null || htmlDocument.length() == 0) {
            return htmlDocument;
        }
        String footer = createFooterHtml(qrDataUri);
        int index = lastIndexOfIgnoreCase(htmlDocument, "</body>");
        if (index >= 0) {
            return htmlDocument.substring(0, index) + footer + htmlDocument.substring(index);
        }
        return htmlDocument + footer;
    }

    private static int lastIndexOfIgnoreCase(String text, String target) {
        // Scanning backward from the last index where the target still fits makes the first match
        // the last occurrence. A text shorter than the target skips the loop and yields -1.
        for (int i = text.length() - target.length(); i >= 0; i--) {
            if (text.regionMatches(true, i, target, 0, target.length())) {
                return i;
            }
        }
        return -1;
    }

    /**
     * Copies the QR drawable's raw bytes, in 4096-byte chunks, into a PNG data URI without line
     * breaks. A null context or any IO or runtime failure yields an empty string, which
     * createFooterHtml treats as no image.
     */
    static String qrCodeDataUri(Context context) {
        if (context == null) {
            return "";
        }
        try (InputStream input = context.getResources().openRawResource(R.drawable.mdviewer_download_qr)) {
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            while ((read = input.read(buffer)) >= 0) {
                output.write(buffer, 0, read);
            }
            return "data:image/png;base64," + Base64.encodeToString(output.toByteArray(), Base64.NO_WRAP);
        } catch (IOException | RuntimeException ignored) {
            return "";
        }
    }

    private static String createFooterHtml(String qrDataUri) {
        StringBuilder html = new StringBuilder();
        html.append("<div class=\"mdviewer-export-attribution\" style=\"");
        html.append("margin:32px 0 0 0;padding:18px 12px;background:#fff;border-top:1px solid rgba(128,128,128,.32);");
        html.append("display:flex;align-items:center;justify-content:space-between;gap:16px;");
        html.append("font-family:sans-serif;color:#555;font-size:12px;line-height:1.55;page-break-inside:avoid;\">");
        html.append("<div>");
        html.append("<div style=\"font-weight:600;color:#333;\">").append(SOURCE_TITLE).append("</div>");
        html.append("<div>").append(SOURCE_DESCRIPTION).append("</div>");
        html.append("<div><a href=\"").append(DOWNLOAD_URL).append("\" style=\"color:#2563eb;text-decoration:none;\">")
                .append("\u4e0b\u8f7d\uff1a").append(DOWNLOAD_URL).append("</a></div>");
        html.append("</div>");
        // Without a data URI the footer is text only; otherwise the 86px image sits on the right
        // of the flex row.
        if (qrDataUri != null && qrDataUri.length() > 0) {
            html.append("<img src=\"").append(qrDataUri).append("\" alt=\"MD\u6587\u4ef6\u9605\u8bfb\u5668\u4e0b\u8f7d\u4e8c\u7ef4\u7801\"")
                    .append(" style=\"width:86px;height:86px;flex:0 0 auto;\" />");
        }
        html.append("</div>");
        return html.toString();
    }

    /**
     * The footer is drawn at reference size under a translate and a scale. restore runs in
     * finally, so the caller's canvas transform survives a drawing failure.
     */
    static void drawLongImageFooter(Context context, Canvas canvas, int width, int top, int height) {
        canvas.save();
        canvas.translate(0, top);
        canvas.scale(width / (float) LONG_IMAGE_REFERENCE_WIDTH,
                height / (float) LONG_IMAGE_REFERENCE_FOOTER_HEIGHT);
        try {
            drawFooterAtReferenceSize(context, canvas, LONG_IMAGE_REFERENCE_WIDTH, 0,
                    LONG_IMAGE_REFERENCE_FOOTER_HEIGHT);
        } finally {
            canvas.restore();
        }
    }

    private static void drawFooterAtReferenceSize(
            Context context, Canvas canvas, int width, int top, int height) {
        Paint background = new Paint(Paint.ANTI_ALIAS_FLAG);
        background.setColor(Color.WHITE);
        canvas.drawRect(0, top, width, top + height, background);

        Paint divider = new Paint(Paint.ANTI_ALIAS_FLAG);
        divider.setColor(Color.rgb(224, 224, 224));
        divider.setStrokeWidth(2);
        canvas.drawLine(40, top + 1, width - 40, top + 1, divider);

        // At the reference width, width / 6 is 180, which is clamped to 132. The QR then starts at
        // 1080 - 44 - 132 = 904, text is cut at 876, and the QR top is (320 - 132) / 2 = 94.
        int qrSize = Math.min(132, Math.max(96, width / 6));
        int qrLeft = width - 44 - qrSize;
        int textRight = Math.max(44, qrLeft - 28);
        drawTextLine(canvas, SOURCE_TITLE, 44, top + 74, textRight, 34,
                Color.rgb(40, 40, 40), true);
        drawTextLine(canvas, SOURCE_DESCRIPTION, 44, top + 128, textRight, 28,
                Color.rgb(90, 90, 90), false);
        drawTextLine(canvas, "\u4e0b\u8f7d\uff1a" + DOWNLOAD_URL, 44, top + 176, textRight, 26,
                Color.rgb(37, 99, 235), false);

        Bitmap qr = loadQrBitmap(context);
        int qrTop = top + (height - qrSize) / 2;
        Rect qrBounds = new Rect(qrLeft, qrTop, qrLeft + qrSize, qrTop + qrSize);
        // The bitmap is decoded on every draw and recycled after use. When it is missing, a
        // stroked square with the same bounds is drawn, so the text layout does not change.
        if (qr != null && !qr.isRecycled()) {
            canvas.drawBitmap(qr, null, qrBounds, null);
            qr.recycle();
        } else {
            Paint border = new Paint(Paint.ANTI_ALIAS_FLAG);
            border.setStyle(Paint.Style.STROKE);
            border.setStrokeWidth(3);
            border.setColor(Color.rgb(80, 80, 80));
            canvas.drawRect(qrBounds, border);
        }
    }

    private static void drawTextLine(Canvas canvas, String text, int left, int baseline,
            int right, float textSize, int color, boolean bold) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setColor(color);
        paint.setTextSize(textSize);
        paint.setTypeface(bold ? Typeface.DEFAULT_BOLD : Typeface.DEFAULT);
        String value = text == null ? "" : text;
        float available = Math.max(1, right - left);
        // Characters are dropped from the end until the text plus an ellipsis fits. The loop stops
        // at one character, which is the shortest possible result. Null text is drawn as an empty
        // string.
        if (paint.measureText(value) > available) {
            while (value.length() > 1 && paint.measureText(value + "...") > available) {
                value = value.substring(0, value.length() - 1);
            }
            value += "...";
        }
        canvas.drawText(value, left, baseline, paint);
    }

    private static Bitmap loadQrBitmap(Context context) {
        if (context == null) {
            return null;
        }
        try {
            return BitmapFactory.decodeResource(context.getResources(), R.drawable.mdviewer_download_qr);
        } catch (RuntimeException ignored) {
            return null;
        }
    }

    /**
     * Equal sizes still get the attribution; only content above the threshold goes without it.
     */
    static boolean shouldAppendAttribution(long exportableContentBytes, long thresholdBytes) {
        return exportableContentBytes <= thresholdBytes;
    }
}
