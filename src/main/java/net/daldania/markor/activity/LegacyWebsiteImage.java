/*
 * Lets a WebView on devices older than API 26 load website material images over a connection from
 * FeedbackTls. It returns null for every other URL or failure, so the WebView loads the request
 * itself.
 */
package net.daldania.markor.activity;

import android.os.Build;
import android.webkit.WebResourceResponse;

import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;

import net.daldania.markor.feedback.FeedbackTls;

abstract class LegacyWebsiteImage {
    // Serves website material images through FeedbackTls on devices below API 26
    static WebResourceResponse intercept(String url) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                || url == null
                || !url.startsWith("https://reader.example/materials/")) {
            return null;
        }
        HttpURLConnection connection = null;
        String contentType;
        ConnectionClosingInputStream stream;
        try {
            connection = FeedbackTls.open(new URL(url));
            connection.setConnectTimeout(8000);
            connection.setReadTimeout(8000);
            // Redirects are not followed, so a 3xx response fails the HTTP_OK check and falls back
            // to the WebView.
            connection.setInstanceFollowRedirects(false);
            contentType = connection.getContentType();
            if (connection.getResponseCode() != HttpURLConnection.HTTP_OK
                    || contentType == null
                    || !contentType.startsWith("image/")) {
                connection.disconnect();
                return null;
            }
            // Once the body is wrapped, the stream owns the connection, and the WebView closing
            // the stream disconnects it.
            stream = new ConnectionClosingInputStream(connection.getInputStream(), connection);
        } catch (IOException e) {
            if (connection != null) connection.disconnect();
            return null;
        } catch (RuntimeException | Error e) {
            if (connection != null) connection.disconnect();
            throw e;
        }
        // Parameters are stripped from the MIME type: "image/svg+xml; charset=utf-8" becomes
        // "image/svg+xml". The encoding is left null.
        return new WebResourceResponse(contentType.split(";", 2)[0], null, stream);
    }
}
