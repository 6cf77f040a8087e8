package net.daldania.markor.format.markdown;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import net.daldania.markor.feedback.FeedbackTls;

import org.json.JSONObject;

/**
 * The catalog of the font server on this machine (FeedbackTls.LOCAL_SERVERS): per file name the
 * "size" and "sha256" of the font it serves in place of the manifest's.
 */
final class LocalFontCatalog {
    private static final String CATALOG = "https://fonts.example/font-download/v1/catalog.json";
    private static String _readFrom;
    private static JSONObject _catalog;

    private LocalFontCatalog() {
    }

    /**
     * Read once per server; while it cannot be read, every call tries again and gets null.
     */
    static synchronized JSONObject entry(final String fileName) {
        final String url = FeedbackTls.resolve(CATALOG);
        if (!url.equals(_readFrom)) {
            HttpURLConnection connection = null;
            try {
                connection = FeedbackTls.open(new URL(url));
                connection.setInstanceFollowRedirects(false);
                connection.setConnectTimeout(5000);
                connection.setReadTimeout(5000);
                if (connection.getResponseCode() != HttpURLConnection.HTTP_OK) {
                    return null;
                }
                try (InputStream in = connection.getInputStream(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
                    final byte[] buffer = new byte[4096];
                    int read;
                    while ((read = in.read(buffer)) != -1 && out.size() < 65536) {
                        out.write(buffer, 0, read);
                    }
                    _catalog = new JSONObject(new String(out.toByteArray(), StandardCharsets.UTF_8));
                    _readFrom = url;
                }
            } catch (Exception unavailable) {
                return null;
            } finally {
                if (connection != null) {
                    connection.disconnect();
                }
            }
        }
        return _catalog.optJSONObject(fileName);
    }
}
