/*
 * Polls the payment server about an order that an online payment channel already reported as paid,
 * until the server confirms it, rejects it or the time limit passes. The constructor records the
 * start time and builds a Handler on the calling thread. startCheck sends the first request. Each
 * response either ends the check with a listener callback or, while the state stays CSE_WAITING,
 * posts message 0 so the Handler calls queryOrder again after the poll interval. Every listener
 * call here passes PSE_SUCCESSED as the status, and the boolean argument tells whether the server
 * confirmed the order.
 */
package com.cj.xinhai.show.pay.check;

import android.os.Handler;
import android.os.Message;

import com.cj.lib.app.net.NetworkClient;
import com.cj.xinhai.show.pay.callback.PayStatusListener;
import com.cj.xinhai.show.pay.common.PayConfig;
import com.cj.xinhai.show.pay.common.PayHttpHelper;
import com.cj.xinhai.show.pay.common.PayLogger;
import com.cj.xinhai.show.pay.type.PayStatusType.PayStatusEnum;

import org.json.JSONObject;

/**
 * 功能：在线支付方式，调用支付方，回调成功以后。
 */
public class AppOnLineCheckOrder {

    /**
     * Order identifiers read on every poll; queryOrder dereferences it, so it must be non-null
     * before startCheck.
     */
    private OrderInfo orderInfo;
    private PayStatusListener callback;
    /**
     * Only CSE_WAITING makes a response schedule another poll; the other three values end the
     * loop.
     */
    private CheckStateEnum checkState;
    /**
     * Taken in the constructor rather than in startCheck, so any delay before startCheck counts
     * toward the timeout.
     */
    private long startTimeMillis;
    /**
     * 轮询超时时间
     */
    private long timeoutMillis = 1200 * 1000L;
    /**
     * 轮询间隔时间
     */
    private long pollIntervalMillis = 5 * 1000L;

    /**
     * Built with the no-argument constructor, so it is bound to the Looper of the thread that
     * constructs this object. That thread must have a Looper, and every re-poll runs on it.
     */
    private Handler handler;

    /**
     * Holder for the values sent to the check endpoint. uid and orderId go out as uid and oid,
     * while consumeType is never sent and is only passed back to the listener.
     */
    public static class OrderInfo {
        private String uid;
        private String sessionId;
        private String orderId;
        private int consumeType;

        public String getUid() {
            return uid;
        }

        public void setUid(String uid) {
            this.uid = uid;
        }

        public String getSessionId() {
            return sessionId;
        }

        public void setSessionId(String sessionId) {
            this.sessionId = sessionId;
        }

        public String getOrderId() {
            return orderId;
        }

        public void setOrderId(String orderId) {
            this.orderId = orderId;
        }

        public int getConsumeType() {
            return consumeType;
        }

        public void setConsumeType(int consumeType) {
            this.consumeType = consumeType;
        }
    }

    /**
     * 外部调用方提供订单信息，及校验结果出来后的回调
     */
    public AppOnLineCheckOrder(OrderInfo orderInfo, PayStatusListener callback) {
        this.orderInfo = orderInfo;
        this.callback = callback;
        this.checkState = CheckStateEnum.CSE_WAITING;
        this.startTimeMillis = System.currentTimeMillis();
        this.handler = new Handler() {
            public void handleMessage(Message msg) {
                switch (msg.what) {
                    // Message 0 is the only code the poll loop posts; any other code is ignored.
                    case 0: {
                        queryOrder();
                    }
                    break;
                    default:
                        break;
                }

            }
        };
    }

    /**
     * 触发轮询
     */
    public void startCheck() {
        queryOrder();
    }

    /**
     * One poll step. The timeout is checked only here, so the loop stops at the first poll after
     * the limit. With 1200 * 1000 ms (20 minutes) and a 5 s interval, a server that keeps
     * answering result 3 ends about 20 minutes after construction with the timeout message.
     */
    private void queryOrder() {
        long nowTimeMillis = System.currentTimeMillis();
        long espalsedTimeMillis = nowTimeMillis - this.startTimeMillis;
        // Strict greater-than, so a poll at exactly the limit still goes out.
        if (espalsedTimeMillis > timeoutMillis) {
            checkState = CheckStateEnum.CSE_TIME_OUT;
            // No further message is posted after a timeout, so this is the last callback for the
            // order.
            try {
                if (callback != null)
                    callback.onPayStatusChanged(PayStatusEnum.PSE_SUCCESSED, false, orderInfo.getConsumeType(), "购买超时，请联系客服");
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            NetworkClient.RequestParams params = new NetworkClient.RequestParams();
            params.putString("uid", orderInfo.getUid());
            params.putString("oid", orderInfo.getOrderId());
            // PayHttpHelper.addCommonParams also puts session_id and version_code, taken from
            // PayConfig, into this same object before sending.
            params.putString("session_id", orderInfo.getSessionId());
            params.putString("version_code", PayConfig.versionCode);
            PayLogger.log("CHECK_ORDER 上传订单信息：params" + params.toString());

            PayHttpHelper.sendPayRequest("/app/pay/check_order.php", params, new NetworkClient.ResultCallback<JSONObject>() {
                @Override
                public void onResult(boolean isSuccess, JSONObject resultStr) {
                    PayLogger.log("CHECK_ORDER 上传信息确认的返回结果：" + resultStr);
                    // A reply counts only if the request succeeded, the body is present and its
                    // code is 200. Anything else falls to the failure branch below, which keeps
                    // polling.
                    if (isSuccess && resultStr != null && resultStr.optInt("code", 0) == 200) {
                        JSONObject data = resultStr;
                        try {
                            // If data is absent or not an object, the exception is caught and data
                            // stays the whole reply, so result and msg are then read from the top
                            // level.
                            data = resultStr.getJSONObject("data");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                        int result = data.optInt("result", 0);

                        if (result == 1) {//事情确认成功，回调
                            checkState = CheckStateEnum.CSE_SUCCESSED;
                            PayLogger.log("CHECK_ORDER 上传信息确认的返回结果：同步成功");
                            try {
                                if (callback != null)//成功时候回传data
                                    callback.onPayStatusChanged(PayStatusEnum.PSE_SUCCESSED, true, orderInfo.getConsumeType(), data);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        } else if (result == 3) {//暂无信息
                            // Result 3 means the server has no answer yet. There is no callback,
                            // the state stays waiting, and the block after the branches posts the
                            // next poll.
                            checkState = CheckStateEnum.CSE_WAITING;
                            PayLogger.log("CHECK_ORDER 上传信息确认的返回结果:" + data.optString("msg", "同步失败"));
                        } else {//此处要么没有result为0，无返回，但是上传正确，根据不同的错误给出不同的提示
                            // Any result other than 1 or 3, including a missing result read as 0,
                            // ends polling with the server's msg or the default text.
                            checkState = CheckStateEnum.CSE_FAILED;
                            String msg = data.optString("msg", "同步失败");
                            PayLogger.log("CHECK_ORDER 上传信息确认的返回结果：我们服务器同步失败::" + msg);
                            //回调失败
                            try {
                                if (callback != null)
                                    callback.onPayStatusChanged(PayStatusEnum.PSE_SUCCESSED, false, orderInfo.getConsumeType(), msg);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }

                    } else {//请求失败时回调同步失败，并继续轮询
                        // On a failed request the listener hears of a failure, yet polling
                        // continues. It can therefore get this message every 5 s and still receive
                        // a success callback later.
                        checkState = CheckStateEnum.CSE_WAITING;
                        // Listener exceptions are caught here, as in the other branches, so a
                        // throwing listener does not stop the next poll from being scheduled.
                        try {
                            if (callback != null)
                                callback.onPayStatusChanged(PayStatusEnum.PSE_SUCCESSED, false, orderInfo.getConsumeType(), "同步失败");
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                    // Only the waiting outcomes, result 3 or a failed request, reach this point.
                    // Nothing removes pending messages, so polling ends only on a final result or
                    // the timeout.
                    if (checkState == CheckStateEnum.CSE_WAITING) {
                        if (handler != null)
                            handler.sendEmptyMessageDelayed(0, pollIntervalMillis);
                        else
                            try {
                                if (callback != null)
                                    callback.onPayStatusChanged(PayStatusEnum.PSE_SUCCESSED, false, orderInfo.getConsumeType(), "同步失败");
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                    }

                }
            });

        }
    }

    /**
     * Values for checkState. That field is private and has no getter, so the state only steers
     * whether queryOrder polls again.
     */
    public enum CheckStateEnum {
        /**
         * 因为第三方支付成功，是支付回调的。我们得从服务器再查询一次，说这笔钱是否要到我们账上
         * 等待确认中，（我们的服务器可能没获取到）
         */
        CSE_WAITING,
        /**
         * 因为第三方支付成功，是支付回调的。我们得从服务器再查询一次，说这笔钱是否要到我们账上
         * 结果是我们服务器没收到钱或其它错误，需要告诉用户再试试，或者联系客服
         */
        CSE_FAILED,
        /**
         * 因为第三方支付成功，是支付回调的。我们得从服务器再查询一次，说这笔钱是否要到我们账上
         * 结果是我们服务器成功的收到钱，可以执行其它正常操作了。
         */
        CSE_SUCCESSED,
        /**
         * 轮询保护，轮询超时后仍没有成功
         */
        CSE_TIME_OUT
    }

}
