/*
 * Sends payment requests to PayConfig.payHost after adding the shared device, channel, session and
 * version parameters.
 */
package com.cj.xinhai.show.pay.common;

import android.util.Log;

import com.cj.lib.app.net.NetworkClient;

import org.json.JSONObject;

public class PayHttpHelper {
    public static void sendPayRequest(String pathUrl, NetworkClient.RequestParams requestParams, NetworkClient.ResultCallback<JSONObject> callback) {
        // The returned object is the one passed in unless that was null, so the caller's params
        // also gain these keys.
        NetworkClient.RequestParams params = addCommonParams(requestParams);//添加IMEI等信息
        String server_host = PayConfig.payHost;
        // Logs a fixed line at error level on every request.
        Log.e("***", "Pay BuildConfig.DEBUG: false");
        NetworkClient.getInstance().postString(server_host, pathUrl, params, callback);
    }

    private static NetworkClient.RequestParams addCommonParams(NetworkClient.RequestParams params) {
        //IMEI、IMSI等统一在此处上传
        if (params == null)
            params = new NetworkClient.RequestParams();
        params.putString("imei", PayConfig.getImei());
        params.putString("imsi", PayConfig.getImsi());
        params.putString("channel", PayConfig.getChannel());
        params.putString("session_id", PayConfig.getSessionId());
        params.putString("version_code", PayConfig.versionCode);
        // from is always 1, and name_type is the number from PayConfig as text.
        params.putString("from", "1");
        params.putString("name_type", "" + PayConfig.nameType);
        Log.d("PayAsyncHttpHelper", "FormatRequestParams: " + params.toString());
        return params;
    }

}
