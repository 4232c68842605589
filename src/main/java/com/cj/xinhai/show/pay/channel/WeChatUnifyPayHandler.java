/*
 * Runs a WeChat payment through an H5 payment library. pay() blocks repeat calls with the
 * per-instance isPaying flag, reports the charge and posts the order with the fee scaled by 100.
 * The response must pass every check (success, code 200, data, unifypay, non-empty payData and
 * prepay_id); otherwise showError shows a toast and reports PSE_FAILED. launchH5Pay checks the
 * unifypay fields and passes the prepay URL to the library. checkOrder must be called afterwards
 * to query the result by prepayId, and it alone clears isPaying, drops the callback and calls
 * finishPay.
 */
package com.cj.xinhai.show.pay.channel;

import android.app.Activity;
import android.text.TextUtils;
import android.util.Log;
import android.widget.Toast;

import com.cj.lib.app.net.NetworkClient.RequestParams;
import com.cj.lib.app.net.NetworkClient.ResultCallback;
import com.cj.xinhai.show.pay.activity.PayCoreActivity;
import com.cj.xinhai.show.pay.common.PayConfig;
import com.cj.xinhai.show.pay.common.PayEventReporter;
import com.cj.xinhai.show.pay.common.PayHttpHelper;
import com.cj.xinhai.show.pay.common.PayManager;
import com.cj.xinhai.show.pay.common.VirtualCurrencyReporter;
import com.cj.xinhai.show.pay.params.PayParams;
import com.cj.xinhai.show.pay.params.Unifypay;
import com.cj.xinhai.show.pay.type.CheckType;
import com.cj.xinhai.show.pay.type.PayStatusType;
import com.zwxpay.android.h5_library.b.a;
import com.zwxpay.android.h5_library.b.c;

import org.json.JSONObject;

//微信支付
public class WeChatUnifyPayHandler extends PayHandler {

    /**
     * Holds the same Activity as the base field. It is used for every toast and event log here.
     */
    private Activity activity3;

    private PayParams payParams;

    /**
     * Per instance, not static. It is set in pay() and cleared only in checkOrder's status
     * callback, so an error path leaves later pay() calls on this instance returning at once.
     */
    private boolean isPaying = false;
    private int feeRatio = 100;

    /**
     * Set from the server response and again in launchH5Pay. checkOrder reads it to query the
     * order.
     */
    private String prepayId;

    public WeChatUnifyPayHandler(Activity activity) {
        super(activity);
        activity3 = activity;
    }

    @Override
    public void pay(PayParams payParams) {
        if (isPaying) {
            return;
        }
        isPaying = true;
        this.payParams = payParams;
        VirtualCurrencyReporter.reportCharge("wechat2", payParams.getConsumeType(), payParams.getPayMoney(), "");
        requestPrepayId(payParams);
    }


    @Override
    public RequestParams buildParams(PayParams payParams) {
        RequestParams urlParams = super.buildParams(payParams);
        // Replaces the base class's total_fee with the fee times feeRatio, so a fee of 6 is sent
        // as the value 600.
        urlParams.putString("total_fee", payParams.getTotoalFee() * feeRatio + "");
        return urlParams;
    }

    private void requestPrepayId(PayParams payParams) {
        RequestParams urlParams = buildParams(payParams);
        showProgress("");
        PayHttpHelper.sendPayRequest("", urlParams,
                new ResultCallback<JSONObject>() {
                    @Override
                    public void onResult(boolean success, JSONObject result) {
                        // The dialog is dismissed before any checks. A null result ends here with
                        // no toast and no callback.
                        dismissProgress();
                        if (result != null) {
                            Log.v("WechatPayH5Handler2", "" + success);
                            Log.v("WechatPayH5Handler2", "" + result.toString());

                            // The server's "desc" is the message for every failure branch below.
                            String errorMsg = result.optString("desc");
                            if (TextUtils.isEmpty(errorMsg)) {
                                errorMsg = "";
                            }
                            if (!success) {
                                showError(errorMsg);
                            } else if (result.optInt("code") != 200) {
                                showError(errorMsg);
                            } else {
                                JSONObject dataObject = result.optJSONObject("data");
                                if (dataObject == null) {
                                    showError(errorMsg);
                                } else {
                                    payData = dataObject.optString("");
                                    JSONObject unifypayObject = dataObject.optJSONObject("unifypay");
                                    if (unifypayObject == null) {
                                        showError(errorMsg);
                                    } else {
                                        prepayId = unifypayObject.optString("prepay_id");
                                        // Both payData and prepay_id must be non-empty before the
                                        // H5 payment is launched and the event is logged.
                                        if (!TextUtils.isEmpty(payData) && !TextUtils.isEmpty(prepayId)) {
                                            PayEventReporter.logProcessEvent(activity3, "u_pay_wechat", WeChatUnifyPayHandler
                                                    .this.payParams, "");
                                            launchH5Pay(unifypayObject);
                                        } else {
                                            showError(errorMsg);
                                        }
                                    }
                                }
                            }
                        }
                    }
                }
        );
    }

    /**
     * Reports failure with CTE_NULL and the current payData. It does not clear isPaying or the
     * callback.
     */
    private void showError(String errorMsg) {
        Toast.makeText(activity3, errorMsg, Toast.LENGTH_SHORT).show();
        PayEventReporter.logProcessEvent(activity3, "u_pay_wechat", payParams, "");
        if (PayCoreActivity.getOnPayCallback() != null) {
            PayCoreActivity.getOnPayCallback().onPayFinished(PayStatusType.PayStatusEnum.PSE_FAILED, CheckType.CheckTypeEnum.CTE_NULL, 3,
                    payData);
        }
    }

    /**
     * getString throws for any absent required field, which nulls unifyPay and leads to a toast.
     * return_msg, err_code and err_code_des use optString and become "" when missing.
     */
    private void launchH5Pay(JSONObject jsonObject) {
        Unifypay unifyPay = null;
        try {
            unifyPay = new Unifypay();
            unifyPay.setSign(jsonObject.getString("sign"));
            unifyPay.setPrepay_id(jsonObject.getString("prepay_id"));
            unifyPay.setResult_code(jsonObject.getString("result_code"));
            unifyPay.setMch_id(jsonObject.getString(""));
            unifyPay.setPrepay_url(jsonObject.getString("prepay_url"));
            unifyPay.setReturn_code(jsonObject.getString("return_code"));
            unifyPay.setTrade_type(jsonObject.getString("trade_type"));
            unifyPay.setReturn_msg(jsonObject.optString("return_msg"));
            unifyPay.setErr_code(jsonObject.optString("err_code"));
            unifyPay.setErr_code_des(jsonObject.optString("err_code_des"));
            unifyPay.setOut_trade_no("");
        } catch (Exception e) {
            e.printStackTrace();
            unifyPay = null;
        }
        if (unifyPay == null) {
            Toast.makeText(activity3, "", Toast.LENGTH_SHORT).show();
        } else {
            // Checks run in order: return_code, then result_code, then prepay_id. Each failure
            // only shows a toast, using return_msg or err_code_des, and does not call the pay
            // callback.
            if (!"SUCCESS".equalsIgnoreCase(unifyPay.getReturn_code())) {
                Toast.makeText(activity3, "" + unifyPay.getReturn_msg(), Toast.LENGTH_SHORT).show();
            } else {
                if (!"SUCCESS".equalsIgnoreCase(unifyPay.getResult_code())) {
                    Toast.makeText(activity3, "" + unifyPay.getErr_code_des(), Toast.LENGTH_SHORT).show();
                } else {
                    if (TextUtils.isEmpty(unifyPay.getPrepay_id())) {
                        Toast.makeText(activity3, "", Toast.LENGTH_SHORT).show();
                    } else {
                        Log.e("Prepay_url", unifyPay.getPrepay_url());
                        prepayId = unifyPay.getPrepay_id();
                        // The library receives prepay_url with "&type=android" appended.
                        String url = unifyPay.getPrepay_url() + "&type=android";
                        isPaying = true;
                        c wechatPay = new c(activity3);
                        wechatPay.a(url);
                    }
                }
            }
        }
    }

    // 查询订单的支付状态
    public void checkOrder() {
        // Queries only while a payment started by this instance is pending, using the prepayId
        // from the latest response.
        if (isPaying) {
            Log.e("tryToCheckOrder", "");
            a wechatCheckOrder = new a();
            wechatCheckOrder.a(PayConfig.getAppContext(), prepayId, new a.a_2() {
                @Override
                public void a(String orderStatus) {
                    // Only "SUCCESS" reaches the pay callback, as PSE_SUCCESSED with payData.
                    // NOTPAY, CLOSED, PAYERROR and any other status only log and show a toast.
                    if ("SUCCESS".equalsIgnoreCase(orderStatus)) {
                        Log.e("tryToCheckOrder", "微信支付2支付成功");
                        VirtualCurrencyReporter.reportChargeSuccess();

                        Toast.makeText(activity3, "", Toast.LENGTH_SHORT).show();
                        PayEventReporter.logProcessEvent(activity3, "u_pay_wechat", payParams, "微信支付成功");
                        if (PayCoreActivity.getOnPayCallback() != null) {
                            PayCoreActivity.getOnPayCallback().onPayFinished(PayStatusType.PayStatusEnum.PSE_SUCCESSED, CheckType.CheckTypeEnum.CTE_HTTP,
                                    3,
                                    payData);
                        }
                    } else if ("NOTPAY".equalsIgnoreCase(orderStatus)) {
                        Log.e("tryToCheckOrder", "");
                        Toast.makeText(activity3, "", Toast.LENGTH_SHORT).show();
                    } else if ("CLOSED".equalsIgnoreCase(orderStatus)) {
                        Log.e("tryToCheckOrder", "微信支付2已关闭");
                        Toast.makeText(activity3, "", Toast.LENGTH_SHORT).show();
                    } else if ("PAYERROR".equalsIgnoreCase(orderStatus)) {
                        Log.e("tryToCheckOrder", "");
                        Toast.makeText(activity3, "", Toast.LENGTH_SHORT).show();
                    } else {
                        Log.e("tryToCheckOrder", "");
                        Toast.makeText(activity3, "", Toast.LENGTH_SHORT).show();
                    }
                    // Runs for every status, so each check ends the payment: isPaying is cleared,
                    // the static callback is dropped and PayManager is released, letting the next
                    // pay() start.
                    isPaying = false;
                    PayCoreActivity.setOnPayCallback(null);
                    PayManager.getInstance().finishPay();
                }
            });
        }
    }
}
