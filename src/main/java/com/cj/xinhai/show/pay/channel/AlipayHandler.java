/*
 * Runs an Alipay payment in three stages. First, pay() blocks a second payment while one is in
 * progress, shows a progress dialog, reports the charge and posts the order fields to the server.
 * The server callback then sends messages to the Handler: what 0 reports failure, and what 1 only
 * dismisses the dialog. When the response carries an order string, a background thread passes it
 * to the Alipay SDK and sends the raw result back as what 10. The Handler notifies
 * PayCoreActivity's static callback, calls PayManager.finishPay() and clears the static isPaying
 * flag, which lets the next pay() proceed.
 */
package com.cj.xinhai.show.pay.channel;

import android.app.Activity;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.alipay.sdk.app.PayTask;
import com.cj.lib.app.net.NetworkClient.ResultCallback;
import com.cj.xinhai.show.pay.activity.PayCoreActivity;
import com.cj.xinhai.show.pay.common.PayEventReporter;
import com.cj.xinhai.show.pay.common.PayLogger;
import com.cj.xinhai.show.pay.common.PayManager;
import com.cj.xinhai.show.pay.common.PayHttpHelper;
import com.cj.xinhai.show.pay.common.VirtualCurrencyReporter;
import com.cj.xinhai.show.pay.params.PayParams;
import com.cj.xinhai.show.pay.type.CheckType;
import com.cj.xinhai.show.pay.type.PayStatusType;

import org.json.JSONObject;

public class AlipayHandler extends PayHandler {

    private PayParams payParams;

    /**
     * Static, so it blocks payments from every AlipayHandler instance at once. It is set in pay()
     * and cleared only by Handler cases 0, 10 and 12 and the default case; case 1 leaves it set.
     */
    private static boolean isPaying = false;


    public AlipayHandler(Activity activity) {
        super(activity);
    }

    @Override
    public void pay(PayParams payParams) {
        if (isPaying) {
            return;
        }
        isPaying = true;
        this.payParams = payParams;
        // The dialog stays up until the Handler receives its first message, because handleMessage
        // dismisses it before looking at what.
        showProgress("");
        VirtualCurrencyReporter.reportCharge("alipay", payParams.getConsumeType(), payParams.getTotoalFee(), "");
        requestPayOrder(payParams);
    }

    private void requestPayOrder(final PayParams payParams) {
        // The callback only posts messages and logs events, so all callback and finish logic runs
        // in the Handler, on the Handler's thread.
        PayHttpHelper.sendPayRequest("/app/pay/alipay/user_pay.php", buildParams(payParams),
                new ResultCallback<JSONObject>() {
                    @Override
                    public void onResult(boolean success, JSONObject result) {
                        Log.v("", "" + success);
                        Log.v("", "" + result.toString());
                        if (success) {
                            JSONObject data = null;
                            try {
                                // getJSONObject throws when "data" is missing or is not an object.
                                // The failure message then uses the top-level "desc", or the
                                // default text.
                                data = result.getJSONObject("data");
                            } catch (Exception e) {
                                e.printStackTrace();
                                handler.sendMessage(handler.obtainMessage(0, result.optString("desc", "支付发生异常")));
                                PayEventReporter.logProcessEvent(activity, "u_pay_alipay", payParams, "s_支付发生异常");
                                return;
                            }

                            // Only result 1 means the order was created. Any other value,
                            // including a missing field (optInt defaults to 0), fails with the
                            // server's "msg".
                            int code = data.optInt("result", 0);
                            if (code == 1) {
                                payData = data.optString("", "");
                                if (payData != null) {
                                    // Message 1 only dismisses the progress dialog in the Handler.
                                    // The payment continues below through startAlipay.
                                    handler.sendMessage(handler.obtainMessage(1, payData));
                                    PayEventReporter.logProcessEvent(activity, "u_pay_alipay", payParams, "");
                                } else {
                                    handler.sendMessage(handler.obtainMessage(0, "支付发生异常"));
                                    PayEventReporter.logProcessEvent(activity, "u_pay_alipay", payParams, "");
                                }

                                // The nested "data" string is the order info handed unchanged to
                                // PayTask.pay. If it is absent, the payment fails with what 0.
                                String aliPayContent = data.optString("data", null);
                                if (aliPayContent != null) {
                                    startAlipay(aliPayContent);
                                } else {
                                    handler.sendMessage(handler.obtainMessage(0, "支付发生异常"));
                                    PayEventReporter.logProcessEvent(activity, "u_pay_alipay", payParams, "s_支付发生异常");
                                }

                            } else {
                                handler.sendMessage(handler.obtainMessage(0, data.optString("msg", "支付发生异常")));
                                PayEventReporter.logProcessEvent(activity, "u_pay_alipay", payParams, "s_支付发生异常");
                            }

                        } else {
                            handler.sendMessage(handler.obtainMessage(0, "支付发生异常"));
                            PayEventReporter.logProcessEvent(activity, "u_pay_alipay", payParams, "s_支付发生异常");
                        }
                    }
                }
        );
    }

    /**
     * PayTask.pay waits until the user finishes in Alipay's UI, so it runs on a new thread. Its
     * result goes back through the Handler, so UI work and callbacks happen on the Handler's
     * thread.
     */
    private void startAlipay(final String orderInfo) {
        Runnable payRunnable = new Runnable() {
            @Override
            public void run() {
                PayTask alipay = new PayTask(activity);
                String result = alipay.pay(orderInfo);
                PayLogger.log("alipay aliResult：" + result);
                Message msg = handler.obtainMessage(10, result);
                handler.sendMessage(msg);
            }
        };
        Thread payThread = new Thread(payRunnable);
        payThread.start();
    }


    /**
     * The no-argument Handler binds to the Looper of the thread that constructs AlipayHandler, so
     * that thread must have a Looper.
     */
    private Handler handler = new Handler() {
        @Override
        public void handleMessage(android.os.Message msg) {

            dismissProgress();

            switch (msg.what) {
                case 0:
                    // 支付失败
                    if (PayCoreActivity.getOnPayCallback() != null) {
                        PayCoreActivity.getOnPayCallback().onPayFinished(PayStatusType.PayStatusEnum.PSE_FAILED, CheckType.CheckTypeEnum.CTE_HTTP, 4, null);
                    }
                    PayManager.getInstance().finishPay();
                    isPaying = false;
                    break;

                case 1:
                    break;

                case 10:
                    // A null SDK result becomes "", which AlipayResultParser turns into -1 and so
                    // PSE_FAILED. The parser reads its static field, so the assignment must come
                    // just before getResultCode.
                    String aliResult = (String) msg.obj;
                    AlipayResultParser.rawResult = aliResult == null ? "" : aliResult;
                    int subcode = AlipayResultParser.getResultCode();
                    PayStatusType.PayStatusEnum payStatus = PayStatusType.PayStatusEnum.PSE_FAILED;
                    // Only 9000 counts as success. 6001 and every other code leave payStatus at
                    // PSE_FAILED, and all three branches log the same event.
                    if (subcode == 9000) {
                        payStatus = PayStatusType.PayStatusEnum.PSE_SUCCESSED;
                        VirtualCurrencyReporter.reportChargeSuccess();

                        // Records the pay money of a successful payment as the last payment info.
                        PayCoreActivity.saveLastPayInfo(activity, 4, payParams.getPayMoney());
                        PayEventReporter.logProcessEvent(activity, "u_pay_alipay", payParams, "");
                    } else if (subcode == 6001) {
                        PayEventReporter.logProcessEvent(activity, "u_pay_alipay", payParams, "");
                    } else {
                        PayEventReporter.logProcessEvent(activity, "u_pay_alipay", payParams, "");
                    }

                    if (PayCoreActivity.getOnPayCallback() != null) {
                        PayCoreActivity.getOnPayCallback().onPayFinished(payStatus, CheckType.CheckTypeEnum.CTE_HTTP, 4, payData);
                    }

                    // Only the result path drops the static callback. The failure and cancel cases
                    // leave it registered.
                    PayCoreActivity.setOnPayCallback(null);
                    PayManager.getInstance().finishPay();
                    isPaying = false;
                    break;

                // Reports PSE_CANCLE with no payData, then releases PayManager and the isPaying
                // flag like the failure case.
                case 12:
                    // 取消支付
                    if (PayCoreActivity.getOnPayCallback() != null) {
                        PayCoreActivity.getOnPayCallback().onPayFinished(PayStatusType.PayStatusEnum.PSE_CANCLE, CheckType.CheckTypeEnum.CTE_HTTP, 4, null);
                    }
                    PayManager.getInstance().finishPay();
                    isPaying = false;
                    break;

                // Any unknown message still clears isPaying, so an unexpected what value cannot
                // lock out later payments.
                default:
                    isPaying = false;
                    break;
            }
        }
    };


}
