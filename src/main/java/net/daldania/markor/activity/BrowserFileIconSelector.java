/*
 * Picks a browser file-type drawable from a display name's extension, falling back to a generic
 * file icon.
 */
package net.daldania.markor.activity;

import androidx.annotation.DrawableRes;

import java.util.Locale;

import net.daldania.markor.R;

public final class BrowserFileIconSelector {

    @DrawableRes
    public static int getIconResId(String displayName) {
        // Matching uses the lowercased extension, so "PHOTO.JPG" gets the jpg icon, while "jpeg"
        // or "markdown" fall to the generic icon.
        switch (getExtension(displayName)) {
            case "pdf":
                return R.drawable.ic_browser_file_type_pdf;
            case "jpg":
                return R.drawable.ic_browser_file_type_jpg;
            case "png":
                return R.drawable.ic_browser_file_type_png;
            case "md":
                return R.drawable.ic_browser_file_type_md;
            case "txt":
                return R.drawable.ic_browser_file_type_txt;
            default:
                return R.drawable.ic_browser_file_type_file;
        }
    }

    private static String getExtension(String displayName) {
        if (displayName == null) {
            return "";
        }

        // A leading dot (".md") or a trailing dot ("notes.") yields no extension; only the part
        // after the last dot counts, so "a.tar.gz" gives "gz".
        int extensionIndex = displayName.lastIndexOf('.');
        if (extensionIndex <= 0 || extensionIndex == displayName.length() - 1) {
            return "";
        }

        return displayName.substring(extensionIndex + 1).toLowerCase(Locale.US);
    }
}
