/*
 * Records PayStatusListener calls as strings, so tests can compare whole call sequences with a
 * single equals.
 */
package com.cj.xinhai.show.pay.check;

import com.cj.xinhai.show.pay.callback.PayStatusListener;
import com.cj.xinhai.show.pay.type.PayStatusType.PayStatusEnum;

import java.util.ArrayList;
import java.util.List;

/** Writes down every call as text, e.g. "status PSE_FAILED 0" or "changed PSE_SUCCESSED false 1 订单不存在". */
class RecordingListener implements PayStatusListener {
    final List<String> calls = new ArrayList<>();
    Object lastData;

    @Override
    public void onPayStatus(PayStatusEnum status, int payType) {
        calls.add("status " + status + " " + payType);
    }

    @Override
    public void onPayStatusChanged(PayStatusEnum status, boolean isCheckSuccess, int payType, Object data) {
        lastData = data;
        // Data is appended only when it is a String; other data, such as a JSONObject, is kept
        // only in lastData.
        calls.add("changed " + status + " " + isCheckSuccess + " " + payType + (data instanceof String ? " " + data : ""));
    }
}
