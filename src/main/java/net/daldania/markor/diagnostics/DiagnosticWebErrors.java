/*
 * Turns WebView console traffic into diagnostic incidents. Pages report back through console lines
 * with fixed prefixes: a context line binds a WebView to an operation id, and a JSON report line
 * is checked and captured against the operation that seed registered, or against a bridge
 * operation made on demand. Plain console errors from packaged assets take one of two paths: they
 * become a reduced incident for the bound operation, or, if one arrives within a second of a
 * stackless unhandled-error report, it adds its type and file location to that stored incident in
 * the background. Every method that reads or writes the shared maps is synchronized on the class.
 */
package net.daldania.markor.diagnostics;

import android.os.SystemClock;
import android.webkit.ConsoleMessage;
import android.webkit.WebView;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.daldania.markor.ApplicationObject;

import org.json.JSONArray;
import org.json.JSONObject;

public final class DiagnosticWebErrors {
    /**
     * Operations by id, in insertion order. Each insert first drops the first key once 32 entries
     * exist, so at most 32 are held.
     */
    private static final Map OPERATIONS = new LinkedHashMap();
    /**
     * Per WebView, the stored incident waiting to be enriched by the next ERROR-level console
     * message. Weak keys let a discarded WebView lose its entry.
     */
    private static final Map CONSOLE_PENDING = new WeakHashMap();
    /**
     * Per WebView, the operation id from the last valid context line.
     */
    private static final Map CLIENT_OPERATIONS = new WeakHashMap();

    /**
     * Incident id plus the uptime at creation, used for the one-second pairing window.
     */
    private static final class ConsolePending {
        final String id;
        final long at = SystemClock.uptimeMillis();
        ConsolePending(String id) {
            this.id = id;
        }
    }

    static String assetLocation(String sourceId, int lineNumber) {
        if (sourceId == null || sourceId.length() > 2048 || sourceId.contains("/../")
            || sourceId.contains("/./") || lineNumber <= 0 || !sourceId.matches(
            "(?:file:///android_asset/|https://appassets\\.androidplatform\\.net/assets/)[A-Za-z0-9_./-]+\\.(?:js|html)"))
            return "";
        String fileName = sourceId.substring(sourceId.lastIndexOf('/') + 1);
        return fileName.length() <= 96 ? " at console_location (" + fileName
            + ":" + lineNumber + ")\n" : "";
    }

    /**
     * Extracts the error class only from uncaught errors, e.g. "Uncaught (in promise) RangeError:
     * bad" gives "RangeError". The trailing colon or word boundary rejects "Uncaught ErrorX",
     * which gives "".
     */
    static String consoleType(String message) {
        if (message == null)
            return "";
        Matcher m = Pattern.compile(
            "^Uncaught (?:\\(in promise\\) )?(Error|TypeError|RangeError|"
                + "ReferenceError|SyntaxError|URIError|EvalError|AggregateError)(?::|\\b)")
            .matcher(message);
        return m.find() ? m.group(1) : "";
    }

    /**
     * Returns true only for diagnostic protocol lines, so ordinary console errors are not marked
     * as handled.
     */
    public static synchronized boolean console(ConsoleMessage event, Object webView) {
        String message = event.message();
        if (message != null && message.startsWith("MDVIEWER_DIAGNOSTIC_V2_CONTEXT:")) {
            // 31 is the prefix length. A malformed id is still consumed, but nothing is bound.
            String id = message.substring(31);
            if (id.matches("[a-f0-9-]{36}"))
                CLIENT_OPERATIONS.put(webView, id);
            return true;
        }
        // Report lines are first captured by the string overload. They are parsed again here only
        // to mark a stackless unhandled error as pending, so the console error that follows can
        // supply its location.
        if (console(event.message())) {
            try {
                // 23 skips the MDVIEWER_DIAGNOSTIC_V2: prefix.
                JSONObject item = new JSONObject(event.message().substring(23));
                DiagnosticOperation operation = (DiagnosticOperation)OPERATIONS.get(
                    item.optString("operationId"));
                if (operation != null && item.optString("reasonCode")
                    .equals("JS_UNHANDLED_ERROR") && item.optString("stack").isEmpty())
                    CONSOLE_PENDING.put(webView, new ConsolePending(operation.incidentId));
            } catch (Exception ignored) {
            }
            return true;
        }
        if (event.messageLevel() != ConsoleMessage.MessageLevel.ERROR)
            return false;
        String location = assetLocation(event.sourceId(), event.lineNumber());
        String type = consoleType(event.message());
        // Removed before the checks, so any ERROR message clears the pending mark, even one that
        // cannot enrich it.
        ConsolePending pending = (ConsolePending)CONSOLE_PENDING.remove(webView);
        if (location.isEmpty() || type.isEmpty())
            return false;
        // With nothing pending, the error can only become a new incident for the operation bound
        // to this WebView.
        if (pending == null) {
            String clientOperationId = (String)CLIENT_OPERATIONS.get(webView);
            if (clientOperationId == null)
                return false;
            DiagnosticOperation operation = (DiagnosticOperation)OPERATIONS.get(clientOperationId);
            if (operation == null) {
                operation = DiagnosticOperation.bridge(clientOperationId);
                operation.measured = false;
                operation.evidenceMissing.add("native_render_context_unavailable");
                operation.close();
                if (OPERATIONS.size() >= 32)
                    OPERATIONS.remove(OPERATIONS.keySet().iterator().next());
                OPERATIONS.put(clientOperationId, operation);
            }
            // An operation that already carries an incident id is left untouched.
            if (!operation.incidentId.isEmpty())
                return false;
            operation.stage("browser_event");
            try {
                operation.context.put("engineVersion", Diagnostics.engineVersion)
                    .put("renderTaskId", operation.id);
            } catch (Exception ignored) {
            }
            operation.exceptionType = type;
            // For example "TypeError\n at console_location (main.js:12)\n", with no call chain or
            // column.
            operation.stackEvidence = type + "\n" + location;
            operation.evidenceMissing.addAll(Arrays.asList(
                "javascript_exception_object_unavailable",
                "javascript_call_chain_unavailable",
                "javascript_column_unavailable",
                "native_console_source_location"));
            // The reason follows the message prefix, because the console gives no other sign of a
            // rejected promise.
            Diagnostics.capture(operation,
                message.startsWith("Uncaught (in promise)")
                    ? "JS_UNHANDLED_REJECTION" : "JS_UNHANDLED_ERROR",
                "error", null, null);
            return false;
        }
        // Only a console error arriving shortly after a stackless bridge report enriches that incident
        if (SystemClock.uptimeMillis() - pending.at > 1000)
            return false;
        // Store I/O runs off this thread. pending, type and location are captured values, so later
        // calls cannot change them.
        Diagnostics.IO.execute(() -> {
            try {
                DiagnosticStore store = new DiagnosticStore(ApplicationObject.get());
                JSONObject incident = store.get(pending.id);
                // Incidents already consented to or archived are never rewritten.
                if (incident == null || !incident.optString("consentedAt").isEmpty()
                    || !incident.optString("archiveSha256").isEmpty()) return;
                JSONObject record = incident.getJSONObject("incident");
                if (!record.optString("reasonCode").equals("JS_UNHANDLED_ERROR")) return;
                JSONArray old = record.getJSONArray("missingEvidence");
                JSONArray next = new JSONArray();
                // Drops the two gaps the console data now fills, then appends the four that a
                // console message still leaves open.
                for (int i = 0; i < old.length(); i++) if (!Arrays.asList(
                    "javascript_stack_unavailable", "exception_type_redacted")
                    .contains(old.getString(i))) next.put(old.getString(i));
                next.put("javascript_exception_object_unavailable")
                    .put("javascript_call_chain_unavailable")
                    .put("javascript_column_unavailable").put("native_console_source_location");
                record.put("missingEvidence", next).put("causes", new JSONArray().put(
                    new JSONObject().put("type", type).put("reasonCode", "JS_UNHANDLED_ERROR")));
                incident.put("stacks", type + "\n" + location);
                store.save(incident);
            } catch (Exception ignored) {
                // Failures are not rethrown. They only raise the shared collection-problem flag.
                Diagnostics.collectionProblem = true;
            }
        });
        return false;
    }

    /**
     * Registers a render operation before the page runs and returns a JavaScript object literal
     * carrying its id. The operation is closed but stays in OPERATIONS, so later bridge reports
     * can find it by id.
     */
    public static synchronized String seed(String surface, String fileName, String urls) {
        DiagnosticOperation operation = DiagnosticOperation.begin("render", "document_render");
        try {
            operation.stage("html_prepare");
            operation.context = Diagnostics.resourceContext(surface, fileName, urls);
            // Evicts the oldest entry to keep the cap of 32.
            if (OPERATIONS.size() >= 32)
                OPERATIONS.remove(OPERATIONS.keySet().iterator().next());
            OPERATIONS.put(operation.id, operation);
            return "{operationId:'" + operation.id + "'}";
        } finally {
            operation.close();
        }
    }

    /**
     * Chooses the script URL from the same origin as the loaded page, either the appassets host or
     * file assets.
     */
    public static void arm(WebView webView) {
        String loaded = webView.getUrl();
        String url = loaded != null && loaded.startsWith("https://appassets.androidplatform.net/")
            ? "https://appassets.androidplatform.net/assets/diagnostics/browser-capture.js"
            : "file:///android_asset/diagnostics/browser-capture.js";
        // seed runs on every call, because the literal is built in Java before the page checks its
        // installed flag.
        webView.evaluateJavascript("(function(){if(!window.__mdvDiagnosticInstalled){"
            + "window.__mdDiagnosticOperation=window.__mdDiagnosticOperation||"
            + seed("embedded_webview", "page.html", webView.getUrl()) + ";"
            + "var s=document.createElement('script');s.src='" + url + "';"
            + "document.head.appendChild(s);}})()", null);
    }

    /**
     * Returns true for any prefixed line under 8193 characters, even when the payload is invalid
     * or its reason is ignored.
     */
    public static synchronized boolean console(String message) {
        if (message == null || !message.startsWith("MDVIEWER_DIAGNOSTIC_V2:")
            || message.length() > 8192) return false;
        try {
            JSONObject item = new JSONObject(message.substring(23));
            String reason = item.optString("reasonCode");
            if (!Arrays.asList("JS_UNHANDLED_ERROR", "JS_UNHANDLED_REJECTION",
                "JS_HANDLED_RENDER_ERROR").contains(reason)) return true;
            String operationId = item.optString("operationId");
            String type = item.optString("type");
            if (!Arrays.asList("Error", "TypeError", "RangeError", "ReferenceError",
                "SyntaxError", "URIError", "EvalError", "AggregateError",
                "ExternalError").contains(type)) type = "ExternalError";
            // Ids that are not 36 hex-or-dash characters all share the single "page" operation.
            if (!operationId.matches("[a-f0-9-]{36}")) operationId = "page";
            DiagnosticOperation operation = (DiagnosticOperation)OPERATIONS.get(operationId);
            if (operation == null) {
                operation = DiagnosticOperation.bridge(operationId);
                operation.measured = false;
                operation.evidenceMissing.add("native_render_context_unavailable");
                operation.close();
                if (OPERATIONS.size() >= 32)
                    OPERATIONS.remove(OPERATIONS.keySet().iterator().next());
                OPERATIONS.put(operationId, operation);
            }
            operation.stage("browser_event");
            operation.context.put("engineVersion", Diagnostics.engineVersion)
                .put("renderTaskId", operation.id);
            // Each missing piece of evidence is recorded by name instead of being guessed.
            if (Diagnostics.engineVersion.equals("unavailable"))
                operation.evidenceMissing.add("render_engine_version_unavailable");
            if (item.optBoolean("truncated"))
                operation.evidenceMissing.add("javascript_stack_truncated");
            StringBuilder stack = new StringBuilder();
            // Keeps only frames of the exact form " at render (main.js:10:4)". A frame whose file
            // part holds a URL or path is dropped, because colons and slashes fail the file-name
            // class.
            for (String line : item.optString("stack").split("\n"))
                if (line.matches(" at [A-Za-z0-9_.$<>]{1,96} \\([A-Za-z0-9_.-]{1,96}"
                    + "\\.(js|html):[0-9]{1,9}:[0-9]{1,9}\\)"))
                    stack.append(line).append('\n');
            operation.stackEvidence = type + "\n" + stack;
            operation.exceptionType = type;
            if (type.equals("ExternalError")) operation.evidenceMissing.add(
                "exception_type_redacted");
            if (stack.length() == 0) operation.evidenceMissing.add(
                "javascript_stack_unavailable");
            if (reason.equals("JS_UNHANDLED_REJECTION")) operation.evidenceMissing.add(
                "javascript_async_origin_unverified");
            Diagnostics.capture(operation, reason, "error", null, null);
        } catch (Exception ignored) {
        }
        return true;
    }
}
