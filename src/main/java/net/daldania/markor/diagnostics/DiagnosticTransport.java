/*
 * Sends diagnostic requests to an HTTPS endpoint and wraps each outcome in a Reply, so network
 * failures are returned rather than thrown. receipt, create and the two upload methods each build
 * a path suffix, an optional body, a content type and an idempotency key. All of them funnel into
 * send, which opens the connection through the overridable open hook, writes the body, reads a
 * bounded JSON reply and parses Retry-After. uploadArchive builds a multipart body in memory, with
 * an optional related-JSON part ahead of the archive.
 */
package net.daldania.markor.diagnostics;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.Locale;
import java.util.UUID;

import net.daldania.markor.feedback.FeedbackTls;

import org.json.JSONObject;

public class DiagnosticTransport {
    private final String endpoint, token;
    public static final class Reply {
        public final int status; public final JSONObject body; public final long retryAfterMs; public final String reason, stack;
        /**
         * Status 0 marks a failed exchange and gets reason NETWORK_UNAVAILABLE; any other status
         * becomes HTTP_ plus the code, for example HTTP_503.
         */
        public Reply(int s, JSONObject b, long r) { this(s, b, r, s==0 ? "NETWORK_UNAVAILABLE" : "HTTP_" + s); }
        public Reply(int s, JSONObject b, long r, String why) { this(s, b, r, why, ""); }
        public Reply(int s, JSONObject b, long r, String why, String trace) { status=s; body=b; retryAfterMs=r; reason=why; stack=trace; }
        public boolean ok() { return status == 200 || status == 201; }
    }
    public DiagnosticTransport(String endpoint, String token) { this.endpoint=endpoint.replaceAll("/+$", ""); this.token=token; }
    protected HttpURLConnection open(URL url) throws IOException { return FeedbackTls.open(url); }
    public Reply receipt(String id) { return send("GET", "/diagnostics/" + id + "/receipt", null, null, null, null); }
    /**
     * create posts to the endpoint itself (empty suffix) and uses requestId directly as the
     * Idempotency-Key.
     */
    public Reply create(JSONObject body, String requestId) { return send("POST", "", body.toString().getBytes(StandardCharsets.UTF_8), "application/json; charset=utf-8", requestId, null); }
    public Reply upload(String id, String requestId, File file, String sha256) throws IOException { return uploadArchive(id, requestId, file, sha256, null); }
    public Reply uploadRelated(String id, String requestId, File file, String sha256, JSONObject related) throws IOException { return uploadArchive(id, requestId, file, sha256, related); }
    private Reply uploadArchive(String id, String requestId, File file, String sha256, JSONObject related) throws IOException {
        // The random UUID keeps the boundary from matching archive bytes; the body is held in
        // memory so its length is known for fixed-length streaming.
        String boundary="MDViewer-" + UUID.randomUUID(); ByteArrayOutputStream body=new ByteArrayOutputStream();
        // related is written through its toString as a plain form field named diagnostic, before
        // the kind and file parts.
        if (related != null) body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"diagnostic\"\r\n\r\n" + related + "\r\n").getBytes(StandardCharsets.UTF_8));
        body.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"kind\"\r\n\r\nlog_file\r\n--" + boundary + "\r\nContent-Disposition: form-data; name=\"file\"; filename=\"diagnostic.zip\"\r\nContent-Type: application/zip\r\n\r\n").getBytes(StandardCharsets.UTF_8));
        body.write(DiagnosticArchiveV2.bytes(file));
        body.write(("\r\n--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
        // The ":archive" suffix gives the upload an idempotency key distinct from a create call
        // that used the same requestId.
        return send("POST", "/" + id + "/attachments", body.toByteArray(), "multipart/form-data; boundary=" + boundary, requestId + ":archive", sha256);
    }
    private Reply send(String method, String suffix, byte[] body, String type, String requestId, String sha256) {
        HttpURLConnection c=null;
        try {
            URL src=new URL(endpoint + suffix);
            // Non-HTTPS endpoints are refused before any connection is made and are reported as a
            // local 400 (HTTP_400).
            if (!"https".equals(src.getProtocol())) return new Reply(400, new JSONObject(), 0);
            // Redirects are not followed, so a 3xx comes back as its own status with an empty
            // body.
            c=open(src); c.setInstanceFollowRedirects(false); c.setConnectTimeout(10000); c.setReadTimeout(15000); c.setRequestMethod(method);
            c.setRequestProperty("x-mdviewer-token", token); c.setRequestProperty("Accept", "application/json");
            if (requestId != null) c.setRequestProperty("Idempotency-Key", requestId);
            if (sha256 != null) c.setRequestProperty("X-Content-SHA256", sha256);
            if (body != null) { c.setRequestProperty("Content-Type", type); c.setFixedLengthStreamingMode(body.length); c.setDoOutput(true); try (OutputStream out=c.getOutputStream()) { out.write(body); } }
            int status=c.getResponseCode(); JSONObject json=new JSONObject();
            // Bodies are read only for 200/201; other statuses keep an empty JSONObject but still
            // get Retry-After parsed.
            if (status == 200 || status == 201) try (InputStream in=c.getInputStream(); ByteArrayOutputStream out=new ByteArrayOutputStream()) {
                // A success body over 64 KiB is abandoned and reported as 502; malformed JSON
                // throws and is caught below as a status-0 reply.
                byte[] b=new byte[4096]; int n; while ((n=in.read(b)) >= 0) { if (out.size()+n > 65536) return new Reply(502, new JSONObject(), 0L); out.write(b,0,n); }
                json=new JSONObject(new String(out.toByteArray(), StandardCharsets.UTF_8));
            }
            return new Reply(status, json, retryAfter(c.getHeaderField("Retry-After"), System.currentTimeMillis()));
        } catch (Exception e) { return new Reply(0, new JSONObject(), 0L, DiagnosticPolicy.reason(e, "network", null), DiagnosticPolicy.stacks(e)); }
        finally { if (c != null) c.disconnect(); }
    }
    /**
     * Accepts delta-seconds or an HTTP-date and returns milliseconds clamped to 0 through 7 days
     * (604,800,000 ms). "120" gives 120000, "-5" gives 0, and a past date gives 0. Null or
     * unparseable input also gives 0.
     */
    public static long retryAfter(String value, long now) {
        if (value == null) return 0;
        try { return Math.max(0, Math.min(604800000L, Long.parseLong(value) * 1000)); } catch (Exception ignored) {}
        try { return Math.max(0, Math.min(604800000L, new SimpleDateFormat("EEE, dd MMM yyyy HH:mm:ss zzz", Locale.US).parse(value).getTime()-now)); }
        catch (Exception ignored) { return 0L; }
    }
}
