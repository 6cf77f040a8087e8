package net.daldania.markor.stubserver;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * Stand-in for the self-hosted update server https://updates.example/app-update/: serves the
 * manifest mdviewer.json for the published version and the APK it names, stating the APK's
 * SHA-256. corruptDownloads makes the APK arrive altered, as a broken or tampered transfer
 * would, so that it no longer matches the stated hash.
 */
public final class UpdateStubServer implements HttpHandler {
    private final String _baseUrl;
    private final int _versionCode;
    private final String _versionName, _changelog;
    private final byte[] _apk;
    private boolean _corrupt;

    /**
     * Publishes version 43 ("1.7.16"), one above the app's, with the given APK, or without one a
     * small zip standing for it.
     */
    UpdateStubServer(String baseUrl, byte[] apk) throws IOException {
        _baseUrl = baseUrl;
        _versionCode = 43;
        _versionName = "1.7.16";
        _changelog = "Stand-in release";
        _apk = apk != null ? apk : placeholderApk();
    }

    public synchronized void corruptDownloads(boolean corrupt) {
        _corrupt = corrupt;
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            String apkName = "mdviewer-" + _versionCode + "-" + _versionName + ".apk";
            if (!"GET".equals(exchange.getRequestMethod()) && !"HEAD".equals(exchange.getRequestMethod())) {
                StubServers.sendJson(exchange, 405, StubServers.error("method_not_allowed"));
            } else if (path.equals("/app-update/mdviewer.json")) {
                StubServers.sendJson(exchange, 200, manifest(apkName));
            } else if (path.equals("/app-update/" + apkName)) {
                byte[] apk;
                synchronized (this) {
                    apk = _apk.clone();
                    if (_corrupt) apk[apk.length / 2] ^= 0x5a;
                }
                StubServers.send(exchange, 200, "application/vnd.android.package-archive", apk);
            } else {
                StubServers.sendJson(exchange, 404, StubServers.error("not_found"));
            }
        } finally {
            exchange.close();
        }
    }

    private synchronized JsonObject manifest(String apkName) {
        JsonObject manifest = new JsonObject();
        manifest.addProperty("versionCode", _versionCode);
        manifest.addProperty("versionName", _versionName);
        manifest.addProperty("apkUrl", _baseUrl + "/app-update/" + apkName);
        manifest.addProperty("sha256", StubServers.sha256(_apk));
        manifest.addProperty("minSupportedVersionCode", 0);
        manifest.addProperty("force", false);
        manifest.addProperty("changelog", _changelog);
        return manifest;
    }

    private static byte[] placeholderApk() throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            zip.putNextEntry(new ZipEntry("META-INF/MANIFEST.MF"));
            zip.write("Manifest-Version: 1.0\r\nCreated-By: update stand-in\r\n\r\n".getBytes(StandardCharsets.UTF_8));
            zip.closeEntry();
        }
        return bytes.toByteArray();
    }
}
