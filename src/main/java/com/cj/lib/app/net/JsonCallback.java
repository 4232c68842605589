/*
 * Turns an OkHttp response into a JSONObject for a NetworkClient.ResultCallback. A transport
 * error, a non-2xx status or a body that fails to parse becomes an error object through
 * notifyFailure, and a parsed body goes through notifySuccess, so the listener runs on the main
 * thread.
 */
package com.cj.lib.app.net;

import android.util.Log;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONObject;

class JsonCallback implements Callback {
    /**
     * Both fields must be set before the call is enqueued, as postString does right after
     * construction, because OkHttp calls back on its own thread.
     */
    NetworkClient client;
    NetworkClient.ResultCallback<JSONObject> callback;

    @Override
    public void onFailure(Call call, IOException e) {
        client.notifyFailure(client.buildErrorObject("系统繁忙，请稍后再试"), callback);
        Log.e(NetworkClient.TAG, e.toString());
    }

    @Override
    public void onResponse(Call call, Response response) throws IOException {
        if (!response.isSuccessful()) {
            response.close();
            client.notifyFailure(client.buildErrorObject("code:" + response.code() + ", 系统繁忙，请稍后再试"), callback);
        } else {
            String result = response.body().string();
            Log.e(NetworkClient.TAG, "response ----->" + NetworkClient.unescapeUnicode(result));

            try {
                JSONObject json = new JSONObject(result);
                client.notifySuccess(json, callback);
            } catch (Exception e) {
                e.printStackTrace();
                client.notifyFailure(client.buildErrorObject("code:" + response.code() + ", 系统繁忙，请稍后再试"), callback);
            }
        }
    }
}
