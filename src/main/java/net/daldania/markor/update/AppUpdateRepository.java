package net.daldania.markor.update;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

import net.daldania.markor.feedback.FeedbackTls;

/**
 * Downloads the self-hosted update manifest. Checking what it says is left to AppUpdatePolicy.
 */
public class AppUpdateRepository {
    /**
     * A manifest is a few hundred bytes; 64 KiB is far above any real one.
     */
    private static final int MAX_MANIFEST_BYTES = 64 * 1024;

    public AppUpdateRepository() {
    }

    /**
     * HTTPS only and no redirects, so the manifest comes from the configured server or not at
     * all. Any status but 200, or an oversized reply, throws IOException.
     */
    public AppUpdateInfo fetch(String url) throws Exception {
        HttpURLConnection connection = FeedbackTls.open(new URL(url));
        try {
            connection.setInstanceFollowRedirects(false);
            connection.setConnectTimeout(10000);
            connection.setReadTimeout(15000);
            connection.setRequestProperty("Accept", "application/json");
            int status = connection.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK) {
                throw new IOException("Update manifest HTTP " + status);
            }
            try (InputStream in = connection.getInputStream(); ByteArrayOutputStream out = new ByteArrayOutputStream()) {
                byte[] buffer = new byte[4096];
                int read;
                while ((read = in.read(buffer)) != -1) {
                    if (out.size() + read > MAX_MANIFEST_BYTES) {
                        throw new IOException("Update manifest too large");
                    }
                    out.write(buffer, 0, read);
                }
                return AppUpdateInfo.fromJson(new String(out.toByteArray(), StandardCharsets.UTF_8));
            }
        } finally {
            connection.disconnect();
        }
    }
}
