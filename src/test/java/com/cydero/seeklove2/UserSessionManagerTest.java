/*
 * Checks the session store through the UserSessionManager singleton. A user is parsed from a
 * login-style JSON answer by updateUserFromJson and written by saveUser. It is then read again
 * after restart() clears the static instance, so getInstance builds a new manager. The order
 * matters: update, then save, then restart. The logged-in flag decides whether the restored user
 * is the saved one or a blank user with id 0. Each test starts with a fresh manager because the
 * test application clears the same instance field before every test.
 */
package com.cydero.seeklove2;

import static org.junit.Assert.assertEquals;

import com.cydero.seeklove2.bean.User;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;

/** The session store: the user saved from a server answer comes back the same, and the account history. */
@RunWith(RobolectricTestRunner.class)
public class UserSessionManagerTest {

    /** Drops the in-memory manager, as a new process would. */
    private static void restart() throws Exception {
        // Reflection on the private static field is the only way to drop the singleton here. The
        // next getInstance call then has no in-memory user, so whatever the assertions find must
        // come from what saveUser stored.
        Field instance = UserSessionManager.class.getDeclaredField("instance");
        instance.setAccessible(true);
        instance.set(null, null);
    }

    private static JSONObject answer(int id, String password) throws Exception {
        // Builds a login answer with result 1 and the user under msg, plus more profile fields
        // under msg.ext. Most numbers, such as vip, age and gift_count, come as strings while id
        // and sex are ints, and bust is empty, so parsing has to accept all of these forms.
        return new JSONObject().put("result", 1).put("msg", new JSONObject()
                .put("id", id).put("password", password).put("session_id", "s" + id).put("nickname", "小雨")
                .put("sex", 2).put("head_image", "http://h/a.png").put("head_image_status", "1").put("vip", "2")
                .put("age", "25").put("signature", "你好").put("is_binding", "1").put("height", "165").put("income", "3")
                .put("marry", "1").put("province", "广东").put("city", "深圳").put("qq_show", "2").put("weixin", "wx1")
                .put("weixin_show", "1").put("phone_show", "0").put("gift_count", "7")
                .put("ext", new JSONObject().put("job", "4").put("education", "3").put("birthday", "1999-01-02")
                        .put("weight", "2").put("constellation", "5").put("bust", "")));
    }

    @Test
    public void savedUserLoadsBackAfterRestartOnlyWhenLoggedIn() throws Exception {
        UserSessionManager.getInstance().updateUserFromJson(answer(10001, "012345"));
        UserSessionManager.getInstance().saveUser();

        restart();
        // The user was saved but the flag is not set, so a restart gives a blank user with id 0;
        // saveUser alone does not make the user come back.
        assertEquals(0, UserSessionManager.getInstance().getUser().getId());

        // Setting the flag before the second restart is what makes the saved user load, with
        // fields taken from msg and from msg.ext alike.
        UserSessionManager.getInstance().setLoggedIn(true);
        restart();
        User user = UserSessionManager.getInstance().getUser();
        assertEquals(10001, user.getId());
        assertEquals("012345", user.getPassword());
        assertEquals("s10001", user.getSessionId());
        assertEquals("小雨", user.getNickName());
        assertEquals(2, user.getSex());
        assertEquals("1", user.getAvatarStatus());
        assertEquals(2, user.getVipType());
        assertEquals(7, user.getGiftCount());
        assertEquals("1", user.getIsBinding());
        assertEquals("深圳", user.getCity());
        assertEquals("4", user.getJob());
        assertEquals("1999-01-02", user.getBirthday());
        assertEquals("2", user.getQQShow());
        assertEquals("wx1", user.getWeixin());
    }

    @Test
    public void accountHistoryKeepsEachAccountOnceWithTheLatestLast() throws Exception {
        UserSessionManager session = UserSessionManager.getInstance();
        // The saves go 10001, then 10003, then 10001 again with a new password. The history ends
        // with two entries: 10003 first, then 10001 moved to the end carrying abc123. So a repeat
        // save replaces the old entry rather than adding a second one.
        session.updateUserFromJson(answer(10001, "012345"));
        session.saveUser();
        session.updateUserFromJson(answer(10003, "111111"));
        session.saveUser();
        session.updateUserFromJson(answer(10001, "abc123"));
        session.saveUser();
        JSONArray history = new JSONArray(session.getPrefs().getString("account_history", ""));
        assertEquals(2, history.length());
        assertEquals(10003, history.getJSONObject(0).getInt("uid"));
        assertEquals(10001, history.getJSONObject(1).getInt("uid"));
        assertEquals("abc123", history.getJSONObject(1).getString("password"));
    }

    @Test
    public void dailyMarksAreKeptPerUser() throws Exception {
        UserSessionManager session = UserSessionManager.getInstance();
        // Marks are keyed by the current user id. After markNearby for 10001, nearby is used up
        // but say-hello is not, and switching the id to 10003 finds nearby available again.
        session.getUser().setId(10001);
        session.markNearby();
        assertEquals(false, session.isNearbyAvailable());
        assertEquals(true, session.isSayHelloAvailable());
        session.getUser().setId(10003);
        assertEquals(true, session.isNearbyAvailable());
    }
}
