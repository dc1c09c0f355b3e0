// Stand-in for the Alipay SDK's PayTask (billing): no payment is ever made. pay() always answers
// "user cancelled" (resultStatus 6001) in Alipay's result string format. Only a test may change the answer,
// through setResultStatusForTest.
package com.alipay.sdk.app;

import android.app.Activity;

public class PayTask {
    private static final String CANCELLED = "6001";

    private static volatile String testResultStatus;

    public PayTask(Activity activity) {
    }

    /** Blocking like the real SDK: call it off the main thread. */
    public String pay(String orderInfo, boolean isShowPayLoading) {
        String status = testResultStatus != null ? testResultStatus : CANCELLED;
        String memo = CANCELLED.equals(status) ? "用户取消" : "";
        return "resultStatus={" + status + "};memo={" + memo + "};result={}";
    }

    /** FOR TESTS ONLY: the resultStatus later pay() calls answer with; null restores "6001" (user cancelled). */
    public static void setResultStatusForTest(String resultStatus) {
        testResultStatus = resultStatus;
    }
}
