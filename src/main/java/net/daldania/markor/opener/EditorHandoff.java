/*
 * Builds view intents that search for an editor app using one fixed keyword. openStoreSearch tries
 * a market: search first and falls back to a web search.
 */
package net.daldania.markor.opener;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;

import java.net.URLEncoder;

import java.io.UnsupportedEncodingException;

public final class EditorHandoff {

    public static String getEditorSearchKeyword() {
        return "MD文件编辑器";
    }

    public static Intent buildMarketSearchIntent() {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(buildMarketSearchUri()));
    }

    public static Intent buildWebSearchIntent() {
        return new Intent(Intent.ACTION_VIEW, Uri.parse(buildWebSearchUri()));
    }

    static String buildMarketSearchUri() {
        // The web search appends " APP" to the same keyword.
        return "market://search?q=" + encodeQueryValue(getEditorSearchKeyword());
    }

    static String buildWebSearchUri() {
        return "https://www.baidu.com/s?wd=" + encodeQueryValue(getEditorSearchKeyword() + " APP");
    }

    public static void openStoreSearch(final Activity activity) {
        if (activity == null) {
            return;
        }
        try {
            activity.startActivity(buildMarketSearchIntent());
        } catch (final ActivityNotFoundException ignored) {
            // Reached only when no activity handles the market: scheme.
            try {
                activity.startActivity(buildWebSearchIntent());
            } catch (final ActivityNotFoundException ignoredAgain) {
                // 系统既没有应用商店，也没有浏览器时不额外抛错。
            }
        }
    }

    /**
     * URLEncoder uses form encoding, turning spaces into '+', so they are rewritten as %20. A
     * literal '+' was already encoded as %2B and is unaffected, e.g. "a b" becomes "a+b" and then
     * "a%20b".
     */
    private static String encodeQueryValue(final String value) {
        try {
            return URLEncoder.encode(value, "UTF-8").replace("+", "%20");
        } catch (final UnsupportedEncodingException exception) {
            throw new IllegalStateException("UTF-8 must be available", exception);
        }
    }
}
