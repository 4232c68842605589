/*
 * Drives membership and payment as a user would. It logs in, passes the splash into MainActivity,
 * opens Membership from the home header, taps an item and follows into the pay module's
 * PayCoreActivity. Each step uses follow to pick up the activity the previous click started, and
 * the helpers share the main field that openMain sets. Outcomes are checked through toasts, the
 * server's last recorded order and the session user's VIP type.
 */
package com.cydero.seeklove2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.alipay.sdk.app.PayTask;
import com.cj.xinhai.show.pay.activity.PayCoreActivity;
import com.cj.xinhai.show.pay.activity.WeChatH5LoadActivity;
import com.cj.xinhai.show.pay.params.PayParams;
import com.zwxpay.android.h5_library.b.a;
import com.cydero.seeklove2.util.MarqueeUtil;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.OutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Scanner;
import java.util.concurrent.Callable;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/** Membership and purchases, from the start as a user goes; every stand-in answers unpaid unless a test says paid. */
public class PayJobsTest extends AppTestCase {

    /**
     * Set by openMain to the MainActivity reached from the splash. One test inspects its pay lock.
     */
    private MainActivity main;

    @Before
    public void unpaidStandIns() {
        // Each test starts from unpaid answers on both pay paths. A test that needs another answer
        // sets it after this method runs. The ticker is also stopped in case an earlier test left
        // it running.
        PayTask.setResultStatus("6001");
        a.setPayState("NOTPAY");
        MarqueeUtil.stopMarquee();
    }

    /** The ticker runs on its own timer until the screen stops; stopped here as onStop would. */
    @After
    public void stopTicker() {
        MarqueeUtil.stopMarquee();
    }

    @Test
    public void membershipListsTheConfiguredItemsAndHoldsThePayLock() {
        MembershipActivity membership = openMembership(10001, "123456");
        LinearLayout vip = (LinearLayout) membership.findViewById(R.id.ll_vip_container);
        LinearLayout flowers = (LinearLayout) membership.findViewById(R.id.ll_flower_container);
        assertEquals(3, vip.getChildCount());
        assertEquals(2, flowers.getChildCount());
        assertEquals("月度VIP", rowText(vip, 1, R.id.tv_title));
        // Row 1's original and discount prices, 100 and 50, show with their labels and the yuan
        // sign.
        assertEquals("原价:¥100", rowText(vip, 1, R.id.tv_price));
        assertEquals("现价:¥50", rowText(vip, 1, R.id.tv_discount_price));
        assertEquals("热卖", rowText(vip, 1, R.id.tv_tag));
        assertEquals("10朵鲜花", rowText(flowers, 0, R.id.tv_title));
        assertEquals("尝鲜", rowText(flowers, 0, R.id.tv_tag));
        assertEquals("购买服务", text(membership, R.id.header_tv_title));
        // The pay lock on MainActivity stays locked while Membership is open.
        assertTrue(main.getPayLock().isLocked());
    }

    @Test
    public void tickerTellsWhoJustBought() {
        final MembershipActivity membership = openMembership(10001, "123456");
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The ticker text is filled on a timer, so the test waits for it to be non-empty
                // before matching.
                return text(membership, R.id.tv_scroll).length() > 0;
            }
        });
        // Each line joins a nickname from the fixed list to a scroll text whose [昵称] marker is
        // replaced. For example, the seed text "[昵称]刚刚开通了月度VIP" becomes "小雨刚刚开通了月度VIP".
        assertTrue(text(membership, R.id.tv_scroll),
                text(membership, R.id.tv_scroll).matches("(小雨|晴天|阿杰|雪儿|大海|糖糖|子涵|浩然|梦琪|一鸣)(刚刚开通了月度VIP|购买了50朵鲜花|开通了终身VIP)"));
    }

    @Test
    public void privilegeDialogOpensAndCloses() {
        MembershipActivity membership = openMembership(10001, "123456");
        click(membership, R.id.tv_privilege_dialog);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.findViewById(R.id.iv_delete).performClick();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void vipClaimsPhoneCreditWithAValidNumber() {
        MembershipActivity membership = openMembership(10002, "654321");
        click(membership, R.id.btn_request_call_charge);
        Dialog dialog = ShadowDialog.getLatestDialog();
        EditText number = (EditText) dialog.findViewById(R.id.edt_input_mobile_num);
        // A ten-digit number is refused with an error in the dialog. The eleven-digit number below
        // passes, and confirming the next step closes the dialog.
        number.setText("1380000000");
        dialog.findViewById(R.id.btn_charge).performClick();
        assertEquals("请输入正确的手机号码!", ((TextView) dialog.findViewById(R.id.tv_single_msg_bottom)).getText().toString());
        number.setText("13800000000");
        dialog.findViewById(R.id.btn_charge).performClick();
        dialog.findViewById(R.id.btn_confirm).performClick();
        assertFalse(dialog.isShowing());
    }

    @Test
    public void nonVipPhoneCreditClaimOffersTheFirstVipItem() {
        MembershipActivity membership = openMembership(10001, "123456");
        click(membership, R.id.btn_request_call_charge);
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_dialog_upgrade).performClick();
        PayParams params = params(follow(PayCoreActivity.class));
        // Consume type 1 is row 0's type, as the Alipay order test shows. Order-from type 17 marks
        // this path, against 22 for buying from the list.
        assertEquals(1, params.getConsumeType());
        assertEquals(17, params.getOrderFromType());
    }

    @Test
    public void buyingAnItemOpensThePayScreenWithTheOrder() {
        PayCoreActivity pay = buy(openMembership(10001, "123456"), R.id.ll_vip_container, 1);
        PayParams params = params(pay);
        assertEquals(2, params.getConsumeType());
        // Row 1 carries consume type 2 and a fee of 50.0, which matches the discount price "50"
        // parsed from the seed config. The item title becomes the pay detail.
        assertEquals(50.0, params.getTotoalFee(), 0);
        assertEquals(22, params.getOrderFromType());
        assertEquals(10001, params.getUid());
        assertEquals("月度VIP", text(pay, com.cj.xinhai.show.pay.R.id.pay_detail));
    }

    @Test
    public void alipayOrderIsCreatedButUnpaidAndTheFailureShown() throws Exception {
        PayCoreActivity pay = buy(openMembership(10001, "123456"), R.id.ll_vip_container, 0);
        click(pay, com.cj.xinhai.show.pay.R.id.ll_pay_ali);
        awaitToast("支付失败");
        JSONObject order = server.lastOrder(10001);
        assertEquals(4, order.getInt("pay_type"));
        assertEquals(1, order.getInt("consume_type"));
        // The failure toast comes, yet the server still holds the order, marked unpaid.
        assertFalse(order.getBoolean("paid"));
        assertTrue(pay.isFinishing());
        assertEquals(0, UserSessionManager.getInstance().getUser().getVipType());
    }

    @Test
    public void wechatH5PagePostsTheOrderAndEndsWithoutWeChat() throws Exception {
        PayCoreActivity pay = buy(openMembership(10001, "123456"), R.id.ll_vip_container, 0);
        click(pay, com.cj.xinhai.show.pay.R.id.ll_pay_weixin);
        WeChatH5LoadActivity page = follow(WeChatH5LoadActivity.class);
        String form = page.getIntent().getStringExtra(WeChatH5LoadActivity.POST_DATA);
        // The order reaches the H5 page as a url-encoded form in the POST_DATA extra, starting
        // with the uid field.
        assertTrue(form, form.startsWith("uid=10001&") && form.contains("&total_fee=1000&consume_type=1&"));
        // Robolectric's WebView loads nothing: the form is posted to the pay page as the WebView would.
        Matcher link = Pattern.compile("weixin://[^\"]+").matcher(postPage("/app/pay/weixinmiao/user_pay.php",
                WeChatH5LoadActivity.getBytes(form, "base64")));
        assertTrue(link.find());
        assertFalse(server.lastOrder(10001).getBoolean("paid"));
        // The page's WebView is the first child of its container. Its client is reached through
        // the shadow so it can be handed the link as a page tap would.
        WebView web = (WebView) ((FrameLayout) page.findViewById(com.cj.xinhai.show.pay.R.id.webview_container)).getChildAt(0);
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, link.group());
        awaitToast("您还没有安装微信哦~");
        assertTrue(page.isFinishing());
        // Results are not routed between activities here, so the H5 page's intent and result code
        // are delivered to the pay screen by hand. The pay screen then finishes too.
        shadowOf(pay).receiveResult(page.getIntent(), shadowOf(page).getResultCode(), null);
        assertTrue(pay.isFinishing());
        assertEquals(0, UserSessionManager.getInstance().getUser().getVipType());
    }

    /** Started with extras but no order, the pay screen opens without a detail and its pay buttons do nothing. */
    @Test
    public void payScreenWithoutAnOrderOpensEmpty() {
        // The intent carries orderFromType but no PAY_PARAMS, so there is no order to show or pay.
        PayCoreActivity pay = open(PayCoreActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), PayCoreActivity.class).putExtra("orderFromType", 22));
        assertEquals("", text(pay, com.cj.xinhai.show.pay.R.id.pay_detail));
        click(pay, com.cj.xinhai.show.pay.R.id.ll_pay_ali);
        assertFalse(pay.isFinishing());
    }

    @Test
    public void wechatUnifyPayEndsAtItsBlankPrepayPath() {
        // Pay switch 2 makes the order carry WeChat H5 pay type 2. Tapping WeChat then fails
        // before any order is stored.
        server.setPaySwitch(2);
        PayCoreActivity pay = buy(openMembership(10001, "123456"), R.id.ll_vip_container, 0);
        assertEquals(2, params(pay).getWeChatH5PayType());
        click(pay, com.cj.xinhai.show.pay.R.id.ll_pay_weixin);
        awaitToast("支付失败");
        assertNull(server.lastOrder(10001));
    }

    /** The pay module sends check_order a blank oid, which names no order: Alipay's "paid" grants nothing. */
    @Test
    public void alipayPaidVipIsCheckedAsNoOrderAndNotGranted() {
        MembershipActivity membership = openMembership(10001, "123456");
        // Set after Membership opens, this overrides the unpaid answer from the @Before method for
        // this purchase.
        PayTask.setResultStatus("9000");
        click(buy(membership, R.id.ll_vip_container, 0), com.cj.xinhai.show.pay.R.id.ll_pay_ali);
        awaitToast("充值失败");
        assertEquals(0, UserSessionManager.getInstance().getUser().getVipType());
        assertFalse(membership.isFinishing());
    }

    @Test
    public void privilegeScreenWithoutPrivilegesLeadsToMembership() {
        openMain(10001, "123456");
        // No screen starts it; it is reached only through its manifest entry.
        PrivilegeActivity privileges = open(PrivilegeActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), PrivilegeActivity.class));
        assertEquals("我的特权", text(privileges, R.id.header_tv_title));
        // With no privileges the empty view shows, and tapping it leads to Membership.
        assertEquals(View.VISIBLE, privileges.findViewById(R.id.lv_empty_view).getVisibility());
        click(privileges, R.id.lv_empty_view);
        assertNotNull(follow(MembershipActivity.class));
    }

    @Test
    public void privilegeScreenHelpRowOpensTheMatchmakerChat() {
        openMain(10001, "123456");
        PrivilegeActivity privileges = open(PrivilegeActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), PrivilegeActivity.class));
        click(privileges, R.id.ll_help_chat);
        assertEquals("红娘", text(follow(ChatActivity.class), R.id.header_tv_title));
    }

    /** Logs in, starts at the splash into the main screen, and opens Membership from the home header. */
    private MembershipActivity openMembership(int uid, String password) {
        openMain(uid, password);
        click(main, R.id.img_header_privilege);
        return follow(MembershipActivity.class);
    }

    private void openMain(int uid, String password) {
        // Login comes first, then the splash is set up. The MainActivity it starts is kept in main
        // for later clicks.
        loginAs(uid, password);
        Robolectric.buildActivity(SplashActivity.class).setup();
        main = follow(MainActivity.class);
    }

    private PayCoreActivity buy(MembershipActivity membership, int container, int row) {
        ((LinearLayout) membership.findViewById(container)).getChildAt(row).findViewById(R.id.rl_item).performClick();
        return follow(PayCoreActivity.class);
    }

    private static PayParams params(Activity pay) {
        // The order travels as a serializable PayParams extra. The result is null when the screen
        // was started without one.
        return (PayParams) pay.getIntent().getSerializableExtra(PayCoreActivity.PAY_PARAMS);
    }

    private static String rowText(LinearLayout container, int row, int id) {
        // Reads a TextView inside the given child row. Rows count from 0.
        return ((TextView) container.getChildAt(row).findViewById(id)).getText().toString();
    }

    private String postPage(String path, byte[] body) throws Exception {
        // Posts the body as a url-encoded form to the test server over plain HTTP, the way the
        // WebView would.
        HttpURLConnection connection = (HttpURLConnection) new URL("http://" + server.host() + path).openConnection();
        connection.setDoOutput(true);
        connection.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = connection.getOutputStream()) {
            out.write(body);
        }
        try (InputStream in = connection.getInputStream(); Scanner scanner = new Scanner(in, "UTF-8")) {
            // The \A delimiter matches only at the start, so next returns the whole body as one
            // token. An empty body throws NoSuchElementException.
            return scanner.useDelimiter("\\A").next();
        }
    }
}
