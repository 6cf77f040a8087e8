/*
 * Decides which stored diagnostic reports are severe or still local and unconsented, and finds
 * earlier local reports of the same build that may relate to a severe one. Reports are JSON
 * objects carrying state, consent, creation time, environment and an incident with outcome, reason
 * code, times and session. candidates combines isLocal, isSevere, version and occurrence to filter
 * and then sort. Times are parsed strictly as UTC milliseconds, and 0 means unknown.
 */
package net.daldania.markor.diagnostics;

import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import org.json.JSONArray;
import org.json.JSONObject;

abstract class DiagnosticReview {
    static boolean isSevere(JSONObject report) {
        // Fatal outcomes are always severe, while system exits count only for the ANR code
        // (SYSTEM_EXIT_6 via isAnr), SYSTEM_EXIT_4 or SYSTEM_EXIT_5.
        if (report == null) return false;
        String outcome = report.optString("outcome");
        String reason = report.optString("reasonCode");
        return "fatal".equals(outcome)
                || ("system_exit".equals(outcome)
                && (isAnr(report) || reason.equals("SYSTEM_EXIT_4")
                || reason.equals("SYSTEM_EXIT_5")));
    }

    static boolean isAnr(JSONObject report) {
        return "SYSTEM_EXIT_6".equals(report.optString("reasonCode"));
    }

    static boolean isLocal(JSONObject report) {
        // Local means consentedAt is absent or empty, state is pending_consent or deferred, and an
        // incident object exists.
        return report != null && report.optString("consentedAt").isEmpty()
                && ("pending_consent".equals(report.optString("state"))
                || "deferred".equals(report.optString("state")))
                && report.optJSONObject("incident") != null;
    }

    static boolean isPerformance(String reason) {
        return "MAIN_LOOP_STALLED".equals(reason) || "SLOW_FIRST_FRAME".equals(reason);
    }

    // Earlier local reports of the same build that occurred within a day before the current severe one
    static List<JSONObject> candidates(JSONObject current, List<JSONObject> all, long threshold) {
        // Severity is judged on the incident object, not on the report itself.
        if (!isLocal(current) || !isSevere(current.optJSONObject("incident"))) return Collections.emptyList();
        JSONObject currentIncident = current.optJSONObject("incident");
        String version = version(current);
        long occurred = occurrence(currentIncident);
        if (version.isEmpty() || occurred <= 0) return Collections.emptyList();
        List<JSONObject> result = new ArrayList<>();
        for (JSONObject other : all) {
            // Skips others created more than 7 days before threshold, e.g. 8 days earlier; a
            // missing createdAt reads as 0 and is normally excluded.
            if (!isLocal(other) || threshold - other.optLong("createdAt") > 7L * 24 * 60 * 60 * 1000
                    || !version.equals(version(other))) continue;
            JSONObject otherIncident = other.optJSONObject("incident");
            long start = occurrence(otherIncident);
            // An unparseable lastOccurrenceAt gives 0, so end falls below start and the report is
            // excluded.
            long end = otherIncident.has("lastOccurrenceAt")
                    ? parseTime(otherIncident.optString("lastOccurrenceAt")) : start;
            // If current occurred at 12:00, another spanning 09:00 to 11:59 is kept, while one
            // ending at 12:00 is not; for the same reason current never matches itself.
            if (start >= occurred - 24L * 60 * 60 * 1000 && start > 0
                    && end >= start && end < occurred) result.add(other);
        }
        String session = currentIncident.optString("sessionId");
        // Same session first, then most recent first
        result.sort((first, second) -> {
            // An empty or literal "null" session id disables the same-session preference, leaving
            // only newest-first order.
            if (!session.isEmpty() && !"null".equals(session)) {
                boolean firstSame = session.equals(first.optJSONObject("incident").optString("sessionId"));
                boolean secondSame = session.equals(second.optJSONObject("incident").optString("sessionId"));
                if (firstSame != secondSame) return firstSame ? -1 : 1;
            }
            return Long.compare(occurrence(second.optJSONObject("incident")),
                    occurrence(first.optJSONObject("incident")));
        });
        return result;
    }

    static long occurrence(JSONObject incident) {
        // Returns 0 when missingEvidence marks the time as unreliable, which excludes the incident
        // from candidates.
        JSONArray missing = incident.optJSONArray("missingEvidence");
        if (missing != null) {
            for (int i = 0; i < missing.length(); i++) {
                String reason = missing.optString(i);
                if ("time_is_last_checkpoint".equals(reason)
                        || "exit_time_unavailable".equals(reason)
                        || "system_event_time_unavailable".equals(reason)) return 0L;
            }
        }
        return parseTime(incident.optString("occurredAt"));
    }

    static long parseTime(String value) {
        // The regex pre-check plus non-lenient parsing reject other offsets, missing milliseconds
        // and out-of-range fields such as month 13, all giving 0.
        if (!value.matches("[0-9]{4}-[0-9]{2}-[0-9]{2}T[0-9]{2}:[0-9]{2}:[0-9]{2}\\.[0-9]{3}Z")) return 0L;
        DateFormat format = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ROOT);
        format.setLenient(false);
        format.setTimeZone(TimeZone.getTimeZone("UTC"));
        try {
            return format.parse(value).getTime();
        } catch (ParseException ignored) {
            return 0L;
        }
    }

    static String version(JSONObject report) {
        JSONObject environment = report.optJSONObject("environment");
        if (environment == null) return "";
        String version = environment.optString("appVersion");
        String build = environment.optString("buildNumber");
        // E.g. appVersion "A" with buildNumber "12" gives "A/12", while build "12b", an empty
        // version or "unavailable" gives "".
        return version.isEmpty() || "unavailable".equals(version) || !build.matches("[0-9]+")
                ? "" : version + "/" + build;
    }

    static String id(JSONObject report) {
        JSONObject incident = report.optJSONObject("incident");
        return incident == null ? "" : incident.optString("incidentId");
    }

    static List<String> relatedIds(JSONObject report) {
        JSONArray array = report.optJSONArray("relatedReportIds");
        List<String> result = new ArrayList<>();
        if (array != null) for (int i = 0; i < array.length(); i++) {
            String id = array.optString(i);
            // Keeps only 36-character strings of lowercase hex and hyphens; others are dropped
            // silently.
            if (id.matches("[a-f0-9-]{36}")) result.add(id);
        }
        return result;
    }
}
