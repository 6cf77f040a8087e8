/*
 * Turns failures into stable upper-case reason codes and builds size-limited, pattern-filtered
 * diagnostic payloads. reason walks a throwable's cause chain and returns the first code whose
 * rule matches. causes and stacks both call reason on every throwable they visit: causes returns a
 * flat JSON list that links entries by parent index, and stacks returns a capped text dump.
 * context copies only allow-listed keys whose values pass format checks, and expected marks codes
 * that count as anticipated outcomes. Every method is static, and the only shared state is the two
 * precompiled frame patterns.
 */
package net.daldania.markor.diagnostics;

import java.io.EOFException;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InterruptedIOException;
import java.net.ConnectException;
import java.net.SocketException;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.security.MessageDigest;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.Collections;
import java.util.IdentityHashMap;
import java.util.Locale;
import java.util.Set;
import java.util.regex.Pattern;
import java.util.zip.ZipException;

import javax.net.ssl.SSLException;

import org.json.JSONArray;
import org.json.JSONObject;

public final class DiagnosticPolicy {
    /**
     * The outcome check comes first, so a null reason code simply yields false; only SYSTEM_EXIT_3
     * and SYSTEM_EXIT_9 under "system_exit" qualify.
     */
    static boolean isResourceSystemExit(String reasonCode, String outcome) {
        return "system_exit".equals(outcome)
                && ("SYSTEM_EXIT_3".equals(reasonCode) || "SYSTEM_EXIT_9".equals(reasonCode));
    }

    // System exit reason codes for which a report is recovered
    static boolean shouldRecoverSystemExit(int status) {
        // Statuses 3 to 7 and 9 qualify; 8, 0, negative and larger values all return false.
        return status == 3
                || status == 4
                || status == 5
                || status == 6
                || status == 7
                || status == 9;
    }

    /**
     * Class names may be up to 256 characters and method names up to 128; angle brackets are
     * allowed so names such as <init> pass, while anything else is redacted by frame.
     */
    private static final Pattern FRAME_CLASS = Pattern.compile("[A-Za-z0-9_.$<>-]{1,256}");
    private static final Pattern FRAME_METHOD = Pattern.compile("[A-Za-z0-9_.$<>-]{1,128}");

    public static String identifier(String value) {
        // The whole string must match; null, empty, over 64 characters or any other character
        // gives "unknown", so "user abort" (with a space) becomes "unknown".
        return value != null && value.matches("[A-Za-z0-9_.-]{1,64}") ? value : "unknown";
    }

    public static String reason(Throwable throwable, String operation, String cancellation) {
        // A non-empty cancellation wins over any throwable, e.g. "timeout" gives
        // "CANCELLED_TIMEOUT". Otherwise each throwable from outermost inward is tested against
        // the rules in order, and the first hit returns, so earlier checks shadow later ones, e.g.
        // a SocketTimeoutException whose message mentions eacces gives PERMISSION_DENIED.
        if (cancellation != null && !cancellation.isEmpty()) {
            return "CANCELLED_" + identifier(cancellation).toUpperCase(Locale.ROOT);
        }
        // The identity set stops cause cycles, and the size cap limits the walk to 32 throwables.
        Set<Throwable> visited = Collections.newSetFromMap(new IdentityHashMap<Throwable, Boolean>());
        Throwable current = throwable;
        boolean ioFailure = false;
        boolean interrupted = false;
        boolean networkFailure = false;
        while (current != null && visited.size() < 32 && visited.add(current)) {
            String rawMessage = current.getMessage();
            // Lower-casing makes every substring test case-insensitive, and the 4096-character cap
            // keeps checks on huge messages bounded.
            String message = rawMessage == null ? "" : rawMessage.substring(
                    0, Math.min(rawMessage.length(), 4096)).toLowerCase(Locale.ROOT);
            String name = current.getClass().getSimpleName();
            if (message.contains("enospc") || message.contains("no space left")) return "NO_SPACE";
            if (message.contains("enotdir") || "NotDirectoryException".equals(name)) return "TARGET_NOT_DIRECTORY";
            // These five phrases use equality rather than contains, so only a message that is
            // exactly the phrase, in any case, maps to the code.
            if (message.equals("output already exists")) return "OUTPUT_ALREADY_EXISTS";
            if (message.equals("publish failed")) return "OUTPUT_PUBLISH_FAILED";
            if (message.equals("frozen archive unavailable")) return "FROZEN_ARCHIVE_UNAVAILABLE";
            if (message.equals("receipt mismatch")) return "RECEIPT_MISMATCH";
            if (message.equals("diagnostic_quota_full")) return "DIAGNOSTIC_QUOTA_FULL";
            if (current instanceof SecurityException || "AccessDeniedException".equals(name)
                    || message.contains("eacces") || message.contains("eperm")
                    || message.contains("erofs")) return "PERMISSION_DENIED";
            if (current instanceof SocketTimeoutException) return "NETWORK_TIMEOUT";
            if (current instanceof UnknownHostException) return "DNS_FAILED";
            // ConnectException is a SocketException, so it must be tested before the general
            // SocketException rule or it would become NETWORK_INTERRUPTED.
            if (current instanceof ConnectException) return "CONNECT_FAILED";
            if (current instanceof SSLException) return "TLS_FAILED";
            if (current instanceof SocketException) return "NETWORK_INTERRUPTED";
            if (current instanceof OutOfMemoryError) return "LOCAL_MEMORY_PRESSURE";
            if (current instanceof StackOverflowError) return "STACK_OVERFLOW";
            if (current instanceof ClassNotFoundException
                    || current instanceof NoClassDefFoundError) return "MISSING_RUNTIME_CLASS";
            // NoClassDefFoundError is itself a LinkageError, which is why the missing-class check
            // precedes this broader one.
            if (current instanceof LinkageError) return "RUNTIME_LINKAGE_FAILED";
            if (current instanceof ZipException) return "INVALID_ARCHIVE";
            if ("InvalidMetadata".equals(name)) return "INVALID_BOOK_METADATA";
            if ("RepositoryBusyException".equals(name)) return "REPOSITORY_BUSY";
            if ("SourceMismatch".equals(name)) return "RECOVERY_SOURCE_MISMATCH";
            if ("LockFailedException".equals(name)) return "INDEX_LOCKED";
            // These git rules apply only when operation is exactly "git"; other operations fall
            // through to the generic checks.
            if ("git".equals(operation) && "BusyException".equals(name)) return "REPOSITORY_BUSY";
            if ("git".equals(operation) && message.contains("dirc")) return "INDEX_CORRUPT";
            // Under git, an EOFException counts as index corruption only if any of its frames is
            // in JGit's dircache package; otherwise it reaches the generic end-of-file handling
            // below.
            if ("git".equals(operation) && current instanceof EOFException) {
                for (StackTraceElement frame : current.getStackTrace()) {
                    if (frame.getClassName().startsWith("org.eclipse.jgit.dircache.")) return "INDEX_CORRUPT";
                }
            }
            if ("CorruptObjectException".equals(name)
                    || "IndexReadException".equals(name)) return "INDEX_CORRUPT";
            // A 401 or 403 as a whole word counts only when the class name contains Transport or
            // the message contains http, e.g. "http 403 forbidden" gives AUTH_FAILED while "error
            // 403" alone does not.
            if (message.contains("not authorized") || message.contains("unauthorized")
                    || message.contains("authentication")
                    || ((name.contains("Transport") || message.contains("http"))
                    && message.matches("(?s).*\\b(401|403)\\b.*"))) return "AUTH_FAILED";
            // Other FileNotFoundExceptions are not FILE_MISSING; they continue as ordinary IO
            // failures.
            if (current instanceof FileNotFoundException && (
                    message.contains("enoent") || message.contains("no such file"))) return "FILE_MISSING";
            // The network flag is sticky across the chain: if any outer IOException ran through an
            // HTTP stack, deeper levels inherit it.
            boolean captured = current instanceof IOException;
            if (captured) {
                networkFailure |= networkStack(current);
            }
            // An EOFException ends the walk, giving NETWORK_INTERRUPTED if this or an outer
            // IOException had HTTP frames, else UNEXPECTED_END_OF_FILE.
            if (current instanceof EOFException) {
                return networkFailure ? "NETWORK_INTERRUPTED" : "UNEXPECTED_END_OF_FILE";
            }
            // Interruption is only recorded, so a deeper, more specific cause can still win before
            // the fallbacks apply.
            interrupted |= current instanceof InterruptedIOException
                    || current instanceof InterruptedException;
            ioFailure |= captured;
            current = current.getCause();
        }
        // Fallbacks in priority order once the chain is exhausted; a null throwable never enters
        // the loop and reaches FAILURE_WITHOUT_EXCEPTION.
        if (interrupted) return "OPERATION_INTERRUPTED_UNVERIFIED";
        if (networkFailure) return "NETWORK_IO_FAILED";
        if (ioFailure) return "LOCAL_IO_FAILED";
        return throwable == null ? "FAILURE_WITHOUT_EXCEPTION" : "UNEXPECTED_EXCEPTION";
    }

    // True if the throwable was raised inside an HTTP transport stack
    private static boolean networkStack(Throwable throwable) {
        // Returns on the first frame whose class name starts with one of the HTTP client package
        // prefixes.
        for (StackTraceElement frame : throwable.getStackTrace()) {
            String name = frame.getClassName();
            if (name.startsWith("org.eclipse.jgit.transport.TransportHttp")
                    || name.startsWith("com.android.okhttp.")
                    || name.startsWith("okhttp3.")
                    || name.startsWith("sun.net.www.protocol.http.")) return true;
        }
        return false;
    }

    public static String businessReason(String message) {
        // Null is treated as empty and yields BUSINESS_FAILURE_UNMAPPED; the substring tests are
        // case-sensitive and run in fixed order, so a message matching several phrases takes the
        // earliest code, e.g. one containing "token" always gives TOKEN_REQUIRED.
        String value = message == null ? "" : message;
        if (value.contains("令牌") || value.contains("token")) return "TOKEN_REQUIRED";
        if (value.contains("用户名")) return "USERNAME_REQUIRED";
        if (value.contains("分支不存在")) return "REMOTE_BRANCH_MISSING";
        if (value.contains("分支名称")) return "INVALID_BRANCH";
        if (value.contains("地址") || value.contains("HTTPS")) return "INVALID_REMOTE_URL";
        if (value.contains("尚未开启")) return "FEATURE_DISABLED";
        if (value.contains("远端有新内容")) return "PULL_REQUIRED";
        if (value.contains("合并失败")) return "MERGE_FAILED";
        if (value.contains("文件不存在") || value.contains("没有此文件")) return "FILE_MISSING";
        if (value.contains("备注")) return "INVALID_VERSION_LABEL";
        if (value.contains("文件夹占用")) return "RESTORE_TARGET_IS_DIRECTORY";
        if (value.contains("解除")) return "UNLINK_REQUIRED";
        if (value.contains("Android 6")) return "UNSUPPORTED_API";
        return "BUSINESS_FAILURE_UNMAPPED";
    }

    public static boolean expected(String reason) {
        // The prefix tests cover whole families, so INVALID_ARCHIVE from reason and
        // INVALID_REMOTE_URL from businessReason both count as expected; a null reason throws
        // NullPointerException.
        return reason.startsWith("CANCELLED_")
                || reason.startsWith("INVALID_")
                || reason.equals("JS_HANDLED_RENDER_ERROR")
                || Arrays.asList("OPEN_UNSUPPORTED", "TOKEN_REQUIRED", "USERNAME_REQUIRED",
                "FEATURE_DISABLED", "UNSUPPORTED_API", "PULL_REQUIRED", "INITIAL_LINK_REQUIRED",
                "USER_REQUESTED_SNAPSHOT", "RECOVERY_SOURCE_MISMATCH", "FILE_SIZE_LIMIT_EXCEEDED",
                "REPOSITORY_SIZE_LIMIT_EXCEEDED", "AD_SDK_FAILED", "AD_SDK_EXCEPTION").contains(reason);
    }

    public static String sha256(byte[] bytes) {
        try {
            StringBuilder out = new StringBuilder();
            // Each byte is masked with 0xff so negative bytes format as two hex digits, e.g. -1
            // becomes "ff", giving 64 lowercase characters in total.
            for (byte value : MessageDigest.getInstance("SHA-256").digest(bytes)) {
                out.append(String.format(Locale.ROOT, "%02x", value & 0xff));
            }
            return out.toString();
        } catch (Exception e) {
            // Any failure to obtain the digest is rethrown unchecked, so callers never see a
            // checked exception.
            throw new IllegalStateException(e);
        }
    }

    public static String stacks(Throwable throwable) {
        StringBuilder out = new StringBuilder();
        append(throwable, out, Collections.newSetFromMap(new IdentityHashMap<Throwable, Boolean>()), 0, "cause");
        // append stops adding frames near 250000 characters, but headers and marker lines can
        // still push past that, so the result is also cut hard at 262144.
        return out.length() > 262144 ? out.substring(0, 262144) : out.toString();
    }

    public static org.json.JSONObject context(org.json.JSONObject source) {
        org.json.JSONObject result = new org.json.JSONObject();
        // A null source yields an empty object, and the result only ever holds allow-listed keys.
        if (source == null) return result;
        String[] text = {"sourceType", "format", "permission", "storageType", "resourceId",
                "remoteService", "sdkCode", "sdkVersion", "channel", "networkType",
                "cancellationReason", "sourceEventId", "encoding", "fileMetadataSource",
                "recoveryResult", "cleanupResult", "engineVersion", "renderTaskId",
                "firstFrameMethod"};
        for (String key : text) {
            // An absent key gives the default "", which fails the 1-to-96 pattern, so missing and
            // malformed text values are both skipped.
            String value = source.optString(key, "");
            if (value.matches("[A-Za-z0-9_.-]{1,96}")) {
                try {
                    result.put(key, value);
                } catch (Exception ignored) {
                }
            }
        }
        String[] numbers = {"fileBytes", "pendingBytes", "bytesReadBeforeFailure", "fileMetadataAgeMs",
                "repositoryBytes", "limitBytes", "itemCount", "usableBytes", "indexBytes",
                "httpStatus", "timeoutMs", "systemExitReason", "exitStatus",
                "pssKb", "rssKb", "droppedCaptures", "stallMs", "firstFrameMs"};
        for (String key : numbers) {
            Object value = source.opt(key);
            // Only finite, non-negative Number values are copied; numeric strings, negatives, NaN
            // and infinities are dropped.
            if (value instanceof Number
                    && !Double.isInfinite(((Number) value).doubleValue())
                    && !Double.isNaN(((Number) value).doubleValue())
                    && ((Number) value).doubleValue() >= 0) {
                try {
                    result.put(key, value);
                } catch (Exception ignored) {
                }
            }
        }
        for (String key : new String[]{"rootExists", "indexLockExists",
                "permissionGranted", "networkAvailable"}) {
            // The 40-entry cap matters only here: with all 19 text and 18 number keys present (37
            // entries), three booleans bring the count to 40 and the fourth is dropped.
            if (result.length() >= 40) break;
            Object value = source.opt(key);
            if (value instanceof Boolean) {
                try {
                    result.put(key, value);
                } catch (Exception ignored) {
                }
            }
        }
        return result;
    }

    private static String limit(String value, int max) {
        // Truncates by char count; value must not be null.
        return value.length() > max ? value.substring(0, max) : value;
    }

    public static org.json.JSONArray causes(Throwable throwable, String operation) {
        // For root R with cause C and suppressed S, R gets index 0, C is taken next with parent 0,
        // and S follows with parent 0, because causes go to the queue front and suppressed entries
        // to the back.
        org.json.JSONArray result = new org.json.JSONArray();
        Set<Throwable> visited = Collections.newSetFromMap(new IdentityHashMap<Throwable, Boolean>());
        // Entries: throwable, parent index, relation to parent
        ArrayDeque<Object[]> queue = new ArrayDeque<>();
        if (throwable != null) {
            queue.add(new Object[]{throwable, -1, "root"});
        }
        while (!queue.isEmpty() && result.length() < 16) {
            Object[] item = queue.remove();
            Throwable current = (Throwable) item[0];
            // The visited check makes a throwable reachable along two paths appear once; the loop
            // stops at 16 entries.
            if (!visited.add(current)) continue;
            int index = result.length();
            try {
                // reason runs on each entry with no cancellation, so each code reflects that
                // throwable and its own cause chain; the root's parent is JSON null.
                result.put(new org.json.JSONObject()
                        .put("type", limit(current.getClass().getName(), 256))
                        .put("reasonCode", reason(current, operation, null))
                        .put("relation", item[2])
                        .put("parentIndex", ((Integer) item[1]) < 0 ? org.json.JSONObject.NULL : item[1]));
            } catch (Exception ignored) {
            }
            if (current.getCause() != null) {
                queue.addFirst(new Object[]{current.getCause(), index, "cause"});
            }
            Throwable[] suppressed = current.getSuppressed();
            // At most 8 suppressed throwables per level are queued.
            for (int i = 0; i < Math.min(8, suppressed.length); i++) {
                queue.addLast(new Object[]{suppressed[i], index, "suppressed"});
            }
        }
        return result;
    }

    private static String frame(String value, int limit) {
        // A limit of 256 selects the class pattern and any other value the method pattern; a
        // non-matching name, such as one with spaces or too long, is replaced whole.
        Pattern pattern = limit == 256 ? FRAME_CLASS : FRAME_METHOD;
        return pattern.matcher(value).matches() ? value : "[redacted_frame]";
    }

    /**
     * Writes a header, up to 64 frames, up to 8 suppressed, then the cause, each one level deeper.
     * The visited set is shared across the whole tree, so a repeat prints [cycle], and past 16
     * levels, 16 throwables or 250000 characters a truncation marker is written instead. reason is
     * called with operation "unknown", so git-only rules never apply here.
     */
    private static void append(Throwable throwable, StringBuilder out, Set<Throwable> visited,
                               int depth, String relation) {
        if (throwable == null) return;
        if (depth >= 16 || visited.size() >= 16 || out.length() > 250000) {
            out.append("[truncated:exception_chain]\n");
            return;
        }
        if (!visited.add(throwable)) {
            out.append("[cycle]\n");
            return;
        }
        out.append(relation).append('[').append(depth).append("]=")
                .append(throwable.getClass().getName())
                .append(" reason=").append(reason(throwable, "unknown", null)).append('\n');
        StackTraceElement[] frames = throwable.getStackTrace();
        for (int i = 0; i < Math.min(frames.length, 64) && out.length() < 250000; i++) {
            out.append(" at ").append(frame(frames[i].getClassName(), 256)).append('.')
                    .append(frame(frames[i].getMethodName(), 128)).append(':')
                    .append(frames[i].getLineNumber()).append('\n');
        }
        // E.g. 70 frames print the first 64 followed by this marker.
        if (frames.length > 64 || out.length() >= 250000) out.append("[truncated:frames]\n");
        Throwable[] suppressed = throwable.getSuppressed();
        if (suppressed.length > 8) out.append("[truncated:suppressed]\n");
        for (int i = 0; i < Math.min(8, suppressed.length); i++) {
            append(suppressed[i], out, visited, depth + 1, "suppressed");
        }
        append(throwable.getCause(), out, visited, depth + 1, "cause");
    }
}
