/*
 * Shared base for payment channels. It holds the launching Activity, a payData string that
 * subclasses fill from server responses, and at most one progress dialog. Subclasses implement
 * pay() and may use or override buildParams, which builds the common order request fields.
 * onDestroy and onActivityResult are empty hooks for subclasses.
 */
package com.cj.xinhai.show.pay.channel;

import android.app.Activity;
import android.content.Intent;

import com.cj.lib.app.net.NetworkClient.RequestParams;
import com.cj.lib.app.util.AppUtil;
import com.cj.xinhai.show.pay.common.PayConfig;
import com.cj.xinhai.show.pay.params.PayParams;
import com.cj.xinhai.show.pay.view.ProgressDialogView;

public abstract class PayHandler {
    protected Activity activity;
    protected String payData;

    protected ProgressDialogView progressDialog;//等待数据

    public PayHandler(Activity activity) {
        this.activity = activity;
    }

    /**
     * Any previous dialog is dismissed first, so only one is ever shown. It is not cancelable, so
     * the user cannot close it while a request is running.
     */
    public void showProgress(String text) {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
        progressDialog = new ProgressDialogView(activity);
        progressDialog.setMessage(text);
        progressDialog.setCancelable(false);
        progressDialog.show();
    }

    public void dismissProgress() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    public void onDestroy() {

    }

    /**
     * Maps AppUtil's network type to the number sent as network_state: WiFi 1, 2G 2, 3G 3, 4G 4,
     * anything else -1.
     */
    public int getNetworkType() {
        int networkType = -1;
        switch (AppUtil.getNetworkType(activity)) {
            case NETWORK_WIFI:
                networkType = 1;
                break;
            case NETWORK_2G:
                networkType = 2;
                break;
            case NETWORK_3G:
                networkType = 3;
                break;
            case NETWORK_4G:
                networkType = 4;
                break;
        }
        return networkType;
    }

    public abstract void pay(final PayParams payParams);

    /**
     * 封装参数
     */
    public RequestParams buildParams(PayParams payParams) {
        // Numbers are turned into strings by appending "". subject, body and description all carry
        // the order title. total_fee is sent as getTotoalFee returns it, and WeChatUnifyPayHandler
        // overrides it with a scaled value.
        RequestParams urlParams = new RequestParams();
        urlParams.putString("uid", payParams.getUid() + "");
        urlParams.putString("session_id", payParams.getSession_id());
        urlParams.putString("type", payParams.getPayType() + "");
        urlParams.putString("total_fee", payParams.getTotoalFee() + "");
        urlParams.putString("consume_type", payParams.getConsumeType() + "");
        urlParams.putString("goods", payParams.getGoods() + "");
        urlParams.putString("subject", payParams.getOrder_titile());
        urlParams.putString("body", payParams.getOrder_titile());
        urlParams.putString("description", payParams.getOrder_titile());

        urlParams.putString("channel", PayConfig.getChannel());

        urlParams.putString("order_from_type", payParams.getOrderFromType() + "");
        urlParams.putString("order_msg_group_id", payParams.getOrderMsgGroupId() + "");
        urlParams.putString("order_robot_id", payParams.getOrderRobotId() + "");
        urlParams.putString("network_state", getNetworkType() + "");
        return urlParams;
    }

    public void onActivityResult(int requestCode, int resultCode, Intent data) {

    }

}
