// Stand-in for the Alipay mobile SDK's PayTask (not served by any registry): no payment is made.
// pay() answers in the SDK's legacy result format with resultStatus 6001 (user cancelled);
// only a test's own call to setResultStatus changes that answer.
package com.alipay.sdk.app;

import android.app.Activity;

public class PayTask {
    private static String resultStatus = "6001";

    private final Activity activity;

    public PayTask(Activity activity) {
        this.activity = activity;
    }

    public static void setResultStatus(String status) {
        resultStatus = status;
    }

    public String pay(String orderInfo) {
        return "resultStatus={" + resultStatus + "};memo={};result={}";
    }
}
