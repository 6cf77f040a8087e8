/*
 * Records a RewardVideoFailure as a diagnostic incident. capture stores the incident id on the
 * failure, so the dialog and report, which both call it, share one incident. report then asks
 * Diagnostics for consent and hands the result to a Callback on the main thread.
 */
package net.daldania.markor.ad;

import android.os.Handler;
import android.os.Looper;

import net.daldania.markor.diagnostics.DiagnosticOperation;
import net.daldania.markor.diagnostics.Diagnostics;

import org.json.JSONObject;

/** 把奖励视频失败记录为诊断事件，并在用户同意后提交。 */
abstract class RewardVideoDiagnosticReporter {
    static String capture(String channel, RewardVideoFailure failure) {
        // A non-empty incidentId means the incident was already captured, either by the load path
        // or by an earlier call, so it is reused.
        if (failure != null && !failure.incidentId.isEmpty()) {
            return failure.incidentId;
        }
        try (DiagnosticOperation operation = DiagnosticOperation.begin("ads", channel)) {
            operation.measured = false;
            operation.stage(failure == null ? "failure_details" : failure.stage);
            JSONObject extra = new JSONObject();
            try {
                // Only integer-looking codes of up to 12 digits are recorded, such as "-3" but not
                // "unknown", which withoutCode and withException supply.
                if (failure != null && failure.code.matches("-?[0-9]{1,12}")) {
                    extra.put("sdkCode", failure.code);
                }
                else {
                    operation.evidenceMissing.add("sdk_error_code_not_provided");
                }
                extra.put("sdkVersion", "6.3.1.300");
                extra.put("channel", AdCustomerChannel.current(channel));
            }
            catch (Exception ignored) {
            }
            if (failure == null) {
                operation.evidenceMissing.add("ad_failure_details_unavailable");
            }
            else if (failure.error == null) {
                operation.evidenceMissing.add("ad_sdk_exception_not_provided");
            }
            // Failures that carry a Throwable are tagged AD_SDK_EXCEPTION, and all others
            // AD_SDK_FAILED.
            String incidentId = Diagnostics.capture(
                    operation,
                    failure != null && failure.error != null ? "AD_SDK_EXCEPTION" : "AD_SDK_FAILED",
                    "error",
                    failure == null ? null : failure.error,
                    extra);
            if (failure != null) {
                failure.incidentId = incidentId;
            }
            return incidentId;
        }
    }

    interface Callback {
        void onFinished(boolean delivered);
    }

    static void report(String channel, RewardVideoFailure failure, Callback callback) {
        // capture runs before consent is asked, so a failure that was never captured still gets an
        // incident.
        Diagnostics.consent(capture(channel, failure), confirmed -> dispatchResult(callback, confirmed));
    }

    private static void dispatchResult(Callback callback, boolean delivered) {
        if (callback == null) {
            return;
        }
        Runnable deliver = () -> callback.onFinished(delivered);
        // The callback runs inline on the main thread and is otherwise posted there.
        if (Looper.myLooper() == Looper.getMainLooper()) {
            deliver.run();
            return;
        }
        new Handler(Looper.getMainLooper()).post(deliver);
    }
}
