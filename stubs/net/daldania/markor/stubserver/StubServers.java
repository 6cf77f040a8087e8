package net.daldania.markor.stubserver;

import com.google.gson.JsonObject;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in for the app's servers, which cannot be reached from here: the feedback and
 * diagnostics endpoint (feedback.example), the update manifest and its APK (updates.example), the
 * reading-font downloads (fonts.example) and the website material images (reader.example). One
 * HTTPS server on the loopback interface serves all of them under their own paths; the app is
 * pointed at it with the system property markor.servers (FeedbackTls.LOCAL_SERVERS) set to
 * baseUrl().
 *
 * <p>The server's key and a trust store holding its certificate are made with the JDK's keytool
 * (makeKeys); the JVM that talks to the server trusts it with
 * -Djavax.net.ssl.trustStore=&lt;keys&gt;/trust.p12 -Djavax.net.ssl.trustStorePassword=changeit.
 *
 * <p>Run: java -cp target/classes:&lt;gson jar&gt; net.daldania.markor.stubserver.StubServers
 * [--keys DIR] [--data DIR] [--port N] [--apk FILE]
 */
public final class StubServers {
    static final String PASSWORD = "changeit";
    private final HttpsServer _server;
    private final ExecutorService _threads = Executors.newFixedThreadPool(4);
    private final String _baseUrl;
    private final FeedbackStubServer _feedback;
    private final UpdateStubServer _updates;

    private StubServers(File keyDir, File dataDir, int port, File apk) throws Exception {
        makeKeys(keyDir);
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(new File(keyDir, "server.p12"))) {
            keys.load(in, PASSWORD.toCharArray());
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keys, PASSWORD.toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(keyManagers.getKeyManagers(), null, null);
        _server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        _server.setHttpsConfigurator(new HttpsConfigurator(tls));
        _baseUrl = "https://localhost:" + _server.getAddress().getPort();
        _feedback = new FeedbackStubServer(new File(dataDir, "feedbacks"));
        _updates = new UpdateStubServer(_baseUrl, apk.isFile() ? Files.readAllBytes(apk.toPath()) : null);
        _server.createContext("/api/feedbacks", _feedback);
        _server.createContext("/app-update/", _updates);
        _server.createContext("/font-download/v1/", new FontStubServer(new File(dataDir, "fonts"), new File("/usr/share/fonts")));
        _server.createContext("/materials/", new WebsiteMaterialStubServer(new File(dataDir, "materials")));
        _server.setExecutor(_threads);
        _server.start();
    }

    /**
     * Port 0 picks a free port. The APK served as update is read from the file when it exists.
     */
    public static StubServers start(File keyDir, File dataDir, int port, File apk) throws Exception {
        return new StubServers(keyDir, dataDir, port, apk);
    }

    public String baseUrl() {
        return _baseUrl;
    }

    public FeedbackStubServer feedback() {
        return _feedback;
    }

    public UpdateStubServer updates() {
        return _updates;
    }

    public void stop() {
        _server.stop(0);
        _threads.shutdownNow();
    }

    /**
     * Makes server.p12 (a key and certificate for localhost, valid for 7 days) and trust.p12
     * (that certificate alone) unless both exist.
     */
    public static void makeKeys(File keyDir) throws Exception {
        File server = new File(keyDir, "server.p12"), trust = new File(keyDir, "trust.p12");
        if (server.isFile() && trust.isFile()) return;
        if (!keyDir.isDirectory() && !keyDir.mkdirs()) throw new IOException("Cannot create " + keyDir);
        File certificate = new File(keyDir, "server.cer");
        Files.deleteIfExists(server.toPath());
        Files.deleteIfExists(trust.toPath());
        keytool("-genkeypair", "-alias", "stub", "-keyalg", "RSA", "-keysize", "2048", "-validity", "7",
                "-dname", "CN=localhost", "-ext", "san=dns:localhost,ip:127.0.0.1",
                "-keystore", server.getPath(), "-storetype", "PKCS12", "-storepass", PASSWORD, "-keypass", PASSWORD);
        keytool("-exportcert", "-alias", "stub", "-keystore", server.getPath(), "-storepass", PASSWORD,
                "-file", certificate.getPath());
        keytool("-importcert", "-noprompt", "-alias", "stub", "-file", certificate.getPath(),
                "-keystore", trust.getPath(), "-storetype", "PKCS12", "-storepass", PASSWORD);
    }

    private static void keytool(String... args) throws Exception {
        String[] command = new String[args.length + 1];
        command[0] = new File(System.getProperty("java.home"), "bin/keytool").getPath();
        System.arraycopy(args, 0, command, 1, args.length);
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        byte[] output = readAll(process.getInputStream(), Integer.MAX_VALUE);
        if (process.waitFor() != 0) {
            throw new IOException("keytool failed: " + new String(output, StandardCharsets.UTF_8));
        }
    }

    public static void main(String[] args) throws Exception {
        File keys = new File("target/stub-keys"), data = new File("target/stub-data");
        File apk = new File("target/resources.ap_");
        int port = 8443;
        boolean keysOnly = false;
        for (int i = 0; i < args.length; i++) {
            switch (args[i]) {
                case "--keys": keys = new File(args[++i]); break;
                case "--data": data = new File(args[++i]); break;
                case "--port": port = Integer.parseInt(args[++i]); break;
                case "--apk": apk = new File(args[++i]); break;
                case "--keys-only": keysOnly = true; break;
                default: throw new IllegalArgumentException("Unknown option " + args[i]);
            }
        }
        if (keysOnly) {
            makeKeys(keys);
            return;
        }
        StubServers servers = start(keys, data, port, apk);
        System.out.println("Stand-in servers at " + servers.baseUrl() + ", data in " + data.getAbsolutePath());
        System.out.println("Client JVM: -Dmarkor.servers=" + servers.baseUrl()
                + " -Djavax.net.ssl.trustStore=" + new File(keys, "trust.p12").getAbsolutePath()
                + " -Djavax.net.ssl.trustStorePassword=" + PASSWORD);
    }

    // Helpers shared by the stand-ins

    static byte[] readAll(InputStream in, int limit) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[8192];
        int read;
        while ((read = in.read(buffer)) != -1) {
            if (out.size() + read > limit) throw new IOException("Body too large");
            out.write(buffer, 0, read);
        }
        return out.toByteArray();
    }

    static String sha256(byte[] bytes) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte value : MessageDigest.getInstance("SHA-256").digest(bytes)) {
                hex.append(String.format("%02x", value & 0xff));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static void send(HttpExchange exchange, int status, String contentType, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        boolean head = "HEAD".equals(exchange.getRequestMethod());
        // A length of -1 tells HttpServer that no body follows. For HEAD or an empty body only the
        // status and headers go out, and for HEAD the body bytes are not written.
        exchange.sendResponseHeaders(status, head || body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            if (!head) out.write(body);
        }
    }

    static void sendJson(HttpExchange exchange, int status, JsonObject body) throws IOException {
        send(exchange, status, "application/json; charset=utf-8", body.toString().getBytes(StandardCharsets.UTF_8));
    }

    static JsonObject error(String message) {
        JsonObject error = new JsonObject();
        error.addProperty("error", message);
        return error;
    }
}
