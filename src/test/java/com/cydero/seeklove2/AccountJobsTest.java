/*
 * Drives the account screens through Robolectric, using AppTestCase's helpers and its test server.
 * Activities are opened and buttons clicked, and follow checks which activity was started next.
 * Outcomes are checked on screen, in the stored session and in the server's user records. pick
 * answers picker dialogs by setting wheel values through NumberPicker's internal setter. register
 * creates an account directly on the server when a test needs that state before opening a screen.
 */
package com.cydero.seeklove2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.PopupWindow;

import com.cydero.seeklove2.application.LokApp;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Method;
import java.util.concurrent.Callable;

/** The account jobs from the start: splash routing, nav, register, login, account history, lock-screen message. */
public class AccountJobsTest extends AppTestCase {

    @Test
    public void splashRoutesBySessionResult() throws Exception {
        // 0: nobody stored yet
        open(SplashActivity.class, new Intent());
        // Each stage sets up the stored user, opens the splash screen afresh and expects it to
        // start the screen that state leads to.
        follow(NavActivity.class);
        // 2: a known account with no live session
        UserSessionManager.getInstance().getUser().setId(10003);
        open(SplashActivity.class, new Intent());
        follow(NavActivity.class);
        // 4: a registered account whose profile is not complete
        UserSessionManager.getInstance().getUser().setId(register("新人").getInt("id"));
        open(SplashActivity.class, new Intent());
        follow(RegisterPerfectInformationActivity.class);
        // 1: logged in with a complete profile
        loginAs(10001, "123456");
        open(SplashActivity.class, new Intent());
        follow(MainActivity.class);
        assertEquals("小雨", UserSessionManager.getInstance().getUser().getNickName());
        // A full start also loads the user's nickname from the server and fills the message
        // filter's VIP consumes.
        assertNotNull(LokApp.getInstance().getMessageFilter().getVipConsumes());
    }

    @Test
    public void navOpensRegisterAndLogin() {
        NavActivity nav = open(NavActivity.class, new Intent());
        click(nav, R.id.btn_register);
        follow(RegisterActivity.class);
        click(nav, R.id.btn_login);
        follow(LoginActivity.class);
        // Both clicks run on the same nav instance, which must not finish after starting either
        // screen.
        assertFalse(nav.isFinishing());
    }

    @Test
    public void registerThenCompleteProfileEntersMain() {
        RegisterActivity register = open(RegisterActivity.class, new Intent());
        ((EditText) register.findViewById(R.id.edt_txt_nick)).setText("阿明");
        // The label shows the picked age, so a wrong wheel mapping fails here, before anything is
        // registered.
        pick(register, R.id.tv_age_picker, 7);
        assertEquals("25 岁", text(register, R.id.tv_age_picker));
        click(register, R.id.rdo_btn_male);
        click(register, R.id.footer_btn_confirm);
        RegisterPerfectInformationActivity perfect = follow(RegisterPerfectInformationActivity.class);
        int uid = UserSessionManager.getInstance().getUser().getId();
        // Confirming registers the account on the server at once; the second form then edits that
        // same uid.
        assertEquals("阿明", server.user(uid).optString("nickname"));

        // Confirming with empty fields stays on the form and only shows a toast.
        click(perfect, R.id.footer_btn_confirm);
        awaitToast("请完善所有资料");
        pick(perfect, R.id.tv_info_living_place, 3, 0); // 广东, 不限: the province alone
        pick(perfect, R.id.tv_info_height, 30);
        pick(perfect, R.id.tv_info_income, 2);
        pick(perfect, R.id.tv_info_married, 0);
        pick(perfect, R.id.tv_details_education, 3);
        pick(perfect, R.id.tv_details_profession, 1);
        click(perfect, R.id.footer_btn_confirm);
        follow(MainActivity.class);
        assertTrue(UserSessionManager.getInstance().isLoggedIn());
        // Height wheel value 30 is saved as 170, both on the server and in the local session.
        assertEquals("170", server.user(uid).optString("height"));
        assertEquals("170", UserSessionManager.getInstance().getUser().getHeight());
        assertEquals("广东", server.user(uid).optString("province"));
        // the next start goes on to the main screen, not back to the form
        open(SplashActivity.class, new Intent());
        follow(MainActivity.class);
    }

    @Test
    public void loginWithRightPasswordEntersMain() {
        LoginActivity login = open(LoginActivity.class, new Intent());
        ((EditText) login.findViewById(R.id.et_login_account)).setText("10005");
        ((EditText) login.findViewById(R.id.et_login_password)).setText("333333");
        click(login, R.id.footer_btn_confirm);
        follow(MainActivity.class);
        // The account text 10005 becomes the numeric user id, and the typed password is stored in
        // the session for later logins.
        assertEquals(10005, UserSessionManager.getInstance().getUser().getId());
        assertEquals("333333", UserSessionManager.getInstance().getUser().getPassword());
        assertTrue(UserSessionManager.getInstance().isLoggedIn());
        assertTrue(login.isFinishing());
    }

    @Test
    public void loginWithWrongPasswordShowsServerDesc() {
        LoginActivity login = open(LoginActivity.class, new Intent());
        ((EditText) login.findViewById(R.id.et_login_account)).setText("10005");
        ((EditText) login.findViewById(R.id.et_login_password)).setText("000000");
        click(login, R.id.footer_btn_confirm);
        // The toast text comes from the server's answer to the wrong password.
        awaitToast("账号或密码错误");
        assertFalse(login.isFinishing());
        assertFalse(UserSessionManager.getInstance().isLoggedIn());
    }

    @Test
    public void accountHistoryDeleteThenLoginWithSavedAccount() {
        loginAs(10001, "123456");
        loginAs(10003, "111111");
        LoginActivity login = open(LoginActivity.class, new Intent());
        // The account field starts with the most recent login.
        assertEquals("10003", text(login, R.id.et_login_account));
        click(login, R.id.btn_recent_login_history);
        // Robolectric's shadow application keeps the last popup shown, here the history list.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        final ListView list = (ListView) popup.getContentView().findViewById(R.id.lv_login_history);
        assertEquals(2, list.getAdapter().getCount());
        // newest first: row 0 is 10003; delete it
        list.getAdapter().getView(0, null, list).findViewById(R.id.delete).performClick();
        // The deletion may not be written at once, so the test waits until the preferences no
        // longer hold 10003.
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !UserSessionManager.getInstance().getPrefs().getString("account_history", "").contains("10003");
            }
        });
        assertEquals(1, list.getAdapter().getCount());
        // Picking the remaining row fills both fields from the saved entry, password included, so
        // confirm logs in as 10001 without typing.
        list.performItemClick(null, 0, list.getAdapter().getItemId(0));
        assertEquals("10001", text(login, R.id.et_login_account));
        assertEquals("123456", text(login, R.id.et_login_password));
        click(login, R.id.footer_btn_confirm);
        follow(MainActivity.class);
        assertEquals("小雨", UserSessionManager.getInstance().getUser().getNickName());
    }

    /** Opens the picker dialog behind label, turns its wheels (one, or province and city) as a finger would, and confirms. */
    static void pick(Activity activity, int label, int... indexes) {
        click(activity, label);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // One index means a single-wheel dialog; two mean province then city, turned in that
        // order.
        int[] wheels = indexes.length == 1 ? new int[]{R.id.numberPicker} : new int[]{R.id.picker_province, R.id.picker_city};
        try {
            Method turn = NumberPicker.class.getDeclaredMethod("setValueInternal", int.class, boolean.class);
            turn.setAccessible(true);
            for (int i = 0; i < indexes.length; i++) {
                // NumberPicker.setValue does not notify its OnValueChangeListener, so the internal
                // setter is called with notify true to make the dialog react as it would to a
                // scroll.
                turn.invoke(dialog.findViewById(wheels[i]), indexes[i], true);
            }
        } catch (Exception e) {
            // A reflection failure fails the test instead of being ignored.
            throw new AssertionError(e);
        }
        dialog.findViewById(R.id.dialog_confirm).performClick();
    }

    /** Registers an account on the server as RegisterActivity sends it; returns data.msg. */
    private JSONObject register(String nick) throws Exception {
        return post("/app/user/register.php", "nickname", nick, "age", "30", "sex", "1").getJSONObject("data").getJSONObject("msg");
    }
}
