package com.cj.xinhai.show.pay.callback;

import com.cj.xinhai.show.pay.type.CheckType;
import com.cj.xinhai.show.pay.type.PayStatusType;

/**
 * Final result of a payment attempt. A cancel reports PSE_NULL, CTE_NULL, pay type 0 and null
 * data.
 */
public interface PayCallback {

    /**
     * @param status   支付状态
     * @param checkTypeEnum  校验类型
     * @param payType  支付类型
     * @param callbackData 附加数据
     */
    void onPayFinished(
            PayStatusType.PayStatusEnum status,
            CheckType.CheckTypeEnum checkTypeEnum,
            int payType,
            Object callbackData);

}
