package com.cj.xinhai.show.pay.type;

/**
 * 支付结果的校验方式
 */
public class CheckType {

    public enum CheckTypeEnum {
        /**
         * 不校验（取消或失败）
         */
        CTE_NULL,
        /**
         * 在线轮询订单校验
         */
        CTE_HTTP,
        /**
         * 离线校验
         */
        CTE_HTTPS
    }
}
