/*
 * Reports payment events to the Umeng analytics SDK through MobclickAgent, first turning pay and
 * consume type codes into readable names.
 */
package com.cj.xinhai.show.pay.common;

import android.content.Context;

import com.cj.xinhai.show.pay.params.PayParams;
import com.umeng.analytics.MobclickAgent;

import java.util.HashMap;
import java.util.Map;

public class PayEventReporter {
    /**
     * Builds the map on every call; any pay type other than 3 or 4 returns null.
     */
    public static String getPayTypeName(int payType) {
        Map<Integer, String> map = new HashMap<Integer, String>();
        map.put(3, "微信支付");
        map.put(4, "支付宝");
        return map.get(payType);
    }

    public static String getConsumeTypeName(int consumeType) {
        Map<Integer, String> map = new HashMap<Integer, String>();
        map.put(0, "无");
        map.put(1, "钻石3天vip");
        map.put(2, "钻石月vip");
        map.put(3, "钻石终身vip");
        return map.get(consumeType);
    }


    /**
     * 功能：与onEventTimes相比是：onEvent用来统计事件的发生次数。例如：发一条微博评论事件发生都一次。
     */
    public static void logEvent(Context mContext, String eventId, String key) {
        // Silently drops the event when any argument is null.
        if (eventId == null || mContext == null || key == null)
            return;
        PayLogger.log("PayLog***", "onEventTimes eventId: " + eventId + ", key: " + key);
        MobclickAgent.onEvent(mContext, eventId, key);
    }

    /**
     * 功能：Map里添加event信息
     */
    public static void logProcessEvent(Context mContext, String eventId, PayParams params, String state) {
        // Only params and context are checked; a null eventId is passed on.
        if (params == null || mContext == null)
            return;
        // Values can be null for unknown pay or consume types. money comes from getTotoalFee, not
        // from getPayMoney, which the dispatcher reports.
        Map<String, String> map = new HashMap<String, String>();
        map.put("payType", getPayTypeName(params.getPayType()));
        map.put("money", params.getTotoalFee() + "");
        map.put("consumeType", getConsumeTypeName(params.getConsumeType()));
        map.put("channel", PayConfig.getChannel());
        map.put("payState", state);
        PayLogger.log("PayLog***", "onEventProcess eventId: " + eventId + ", map: " + map);
        MobclickAgent.onEvent(mContext, eventId, map);
    }
}
