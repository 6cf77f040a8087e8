package net.daldania.markor.format;

import android.content.Context;

import java.io.File;

import net.daldania.markor.R;
import net.daldania.markor.format.binary.EmbedBinaryTextConverter;
import net.daldania.markor.format.keyvalue.KeyValueTextConverter;
import net.daldania.markor.format.markdown.MarkdownTextConverter;
import net.daldania.markor.format.plaintext.PlaintextTextConverter;
import net.daldania.markor.format.word.DocxTextConverter;
import net.daldania.markor.model.Document;

/**
 * The document formats, each with its converter. A format is named by a string resource id such
 * as R.string.action_format_markdown.
 */
public class FormatRegistry {
    public static final int FORMAT_MARKDOWN = R.string.action_format_markdown;
    public static final int FORMAT_PLAINTEXT = R.string.action_format_plaintext;
    public static final int FORMAT_KEYVALUE = R.string.action_format_keyvalue;
    public static final int FORMAT_WORDFILE = R.string.action_format_wordfile;
    public static final int FORMAT_EMBEDBINARY = R.string.action_format_embedbinary;

    public static final MarkdownTextConverter CONVERTER_MARKDOWN = new MarkdownTextConverter();
    public static final TextConverterBase CONVERTER_EMBEDBINARY = new EmbedBinaryTextConverter();
    private static final TextConverterBase CONVERTER_PLAINTEXT = new PlaintextTextConverter();
    private static final TextConverterBase CONVERTER_KEYVALUE = new KeyValueTextConverter();
    private static final TextConverterBase CONVERTER_WORDFILE = new DocxTextConverter();

    /**
     * In the order detection asks them; plain text comes last, as it also takes any text file.
     */
    private static final FormatRegistry[] FORMATS = {
            new FormatRegistry(FORMAT_MARKDOWN, CONVERTER_MARKDOWN),
            new FormatRegistry(FORMAT_WORDFILE, CONVERTER_WORDFILE),
            new FormatRegistry(FORMAT_EMBEDBINARY, CONVERTER_EMBEDBINARY),
            new FormatRegistry(FORMAT_KEYVALUE, CONVERTER_KEYVALUE),
            new FormatRegistry(FORMAT_PLAINTEXT, CONVERTER_PLAINTEXT),
    };

    private final int _formatId;
    private final TextConverterBase _converter;

    private FormatRegistry(final int formatId, final TextConverterBase converter) {
        _formatId = formatId;
        _converter = converter;
    }

    /**
     * The format with this id; for any other id (0 when none was chosen) the format is detected
     * from the document: the first whose converter takes it, else plain text.
     */
    public static FormatRegistry getFormat(final int formatId, final Context context, final Document document) {
        for (final FormatRegistry format : FORMATS) {
            if (format._formatId == formatId) {
                return format;
            }
        }
        if (document.isDocx()) {
            return get(FORMAT_WORDFILE);
        }
        final String name = document.source.getDisplayName() != null ? document.source.getDisplayName()
                : document.file != null ? document.file.getName() : "";
        // Documents behind a URI are judged by their name alone.
        final File file = document.file != null ? document.file : new File(name);
        for (final FormatRegistry format : FORMATS) {
            if (format._converter.isFileOutOfThisFormat(file, name, document.extension)) {
                return format;
            }
        }
        return get(FORMAT_PLAINTEXT);
    }

    private static FormatRegistry get(final int formatId) {
        for (final FormatRegistry format : FORMATS) {
            if (format._formatId == formatId) {
                return format;
            }
        }
        throw new IllegalArgumentException("Unknown format " + formatId);
    }

    public TextConverterBase getConverter() {
        return _converter;
    }
}
