package com.cj.xinhai.show.pay.callback;

import com.cj.xinhai.show.pay.type.PayStatusType;

/**
 * Receives the payment result, together with whether the server-side check succeeded and the data
 * it returned.
 */
public interface PayStatusListener {

    /**
     * 回调返回支付结果
     *
     * @param status  支付状态
     * @param payType 支付类型
     */
    void onPayStatus(PayStatusType.PayStatusEnum status, int payType);

    /**
     * @param status          支付状态
     * @param isCheckSuccess  支付与服务端校验是否成功
     * @param payType         支付类型
     * @param wechatQueryData 校验后返回的信息
     */
    void onPayStatusChanged(
            PayStatusType.PayStatusEnum status, boolean isCheckSuccess,
            int payType, Object wechatQueryData);
}
