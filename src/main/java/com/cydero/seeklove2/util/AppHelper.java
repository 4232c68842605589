package com.cydero.seeklove2.util;

import com.cj.lib.app.net.NetworkClient;

import org.json.JSONObject;

/**
 * Calls to the app's API host (AppConfig.apiHost). Answers arrive on the main thread; a failure
 * gives (false, {"error": ...}).
 */
public class AppHelper {

    /**
     * Form post over plain http to AppConfig.apiHost + path. Params and callback may be null.
     */
    public static void postApi(String path, NetworkClient.RequestParams params,
                               NetworkClient.ResultCallback<JSONObject> callback) {
        // The host is always AppConfig.apiHost, so path is relative to it.
        NetworkClient.getInstance().postString(AppConfig.apiHost, path, params, callback);
    }

    /**
     * GET of a full URL; params, if any, are appended to it.
     */
    public static void getJson(String url, NetworkClient.RequestParams params,
                               NetworkClient.ResultCallback<JSONObject> callback) {
        // Unlike postApi, no host is prepended, so url must be complete.
        NetworkClient.getInstance().getJson(url, params, callback);
    }

    /**
     * Drops the shared client; the next call builds a new one.
     */
    public static void resetClient() {
        NetworkClient.destroy();
    }
}
