/*
 * Renders media documents as an HTML page that embeds them by URI instead of inlining their bytes.
 * A local file is embedded by its file URI, and a document with a content URI by that URI and its
 * stored extension. embed picks the body by extension: a playlist becomes a list of players, a
 * HEIF type goes to HeifImageRequestPolicy, and anything else becomes one audio, image or video
 * element. The shared template then wraps the body.
 */
package net.daldania.markor.format.binary;

import android.content.Context;
import android.net.Uri;

import java.io.File;

import net.daldania.markor.format.TextConverterBase;
import net.daldania.markor.model.Document;
import net.daldania.markor.model.DocumentMediaTypePolicy;
import net.daldania.opoc.util.GsFileUtils;

/**
 * Shows media documents in the page: images (SVG and HEIF included), audio, video, and the
 * entries of M3U playlists.
 */
public class EmbedBinaryTextConverter extends TextConverterBase {
    @Override
    public String convertMarkup(String markup, Context context, boolean isExportPreview, boolean isExport, File file) {
        final String url = file == null ? "" : Uri.fromFile(file).toString();
        return embed(markup, context, isExportPreview, file, null, url,
                file == null ? "" : GsFileUtils.getFilenameExtension(file.getName()));
    }

    /**
     * Documents behind a content URI are embedded by that URI.
     */
    @Override
    public String convertMarkupForDocument(Document document, String markup, Context context, boolean isExportPreview, boolean isExport) {
        final String contentUri = document.source.getContentUri();
        if (contentUri == null) {
            return convertMarkup(markup, context, isExportPreview, isExport, document.file);
        }
        return embed(markup, context, isExportPreview, null, contentUri, contentUri, document.extension);
    }

    private String embed(String markup, Context context, boolean isExportPreview, File file, String contentUri, String url, String ext) {
        final String body;
        // The playlist check comes first, so a playlist's own text is parsed line by line instead
        // of the file being embedded.
        if (DocumentMediaTypePolicy.isPlaylist(ext)) {
            body = playlist(markup);
        } else if (HeifImageRequestPolicy.supported(ext)) {
            body = HeifImageRequestPolicy.metadataPreview(ext, url);
        } else {
            body = media(url, ext, null);
        }
        return putContentIntoTemplate(context, body, isExportPreview, file, contentUri, "", "");
    }

    /**
     * One player per entry; "#EXTINF:length,title" lines give the entry's title. Relative entries
     * resolve against the playlist's folder, the page's base.
     */
    private static String playlist(String markup) {
        final StringBuilder body = new StringBuilder("<ol class='mdviewer-playlist'>");
        String title = null;
        // Splits on LF or CRLF. A title from #EXTINF applies only to the next entry and is cleared
        // after it, and other # lines are skipped. For "#EXTINF:120,Intro" followed by "a.mp3",
        // that entry is titled "Intro".
        for (String line : (markup == null ? "" : markup).split("\\r?\\n")) {
            line = line.trim();
            if (line.isEmpty()) {
                continue;
            }
            if (line.startsWith("#")) {
                // indexOf(',') > 0 needs a comma after the first character; the title is
                // everything after the first comma.
                if (line.regionMatches(true, 0, "#EXTINF:", 0, 8) && line.indexOf(',') > 0) {
                    title = line.substring(line.indexOf(',') + 1).trim();
                }
                continue;
            }
            // Query and fragment are cut off only to find the extension, and the entry keeps them
            // in its src; for "song.mp3?x=1" the extension comes from "song.mp3".
            final String path = line.split("[?#]", 2)[0];
            body.append("<li>").append(media(line, GsFileUtils.getFilenameExtension(path), title)).append("</li>");
            title = null;
        }
        return body.append("</ol>").toString();
    }

    private static String media(String url, String ext, String title) {
        // Both src and title are escaped, as they come from playlist text or a URI.
        final String src = encodeHtmlAttribute(url);
        final String caption = title == null || title.isEmpty() ? ""
                : "<div class='mdviewer-embed-title'>" + encodeHtmlAttribute(title) + "</div>";
        if (DocumentMediaTypePolicy.isAudio(ext)) {
            return caption + "<audio controls preload='metadata' src='" + src + "' style='width:100%;'></audio>";
        }
        if (DocumentMediaTypePolicy.isImage(ext)) {
            return caption + "<img src='" + src + "' alt='' style='max-width:100%;' />";
        }
        // Video, streams and anything unknown go to a video element, which also plays audio.
        return caption + "<video controls preload='metadata' src='" + src + "' style='width:100%;'></video>";
    }

    @Override
    protected boolean isFileOutOfThisFormat(File file, String name, String ext) {
        // Takes any image, audio, video or playlist extension; FormatRegistry asks this converter
        // before key-value and plain text.
        return DocumentMediaTypePolicy.isImage(ext) || DocumentMediaTypePolicy.isAudio(ext)
                || DocumentMediaTypePolicy.isVideo(ext) || DocumentMediaTypePolicy.isPlaylist(ext);
    }
}
