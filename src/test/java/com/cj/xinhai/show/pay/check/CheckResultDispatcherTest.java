/*
 * Tests how CheckResultDispatcher turns a finished payment into listener calls. Every case first
 * reports the raw status, then a changed status. Failed or empty results pass through unchecked,
 * success without a check type becomes PSE_FAILED, and success over HTTP waits for the server's
 * answer about the order id.
 */
package com.cj.xinhai.show.pay.check;

import static org.junit.Assert.assertEquals;

import com.cj.xinhai.show.pay.params.PayParams;
import com.cj.xinhai.show.pay.type.CheckType.CheckTypeEnum;
import com.cj.xinhai.show.pay.type.PayStatusType.PayStatusEnum;
import com.cydero.seeklove2.AppTestCase;
import com.cydero.seeklove2.UserSessionManager;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.concurrent.Callable;

public class CheckResultDispatcherTest extends AppTestCase {

    private final RecordingListener listener = new RecordingListener();

    /**
     * A new dispatcher is made for each call, but all report to the same listener, so calls from
     * several dispatchers pile up in one list.
     */
    private CheckResultDispatcher dispatcher(int uid, String sessionId) {
        PayParams params = new PayParams();
        params.setUid(uid);
        params.setSession_id(sessionId);
        params.setConsumeType(2);
        return CheckResultDispatcher.create(RuntimeEnvironment.getApplication(), params, listener);
    }

    @Test
    public void failedOrCancelledPaymentIsPassedOnUnchecked() {
        dispatcher(10001, "").onPayFinished(PayStatusEnum.PSE_FAILED, CheckTypeEnum.CTE_HTTP, 4, "oid");
        dispatcher(10001, "").onPayFinished(PayStatusEnum.PSE_NULL, CheckTypeEnum.CTE_NULL, 0, null);
        assertEquals(Arrays.asList("status PSE_FAILED 0", "changed PSE_FAILED false 0",
                "status PSE_NULL 0", "changed PSE_NULL false 0"), listener.calls);
    }

    @Test
    public void successWithoutACheckIsAFailedCheck() {
        dispatcher(10001, "").onPayFinished(PayStatusEnum.PSE_SUCCESSED, CheckTypeEnum.CTE_NULL, 3, "oid");
        // Both recorded entries end in 0, whatever number is passed as the third argument, here 3.
        assertEquals(Arrays.asList("status PSE_SUCCESSED 0", "changed PSE_FAILED false 0"), listener.calls);
    }

    @Test
    public void successOverHttpAsksTheServerAboutTheOrder() {
        loginAs(10001, "123456");
        // A real session id is needed so the server answers the order query; its refusal text
        // reaches the listener as the data.
        dispatcher(10001, UserSessionManager.getInstance().getUser().getSessionId())
                .onPayFinished(PayStatusEnum.PSE_SUCCESSED, CheckTypeEnum.CTE_HTTP, 4, "no-such-order");
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return listener.calls.size() == 2;
            }
        });
        assertEquals(Arrays.asList("status PSE_SUCCESSED 0", "changed PSE_SUCCESSED false 2 订单不存在"), listener.calls);
    }
}
