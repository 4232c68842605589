/*
 * Reports charge requests and charge successes to the TalkingData SDK through TDGAVirtualCurrency,
 * linking the two by a shared static order id.
 */
package com.cj.xinhai.show.pay.common;

import com.tendcloud.tenddata.TDGAVirtualCurrency;

import java.util.Random;

/**
 * 功能：所付真正到账后的虚拟币产出报告功能
 */
public class VirtualCurrencyReporter {

    /**
     * Holds the id of the most recent reportCharge, which reportChargeSuccess uses. A second
     * request before the success report makes the success count against the newer order.
     */
    private static String currentOrderId = "";

    private static String generateOrderId(String payTypeId) {
        long currentTime = System.currentTimeMillis();
        // The id is the pay type id, then the millis, then 8 seeded digits: "wx" at time 123 gives
        // "wx123" followed by 8 digits.
        String orderId = payTypeId + String.valueOf(currentTime);
        Random random = new Random(currentTime);
        for (int i = 0; i < 8; i++) {
            int value = random.nextInt(10);
            orderId += String.valueOf(value);
        }
        return orderId;
    }

    /*
     * 功能：订单生成后，报送充值请求的统计事件给talk data
     * 参数：
     *      payTypeId:渠道标识
     *      consumeType：充值内容，值如下
     *	    1——钻石3天
     *      2——钻石月
     *      3——钻石终身
     *      moneyRequested:充值请求的钱数，单位是元
     */
    public static void reportCharge(String payTypeId, int consumeType, double moneyRequested, String consumeTypeDesc) {
        currentOrderId = generateOrderId(payTypeId);
        String itemName = "";
        // Consume types other than 1 to 3 keep the empty item name.
        switch (consumeType) {
            case 1:
                itemName = "钻石3天VIP";
                break;
            case 2:
                itemName = "钻石月VIP";
                break;
            case 3:
                itemName = "钻石终身VIP";
                break;
        }
        // Currency is fixed as CNY and the virtual amount as 1.0, whatever the product.
        TDGAVirtualCurrency.onChargeRequest(currentOrderId, itemName, moneyRequested, "CNY", 1.0, consumeTypeDesc);
    }

    /**
     * 功能：报送充值成功的统计事件给talk data
     * 注意：报送时订单id要和调用chargeRequest的订单id保持一致
     */
    public static void reportChargeSuccess() {
        TDGAVirtualCurrency.onChargeSuccess(currentOrderId);
    }
}
