/*
 * Loads a payment page in a WebView by POSTing the intent's post_data to a fixed HTTPS endpoint,
 * then reacts to navigation. Links with a scheme other than http or https are handed to an
 * external app. When a page finishes loading and its scheme, host, port and path match the
 * callback endpoint, its pay_result query parameter decides success or failure. The outcome goes
 * to event reporters and to the listener taken from PayCoreActivity's static callback, which is
 * cast to CheckResultDispatcher. Every finish() sets RESULT_OK, so the caller receives that result
 * however the page closes.
 */
package com.cj.xinhai.show.pay.activity;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.net.http.SslError;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.cj.lib.app.net.NetworkClient;
import com.cj.xinhai.show.pay.R;
import com.cj.xinhai.show.pay.callback.PayStatusListener;
import com.cj.xinhai.show.pay.check.CheckResultDispatcher;
import com.cj.xinhai.show.pay.common.PayConfig;
import com.cj.xinhai.show.pay.common.PayEventReporter;
import com.cj.xinhai.show.pay.common.PayLogger;
import com.cj.xinhai.show.pay.common.VirtualCurrencyReporter;
import com.cj.xinhai.show.pay.params.PayParams;
import com.cj.xinhai.show.pay.type.PayStatusType;

import java.io.UnsupportedEncodingException;

/**
 * 微信H5支付加载界面
 */
public class WeChatH5LoadActivity extends Activity implements View.OnClickListener {

    /**
     * 微信H5请求网址
     */
    public static final String WECHAT_H5_URL = NetworkClient.httpsUrl(PayConfig.payHost,
            "/app/pay/weixinmiao/user_pay.php");

    /**
     * postData
     */
    public static final String POST_DATA = "post_data";

    /**
     * 支付响应结果标志位
     */
    public static final String FLAG_SUCCESS = "pay_result=20";
    /**
     * Swapping user_pay for callback gives the same host with the path
     * /app/pay/weixinmiao/callback.php, which isCallbackUrl compares against.
     */
    public static final String FLAG_CALLBACK = WECHAT_H5_URL.replace("user_pay", "callback");

    /**
     * 根容器
     */
    private FrameLayout mContainer;
    /**
     * WebView
     */
    private WebView webview;
    private View mHeader;

    /**
     * 进度条
     */
    private ProgressBar webProgress;

    /**
     * 商户订单号
     */
    private String mOid;
    private PayParams mPayParams;

    private boolean loadedWeChat;

    @SuppressLint("SetJavaScriptEnabled")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // 隐藏标题栏
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.activity_wechath5load);

        findViewById(R.id.btn_back).setOnClickListener(this);

        mHeader = findViewById(R.id.wechat_h5_header);
        mContainer = (FrameLayout) findViewById(R.id.webview_container);
        webProgress = (ProgressBar) findViewById(R.id.web_progress);

        // The WebView is built in code with the application context and inserted at index 0 of the
        // container; onDestroy removes it and destroys it.
        webview = new WebView(getApplicationContext());
        mContainer.addView(webview, 0);
        //获取webview设置
        WebSettings webSettings = webview.getSettings();
        //支持JavaScript
        webSettings.setJavaScriptEnabled(true);

        webview.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                PayLogger.debug("shouldOverrideUrlLoading() ;url=" + url);
                // Returning false lets the WebView load http and https pages itself.
                if (url.startsWith("http:") || url.startsWith("https:")) {
                    return false;
                }
                // Any other scheme is offered to the system; a resolving app is started with
                // request code 17 after the charge is reported, otherwise a toast is shown and the
                // screen closes.
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                if (intent.resolveActivity(getPackageManager()) != null) {
                    VirtualCurrencyReporter.reportCharge("weChat", mPayParams.getConsumeType(),
                            mPayParams.getTotoalFee(), "微信支付");
                    startActivityForResult(intent, 17);
                } else {
                    Toast.makeText(WeChatH5LoadActivity.this, "您还没有安装微信哦~", Toast.LENGTH_SHORT).show();
                    finish();
                }
                // Set whether or not an app was found.
                loadedWeChat = true;
                return true;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
                PayLogger.debug("onPageStarted():url = " + url + ";");
                webProgress.setVisibility(View.VISIBLE);
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                super.onPageFinished(view, url);
                PayLogger.debug("onPageFinished():url = " + url + ";");
                webProgress.setVisibility(View.GONE);
                // Runs for every finished page; only the callback URL triggers result handling.
                handleWeChatH5PayResult(url);
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description,
                                        String failingUrl) {
                super.onReceivedError(view, errorCode, description, failingUrl);
                PayLogger.error("onReceivedError()");
                PayLogger.error("onReceivedError():failingUrl = " + failingUrl + " 、description = " + description
                        + "; 、errorCode = " + errorCode + ";");
                // Errors are only logged; the page stays open and nothing is reported as failed.
                // Failing URLs starting with tel are not logged as network trouble.
                if ("找不到该网址".equals(description)) {
                    PayLogger.debug("亲，找不到该网址");
                } else if (!failingUrl.substring(0, 3).equals("tel")) {
                    PayLogger.debug("亲，您的网络不给力！");
                }
            }

            /**
             * 证书校验失败时不继续加载页面
             */
            @Override
            public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
                Log.e("***", "onReceivedSslError(): " + error);
                handler.cancel();
            }

        });

        Intent intent = getIntent();
        if (intent != null) {
            // If the post_data extra is absent, getBytes throws IllegalArgumentException here.
            mPayParams = (PayParams) intent.getSerializableExtra("payparams");
            String postData = intent.getStringExtra(POST_DATA);
            PayLogger.debug("h5微信支付发起页面请求url - " + WECHAT_H5_URL);
            PayLogger.debug("h5微信支付发起页面请求 postData - " + postData);
            webview.postUrl(WECHAT_H5_URL, getBytes(postData, "base64"));
        }


    }

    /**
     * Rejects null data and a null or empty charset with IllegalArgumentException; a charset name
     * the runtime does not support falls back to the platform default charset.
     */
    public static byte[] getBytes(String data, String charset) {
        if (data == null) {
            throw new IllegalArgumentException("data may not be null");
        }
        if (charset == null || charset.length() == 0) {
            throw new IllegalArgumentException("charset may not be null or empty");
        }
        try {
            return data.getBytes(charset);
        } catch (UnsupportedEncodingException uee) {
            // unsupported charset: use the platform default
            return data.getBytes();
        }
    }

    private void handleWeChatH5PayResult(String url) {
        // 回调页面加载完成时处理支付结果
        if (!TextUtils.isEmpty(url) && isCallbackUrl(url)) {
            // The header, with its back button, appears only once the callback page is reached.
            mHeader.setVisibility(View.VISIBLE);

            // With no callback set, listener stays null and only the reporting below runs.
            CheckResultDispatcher dispatcher = (CheckResultDispatcher) PayCoreActivity.getOnPayCallback();
            // 有分发器才取监听
            PayStatusListener listener = null;

            if (dispatcher != null) {
                listener = dispatcher.getCallback();
            }

            if (isSuccessUrl(url)) {
                // finish only schedules the close, so the reporting and listener call below still
                // run.
                finish();

                //统计收入
                VirtualCurrencyReporter.reportChargeSuccess();

                PayEventReporter.logProcessEvent(this, "u_pay_wechat",
                        mPayParams, "微信支付成功");
                if (listener != null) {
                    // Both branches send PSE_SUCCESSED; the boolean carries whether the payment
                    // succeeded.
                    listener.onPayStatusChanged(PayStatusType.PayStatusEnum.PSE_SUCCESSED,
                            true, mPayParams.getConsumeType(), null);
                }
            } else {
                // On failure the activity stays open, showing the callback page and header.
                PayLogger.error("onPageFinished(): CALLBACK FAILED, url" + url);
                Toast.makeText(WeChatH5LoadActivity.this, "微信支付失败, 请检查网络!", Toast.LENGTH_SHORT).show();

                PayEventReporter.logProcessEvent(this, "u_pay_wechat", mPayParams, "微信支付失败");
                if (listener != null) {
                    listener.onPayStatusChanged(PayStatusType.PayStatusEnum.PSE_SUCCESSED,
                            false, mPayParams.getConsumeType(), null);
                }
            }
        }
    }

    private static boolean isCallbackUrl(String url) {
        Uri uri = Uri.parse(url);
        Uri callback = Uri.parse(FLAG_CALLBACK);
        return callback.getScheme() != null && callback.getScheme().equalsIgnoreCase(uri.getScheme())
                && callback.getHost() != null && callback.getHost().equalsIgnoreCase(uri.getHost())
                && callback.getPort() == uri.getPort()
                && TextUtils.equals(callback.getPath(), uri.getPath());
    }

    private static boolean isSuccessUrl(String url) {
        Uri uri = Uri.parse(url);
        if (!uri.isHierarchical()) {
            return false;
        }
        // FLAG_SUCCESS splits into name pay_result and value 20. Example: ?pay_result=20 returns
        // true, while ?pay_result=200 or a missing parameter returns false.
        int eq = FLAG_SUCCESS.indexOf('=');
        String name = FLAG_SUCCESS.substring(0, eq);
        String value = FLAG_SUCCESS.substring(eq + 1);
        return value.equals(uri.getQueryParameter(name));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (webview != null) {
            // The WebView is detached from the container before destroy is called.
            webview.removeAllViews();
            mContainer.removeAllViews();
            webview.destroy();
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_back) {
            finish();
        }
    }

    @Override
    public void finish() {
        // Back, a missing app and both result paths all end here, so the caller always gets
        // RESULT_OK.
        setResult(RESULT_OK);
        super.finish();
    }

    @Override
    public void onWindowFocusChanged(boolean hasFocus) {
    }

    @Override
    protected void onPause() {
        super.onPause();
    }
}
