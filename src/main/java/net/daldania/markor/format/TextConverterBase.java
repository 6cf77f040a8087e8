package net.daldania.markor.format;

import android.app.Activity;
import android.content.Context;
import android.net.Uri;

import java.io.File;

import net.daldania.markor.model.AppSettings;
import net.daldania.markor.model.Document;
import net.daldania.markor.model.ReaderDisplaySettings;

/**
 * Turns a document's text into the HTML page the reader shows. Subclasses render the body; the
 * page template around it is shared.
 */
public abstract class TextConverterBase {
    /**
     * Replaced by the text font in content and page.
     */
    private static final String TOKEN_TEXT_FONT = "{{ app.text_font }}";
    /**
     * Family name under which a font file chosen as text font is loaded.
     */
    private static final String FILE_FONT_FAMILY = "mdviewer-text-font";

    /**
     * The whole HTML page for the text.
     */
    public abstract String convertMarkup(String markup, Context context, boolean isExportPreview, boolean isExport, File file);

    public String convertMarkupForDocument(Document document, String markup, Context context, boolean isExportPreview, boolean isExport) {
        return convertMarkup(markup, context, isExportPreview, isExport, document.file);
    }

    /**
     * As above, for the given reader display settings; converters that do not style by them
     * ignore them.
     */
    public String convertMarkupForDocument(Document document, String markup, Context context, boolean isExportPreview, boolean isExport, ReaderDisplaySettings displaySettings) {
        return convertMarkupForDocument(document, markup, context, isExportPreview, isExport);
    }

    /**
     * Hook to adapt the converted page once the document is loaded; unchanged by default.
     */
    public String prepareConvertedMarkupForFileLoad(Document document, Activity activity, String markup) {
        return markup;
    }

    /**
     * Whether this converter handles the file; ext is the lower-case extension with its dot.
     */
    protected abstract boolean isFileOutOfThisFormat(File file, String name, String ext);

    protected String getContentType() {
        return "text/html";
    }

    protected String putContentIntoTemplate(Context context, String content, boolean isExportPreview, File file, String onLoadJs, String head) {
        return putContentIntoTemplate(context, content, isExportPreview, file, null, onLoadJs, head);
    }

    /**
     * Wraps the content, unchanged apart from the text font placeholder, in the page: head
     * additions go into the head, and onLoadJs runs in onPageLoaded_markor_private once the page
     * is parsed. A text font given as a font file is loaded by its file URI. Relative links
     * resolve against the base URL the page is loaded with.
     */
    protected String putContentIntoTemplate(Context context, String content, boolean isExportPreview, File file, String contentUri, String onLoadJs, String head) {
        final AppSettings settings = AppSettings.get(context);
        final String family = settings == null ? "sans-serif" : settings.getFontFamily();
        final String textFont;
        String fontFace = "";
        if (family.startsWith("/")) {
            textFont = "'" + FILE_FONT_FAMILY + "', sans-serif";
            fontFace = "@font-face{font-family:'" + FILE_FONT_FAMILY + "';src:url('"
                    + Uri.fromFile(new File(family)) + "');}";
        } else {
            textFont = family.replace("'", "").replace("<", "");
        }
        return "<!DOCTYPE html>\n<html><head>"
                + "<meta charset='UTF-8'>"
                + "<meta name='viewport' content='width=device-width, initial-scale=1'>"
                + "<style>" + fontFace
                + "html,body{margin:0;padding:0;}"
                + "body{font-family:" + textFont + ";padding:0.5em 1em;word-wrap:break-word;}"
                + "img,video,svg{max-width:100%;height:auto;}"
                + "pre{overflow-x:auto;}"
                + "table{border-collapse:collapse;display:block;overflow-x:auto;}"
                + "th,td{border:1px solid rgba(127,127,127,0.4);padding:4px 8px;}"
                + "</style>"
                + (head == null ? "" : head)
                + "</head>\n<body>\n"
                + content.replace(TOKEN_TEXT_FONT, textFont)
                + "\n<script>function onPageLoaded_markor_private() {\n"
                + (onLoadJs == null ? "" : onLoadJs)
                + "\n}\n"
                + "if(document.readyState==='loading'){document.addEventListener('DOMContentLoaded',onPageLoaded_markor_private);}"
                + "else{onPageLoaded_markor_private();}</script>\n"
                + "</body></html>";
    }

    /**
     * Escapes text for HTML content and attribute values.
     */
    protected static String encodeHtmlAttribute(String text) {
        if (text == null) {
            return "";
        }
        return text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&#39;");
    }
}
