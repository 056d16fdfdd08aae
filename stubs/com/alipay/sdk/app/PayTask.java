// Stand-in for Alipay's PayTask (billing, not served here): every payment answers unpaid, unless
// a test's own call to answerNext sets the next answer.
package com.alipay.sdk.app;

import android.app.Activity;

import java.util.Map;

public class PayTask {
    private static Map<String, String> nextAnswer;

    public PayTask(Activity activity) {
    }

    /** For tests only: the answer of the next payV2, then unpaid again. */
    public static synchronized void answerNext(String resultStatus, String result) {
        nextAnswer = Map.of("resultStatus", resultStatus, "result", result);
    }

    /**
     * Ignores the order; Alipay's runs the payment.
     */
    public Map<String, String> payV2(String orderInfo, boolean showLoading) {
        synchronized (PayTask.class) {
            Map<String, String> answer = nextAnswer;
            nextAnswer = null;
            // 6001: the user left the payment unpaid.
            return answer != null ? answer : Map.of("resultStatus", "6001", "result", "");
        }
    }
}
