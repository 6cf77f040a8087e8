/*
 * Intercepts the paste action of a text field so that clipboard content carrying HTML or styled
 * text is converted to Markdown before insertion, while other menu actions and plain clipboards go
 * to the stock handling. onTextContextMenuItem reads the clip through RichClipboardContent.read,
 * converts its joined HTML with HtmlToMarkdownConverter, and writes the result over the current
 * selection through replaceSelection. A short notice reports success, failure or an empty clip.
 * When the conversion comes back empty or throws, the clip's plain text is inserted instead.
 */
package net.daldania.markor.frontend.textview;

import android.content.ClipboardManager;
import android.content.Context;
import android.text.Editable;
import android.util.AttributeSet;
import android.util.Log;
import android.widget.Toast;

import androidx.appcompat.widget.AppCompatEditText;

import net.daldania.markor.R;
import net.daldania.markor.format.markdown.HtmlToMarkdownConverter;
import net.daldania.markor.frontend.PaperNotice;

public class MarkdownPasteEditText extends AppCompatEditText {
    public MarkdownPasteEditText(final Context context) {
        super(context);
    }


    public MarkdownPasteEditText(final Context context, final AttributeSet attributeSet) {
        super(context, attributeSet);
    }

    public MarkdownPasteEditText(final Context context, final AttributeSet attributeSet, final int defStyleAttr) {
        super(context, attributeSet, defStyleAttr);
    }

    @Override
    public boolean onTextContextMenuItem(final int id) {
        if (id != android.R.id.paste) {
            return super.onTextContextMenuItem(id);
        }

        final ClipboardManager cm = (ClipboardManager) getContext().getSystemService(Context.CLIPBOARD_SERVICE);
        if (cm == null || !cm.hasPrimaryClip()) {
            return super.onTextContextMenuItem(id);
        }

        // A plain clip that has text falls back to the framework paste, but an empty plain clip is
        // consumed with a notice so nothing is pasted.
        final RichClipboardContent.Result result = RichClipboardContent.read(getContext(), cm.getPrimaryClip());
        if (!result.richText) {
            if (result.plainText.isEmpty()) {
                PaperNotice.makeText(getContext(), R.string.reader_paste_empty, Toast.LENGTH_SHORT).show();
                return true;
            }
            return super.onTextContextMenuItem(id);
        }

        try {
            final String markdown = HtmlToMarkdownConverter.convert(result.text);
            // An empty conversion counts as failure, so the plain text is inserted and the notice
            // reports either failure or an empty clip.
            if (markdown.isEmpty()) {
                insertPlainText(result.plainText);
                PaperNotice.makeText(getContext(), result.plainText.isEmpty() ? R.string.reader_paste_empty
                        : R.string.reader_rich_paste_failed, Toast.LENGTH_SHORT).show();
            } else {
                replaceSelection(markdown);
                PaperNotice.makeText(getContext(), R.string.reader_rich_paste_success, Toast.LENGTH_SHORT).show();
            }
        } catch (RuntimeException e) {
            Log.w(MarkdownPasteEditText.class.getSimpleName(), "Rich clipboard conversion failed", e);
            insertPlainText(result.plainText);
            PaperNotice.makeText(getContext(), result.plainText.isEmpty() ? R.string.reader_paste_empty
                    : R.string.reader_rich_paste_failed, Toast.LENGTH_SHORT).show();
        }
        // Every rich path returns true, so the framework's own paste never runs after text has
        // already been inserted here.
        return true;
    }

    private void insertPlainText(final String text) {
        replaceSelection(text == null ? "" : text);
    }

    /**
     * Null or empty text returns early, so an empty fallback leaves the selection and cursor
     * untouched.
     */
    private void replaceSelection(final String text) {
        if (text == null || text.isEmpty()) {
            return;
        }
        final Editable editable = getText();
        if (editable == null) {
            return;
        }
        // Selection ends are clamped into the text, and end is never below start; for example, a
        // start of -1 on a 10-character text becomes 0.
        final int start = Math.max(0, Math.min(getSelectionStart(), editable.length()));
        final int end = Math.max(start, Math.min(getSelectionEnd(), editable.length()));
        editable.replace(start, end, text);
        // The cursor lands just after the inserted text; for example, inserting 4 characters at
        // offset 3 puts it at 7.
        setSelection(Math.min(editable.length(), start + text.length()));
    }
}
