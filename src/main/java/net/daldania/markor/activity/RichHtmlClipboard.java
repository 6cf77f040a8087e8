/*
 * Turns markdown into a clipboard payload. ReaderHtmlClipboardFormatter renders separate preview
 * and clipboard HTML with warnings, and also supplies a plain-text fallback. Payload converts the
 * result to ClipData carrying both forms. previewDocument wraps a body fragment in a full page for
 * display.
 */
package net.daldania.markor.activity;

import android.content.ClipData;

import java.io.File;

abstract class RichHtmlClipboard {
    static Payload renderMarkdown(
            String markdown,
            File sourceFile,
            File imageRoot,
            WechatArticleStyle style,
            boolean allowExternalImages
    ) {
        ReaderHtmlClipboardFormatter.RenderedHtml html =
                ReaderHtmlClipboardFormatter.renderMarkdownBodyHtml(
                        markdown,
                        sourceFile,
                        imageRoot,
                        style,
                        allowExternalImages);
        return new Payload(
                ReaderHtmlClipboardFormatter.plainTextFallback(markdown),
                html.previewHtml,
                html.clipboardHtml,
                html.warnings);
    }

    /**
     * Minimal page with a white background and images scaled to fit the width; a null body gives
     * an empty body element.
     */
    static String previewDocument(String body) {
        return "<!doctype html><html><head>"
                + "<meta name=\"viewport\" content=\"width=device-width, "
                + "initial-scale=1\"><style>"
                + "html,body{margin:0;padding:0;background:#fff;color:#222;}"
                + "body{min-height:100vh;}img{max-width:100%;height:auto;}"
                + "</style></head><body>"
                + (body == null ? "" : body)
                + "</body></html>";
    }

    static final class Payload {
        final String plainText;
        final String previewHtml;
        final String clipboardHtml;
        final ReaderHtmlClipboardFormatter.RenderWarnings warnings;

        Payload(
                String plainText,
                String previewHtml,
                String clipboardHtml,
                ReaderHtmlClipboardFormatter.RenderWarnings warnings
        ) {
            this.plainText = plainText;
            this.previewHtml = previewHtml;
            this.clipboardHtml = clipboardHtml;
            this.warnings = warnings;
        }

        /**
         * One item holds both the plain text and the clipboard HTML, and both MIME types are
         * declared so a paste target can pick either.
         */
        ClipData toClipData(String label) {
            return new ClipData(
                    label,
                    new String[]{"text/html", "text/plain"},
                    new ClipData.Item(plainText, clipboardHtml));
        }
    }
}
