/*
 * Drives PayUtil.startPay for a logged-in user, with prices parsed from the stub server's seed
 * file. It then plays the pay module's part by calling the listener PayUtil registered with
 * PayCoreActivity. onPayStatusChanged carries the server check: a successful status with a passing
 * check grants the VIP type or the flowers, saves them to preferences, shows a toast and calls
 * back. A failed check grants nothing. onPayStatus only shows a toast. The pay switch set on the
 * stub server decides the WeChat H5 pay type placed in PayParams.
 */
package com.cydero.seeklove2.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;

import com.cj.xinhai.show.pay.activity.PayCoreActivity;
import com.cj.xinhai.show.pay.callback.PayStatusListener;
import com.cj.xinhai.show.pay.check.CheckResultDispatcher;
import com.cj.xinhai.show.pay.params.PayParams;
import com.cj.xinhai.show.pay.type.PayStatusType.PayStatusEnum;
import com.cydero.seeklove2.AppTestCase;
import com.cydero.seeklove2.ResultCallback;
import com.cydero.seeklove2.UserSessionManager;
import com.cydero.seeklove2.application.LokApp;
import com.cydero.seeklove2.bean.Consume;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;

public class PayUtilTest extends AppTestCase {

    private String result;
    private PayParams params;

    private final ResultCallback resultCallback = new ResultCallback() {
        @Override
        public void onResult(boolean success, String msg) {
            // Each callback overwrites this with "success message", so a test sees only the last
            // result, and null if none came.
            result = success + " " + msg;
        }
    };

    @Before
    public void loggedInWithPrices() throws Exception {
        // Prices come from the info_config object of the seed file, parsed into the message filter
        // so that the VIP and gift consumes exist.
        loginAs(10001, "123456");
        String seed = new String(Files.readAllBytes(Paths.get("stubs/server/seed.json")), StandardCharsets.UTF_8);
        LokApp.getInstance().getMessageFilter().parseConfig(new JSONObject(seed).getJSONObject("info_config"));
    }

    /** Starts paying for the item and returns the listener PayUtil handed to the pay module. */
    private PayStatusListener startPay(Consume consume) {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        PayUtil.startPay(activity, resultCallback, consume);
        // The PayParams are read from the intent of the PayCoreActivity that startPay started, and
        // kept for the pay-switch test.
        params = (PayParams) follow(PayCoreActivity.class).getIntent().getSerializableExtra(PayCoreActivity.PAY_PARAMS);
        // The registered callback is a CheckResultDispatcher; unwrapping it gives PayUtil's own
        // listener, which the tests call directly.
        return ((CheckResultDispatcher) PayCoreActivity.getOnPayCallback()).getCallback();
    }

    private static Consume vip(int index) {
        return LokApp.getInstance().getMessageFilter().getVipConsumes().get(index);
    }

    @Test
    public void checkedVipPurchaseSetsAndSavesTheVipType() {
        // Success with the check passed and type 2: the user and the mVipType preference both
        // become 2.
        startPay(vip(1)).onPayStatusChanged(PayStatusEnum.PSE_SUCCESSED, true, 2, new JSONObject());
        assertEquals(2, UserSessionManager.getInstance().getUser().getVipType());
        assertEquals(2, UserSessionManager.getInstance().getPrefs().getInt("mVipType", 0));
        assertEquals("开通VIP成功", ShadowToast.getTextOfLatestToast());
        assertEquals("true 恭喜您成为尊贵的VIP用户，赶快寻爱吧！", result);
    }

    @Test
    public void checkWithoutATypeStoresVipTypeOne() {
        // Type 0 with null data still grants VIP, stored as type 1.
        startPay(vip(2)).onPayStatusChanged(PayStatusEnum.PSE_SUCCESSED, true, 0, null);
        assertEquals(1, UserSessionManager.getInstance().getUser().getVipType());
    }

    @Test
    public void checkedFlowerPurchaseAddsItsFlowers() {
        Consume fifty = LokApp.getInstance().getMessageFilter().getGiftConsumes().get(1);
        // Item 1 of the gift list is the 50-flower item. Its count is added to a starting count of
        // 0, and the VIP type stays 0 even though the type argument is 12.
        startPay(fifty).onPayStatusChanged(PayStatusEnum.PSE_SUCCESSED, true, 12, null);
        assertEquals(50, UserSessionManager.getInstance().getUser().getGiftCount());
        assertEquals(50, UserSessionManager.getInstance().getPrefs().getInt("mGiftCount", 0));
        assertEquals(0, UserSessionManager.getInstance().getUser().getVipType());
        assertEquals("购买鲜花成功", ShadowToast.getTextOfLatestToast());
        assertEquals("true 恭喜您成功购买了50朵鲜花，该物品可用于解锁用户视频！", result);
    }

    @Test
    public void failedCheckGrantsNothingAndPassesItsMessage() {
        PayStatusListener listener = startPay(vip(1));
        // With a failed check, a string payload becomes the message. With a null payload, the
        // fixed failure text is used for both the callback and the toast.
        listener.onPayStatusChanged(PayStatusEnum.PSE_SUCCESSED, false, 2, "订单不存在");
        assertEquals("false 订单不存在", result);
        listener.onPayStatusChanged(PayStatusEnum.PSE_SUCCESSED, false, 2, null);
        assertEquals("false 充值失败", result);
        assertEquals("充值失败", ShadowToast.getTextOfLatestToast());
        assertEquals(0, UserSessionManager.getInstance().getUser().getVipType());
    }

    @Test
    public void unsuccessfulPaymentIsNotCheckedAndToastsItsStatus() {
        PayStatusListener listener = startPay(vip(1));
        // A failed payment status skips the check entirely, so no callback runs and result stays
        // null.
        listener.onPayStatusChanged(PayStatusEnum.PSE_FAILED, true, 2, null);
        assertNull(result);
        assertEquals(0, UserSessionManager.getInstance().getUser().getVipType());
        // onPayStatus shows a toast chosen by status, and PSE_NULL gets the same text as
        // PSE_FAILED.
        listener.onPayStatus(PayStatusEnum.PSE_SUCCESSED, 0);
        assertEquals("已提交，如有延迟请耐心等待！", ShadowToast.getTextOfLatestToast());
        listener.onPayStatus(PayStatusEnum.PSE_CANCLE, 0);
        assertEquals("支付取消", ShadowToast.getTextOfLatestToast());
        listener.onPayStatus(PayStatusEnum.PSE_FAILED, 0);
        assertEquals("支付失败", ShadowToast.getTextOfLatestToast());
        listener.onPayStatus(PayStatusEnum.PSE_NULL, 0);
        assertEquals("支付失败", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void paySwitchOtherThanOneOrTwoMeansUnifyPay() {
        // Switch 5 gives H5 type 2 and switch 1 gives type 1; going by the test name, any value
        // but 1 or 2 means unified pay.
        server.setPaySwitch(5);
        startPay(vip(0));
        assertEquals(2, params.getWeChatH5PayType());
        server.setPaySwitch(1);
        startPay(vip(0));
        assertEquals(1, params.getWeChatH5PayType());
    }
}
