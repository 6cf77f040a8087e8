/*
 * Renders a Word .docx file as an HTML page for an in-app viewer. The file's bytes are read into
 * memory up to a size cap, Base64-encoded and placed in a script element, and bundled scripts plus
 * a startup snippet turn them into HTML inside the page. A read failure, a missing stream or an
 * oversize file instead produces a short error page that sets the viewer state to error.
 * convertMarkup wraps a File as a Document and hands it to convertMarkupForDocument.
 */
package net.daldania.markor.format.word;

import android.app.Activity;
import android.content.Context;
import android.util.Base64;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.concurrent.CancellationException;

import net.daldania.markor.R;
import net.daldania.markor.format.TextConverterBase;
import net.daldania.markor.format.markdown.MarkdownThemeRegistry;
import net.daldania.markor.model.AppSettings;
import net.daldania.markor.model.Document;
import net.daldania.markor.model.ReaderDisplaySettings;

import org.json.JSONObject;

public final class DocxTextConverter extends TextConverterBase {
    /**
     * Caps the raw file at 20 MiB (20,971,520 bytes); Base64 then makes the embedded text about a
     * third larger.
     */
    private static final int MAX_DOCX_BYTES = 20 * 1024 * 1024;

    @Override
    public String convertMarkupForDocument(Document document, String markup, Context context,
                                           boolean forExport, boolean ignoreTokens,
                                           ReaderDisplaySettings deviceSettings) {
        // Per-device settings choose the theme when they are given; otherwise the app-wide
        // Markdown view theme applies.
        String themeId = deviceSettings != null ? deviceSettings.getThemeId()
                : AppSettings.get(context).getMarkdownViewTheme();
        String unreadable = context.getString(R.string.word_docx_unreadable);
        String head = MarkdownThemeRegistry.getThemeCssLink(themeId) + "<link rel='stylesheet' href='file:///android_asset/word/reader.css'>";
        try (InputStream input = document.source.openInputStream(context);
             ByteArrayOutputStream output = new ByteArrayOutputStream()) {
            // A null stream gives the unreadable error page rather than an exception.
            if (input == null) {
                return errorPage(context, head, unreadable);
            }
            byte[] buffer = new byte[16 * 1024];
            for (int read; (read = input.read(buffer)) != -1; ) {
                // An interrupted thread stops the read with CancellationException, which the catch
                // below does not handle, so it reaches the caller.
                if (Thread.currentThread().isInterrupted()) {
                    throw new CancellationException();
                }
                // Compares against the room left instead of adding to the size, so the check
                // cannot overflow; e.g. with 20,971,000 bytes buffered, a 16,384-byte read exceeds
                // the 520 left and returns the too-large page.
                if (read > MAX_DOCX_BYTES - output.size()) {
                    return errorPage(context, head, context.getString(R.string.word_docx_too_large));
                }
                output.write(buffer, 0, read);
            }
            // The empty script tag here must match the replace target below character for
            // character, or the bytes are never inserted.
            String body = "<main id='mdv-docx' class='mdv-docx'>"
                    + encodeHtmlAttribute(context.getString(R.string.word_docx_opening)) + "</main>"
                    + "<script id='mdv-word-bytes' type='application/octet-stream'></script>";
            String base64 = Base64.encodeToString(output.toByteArray(), Base64.NO_WRAP);
            // JSONObject.quote gives a quoted, escaped string that works as a JavaScript literal;
            // if reader.js did not define MDViewerWord, the page shows the unreadable text and
            // sets an error state.
            String js = "var target=document.getElementById('mdv-docx');"
                    + "if(window.MDViewerWord){MDViewerWord.fromElement(target,document.getElementById('mdv-word-bytes'),"
                    + JSONObject.quote(unreadable) + ");}else{target.textContent=" + JSONObject.quote(unreadable)
                    + ";window.MDViewerWord={state:'error'};}";
            head += "<script src='file:///android_asset/word/mammoth.browser.min.js'></script>"
                    + "<script src='file:///android_asset/word/reader.js'></script>";
            // Fill the placeholder script element with the Base64-encoded document bytes
            return putContentIntoTemplate(context, body, forExport, null, js, head)
                    .replace("<script id='mdv-word-bytes' type='application/octet-stream'></script>",
                            "<script id='mdv-word-bytes' type='application/octet-stream'>" + base64 + "</script>");
        } catch (IOException | SecurityException ex) {
            return errorPage(context, head, unreadable);
        }
    }

    private String errorPage(Context context, String head, String message) {
        return putContentIntoTemplate(context, "<p>" + encodeHtmlAttribute(message) + "</p>",
                false, null, "", head + "<script>window.MDViewerWord={state:'error'};</script>");
    }

    @Override
    public String convertMarkup(String markup, Context context, boolean forExport,
                                boolean ignoreTokens, File parent) {
        if (parent == null) {
            return errorPage(context, "", context.getString(R.string.word_docx_unreadable));
        }
        return convertMarkupForDocument(new Document(parent), markup, context, forExport, ignoreTokens, null);
    }

    @Override
    protected boolean isFileOutOfThisFormat(File file, String text, String mime) {
        // Only the name suffix is checked here, because the MIME type is passed as null.
        return WordDocumentType.isDocx(file.getName(), null);
    }

    @Override
    public String prepareConvertedMarkupForFileLoad(Document document, Activity activity, String markup) {
        return markup;
    }
}
