package com.cj.xinhai.show.pay;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.cj.xinhai.show.pay.activity.PayCoreActivity;
import com.cj.xinhai.show.pay.callback.PayStatusListener;
import com.cj.xinhai.show.pay.check.CheckResultDispatcher;
import com.cj.xinhai.show.pay.common.PayConfig;
import com.cj.xinhai.show.pay.params.PayParams;

/**
 * 支付入口
 */
public class PayLauncher {

    /**
     * 设置渠道号和离线校验用的附加信息，为空时保留默认值
     */
    public static void initPayInfo(Context context, String channel, String extraInfo) {
        if (!TextUtils.isEmpty(channel)) {
            PayConfig.setChannel(channel);
        }
        if (!TextUtils.isEmpty(extraInfo)) {
            PayConfig.setExtraInfo(extraInfo);
        }
    }

    /**
     * 结果先经 CheckResultDispatcher 校验订单再交给 listener；回调须在支付界面启动前设置
     */
    public static void startPay(Context context, PayParams params, PayStatusListener listener) {
        PayCoreActivity.setOnPayCallback(CheckResultDispatcher.create(context, params, listener));
        Intent intent = new Intent(context, PayCoreActivity.class);
        intent.putExtra(PayCoreActivity.PAY_PARAMS, params);
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /**
     * 支付并校验订单（不查询微信通道，PayParams 的微信通道为默认值）
     */
    public static void startPayWithCheck(Context context, PayParams params, PayStatusListener listener) {
        startPay(context, params, listener);
    }
}
