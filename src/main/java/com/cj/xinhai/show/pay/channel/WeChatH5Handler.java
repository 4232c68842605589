/*
 * Starts a WeChat H5 payment by building an ampersand-joined query string of order, device and
 * channel fields. It opens WeChatH5LoadActivity with that string and the PayParams, using request
 * code 16. The outcome comes back to the calling activity's onActivityResult.
 */
package com.cj.xinhai.show.pay.channel;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import com.cj.xinhai.show.pay.activity.PayCoreActivity;
import com.cj.xinhai.show.pay.activity.WeChatH5LoadActivity;
import com.cj.xinhai.show.pay.common.PayConfig;
import com.cj.xinhai.show.pay.params.PayParams;

public class WeChatH5Handler extends PayHandler {

    private PayParams payParams;
    /**
     * Multiplier applied to the fee before it is sent, so a fee of 6 is posted as total_fee=600.
     */
    private int feeRatio = 100;

    public WeChatH5Handler(Activity activity) {
        super(activity);
    }

    @Override
    public void pay(PayParams payParams) {
        this.payParams = payParams;
        // The (int) cast truncates the scaled fee toward zero. Only the order title is
        // URI-encoded; the other values are inserted as they are.
        String post_data = "uid=" + this.payParams.getUid() + "&session_id=" + this.payParams.getSession_id()
                + "&total_fee=" + (int) (this.payParams.getTotoalFee() * feeRatio) + "&consume_type=" + this.payParams
                .getConsumeType() + "&description=" + Uri.encode(this.payParams.getOrder_titile()) + "&" +
                "imei=" + PayConfig.getImei() + "&" +
                "imsi=" + PayConfig.getImsi() + "&" +
                "from=1&name_type=" + PayConfig.nameType + "&" +
                "channel=" + PayConfig.getChannel() + "&" +
                "order_from_type=" + this.payParams.getOrderFromType() + "&" +
                "order_msg_group_id=" + this.payParams.getOrderMsgGroupId() + "&" +
                "order_robot_id=" + this.payParams.getOrderRobotId() + "&" +
                "network_state=" + getNetworkType() + "&" +
                "version_code=" + PayConfig.versionCode;
        Bundle bundle = new Bundle();
        bundle.putString(WeChatH5LoadActivity.POST_DATA, post_data);
        bundle.putSerializable(PayCoreActivity.PAY_PARAMS, this.payParams);
        Intent intent = new Intent(activity, WeChatH5LoadActivity.class);
        intent.putExtras(bundle);
        // Request code 16 identifies this result in the calling activity's onActivityResult.
        activity.startActivityForResult(intent, 16);
    }

}
