/*
 * Runs AppOnLineCheckOrder against AppTestCase's test server, with a RecordingListener noting each
 * report. Each test logs in, places an order and starts a check, then lets the main looper run. An
 * unpaid order produces no report until it is marked paid. An unknown order ends the check after
 * one refusal. An unreachable pay host yields a failure report for each poll while polling goes
 * on.
 */
package com.cj.xinhai.show.pay.check;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.cj.xinhai.show.pay.common.PayConfig;
import com.cydero.seeklove2.AppTestCase;
import com.cydero.seeklove2.UserSessionManager;

import org.json.JSONObject;
import org.junit.Test;

import java.util.Arrays;
import java.util.Collections;
import java.util.concurrent.Callable;

import stubserver.StubServer;

public class AppOnLineCheckOrderTest extends AppTestCase {

    private final RecordingListener listener = new RecordingListener();

    @Test
    public void keepsPollingWhileUnpaidAndReportsThePaidOrder() {
        String oid = placeOrder();
        check(oid);
        // Six seconds of looper time with the order unpaid must pass without any report.
        idle(6);
        assertEquals(Collections.emptyList(), listener.calls);
        server.markOrderPaid(oid);
        awaitCalls(1);
        assertEquals("changed PSE_SUCCESSED true 2", listener.calls.get(0));
        assertEquals(oid, ((JSONObject) listener.lastData).optString("oid"));
    }

    @Test
    public void aRefusedOrderEndsTheCheck() {
        placeOrder();
        check("no-such-order");
        awaitCalls(1);
        // Another eleven seconds with no second entry shows the check stopped after the refusal.
        idle(11);
        assertEquals(Collections.singletonList("changed PSE_SUCCESSED false 2 订单不存在"), listener.calls);
    }

    @Test
    public void failedRequestsReportAndKeepPolling() {
        placeOrder();
        StubServer gone = StubServer.start();
        // A stub server that is started and then stopped leaves a host nothing answers, so every
        // status request fails.
        PayConfig.payHost = gone.host();
        gone.stop();
        check("any");
        awaitCalls(2);
        assertEquals(Arrays.asList("changed PSE_SUCCESSED false 2 同步失败", "changed PSE_SUCCESSED false 2 同步失败"), listener.calls);
    }

    /** Logs 10001 in and creates an unpaid monthly VIP order (consume type 2) through the Alipay order path. */
    private String placeOrder() {
        loginAs(10001, "123456");
        JSONObject answer = post("/app/pay/alipay/user_pay.php", "uid", "10001",
                "session_id", UserSessionManager.getInstance().getUser().getSessionId(), "consume_type", "2", "total_fee", "50.0");
        String oid = answer.optJSONObject("data").optString("oid");
        assertTrue(oid.length() > 0);
        return oid;
    }

    private void check(String oid) {
        // Builds the order the check polls for, with the logged-in session so the server accepts
        // the queries; consume type 2 matches the order placeOrder creates.
        AppOnLineCheckOrder.OrderInfo info = new AppOnLineCheckOrder.OrderInfo();
        info.setUid("10001");
        info.setSessionId(UserSessionManager.getInstance().getUser().getSessionId());
        info.setOrderId(oid);
        info.setConsumeType(2);
        new AppOnLineCheckOrder(info, listener).startCheck();
    }

    private void awaitCalls(final int count) {
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return listener.calls.size() >= count;
            }
        });
    }

    /** Lets the main looper run for the given seconds of its clock. */
    private void idle(int seconds) {
        // E.g. 6 seconds sets the end 6000 ms past the current uptime.
        final long end = android.os.SystemClock.uptimeMillis() + seconds * 1000L;
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return android.os.SystemClock.uptimeMillis() >= end;
            }
        });
    }
}
