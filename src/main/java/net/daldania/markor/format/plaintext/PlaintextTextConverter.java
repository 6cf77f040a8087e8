/*
 * Renders plain text, HTML and source files as HTML for preview and export. Both public entry
 * points funnel into convertMarkupForSource, which takes the extension from the File or the
 * display name and picks one route. HTML passes through, playlists and SVG go to the embed-binary
 * converter, code is wrapped in a fenced block for the Markdown converter, and anything else is
 * escaped into a pre block. Routes that don't delegate end in putContentIntoTemplate.
 * isFileOutOfThisFormat decides which files this converter accepts.
 */
package net.daldania.markor.format.plaintext;

import android.content.Context;

import androidx.core.text.TextUtilsCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;

import net.daldania.markor.format.FormatRegistry;
import net.daldania.markor.format.TextConverterBase;
import net.daldania.markor.format.keyvalue.KeyValueTextConverter;
import net.daldania.markor.model.AppSettings;
import net.daldania.markor.model.Document;
import net.daldania.markor.model.DocumentMediaTypePolicy;
import net.daldania.markor.model.UriDocumentSource;
import net.daldania.opoc.format.GsTextUtils;
import net.daldania.opoc.util.GsFileUtils;

public class PlaintextTextConverter extends TextConverterBase {
    /**
     * .svg appears here but never reaches the pre branch, because shouldEmbed catches it first.
     */
    private static final List<String> EXT_TEXT = Arrays.asList(
            ".txt", ".taskpaper", ".org", ".ldg", ".ledger", ".m3u", ".m3u8", ".svg", ".lrc", ".fen", ".srt"
    );
    private static final List<String> EXT_HTML = Arrays.asList(".html", ".htm");
    private static final List<String> EXT_CODE_HL = Arrays.asList(
            ".py", ".cpp", ".h", ".c", ".js", ".mjs", ".css", ".cs", ".kt", ".lua", ".perl", ".java", ".qml",
            ".diff", ".php", ".r", ".patch", ".rs", ".swift", ".ts", ".mm", ".go", ".sh", ".rb", ".tex", ".xml", ".xlf"
    );
    /**
     * The union of the three lists is filled in the static block and used only by
     * isFileOutOfThisFormat.
     */
    private static final List<String> EXT = new ArrayList<>();

    static {
        EXT.addAll(EXT_TEXT);
        EXT.addAll(EXT_HTML);
        EXT.addAll(EXT_CODE_HL);
    }

    @Override
    public String convertMarkup(String text, Context context, boolean isExportPreview, boolean isExport, File baseFile) {
        // File-based calls have no content URI, and the display name is just the file name.
        return convertMarkupForSource(text, context, isExportPreview, isExport, baseFile, baseFile == null ? null : baseFile.getName(), null);
    }

    @Override
    public String convertMarkupForDocument(Document document, String text, Context context, boolean isExportPreview, boolean isExport) {
        // Passing the source's display name and URI lets documents without a File still get an
        // extension and embedding.
        return convertMarkupForSource(text, context, isExportPreview, isExport, document.file, document.source.getDisplayName(), document.source.getContentUri());
    }

    private String convertMarkupForSource(String text, Context context, boolean isExportPreview, boolean isExport, File baseFile, String displayName, String contentUri) {
        String ext = extensionForSource(baseFile, displayName);
        final String converted;
        // JSON is pretty-printed only when jsonPrettyPrint returns non-null. Unless this is a
        // KeyValueTextConverter, JSON then falls through to the pre branch.
        if (ext.equals(".json") && (converted = GsTextUtils.jsonPrettyPrint(text)) != null) {
            text = converted;
        }
        if (EXT_HTML.contains(ext)) {
            text = "" + text;
        } else if (shouldEmbed(ext)) {
            if (contentUri != null) {
                // With a content URI, a new URI-backed Document gives the embed converter the URI
                // instead of the File.
                return FormatRegistry.CONVERTER_EMBEDBINARY.convertMarkupForDocument(new Document(new UriDocumentSource(contentUri, displayName, null, true, false)), text, context, isExportPreview, isExport);
            }
            return FormatRegistry.CONVERTER_EMBEDBINARY.convertMarkup(text, context, isExportPreview, isExport, baseFile);
        } else if (EXT_CODE_HL.contains(ext) || (this instanceof KeyValueTextConverter)) {
            ext = ext.replace(".sh", ".bash");
            // For example, "run.sh" yields ".bash", so the fence opens with "```bash".
            text = String.format(Locale.ROOT, "```%s\n%s\n```", ext.replace(".", ""), text);
            return FormatRegistry.CONVERTER_MARKDOWN.convertMarkup(text, context, isExportPreview, isExport, baseFile);
        } else {
            // HTML-encoding makes markup in the text show literally. The font family comes from
            // the {{ app.text_font }} placeholder.
            text = "<pre "
                    + "style='white-space: pre-wrap;font-family: {{ app.text_font }}' "
                    + ">"
                    + TextUtilsCompat.htmlEncode(text)
                    + "</pre>";
        }

        return putContentIntoTemplate(context, text, isExportPreview, baseFile, contentUri, "", "");
    }

    static String extensionForSource(File baseFile, String displayName) {
        // The File's name wins over the display name. If both are null, the extension is taken
        // from an empty string.
        return GsFileUtils.getFilenameExtension(baseFile != null ? baseFile.getName() : displayName == null ? "" : displayName);
    }

    static boolean shouldEmbed(String ext) {
        // The SVG check ignores case. DocumentMediaTypePolicy decides which extensions are
        // playlists.
        return DocumentMediaTypePolicy.isPlaylist(ext) || ".svg".equalsIgnoreCase(ext);
    }

    @Override
    protected String getContentType() {
        return "text/html";
    }

    @Override
    protected boolean isFileOutOfThisFormat(File file, String filename, String ext) {
        // A file qualifies by a known extension, by the app's open-with-this-app setting, or by
        // the text-content test on the file.
        return EXT.contains(ext) || AppSettings.get(null).isExtOpenWithThisApp(ext) || GsFileUtils.isTextFile(file);
    }
}
