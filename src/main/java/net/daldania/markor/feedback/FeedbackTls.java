/*
 * Opens HTTPS connections to the app's servers. When the LOCAL_SERVERS property is set, resolve
 * first rewrites placeholder hosts to that base. open rejects any URL that is not HTTPS after that
 * rewrite. Below API 26 it installs a socket factory that legacyFactory builds once and every
 * later connection shares. That factory wraps the platform's default trust manager and one built
 * from the embedded root in an EitherTrustManager, which checks server chains against the system
 * roots first and falls back to the embedded root.
 */
package net.daldania.markor.feedback;

import android.os.Build;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * The one HTTPS opener for the app's own servers: feedback and diagnostics, reading fonts, the
 * update manifest and website material images. Devices below API 26 lack the root certificate
 * these servers chain to, so there the connection trusts the system roots plus that root.
 * Hostname verification is left as it is. Callers set their own timeouts and redirect policy.
 */
public final class FeedbackTls {
    /**
     * System property naming a base URL on this machine, e.g. "https://localhost:8443", that
     * replaces the scheme and host of every placeholder server (https://*.example) for local runs
     * and tests. Unset, every URL stays as written. See the stand-ins under stubs/.
     */
    public static final String LOCAL_SERVERS = "markor.servers";
    /**
     * Matches an https URL whose host ends in .example, with an optional port. The lookahead
     * requires the host to end at a path, query, fragment, port colon or the end of the string, so
     * a host such as fonts.example.org does not match. resolve applies it with lookingAt, so only
     * a match at the start counts, and the match end is where the kept path begins.
     */
    private static final Pattern PLACEHOLDER = Pattern.compile("https://[A-Za-z0-9.-]+\\.example(?=[/?#:]|$)(?::\\d+)?");
    /**
     * ISRG Root X1, missing from the trust store before Android 7.1.1.
     */
    private static final String[] ROOT = {
            "MIIFazCCA1OgAwIBAgIRAIIQz7DSQONZRGPgu2OCiwAwDQYJKoZIhvcNAQELBQAw",
            "TzELMAkGA1UEBhMCVVMxKTAnBgNVBAoTIEludGVybmV0IFNlY3VyaXR5IFJlc2Vh",
            "cmNoIEdyb3VwMRUwEwYDVQQDEwxJU1JHIFJvb3QgWDEwHhcNMTUwNjA0MTEwNDM4",
            "WhcNMzUwNjA0MTEwNDM4WjBPMQswCQYDVQQGEwJVUzEpMCcGA1UEChMgSW50ZXJu",
            "ZXQgU2VjdXJpdHkgUmVzZWFyY2ggR3JvdXAxFTATBgNVBAMTDElTUkcgUm9vdCBY",
            "MTCCAiIwDQYJKoZIhvcNAQEBBQADggIPADCCAgoCggIBAK3oJHP0FDfzm54rVygc",
            "h77ct984kIxuPOZXoHj3dcKi/vVqbvYATyjb3miGbESTtrFj/RQSa78f0uoxmyF+",
            "0TM8ukj13Xnfs7j/EvEhmkvBioZxaUpmZmyPfjxwv60pIgbz5MDmgK7iS4+3mX6U",
            "A5/TR5d8mUgjU+g4rk8Kb4Mu0UlXjIB0ttov0DiNewNwIRt18jA8+o+u3dpjq+sW",
            "T8KOEUt+zwvo/7V3LvSye0rgTBIlDHCNAymg4VMk7BPZ7hm/ELNKjD+Jo2FR3qyH",
            "B5T0Y3HsLuJvW5iB4YlcNHlsdu87kGJ55tukmi8mxdAQ4Q7e2RCOFvu396j3x+UC",
            "B5iPNgiV5+I3lg02dZ77DnKxHZu8A/lJBdiB3QW0KtZB6awBdpUKD9jf1b0SHzUv",
            "KBds0pjBqAlkd25HN7rOrFleaJ1/ctaJxQZBKT5ZPt0m9STJEadao0xAH0ahmbWn",
            "OlFuhjuefXKnEgV4We0+UXgVCwOPjdAvBbI+e0ocS3MFEvzG6uBQE3xDk3SzynTn",
            "jh8BCNAw1FtxNrQHusEwMFxIt4I7mKZ9YIqioymCzLq9gwQbooMDQaHWBfEbwrbw",
            "qHyGO0aoSCqI3Haadr8faqU9GY/rOPNk3sgrDQoo//fb4hVC1CLQJ13hef4Y53CI",
            "rU7m2Ys6xt0nUW7/vGT1M0NPAgMBAAGjQjBAMA4GA1UdDwEB/wQEAwIBBjAPBgNV",
            "HRMBAf8EBTADAQH/MB0GA1UdDgQWBBR5tFnme7bl5AFzgAiIyBpY9umbbjANBgkq",
            "hkiG9w0BAQsFAAOCAgEAVR9YqbyyqFDQDLHYGmkgJykIrGF1XIpu+ILlaS/V9lZL",
            "ubhzEFnTIZd+50xx+7LSYK05qAvqFyFWhfFQDlnrzuBZ6brJFe+GnY+EgPbk6ZGQ",
            "3BebYhtF8GaV0nxvwuo77x/Py9auJ/GpsMiu/X1+mvoiBOv/2X/qkSsisRcOj/KK",
            "NFtY2PwByVS5uCbMiogziUwthDyC3+6WVwW6LLv3xLfHTjuCvjHIInNzktHCgKQ5",
            "ORAzI4JMPJ+GslWYHb4phowim57iaztXOoJwTdwJx4nLCgdNbOhdjsnvzqvHu7Ur",
            "TkXWStAmzOVyyghqpZXjFaH3pO3JLF+l+/+sKAIuvtd7u+Nxe5AW0wdeRlN8NwdC",
            "jNPElpzVmbUq4JUagEiuTDkHzsxHpFKVK7q4+63SM1N95R1NbdWhscdCb+ZAJzVc",
            "oyi3B43njTOQ5yOf+1CceWxG1bQVs5ZufpsMljq4Ui0/1lvh+wjChP4kqKOJ2qxq",
            "4RgqsahDYVvTH9w7jXbyLeiNdd8XM2w9U/t7y0Ff/9yi0GE44Za4rF2LN9d11TPA",
            "mRGunUHBcnWEvgJBQl9nJEiU0Zsnvgc/ubhPgXRR4Xq37Z0j4r7g1SgEEzwxA57d",
            "emyPxgcYxn/eR44/KJ4EBs+lVDR3veyJm+kXQ99b21/+jh5Xos1AnX5iItreGCc="
    };
    /**
     * Built on first need by legacyFactory and reused afterwards; reads and writes happen under
     * that method's class lock.
     */
    private static SSLSocketFactory _legacyFactory;

    private FeedbackTls() {
    }

    public static HttpURLConnection open(URL url) throws IOException {
        // The protocol check runs on the resolved URL, so a LOCAL_SERVERS base that is not https
        // also fails here.
        URL target = new URL(resolve(url.toString()));
        if (!"https".equals(target.getProtocol())) {
            throw new IOException("HTTPS required: " + target);
        }
        // With the protocol checked as https, openConnection returns an HttpsURLConnection, so
        // this cast holds.
        HttpsURLConnection connection = (HttpsURLConnection) target.openConnection();
        // The trust setup is replaced only below API 26; newer devices keep the platform's own
        // socket factory.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            connection.setSSLSocketFactory(legacyFactory());
        }
        return connection;
    }

    /**
     * The URL to use for a placeholder server URL: unchanged unless LOCAL_SERVERS is set. For
     * example "https://fonts.example/font-download/v1/a.ttf" with "https://localhost:8443" gives
     * "https://localhost:8443/font-download/v1/a.ttf".
     */
    public static String resolve(String url) {
        // The property is read on every call, so setting or clearing it at run time takes effect
        // on the next URL.
        String base = System.getProperty(LOCAL_SERVERS, "").trim();
        Matcher placeholder = url == null ? null : PLACEHOLDER.matcher(url);
        // The URL comes back unchanged when the property is blank, the URL is null, or the URL
        // does not start with a placeholder server.
        if (base.isEmpty() || placeholder == null || !placeholder.lookingAt()) {
            return url;
        }
        return base.replaceAll("/+$", "") + url.substring(placeholder.end());
    }

    /**
     * Synchronized so that two first connections do not both build the factory. A
     * GeneralSecurityException is wrapped in IOException and leaves the field null, so the next
     * call tries again.
     */
    private static synchronized SSLSocketFactory legacyFactory() throws IOException {
        if (_legacyFactory == null) {
            try {
                TrustManagerFactory system = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                // A null KeyStore makes this factory use the platform's installed roots.
                system.init((KeyStore) null);
                KeyStore extra = KeyStore.getInstance(KeyStore.getDefaultType());
                // Loading with nulls creates an empty store, which then holds only the embedded
                // root.
                extra.load(null, null);
                // The stored base64 lines are joined into a PEM block for CertificateFactory to
                // parse.
                extra.setCertificateEntry("root", CertificateFactory.getInstance("X.509").generateCertificate(
                        new ByteArrayInputStream(("-----BEGIN CERTIFICATE-----\n" + String.join("\n", ROOT)
                                + "\n-----END CERTIFICATE-----\n").getBytes(StandardCharsets.US_ASCII))));
                TrustManagerFactory embedded = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
                embedded.init(extra);
                SSLContext context = SSLContext.getInstance("TLSv1.2");
                // Only the first trust manager of each factory is used, and each is cast to
                // X509TrustManager.
                context.init(null, new TrustManager[]{new EitherTrustManager(
                        (X509TrustManager) system.getTrustManagers()[0],
                        (X509TrustManager) embedded.getTrustManagers()[0])}, null);
                _legacyFactory = context.getSocketFactory();
            } catch (GeneralSecurityException e) {
                throw new IOException(e);
            }
        }
        return _legacyFactory;
    }

    /**
     * Accepts a server chain that either the system roots or the embedded root accept.
     */
    private static final class EitherTrustManager implements X509TrustManager {
        private final X509TrustManager _system, _embedded;

        EitherTrustManager(X509TrustManager system, X509TrustManager embedded) {
            _system = system;
            _embedded = embedded;
        }

        @Override
        public void checkClientTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            // Client certificates are judged by the system roots alone.
            _system.checkClientTrusted(chain, authType);
        }

        @Override
        public void checkServerTrusted(X509Certificate[] chain, String authType) throws CertificateException {
            // The embedded root is consulted only after the system roots refuse; if it also
            // refuses, its exception is the one thrown.
            try {
                _system.checkServerTrusted(chain, authType);
            } catch (CertificateException systemRefused) {
                _embedded.checkServerTrusted(chain, authType);
            }
        }

        @Override
        public X509Certificate[] getAcceptedIssuers() {
            // Only the system roots are reported as accepted issuers, not the embedded one.
            return _system.getAcceptedIssuers();
        }
    }
}
