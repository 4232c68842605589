/*
 * Shows the payment choice screen for the PayParams passed in the intent, and starts a channel
 * handler when the user taps one of the two payment rows and the order has a positive amount. The
 * static PayCallback is shared by every instance: cancelPay reports a null status to it, and
 * onDestroy clears it. The current handler lives in mDirectPayHandler, which receives forwarded
 * activity results, is polled in onResume when it is a WeChatUnifyPayHandler, and is destroyed in
 * finish. The static saveLastPayInfo keeps the last qualifying amount and type in
 * SharedPreferences.
 */
package com.cj.xinhai.show.pay.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.cj.xinhai.show.pay.R;
import com.cj.xinhai.show.pay.callback.PayCallback;
import com.cj.xinhai.show.pay.channel.PayHandler;
import com.cj.xinhai.show.pay.channel.WeChatH5Handler;
import com.cj.xinhai.show.pay.channel.WeChatUnifyPayHandler;
import com.cj.xinhai.show.pay.channel.AlipayHandler;
import com.cj.xinhai.show.pay.common.LoadingDialogHelper;
import com.cj.xinhai.show.pay.common.PayConfig;
import com.cj.xinhai.show.pay.common.PayEventReporter;
import com.cj.xinhai.show.pay.common.PayManager;
import com.cj.xinhai.show.pay.params.PayParams;
import com.cj.xinhai.show.pay.type.CheckType;
import com.cj.xinhai.show.pay.type.PayStatusType;

/**
 * 支付主界面
 */
public class PayCoreActivity extends BasePayActivity implements View.OnClickListener {
    /**
     * 支付信息
     */
    public static final String PAY_PARAMS = "payparams";
    /**
     * 最后一次支付行为存储文件名
     */
    public static final String PAY_LAST_FILE_NAME = "last_pay_activity.txt";
    public final static String IS_QUICK_JUMP_FROM_MORE_PAY_ACTIVIY = "is_quick_jump_from_more_pay_activiy";
    /**
     * payParams 支付信息
     */
    private PayParams params;
    /**
     * True when either payMoney or total fee is above zero; payHandler ignores clicks while it is
     * false, including when params is null.
     */
    private boolean isHaveMoney;

    /**
     * 支付回调类
     */
    private static PayCallback mOnPayCallback;

    /**
     * Replaced on each accepted click, so only the handler for the latest chosen channel gets
     * results, order checks and cleanup.
     */
    private PayHandler mDirectPayHandler;

    public static PayCallback getOnPayCallback() {
        return mOnPayCallback;
    }

    /**
     * Static, so a callback set before launch is seen by whichever instance is running; it is
     * cleared again in onDestroy.
     */
    public static void setOnPayCallback(PayCallback onPayCallback) {
        PayCoreActivity.mOnPayCallback = onPayCallback;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ac_paycore_xunai);

        pageName = "支付主界面";
        LoadingDialogHelper.dismissProgressDialog();
        Bundle bundle = this.getIntent().getExtras();
        // Without extras the screen closes before initView and before registering with PayManager.
        if (bundle == null) {
            finish();
            return;
        }
        params = (PayParams) bundle.getSerializable(PAY_PARAMS);
        if (params != null) {
            isHaveMoney = params.getPayMoney() > 0 || params.getTotoalFee() > 0;
        }

        initView();

        // Registration lets PayManager.finishAll and finishActivity close this screen together
        // with the others it tracks.
        PayManager.getInstance().addActivity(this);

        PayEventReporter.logEvent(getApplicationContext(), "u_pay_mainui", "支付主页面");
    }


    @Override
    protected void onResume() {
        super.onResume();
        //尝试校验微信2支付的结果
        wechat2TryToCheckOrder();
    }

    /**
     * 尝试校验微信2支付的结果
     */
    private void wechat2TryToCheckOrder() {
        // onResume runs when the user comes back from the external payment app, so only the unify
        // handler is asked to check its order then.
        if (mDirectPayHandler != null && mDirectPayHandler instanceof WeChatUnifyPayHandler) {
            ((WeChatUnifyPayHandler) mDirectPayHandler).checkOrder();
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
        if (savedInstanceState != null) {
            params = (PayParams) savedInstanceState.getSerializable(PAY_PARAMS);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        // Keeps params across recreation; onRestoreInstanceState reads it back under the same key.
        outState.putSerializable(PAY_PARAMS, params);
        super.onSaveInstanceState(outState);
    }

    @Override
    public void onBackPressed() {
        Log.v("ffff", "onback pay");
        // super is not called; back goes through cancelPay, which reports cancellation and closes
        // every registered activity.
        cancelPay();
    }

    @Override
    protected void onDestroy() {
        // Clearing the static callback means a later instance needs setOnPayCallback again before
        // results can be delivered.
        if (mOnPayCallback != null) {
            mOnPayCallback = null;
        }
        super.onDestroy();
    }

    @Override
    public void finish() {
        // Handler cleanup is tied to finish, so it also runs on the early finish in onCreate,
        // where the handler is still null.
        if (mDirectPayHandler != null) {
            mDirectPayHandler.onDestroy();
        }
        super.finish();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // The handler sees every result first; after that, request code 16 with RESULT_OK also
        // closes this screen through PayManager.
        if (mDirectPayHandler != null) {
            mDirectPayHandler.onActivityResult(requestCode, resultCode, data);
        }
        if (requestCode == 16 && resultCode == Activity.RESULT_OK) {
            PayManager.getInstance().finishActivity(this);
        }
    }


    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.header_img_btn_back) {
            cancelPay();
        } else if (v.getId() == R.id.ll_pay_ali) {
            PayEventReporter.logEvent(getApplicationContext(),
                    "u_pay_alipay", "支付宝支付");
            // 4 is the code aliPay writes into params, and 3 below is the one wechatH5Pay writes.
            payHandler(isHaveMoney, 4);
        } else if (v.getId() == R.id.ll_pay_weixin) {
            PayEventReporter.logEvent(getApplicationContext(),
                    "u_pay_wechat", "微信支付");
            payHandler(isHaveMoney, 3);
        }
    }


    private void initView() {
        findViewById(R.id.header_img_btn_back).setOnClickListener(this);
        findViewById(R.id.ll_pay_ali).setOnClickListener(this);
        findViewById(R.id.ll_pay_weixin).setOnClickListener(this);

        // 支付提示
        TextView pay_detail = (TextView) findViewById(R.id.pay_detail);
        // The order detail is rendered as HTML; without params there is none to show.
        if (params != null) {
            pay_detail.setText(Html.fromHtml(params.getOrder_detail()));
        }
    }

    /**
     * 取消支付
     */
    public void cancelPay() {
        if (mOnPayCallback != null) {
            // Cancellation is reported as PSE_NULL with CTE_NULL, pay type 0 and no data.
            mOnPayCallback.onPayFinished(PayStatusType.PayStatusEnum.PSE_NULL, CheckType.CheckTypeEnum.CTE_NULL, 0, null);
        }
        PayManager.getInstance().finishAll();

    }

    private void aliPay() {
        // The type is set on params before the handler receives them in pay().
        params.setPayType(4);

        mDirectPayHandler = new AlipayHandler(this);
        mDirectPayHandler.pay(params);
    }

    private void wechatH5Pay() {
        params.setPayType(3);

        // A channel equal to PayConfig.payChannelType selects the H5 handler; payMode and any
        // other value select the unify handler.
        int channel = params.getWeChatH5PayType();
        if (channel == PayConfig.payChannelType) {
            mDirectPayHandler = new WeChatH5Handler(this);
        } else if (channel == PayConfig.payMode) {
            mDirectPayHandler = new WeChatUnifyPayHandler(this);
        } else {
            mDirectPayHandler = new WeChatUnifyPayHandler(this);
        }
        mDirectPayHandler.pay(params);
    }

    /**
     * Without a positive amount, or for a type other than 3 or 4, the click does nothing.
     */
    private void payHandler(boolean isHaveMoney, int payType) {
        switch (payType) {
            case 3:
                if (isHaveMoney) {
                    wechatH5Pay();
                }
                break;

            case 4:
                if (isHaveMoney) {
                    aliPay();
                }
                break;

            default:
                break;
        }
    }


    /**
     * 保存最后一次支付行为的信息
     */
    public static void saveLastPayInfo(Context context, int payType, int payMoney) {
        Log.i("pay_info", "saveLastPayInfo()     money: " + payMoney + "  payType: " + payType);
        SharedPreferences sp = context.getSharedPreferences(PAY_LAST_FILE_NAME, Context.MODE_PRIVATE);
        SharedPreferences.Editor mEdt = sp.edit();

        // Amounts under 50 do not overwrite the stored pair; the stored values (defaults 0 and 4)
        // are written back instead. Example: stored 100/3, call with 30/4 keeps 100/3; call with
        // 60/4 stores 60/4.
        if (payMoney < 50) {
            payMoney = sp.getInt("payMoney", 0);
            payType = sp.getInt("payType", 4);
        }
        mEdt.putInt("payMoney", payMoney);
        mEdt.putInt("payType", payType);

        // isCanJump is set to true on every call, whatever the amount.
        mEdt.putBoolean("isCanJump", true);

        mEdt.commit();
    }
}
