/*
 * Confirms a payment with one signed POST instead of polling. submitOffLineCheck sends the user,
 * session, product, amount and pay type. It adds a code hashed from the configured extra info, the
 * SIM identifiers and the current time. It then parses the reply and reports to the listener with
 * PSE_SUCCESSED as status, the boolean marking whether the server accepted.
 */
package com.cj.xinhai.show.pay.check;

import android.content.Context;

import com.cj.lib.app.net.NetworkClient;
import com.cj.lib.app.util.DeviceUtils;
import com.cj.xinhai.show.pay.callback.PayStatusListener;
import com.cj.xinhai.show.pay.common.DeviceIdUtils;
import com.cj.xinhai.show.pay.common.PayConfig;
import com.cj.xinhai.show.pay.common.PayLogger;
import com.cj.xinhai.show.pay.params.PayParams;
import com.cj.xinhai.show.pay.type.PayStatusType.PayStatusEnum;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 功能：离线支付方式，调用支付方，回调成功以后。
 */
public class OffLineCheckOrder {
    private Context context;
    private PayParams payParams;
    private PayStatusListener callback;

    /**
     * 外部调用方提供订单信息，及校验结果出来后的回调
     */
    public OffLineCheckOrder(Context context, PayParams payParams, PayStatusListener callback) {
        this.context = context;
        this.payParams = payParams;
        this.callback = callback;
    }

    /**
     * Posts through NetworkClient directly rather than PayHttpHelper, so the common imei, channel
     * and session_id parameters are not added; sid carries the session instead. There is no retry:
     * a failed request ends with the generic failure callback.
     */
    public void submitOffLineCheck() {
        NetworkClient.RequestParams params = new NetworkClient.RequestParams();
        params.putString("uid", "" + payParams.getUid());
        params.putString("sid", payParams.getSession_id());
        params.putString("consume_type", "" + payParams.getConsumeType());
        params.putString("money", "" + payParams.getPayMoney());
        params.putString("pay_type", "" + payParams.getPayType());
        //生成校验码
        long time = System.currentTimeMillis();
        String imsi = PayConfig.getImsi();
        if (imsi == null || imsi.equals(""))
            imsi = "888888";
        // A null or empty ICCID is replaced by a fixed fallback, as is the IMSI above, so the hash
        // input always has both parts.
        String iccid = DeviceUtils.getIccid(context);
        if (iccid == null || iccid.equals(""))
            iccid = "999999";
        // The parts are joined without separators, and ctime carries the same time value. For
        // example, extra info "k", imsi "460", iccid "898" and time 123 give md5("k460898123").
        // Changing the order or the fallbacks changes the code.
        String code = DeviceIdUtils.md5(PayConfig.getExtraInfo() + imsi + iccid + time);
        params.putString("imsi", imsi);
        params.putString("iccid", iccid);
        params.putString("ctime", time + "");
        params.putString("code", code);
        PayLogger.log("AppOffLineCheckOrder--> params: " + params.toString());
        String server_host = PayConfig.payHost;
        String pathUrl = "/pay/httpspay/user_pay.php";
        String baseUrl = NetworkClient.httpUrl(server_host, pathUrl);
        NetworkClient.getInstance().postString(baseUrl, params, new NetworkClient.ResultCallback<String>() {
            @Override
            public void onResult(boolean z, String resultStr) {

                PayLogger.log("OffLineCheckOrder 返回完整的结果11：" + resultStr);
                if (z && resultStr != null) {
                    try {
                        JSONObject jsonObject = new JSONObject(resultStr);
                        // Unlike the online check, result is read at the top level of the reply,
                        // with no code or data wrapper. A missing key counts as 0 and goes to the
                        // failure branch.
                        int result = jsonObject.optInt("result", 0);
                        //失败返回的是失败原因
                        if (result == 1) {
                            PayLogger.log("OffLineCheckOrder 充值或购买 返回结果说同步成功22");
                            if (callback != null)
                                callback.onPayStatusChanged(PayStatusEnum.PSE_SUCCESSED, true, payParams.getConsumeType(), jsonObject);
                        } else {
                            // getString throws when msg is missing, which lands in the catch below
                            // and reports the generic failure text instead.
                            String msg = jsonObject.getString("msg");
                            PayLogger.log("OffLineCheckOrder 充值或购买我们服务器同步失败33:原因：" + msg);
                            if (callback != null)
                                callback.onPayStatusChanged(PayStatusEnum.PSE_SUCCESSED, false, payParams.getConsumeType(), msg);
                        }
                    } catch (JSONException e) {
                        PayLogger.log("OffLineCheckOrder 充值或购买  返回结果，解析出错了44，原因：" + e.toString());
                        e.printStackTrace();
                        if (callback != null)
                            callback.onPayStatusChanged(PayStatusEnum.PSE_SUCCESSED, false, payParams.getConsumeType(), "同步失败");
                    }
                } else {
                    if (callback != null)
                        callback.onPayStatusChanged(PayStatusEnum.PSE_SUCCESSED, false, payParams.getConsumeType(), "同步失败");
                }

            }
        });
    }
}
