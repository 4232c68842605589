/*
 * Sends asynchronous HTTP requests through one OkHttpClient and hands the results to
 * ResultCallback listeners on the Android main thread. The client trusts the certificates built
 * from an embedded X.509 string and has 120-second timeouts. Callers fill a RequestParams map: GET
 * turns its String values into a URL-encoded query, while POST sends every value as a multipart
 * form part. Each public request method wraps its listener in an OkHttp Callback that reads the
 * body, logs it through unescapeUnicode, parses JSON where needed and routes the outcome through
 * notifySuccess or notifyFailure. JSON listeners get failures as a JSONObject holding one "error"
 * key, and the String variant gets the plain message.
 */
package com.cj.lib.app.net;

import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLEncoder;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.CertificateFactory;
import java.util.HashMap;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;
import okhttp3.Response;

import okio.Buffer;

import org.json.JSONException;
import org.json.JSONObject;

import com.cj.lib.app.util.Logger;

public class NetworkClient {
    static final String TAG = NetworkClient.class.getSimpleName();

    /**
     * volatile makes the double-checked locking in getInstance publish a fully built client to
     * other threads.
     */
    private static volatile NetworkClient instance;

    /**
     * The second null check inside the lock stops two threads that both saw null from building two
     * clients; the constructor is public, so other instances can still exist beside this one.
     */
    public static NetworkClient getInstance() {
        if (instance == null) {
            synchronized (NetworkClient.class) {
                if (instance == null) {
                    instance = new NetworkClient();
                }
            }
        }
        return instance;
    }

    /**
     * Values are keyed by name in a HashMap, so putting a name twice replaces the earlier value,
     * and the put methods return the replaced ParamValue or null if there was none.
     */
    public static class RequestParams {
        /**
         * As a non-static inner class each instance belongs to a RequestParams, which is why the
         * put methods create them.
         */
        public class ParamValue {
            private Object value;
            private String fileName;
            private String contentType;

            /**
             * The three accepted types match the three that createFormPart can turn into a part; a
             * null value also fails the instanceof checks and throws, and a null content type is
             * stored as an empty string.
             */
            public ParamValue(Object value, String fileName, String contentType) {
                if (!(value instanceof String) && !(value instanceof File) && !(value instanceof byte[]))
                    throw new IllegalArgumentException("the type of value should be String, File or byte[]!");

                this.value = value;
                this.fileName = fileName;
                this.contentType = contentType == null ? "" : contentType;
            }

            /**
             * For a string param the file name is the string itself, because putString passes the
             * value twice, so the post-body log line shows strings in full and files by name.
             */
            @Override
            public String toString() {
                return fileName;
            }

            public Object getValue() {
                return value;
            }

            public String getFileName() {
                return fileName;
            }

            public String getContentType() {
                return contentType;
            }
        }

        private HashMap<String, ParamValue> params;

        public RequestParams() {
            this.params = new HashMap<>();
        }

        /**
         * A null name or value is ignored and null is returned, the same result as a first put of
         * a new name.
         */
        public ParamValue putString(String name, String value) {
            if (name == null || value == null) return null;
            return params.put(name, new ParamValue(value, value, null));
        }

        public ParamValue putFile(String name, File file) throws FileNotFoundException {
            return putFileWithType(name, file, null);
        }

        /**
         * Existence is checked when the param is put, so a missing file fails here and not when
         * the body is written; only the bare name is kept, so a file at /sdcard/a.jpg is sent with
         * filename a.jpg.
         */
        public ParamValue putFileWithType(String name, File file, String contentType) throws FileNotFoundException {
            if (name == null || file == null) return null;

            if (!file.exists()) throw new FileNotFoundException("file " + file.getAbsolutePath() + " is not exist!");
            return params.put(name, new ParamValue(file, file.getName(), contentType));
        }

        /**
         * Returns the backing map itself, so changes made through it show up in later requests
         * built from these params.
         */
        public HashMap<String, ParamValue> getParams() {
            return params;
        }

        @Override
        public String toString() {
            return "WrapperParams: " + params;
        }

        public int size() {
            return params.size();
        }
    }

    /**
     * Bound to the main looper so that listener code runs on the UI thread and not on OkHttp's
     * worker thread.
     */
    private Handler handler;
    private OkHttpClient client;

    /**
     * The builder takes the trust manager alongside the socket factory built from it, so the same
     * instance goes to both; connect, read and write each time out after 120 seconds.
     */
    public NetworkClient() {
        X509TrustManager trustManager = createTrustManager();
        client = new OkHttpClient()
                .newBuilder()
                .sslSocketFactory(createSocketFactory(trustManager), trustManager)
                .hostnameVerifier(createHostnameVerifier())
                .connectTimeout(120, TimeUnit.SECONDS)
                .readTimeout(120, TimeUnit.SECONDS)
                .writeTimeout(120, TimeUnit.SECONDS)
                .build();
        handler = new Handler(Looper.getMainLooper());
    }

    /**
     * The message is stored under the key "error", which is how JSON listeners tell failure data
     * apart; the object stays empty only if put throws.
     */
    JSONObject buildErrorObject(String message) {
        JSONObject json = new JSONObject();
        try {
            json.put("error", message);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return json;
    }

    /**
     * No separator is inserted between host and api, so api is expected to begin with "/" and host
     * to end without one.
     */
    public static String httpUrl(String host, String api) {
        return "http://" + host + api;
    }

    public static String httpsUrl(String host, String api) {
        return "https://" + host + api;
    }

    /**
     * Only drops the shared reference so the next getInstance builds a new client; it cancels no
     * calls already enqueued on the old one.
     */
    public static synchronized void destroy() {
        instance = null;
        Log.e("***", "destroy mInstance = null");
    }

    /**
     * The query is put into the URL first, then executeGet gets null params, whose empty query
     * string leaves the URL unchanged. Returns null with no request sent, and no callback, when
     * the query cannot be built.
     */
    private <T> Call getWithParams(final String host, String api, RequestParams params, boolean https, Callback callback) {
        String requestUrl = buildGetUrl(host, api, params, https);
        if (requestUrl == null) return null;
        return executeGet(requestUrl, null, callback);
    }

    private Call executeGet(String url, RequestParams params, Callback callback) {
        String paramStr = buildQueryString(params);
        // Null means encoding failed; the request is dropped and the callback never fires.
        if (paramStr == null) return null;

        // The query string starts with "&", so that character is dropped when a "?" must be added
        // and kept when the URL already has a query: "/list" with a=1 gives "/list?a=1", and
        // "/list?p=2" gives "/list?p=2&a=1".
        String requestUrl = paramStr.isEmpty() || url.contains("?") ? url + paramStr : url + "?" + paramStr.substring(1);
        Logger.log("***", "get requestUrl: " + requestUrl);

        Request request = newRequestBuilder().url(requestUrl).build();
        Call call = client.newCall(request);
        call.enqueue(callback);
        return call;
    }

    /**
     * Always appends "?" before a query that starts with "&", so a=1 gives "...api?&a=1", and with
     * no params the URL ends in "?".
     */
    private String buildGetUrl(String host, String api, RequestParams params, boolean https) {
        String paramStr = buildQueryString(params);
        if (paramStr == null) return null;

        return (https ? httpsUrl(host, api) : httpUrl(host, api)) + "?" + paramStr;
    }

    /**
     * Only String values become pairs, so File and byte[] values are left out. Each pair is
     * prefixed with "&" and its value is encoded with URLEncoder, which turns a space into "+".
     * Pair order follows HashMap iteration, not the order of the puts. Returns "" for null or
     * empty params and null if encoding throws.
     */
    private String buildQueryString(RequestParams params) {
        String result = null;

        if (params == null || params.size() == 0) {
            result = "";
        } else {
            HashMap<String, RequestParams.ParamValue> paramMap = params.getParams();
            if (paramMap.size() == 0) result = "";
            else {
                StringBuilder query;
                try {
                    query = new StringBuilder();
                    Set<String> keys = paramMap.keySet();
                    for (String key : keys) {
                        RequestParams.ParamValue value = paramMap.get(key);

                        Object valueObj = value.getValue();
                        if (valueObj instanceof String) {
                            query.append("&").append(String.format("%s=%s", key, URLEncoder.encode((String) valueObj, "utf-8")));
                        }
                    }

                    result = query.toString();
                } catch (Exception ex) {
                    Log.e(TAG, ex.toString());
                }

            }
        }

        return result;
    }

    /**
     * Params go only into the body; unlike the GET path, nothing is added to the URL.
     */
    private <T> Call postWithParams(final String host, String api, RequestParams params, boolean https, Callback callback) {
        String requestUrl = https ? httpsUrl(host, api) : httpUrl(host, api);
        return executePost(requestUrl, params, callback);
    }

    /**
     * The call is enqueued at once and returned so it could be cancelled; the public methods
     * ignore the returned Call.
     */
    private <T> Call executePost(String url, RequestParams params, Callback callback) {
        Logger.log("***", "post requestUrl: " + url);
        RequestBody formBody = buildPostBody(params);
        Request request = newRequestBuilder().url(url).post(formBody).build();
        Call call = client.newCall(request);
        call.enqueue(callback);
        return call;
    }

    private RequestBody buildPostBody(RequestParams params) {
        // A multipart body needs at least one part; a post without params sends an empty form.
        if (params == null || params.size() == 0) {
            return new FormBody.Builder().build();
        }
        HashMap<String, RequestParams.ParamValue> paramMap = params.getParams();

        // Builds only the logged text; what is sent comes from formBuilder.
        StringBuilder postBodySb = new StringBuilder();
        postBodySb.append("{");

        // The FORM type sends multipart/form-data, so even all-string params travel as parts and
        // not as a URL-encoded form.
        final MultipartBody.Builder formBuilder = new MultipartBody.Builder().setType(MultipartBody.FORM);
        Set<String> keys = paramMap.keySet();
        for (String key : keys) {
            RequestParams.ParamValue value = paramMap.get(key);
            Object valueObj = value.getValue();

            formBuilder.addPart(createFormPart(key, valueObj, value.getFileName(), value.getContentType()));
            postBodySb.append(key).append("=").append(value.toString()).append(", ");
        }

        postBodySb.append("}");

        // Every entry appends ", ", so removing it before the brace turns "{a=1, b=x.png, }" into
        // "{a=1, b=x.png}".
        String bodyStr = postBodySb.toString().replace(", }", "}");
        Logger.log("***", "post body: " + bodyStr);

        return formBuilder.build();
    }

    /**
     * String values become plain fields with no filename; File and byte[] values become file parts
     * carrying fileName and the media type parsed from contentType, which stays null when
     * contentType is null.
     */
    private MultipartBody.Part createFormPart(final String name, Object value, String fileName, String contentType) {
        MultipartBody.Part part;

        MediaType mediaType = contentType == null ? null : MediaType.parse(contentType);
        if (value instanceof String) {
            part = MultipartBody.Part.createFormData(name, (String) value);
        } else if (value instanceof File) {
            part = MultipartBody.Part.createFormData(name, fileName, RequestBody.create(mediaType, (File) value));
        } else if (value instanceof byte[]) {
            part = MultipartBody.Part.createFormData(name, fileName, RequestBody.create(mediaType, (byte[]) value));
        } else throw new IllegalArgumentException("the type of value should be String, File or byte[]!");

        return part;
    }

    /**
     * The given manager is the context's only trust source, and the null first argument supplies
     * no client keys. GeneralSecurityException becomes an unchecked AssertionError that propagates
     * out of the constructor.
     */
    private SSLSocketFactory createSocketFactory(TrustManager trustManager) {
        try {
            SSLContext sslContext = SSLContext.getInstance("TLS");
            TrustManager[] trustManagers = new TrustManager[]{trustManager};
            sslContext.init(null, trustManagers, new SecureRandom());
            return sslContext.getSocketFactory();
        } catch (GeneralSecurityException e) {
            throw new AssertionError();
        }
    }

    // Trusts only the bundled server certificate.
    private X509TrustManager createTrustManager() {
        X509TrustManager trustManager = null;
        Log.e("***", "common BuildConfig.RELEASE");
        try {
            String[] certs = new String[]{"-----BEGIN CERTIFICATE-----\nMIIDADCCAegCCQCmDVRjqAV/nzANBgkqhkiG9w0BAQUFADBCMQswCQYDVQQGEwJYWDEVMBMGA1UE\nBwwMRGVmYXVsdCBDaXR5MRwwGgYDVQQKDBNEZWZhdWx0IENvbXBhbnkgTHRkMB4XDTE2MDYxNDA4\nMjYxMFoXDTI2MDYxMjA4MjYxMFowQjELMAkGA1UEBhMCWFgxFTATBgNVBAcMDERlZmF1bHQgQ2l0\neTEcMBoGA1UECgwTRGVmYXVsdCBDb21wYW55IEx0ZDCCASIwDQYJKoZIhvcNAQEBBQADggEPADCC\nAQoCggEBALR1XdOxECBgTC6IDdKPdiR7XQtbZ4eSZRz3EtJcG74IlfpgKTibh4yTJJOIqXSktlmd\nQm3XQKNfJ7LOjFxuPhObQuhEKws/FwX3bciZLaOzkxclHRieJ/Qk+5U5GI4QCqSRl9t/ycSyZ9jc\nVxKqDsNtvfw49yM/eyQbbgoHxTmNHXYmHbZtWTep8TWhpPsPxdosXGbNFuBkOTo4JFyHhQacENIi\njoII6LB/5J//HdF2XBFkVODDAf9x2fVtRe7u/n8bIm10t8gvipEXoC9n6ZrKjeT92K2vq+IiCiQD\ngBK8y7Pc0bnmFwR3NYSV1yPGSTFg+3QFqCuts8+Iro1yTAkCAwEAATANBgkqhkiG9w0BAQUFAAOC\nAQEAfhrEb8/RRFk3NggryppF2axdAyp7BrfrhSc1KN+czFISm7HGyHuyy3W7dFovHQWB5IWQeOYo\nCNIR8Ha0W6gZ5FXvGeA6iTAbM2Y4AtT5H5LUCq6ysxTncfO072zz9NgwElruR0m+QoIQjhF4taHf\naQ6EVABf7YH5bz2rElQVSkzztovGeLF+MkH49MGJpfZLLrY1EPLJCmRfiNFv5IufiIjgH89L5Esw\nZSC1eYjvBA1X61/+pCnYNqsfdfQ4TywIFiDZIRhFoQkam3Abg1a4ddOdJsOe7nr7m02kx+e1SHEn\nwREyWuM9O+RvPp2tUd7kq9Dy77oh8HH8gp0vePkA5g==\n-----END CERTIFICATE-----"};

            // Each PEM string is written into an okio Buffer and read back as a stream, because
            // CertificateFactory parses from an InputStream.
            InputStream[] inputs = new InputStream[certs.length];
            int i = 0;
            for (String cert : certs) {
                Buffer buffer = new Buffer();
                buffer.writeUtf8(cert);
                inputs[i++] = buffer.inputStream();
            }

            CertificateFactory certificateFactory = CertificateFactory.getInstance("X.509");
            KeyStore keyStore = KeyStore.getInstance(KeyStore.getDefaultType());
            // load(null) sets up an empty key store, which must happen before any entry can be
            // set.
            keyStore.load(null);
            i = 0;
            for (InputStream certificate : inputs) {
                // Entries are aliased "0", "1" and so on by their position in certs.
                keyStore.setCertificateEntry(Integer.toString(i++), certificateFactory.generateCertificate(certificate));

                try {
                    if (certificate != null) certificate.close();
                } catch (IOException e) {
                }
            }

            String algorithm = TrustManagerFactory.getDefaultAlgorithm();
            TrustManagerFactory trustManagerFactory = TrustManagerFactory.getInstance(algorithm);
            // Built from this key store alone, the manager accepts only chains that lead to these
            // certificates, not to the platform's system authorities.
            trustManagerFactory.init(keyStore);
            TrustManager[] trustManagers = trustManagerFactory.getTrustManagers();

            // Takes the first manager the factory returns; on any exception the stack trace is
            // printed and null is returned.
            trustManager = (X509TrustManager) trustManagers[0];
        } catch (Exception e) {
            e.printStackTrace();
        }

        return trustManager;
    }

    private HostnameVerifier createHostnameVerifier() {
        return new TrustAllHostnameVerifier();
    }

    /**
     * Returns true for every host name, so a connection passes or fails on the certificate check
     * alone.
     */
    private static class TrustAllHostnameVerifier implements HostnameVerifier {
        @Override
        public boolean verify(String hostname, SSLSession sslSession) {
            return true;
        }
    }

    /**
     * Every request carries these headers: platform fixed at "1", plus the device model and the
     * Android release string read from Build.
     */
    private Request.Builder newRequestBuilder() {
        return new Request.Builder()
                .addHeader("Connection", "keep-alive")
                .addHeader("platform", "1")
                .addHeader("phoneModel", Build.MODEL)
                .addHeader("systemVersion", Build.VERSION.RELEASE);
    }

    <T> void notifySuccess(final T data, final ResultCallback<T> callback) {
        // Posting to the main-thread handler runs listeners in the order results are posted; a
        // null callback is checked at delivery time and the result is dropped.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (callback != null)
                    callback.onResult(true, data);
            }
        });
    }

    <T> void notifyFailure(final T data, final ResultCallback<T> callback) {
        // The same hand-off as notifySuccess with success false; data is whatever error value the
        // caller built, a JSONObject for JSON listeners or a String for the String variant of
        // postString.
        handler.post(new Runnable() {
            @Override
            public void run() {
                if (callback != null)
                    callback.onResult(false, data);
            }
        });
    }

    // Decodes backslash escapes, including four-digit unicode escapes.
    public static String unescapeUnicode(final String input) {
        int l = input.length();
        int i = 0;
        StringBuffer out = new StringBuffer(l);

        char ch;
        while (i < l) {
            // A backslash starts an escape and also consumes the following character.
            ch = input.charAt(i++);
            if (ch == '\\') {
                ch = input.charAt(i++);
                if (ch == 'u') {
                    int value = 0;
                    for (int j = 0; j < 4; j++) {
                        ch = input.charAt(i++);
                        switch (ch) {
                            case '0':
                            case '1':
                            case '2':
                            case '3':
                            case '4':
                            case '5':
                            case '6':
                            case '7':
                            case '8':
                            case '9':
                                value = (value << 4) + ch - '0';
                                break;
                            case 'a':
                            case 'b':
                            case 'c':
                            case 'd':
                            case 'e':
                            case 'f':
                                value = (value << 4) + 10 + ch - 'a';
                                break;
                            case 'A':
                            case 'B':
                            case 'C':
                            case 'D':
                            case 'E':
                            case 'F':
                                value = (value << 4) + 10 + ch - 'A';
                                break;
                            // A non-hex character is logged and adds nothing to the value, but it
                            // still counts as one of the four digits.
                            default:
                                Log.e(TAG, "Malformed   \\uxxxx   encoding.");
                        }

                    }

                    // The value is cast to a single char, so a character outside the basic plane
                    // arrives as two consecutive escapes, one per surrogate.
                    out.append((char) value);
                    continue;
                }

                // Only t, r, n and f are mapped; any other escaped character, such as a quote or a
                // backslash, is kept as is without its backslash.
                if (ch == 't') ch = '\t';
                else if (ch == 'r') ch = '\r';
                else if (ch == 'n') ch = '\n';
                else if (ch == 'f') ch = '\f';

                out.append(ch);
                continue;
            }

            out.append(ch);
        }

        return out.toString();
    }

    /**
     * success tells which notify method delivered data; the call happens on the main thread.
     */
    public interface ResultCallback<T> {
        void onResult(boolean success, T data);
    }

    /**
     * Unlike getJsonSecure, this method takes a full URL, and executeGet appends the params to it;
     * no error message includes the status code.
     */
    public void getJson(String url, RequestParams params, final ResultCallback<JSONObject> callback) {
        executeGet(url, params, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                notifyFailure(buildErrorObject("系统繁忙，请稍后再试"), callback);
                Log.e(TAG, e.toString());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                // A non-2xx response is closed without reading its body and reported with only the
                // generic message.
                if (!response.isSuccessful()) {
                    response.close();
                    notifyFailure(buildErrorObject("系统繁忙，请稍后再试"), callback);
                    return;
                }

                // string() reads the whole body into memory on OkHttp's worker thread, so only the
                // parsed result crosses to the main thread.
                String result = response.body().string();
                Log.e(TAG, "response ----->" + unescapeUnicode(result));

                try {
                    // A body that is not a JSON object, such as an array, HTML or empty text,
                    // throws here and is reported as a failure.
                    JSONObject json = new JSONObject(result);
                    notifySuccess(json, callback);
                } catch (Exception e) {
                    e.printStackTrace();
                    notifyFailure(buildErrorObject("系统繁忙，请稍后再试"), callback);
                }
            }
        });
    }

    /**
     * Always https; getWithParams joins host and api and adds the query, and a failure after a
     * response arrives carries the HTTP status code in its message.
     */
    public void getJsonSecure(final String host, String api, RequestParams params, final ResultCallback<JSONObject> callback) {
        getWithParams(host, api, params, true, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                notifyFailure(buildErrorObject("系统繁忙，请稍后再试"), callback);
                Log.e(TAG, e.toString());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (!response.isSuccessful()) {
                    response.close();
                    notifyFailure(buildErrorObject("http response code:" + response.code() + ", 系统繁忙，请稍后再试"), callback);
                } else {
                    String result = response.body().string();
                    Log.e(TAG, "response ----->" + unescapeUnicode(result));

                    try {
                        JSONObject json = new JSONObject(result);
                        notifySuccess(json, callback);
                    } catch (Exception e) {
                        e.printStackTrace();
                        notifyFailure(buildErrorObject("http response code:" + response.code() + ", 系统繁忙，请稍后再试"), callback);
                    }
                }
            }
        });
    }

    /**
     * A multipart post over https with the same response handling as getJsonSecure.
     */
    public void postJsonSecure(final String host, String api, RequestParams params, final ResultCallback<JSONObject> callback) {
        postWithParams(host, api, params, true, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                notifyFailure(buildErrorObject("系统繁忙，请稍后再试"), callback);
                Log.e(TAG, e.toString());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (!response.isSuccessful()) {
                    response.close();
                    notifyFailure(buildErrorObject("http response code:" + response.code() + ", 系统繁忙，请稍后再试"), callback);
                    return;
                }

                String result = response.body().string();
                Log.e(TAG, "response ----->" + unescapeUnicode(result));

                try {
                    JSONObject json = new JSONObject(result);
                    notifySuccess(json, callback);
                } catch (Exception e) {
                    e.printStackTrace();
                    notifyFailure(buildErrorObject("http response code:" + response.code() + ", 系统繁忙，请稍后再试"), callback);
                }
            }
        });
    }

    /**
     * Form post over plain http; the body is answered as JSON.
     */
    public void postString(String host, String api, RequestParams params, ResultCallback<JSONObject> callback) {
        // The standalone JsonCallback gets its fields before postWithParams enqueues the call,
        // since OkHttp may invoke it on another thread as soon as it is enqueued.
        JsonCallback jsonCallback = new JsonCallback();
        jsonCallback.client = this;
        jsonCallback.callback = callback;
        postWithParams(host, api, params, false, jsonCallback);
    }

    /**
     * Posts to a full URL and passes the raw body text on without parsing, so the listener
     * receives a String; failures also arrive as the plain message and not as an error object.
     */
    public void postString(String url, RequestParams params, final ResultCallback<String> callback) {
        executePost(url, params, new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                notifyFailure("系统繁忙，请稍后再试", callback);
                Log.e(TAG, e.toString());
            }

            @Override
            public void onResponse(Call call, Response response) throws IOException {
                if (!response.isSuccessful()) {
                    response.close();
                    notifyFailure("系统繁忙，请稍后再试", callback);
                    return;
                }

                String result = response.body().string();
                Log.e(TAG, "response ----->" + unescapeUnicode(result));
                // Success here means only a 2xx status; the body is passed on even if it is empty.
                notifySuccess(result, callback);
            }
        });
    }
}
