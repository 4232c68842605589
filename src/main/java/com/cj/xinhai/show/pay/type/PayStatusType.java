package com.cj.xinhai.show.pay.type;

/**
 * 支付状态
 */
public class PayStatusType {

    public enum PayStatusEnum {
        /**
         * 无结果（取消支付界面）
         */
        PSE_NULL,
        PSE_SUCCESSED,
        PSE_FAILED,
        PSE_CANCLE
    }
}
