// Stand-in for the Alipay SDK's com.alipay.sdk.app.PayTask: there is no Alipay to pay with, so
// every payment ends unpaid, answered like a payment the user left (resultStatus 6001).
package com.alipay.sdk.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

public class PayTask {
    public PayTask(Activity activity) {
    }

    /** Keys resultStatus, result and memo, as the SDK answers. */
    public Map<String, String> payV2(String orderInfo, boolean showLoading) {
        Map<String, String> result = new HashMap<String, String>();
        result.put("resultStatus", "6001");
        result.put("result", "");
        result.put("memo", "支付未完成：未接入支付宝");
        return result;
    }
}
