/*
 * Feedbacks, receipts and replayable answers live only in memory for the life of this object; the
 * files written under the data directory are never read back. One request is handled at a time
 * under the object's lock, so the rate-limit counter and the maps stay consistent with the getters
 * that read them.
 */
package net.daldania.markor.stubserver;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Stand-in for the feedback and diagnostics endpoint https://feedback.example/api/feedbacks.
 * <ul>
 * <li>POST /api/feedbacks: stores a feedback (JSON with "type" bug or suggestion and a
 * "content") and answers 201 {"id"};</li>
 * <li>POST /api/feedbacks/{id}/attachments: stores a multipart "file" whose SHA-256 must equal
 * the X-Content-SHA256 header and records a receipt for the diagnostic report it belongs to;</li>
 * <li>GET /api/feedbacks/diagnostics/{reportId}/receipt: that receipt.</li>
 * </ul>
 * Every request needs the app's token in x-mdviewer-token (else 401). A repeated Idempotency-Key
 * gets the first answer again. answerRateLimited makes the next requests answer 429 with
 * Retry-After. Feedbacks and archives are written under the data directory.
 */
public final class FeedbackStubServer implements HttpHandler {
    /**
     * The token the app sends (its FeedbackSubmitter.TOKEN).
     */
    static final String TOKEN = "mdviewer-android-v1";
    private static final Pattern ATTACHMENTS = Pattern.compile("/api/feedbacks/([A-Za-z0-9-]+)/attachments");
    private static final Pattern RECEIPT = Pattern.compile("/api/feedbacks/diagnostics/([A-Za-z0-9-]+)/receipt");
    private final File _directory;
    private final Map<String, JsonObject> _feedbacks = new LinkedHashMap<>();
    private final Map<String, JsonObject> _receipts = new HashMap<>();
    private final Map<String, JsonObject> _answers = new HashMap<>();
    private int _rateLimited;
    private String _retryAfter = "";

    FeedbackStubServer(File directory) {
        _directory = directory;
    }

    /**
     * The next count requests answer 429 with "Retry-After: seconds".
     */
    public synchronized void answerRateLimited(int count, int seconds) {
        _rateLimited = count;
        _retryAfter = String.valueOf(seconds);
    }

    /**
     * The stored feedbacks in arrival order, each with the "id" it was given.
     */
    public synchronized List<JsonObject> feedbacks() {
        return new ArrayList<>(_feedbacks.values());
    }

    public synchronized JsonObject receipt(String reportId) {
        return _receipts.get(reportId);
    }

    public File archive(String feedbackId, String reportId) {
        return new File(new File(_directory, feedbackId), reportId + ".zip");
    }

    @Override
    public void handle(HttpExchange exchange) throws IOException {
        try {
            synchronized (this) {
                answer(exchange);
            }
        } catch (Exception e) {
            StubServers.sendJson(exchange, 500, StubServers.error(String.valueOf(e)));
        } finally {
            exchange.close();
        }
    }

    private void answer(HttpExchange exchange) throws Exception {
        String path = exchange.getRequestURI().getPath(), method = exchange.getRequestMethod();
        if (!TOKEN.equals(exchange.getRequestHeaders().getFirst("x-mdviewer-token"))) {
            StubServers.sendJson(exchange, 401, StubServers.error("unauthorized"));
            return;
        }
        if (_rateLimited > 0) {
            _rateLimited--;
            exchange.getResponseHeaders().set("Retry-After", _retryAfter);
            StubServers.sendJson(exchange, 429, StubServers.error("rate_limited"));
            return;
        }
        Matcher attachments = ATTACHMENTS.matcher(path), receipt = RECEIPT.matcher(path);
        String key = exchange.getRequestHeaders().getFirst("Idempotency-Key");
        // A repeated Idempotency-Key is answered 200 with the stored body rather than the first
        // 201. The check runs after the token and rate-limit checks, so a replay can still get 401
        // or 429. One key map serves both POST routes.
        if ("POST".equals(method) && key != null && _answers.containsKey(key)) {
            StubServers.sendJson(exchange, 200, _answers.get(key));
        } else if ("POST".equals(method) && path.replaceAll("/+$", "").equals("/api/feedbacks")) {
            create(exchange, key);
        } else if ("POST".equals(method) && attachments.matches()) {
            attach(exchange, attachments.group(1), key);
        } else if ("GET".equals(method) && receipt.matches()) {
            JsonObject found = _receipts.get(receipt.group(1));
            StubServers.sendJson(exchange, found == null ? 404 : 200, found == null ? StubServers.error("not_found") : found);
        } else {
            StubServers.sendJson(exchange, 404, StubServers.error("not_found"));
        }
    }

    private void create(HttpExchange exchange, String key) throws IOException {
        byte[] body;
        try {
            body = StubServers.readAll(exchange.getRequestBody(), 256 * 1024);
        } catch (IOException tooLarge) {
            StubServers.sendJson(exchange, 413, StubServers.error("payload_too_large"));
            return;
        }
        JsonObject feedback;
        try {
            feedback = JsonParser.parseString(new String(body, StandardCharsets.UTF_8)).getAsJsonObject();
        } catch (RuntimeException invalid) {
            StubServers.sendJson(exchange, 400, StubServers.error("invalid_json"));
            return;
        }
        String type = feedback.has("type") ? feedback.get("type").getAsString() : "";
        String content = feedback.has("content") ? feedback.get("content").getAsString().trim() : "";
        if (!("bug".equals(type) || "suggestion".equals(type)) || content.isEmpty()) {
            StubServers.sendJson(exchange, 400, StubServers.error("type_and_content_required"));
            return;
        }
        String id = UUID.randomUUID().toString();
        feedback.addProperty("id", id);
        write(new File(_directory, id + ".json"), feedback.toString().getBytes(StandardCharsets.UTF_8));
        _feedbacks.put(id, feedback);
        JsonObject answer = new JsonObject();
        answer.addProperty("id", id);
        if (key != null) _answers.put(key, answer);
        StubServers.sendJson(exchange, 201, answer);
    }

    private void attach(HttpExchange exchange, String feedbackId, String key) throws IOException {
        JsonObject feedback = _feedbacks.get(feedbackId);
        if (feedback == null) {
            StubServers.sendJson(exchange, 404, StubServers.error("feedback_not_found"));
            return;
        }
        Map<String, byte[]> parts;
        try {
            parts = multipart(exchange.getRequestHeaders().getFirst("Content-Type"),
                    StubServers.readAll(exchange.getRequestBody(), 4 * 1024 * 1024));
        } catch (IOException tooLarge) {
            StubServers.sendJson(exchange, 413, StubServers.error("payload_too_large"));
            return;
        }
        byte[] file = parts.get("file");
        String sha256 = exchange.getRequestHeaders().getFirst("X-Content-SHA256");
        if (file == null || sha256 == null || !sha256.equals(StubServers.sha256(file))) {
            StubServers.sendJson(exchange, 400, StubServers.error("file_sha256_mismatch"));
            return;
        }
        // A related report names itself in its "diagnostic" part; the feedback's own archive
        // belongs to the report its create payload names.
        JsonObject diagnostic = parts.containsKey("diagnostic")
                ? JsonParser.parseString(new String(parts.get("diagnostic"), StandardCharsets.UTF_8)).getAsJsonObject()
                : feedback.getAsJsonObject("diagnostic");
        // Without a reportId, the archive and its receipt get a fresh random id, which the client
        // cannot know in advance to fetch the receipt.
        String reportId = diagnostic != null && diagnostic.has("reportId")
                ? diagnostic.get("reportId").getAsString() : UUID.randomUUID().toString();
        write(archive(feedbackId, reportId), file);
        JsonObject receipt = new JsonObject();
        receipt.addProperty("reportId", reportId);
        receipt.addProperty("feedbackId", feedbackId);
        receipt.addProperty("archiveSha256", sha256);
        receipt.addProperty("archiveBytes", file.length);
        if (parts.containsKey("kind")) receipt.addProperty("kind", new String(parts.get("kind"), StandardCharsets.UTF_8));
        _receipts.put(reportId, receipt);
        if (key != null) _answers.put(key, receipt);
        StubServers.sendJson(exchange, 201, receipt);
    }

    private static void write(File file, byte[] bytes) throws IOException {
        File parent = file.getParentFile();
        if (!parent.isDirectory() && !parent.mkdirs()) throw new IOException("Cannot create " + parent);
        Files.write(file.toPath(), bytes);
    }

    /**
     * The parts of a multipart/form-data body by their form names.
     */
    static Map<String, byte[]> multipart(String contentType, byte[] body) throws IOException {
        // Reads only the boundary from Content-Type and each part's name. A part without name= is
        // skipped. Parsing stops at the first part whose blank line comes after the next
        // delimiter. The two bytes after each delimiter are assumed to be CRLF.
        Matcher boundary = Pattern.compile("boundary=\"?([^\";]+)\"?").matcher(contentType == null ? "" : contentType);
        if (!boundary.find()) throw new IOException("No multipart boundary");
        byte[] delimiter = ("--" + boundary.group(1)).getBytes(StandardCharsets.ISO_8859_1);
        Map<String, byte[]> parts = new HashMap<>();
        int start = indexOf(body, delimiter, 0);
        while (start >= 0) {
            int headersStart = start + delimiter.length + 2;
            int next = indexOf(body, delimiter, headersStart);
            if (next < 0) break;
            int headersEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), headersStart);
            if (headersEnd < 0 || headersEnd > next) break;
            String headers = new String(body, headersStart, headersEnd - headersStart, StandardCharsets.UTF_8);
            Matcher name = Pattern.compile("name=\"([^\"]*)\"").matcher(headers);
            if (name.find()) {
                // The part's bytes end before the CRLF that precedes the next delimiter.
                int from = headersEnd + 4, to = next - 2;
                byte[] value = new byte[Math.max(0, to - from)];
                System.arraycopy(body, from, value, 0, value.length);
                parts.put(name.group(1), value);
            }
            start = next;
        }
        return parts;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(0, from); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) continue outer;
            }
            return i;
        }
        return -1;
    }
}
