// Stand-in for the Alipay SDK's PayTask, a billing service: the served SDK waits for the Alipay app or its web page,
// which no host here has. Written for this project from the app's calls: every payment answers unpaid, as if the
// user cancelled it.
package com.alipay.sdk.app;

import android.app.Activity;

import java.util.HashMap;
import java.util.Map;

public class PayTask {
    public PayTask(Activity activity) {
    }

    /** Always {resultStatus=6001, memo=用户中途取消, result=""}. */
    public Map<String, String> payV2(String orderInfo, boolean showLoading) {
        Map<String, String> result = new HashMap<>();
        result.put("resultStatus", "6001");
        result.put("memo", "用户中途取消");
        result.put("result", "");
        return result;
    }
}
