/*
 * Routes the result of a payment attempt to the listener and, when the payment succeeded, starts
 * the matching server-side confirmation. On success it first reports the pay amount. Then, by
 * check type, it starts the polling online check, starts the single-request offline check, or
 * reports failure. Any other status goes straight to the listener with amount 0.
 */
package com.cj.xinhai.show.pay.check;

import android.content.Context;

import com.cj.xinhai.show.pay.callback.PayCallback;
import com.cj.xinhai.show.pay.callback.PayStatusListener;
import com.cj.xinhai.show.pay.params.PayParams;
import com.cj.xinhai.show.pay.type.CheckType.CheckTypeEnum;
import com.cj.xinhai.show.pay.type.PayStatusType.PayStatusEnum;

/**
 * 说明 : 校验后的结果分派器（一般）
 */
public class CheckResultDispatcher implements PayCallback {
    private Context context;
    private PayParams payParams;
    /**
     * When null, onPayFinished does nothing at all, not even start a confirmation check.
     */
    private PayStatusListener callback;

    public CheckResultDispatcher(Context context, PayParams payParams, PayStatusListener callback) {
        this.context = context;
        this.payParams = payParams;
        this.callback = callback;
    }

    public static CheckResultDispatcher create(Context context, PayParams payParams, PayStatusListener callback) {
        return new CheckResultDispatcher(context, payParams, callback);
    }

    public PayStatusListener getCallback() {
        return callback;
    }

    @Override
    public void onPayFinished(PayStatusEnum payStatus, CheckTypeEnum checkSendType, int moneyRequested, Object result) {
        switch (payStatus) {
            case PSE_SUCCESSED: {
                if (callback != null) {
                    callback.onPayStatus(payStatus, payParams.getPayMoney());
                    // A null check type throws NullPointerException at this switch, as Java does
                    // for any enum switch.
                    switch (checkSendType) {
                        case CTE_HTTP:
                            //和服务器协商授信
                            AppOnLineCheckOrder.OrderInfo info = new AppOnLineCheckOrder.OrderInfo();
                            info.setConsumeType(payParams.getConsumeType());
                            // For the HTTP check, result must be the order id as a String; any
                            // other type throws ClassCastException.
                            info.setOrderId((String) result);
                            info.setSessionId(payParams.getSession_id());
                            info.setUid(payParams.getUid() + "");
                            AppOnLineCheckOrder schedule = new AppOnLineCheckOrder(info, callback);
                            schedule.startCheck();
                            break;
                        case CTE_HTTPS:
                            OffLineCheckOrder order = new OffLineCheckOrder(context, payParams, callback);
                            order.submitOffLineCheck();
                            break;
                        case CTE_NULL:
                            // Without a check type the success cannot be confirmed, so the
                            // listener gets PSE_FAILED with consume type 0 and no data.
                            callback.onPayStatusChanged(PayStatusEnum.PSE_FAILED, false, 0, null);
                            break;
                        default:
                            break;
                    }
                }
            }
            break;
            default:
                if (callback != null) {
                    callback.onPayStatus(payStatus, 0);
                    callback.onPayStatusChanged(payStatus, false, 0, null);
                }
                break;
        }


    }
}
