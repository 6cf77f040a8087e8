/*
 * Flattens every item of a clipboard clip into two parallel strings, an HTML version for Markdown
 * conversion and a plain-text version for fallback. read walks the items in order, wraps each HTML
 * piece in a paragraph, and joins both lists with blank lines. Result also reports whether any
 * item supplied real HTML.
 */
package net.daldania.markor.frontend.textview;

import android.content.ClipData;
import android.content.ClipDescription;
import android.content.Context;
import android.text.Spanned;
import android.text.TextUtils;

import java.util.ArrayList;
import java.util.List;

abstract class RichClipboardContent {
    static Result read(final Context context, final ClipData clipData) {
        // A null or item-less clip yields empty strings and richText false, which the caller
        // treats as an empty paste.
        if (clipData == null || clipData.getItemCount() == 0) {
            return new Result("", "", false);
        }

        final ClipDescription description = clipData.getDescription();
        final boolean hasHtmlDescription = description != null
                && description.hasMimeType(ClipDescription.MIMETYPE_TEXT_HTML);
        final List<String> htmlParts = new ArrayList<>();
        final List<String> plainParts = new ArrayList<>();
        boolean richText = false;

        for (int index = 0; index < clipData.getItemCount(); index++) {
            final ClipData.Item item = clipData.getItemAt(index);
            final CharSequence plainText = item.getText();
            String htmlText = item.getHtmlText();
            final boolean hasSpannedText = plainText instanceof Spanned;
            // HTML is coerced only when the item has none but the clip declares an HTML type or
            // the item's text carries spans.
            if (TextUtils.isEmpty(htmlText) && (hasHtmlDescription || hasSpannedText)) {
                htmlText = item.coerceToHtmlText(context);
            }

            final CharSequence coercedText = item.coerceToText(context);
            final String plain = coercedText == null ? "" : coercedText.toString();
            plainParts.add(plain);
            // Only items with non-empty HTML set richText; for example, a clip with one HTML item
            // and one plain item yields true, with the plain item escaped and its line breaks
            // turned into <br>.
            if (!TextUtils.isEmpty(htmlText)) {
                htmlParts.add("<p>" + htmlText + "</p>");
                richText = true;
            } else {
                htmlParts.add("<p>" + TextUtils.htmlEncode(plain).replace("\n", "<br>") + "</p>");
            }
        }
        return new Result(join(htmlParts), join(plainParts), richText);
    }

    /**
     * Separators go only between parts, so ["a","b"] joins to "a\n\nb", and a null part counts as
     * empty.
     */
    private static String join(final List<String> parts) {
        final StringBuilder builder = new StringBuilder();
        for (final String part : parts) {
            if (builder.length() > 0) {
                builder.append("\n\n");
            }
            builder.append(part == null ? "" : part);
        }
        return builder.toString();
    }

    /**
     * Holds the joined HTML in text, the joined plain text, and whether any item contributed HTML.
     */
    static final class Result {
        final String text;
        final String plainText;
        final boolean richText;

        Result(final String text, final String plainText, final boolean richText) {
            this.text = text;
            this.plainText = plainText;
            this.richText = richText;
        }
    }
}
