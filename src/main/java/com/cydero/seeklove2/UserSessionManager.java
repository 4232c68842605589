/*
 * Keeps one session manager that holds the current User in memory and mirrors it into a
 * SharedPreferences file opened with the multi-process flag. Login responses are applied through
 * updateUserFromJson, and saveUser writes every field plus an ordered account history in one
 * commit. getUser and loadUser rebuild the user from those keys whenever the login flag is set.
 * Daily flags (lock, one-tap greeting, one-tap nearby, chat reply) and a message version number
 * are stored as one JSON object under the current user's id. That makes these flags per user,
 * while the visit and concern counters are shared by every account on the device.
 */
package com.cydero.seeklove2;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.Editor;
import android.text.TextUtils;

import com.cj.lib.app.util.Logger;
import com.cydero.seeklove2.application.LokApp;
import com.cydero.seeklove2.bean.User;
import com.tendcloud.tenddata.TDGAAccount;
import com.tendcloud.tenddata.TDGAAccount.Gender;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 用户会话管理类
 */
public class UserSessionManager {

    /**
     * Created on the first getInstance call and reused after that.
     */
    private static UserSessionManager instance;
    private String prefsName = "com.cydero.android.gamemarket.xunai_preferences";
    private SharedPreferences prefs = null;
    private User mUser = null;

    /**
     * Opens the preferences through the LokApp instance, so the application object must exist
     * before the first getInstance call.
     */
    private UserSessionManager() {
        prefs = LokApp.getInstance().getSharedPreferences(prefsName,
                Context.MODE_MULTI_PROCESS);
    }

    public static UserSessionManager getInstance() {
        if (instance == null) {
            instance = new UserSessionManager();
        }
        return instance;
    }

    public SharedPreferences getPrefs() {
        return prefs;
    }

    /**
     * 获取当前登录的用户对象，已登录但未加载时从本地读取
     */
    public User getUser() {
        // A new User is filled from preferences only when the login flag is set; otherwise the
        // empty User is cached and returned.
        if (mUser == null) {
            mUser = new User();
            if (isLoggedIn()) {
                loadUser();
            }
        } else if (isLoggedIn() && mUser.getId() == 0) {
            loadUser();
        }
        return mUser;
    }

    /**
     * Constructs and updates a {@link User} object with a {@link JSONObject}
     */
    public void updateUserFromJson(JSONObject result) {
        // A null or empty response returns early, so the cached user keeps its current values.
        if (result == null || result.toString().equals("{}")) {
            return;
        }
        if (mUser == null) {
            mUser = new User();
        }
        // All fields come from the msg object, and nothing changes without it; keys missing from
        // msg reset the matching field to its default, such as an empty string, sex 1 or id 0.
        JSONObject msgObj = result.optJSONObject("msg");
        if (msgObj != null) {
            try {
                mUser.setId(msgObj.optInt("id", 0));
                // The password is replaced only when the response carries one, so an update
                // without it keeps the known password.
                String pw = msgObj.optString("password", null);
                if (pw != null) {
                    mUser.setPassword(pw);
                }
                mUser.setSessionId(msgObj.optString("session_id", ""));
                mUser.setName(msgObj.optString("username", ""));
                mUser.setNickName(msgObj.optString("nickname", ""));
                mUser.setPhone(msgObj.optString("phone", ""));
                mUser.setQQ(msgObj.optString("qq", ""));

                mUser.setSex(msgObj.optInt("sex", 1));
                // 头像更新
                String imgUrl = msgObj.optString("head_image", "");
                mUser.setAvatarUrl(imgUrl);
                mUser.setAvatarStatus(msgObj.optString("head_image_status", ""));
                // vip arrives as text and is parsed; a missing key gives 0, and a non-numeric
                // value raises NumberFormatException, which the JSONException handler below does
                // not catch.
                int vip = Integer.parseInt(msgObj.optString("vip", "0"));
                mUser.setVipType(vip);
                // 年龄信息补充
                mUser.setAge(msgObj.optString("age", ""));
                // 自我介绍信息补充
                mUser.setSignature(msgObj.optString("signature", ""));
                // 是否完成完善资料
                mUser.setIsBinding(msgObj.optString("is_binding", ""));
                // 身高
                mUser.setHeight(msgObj.optString("height", ""));
                // 收入
                mUser.setIncome(msgObj.optString("income", ""));
                // 结婚状态
                mUser.setMarried(msgObj.optString("marry", ""));
                // 地区
                mUser.setProvince(msgObj.optString("province", ""));
                mUser.setCity(msgObj.optString("city", ""));

                // Extended profile fields sit in a nested ext object; when it is absent an empty
                // object is used, so each read below falls back to an empty string.
                JSONObject extObj = msgObj.optJSONObject("ext") != null ? msgObj.getJSONObject("ext") : new JSONObject();
                // 职业
                mUser.setJob(extObj.optString("job", ""));
                // 学历
                mUser.setEducation(extObj.optString("education", ""));
                // 出生日期
                mUser.setBirthday(extObj.optString("birthday", ""));
                // 体重
                mUser.setWeight(extObj.optString("weight", ""));
                // 星座
                mUser.setConstellation(extObj.optString("constellation", ""));
                // 罩杯
                mUser.setBust(extObj.optString("bust", ""));

                // 个人QQ信息
                mUser.setQQShow(msgObj.optString("qq_show", ""));
                mUser.setWeixin(msgObj.optString("weixin", ""));
                // 个人微信信息
                mUser.setWeiXinShow(msgObj.optString("weixin_show", ""));
                // 个人手机信息显示
                mUser.setPhoneShow(msgObj.optString("phone_show", ""));
                // Parsed the same way as vip: a missing key gives 0, and non-numeric text raises
                // NumberFormatException.
                int recvgiftcount = Integer.parseInt(msgObj.optString("gift_count", "0"));
                mUser.setGiftCount(recvgiftcount);
            } catch (JSONException e) {
                e.printStackTrace();
            }
            Logger.log("*****", "mUser.getVipType: " + mUser.getVipType());
        }
    }

    /**
     * Does nothing when no user is cached. Otherwise it writes every field under the m-prefixed
     * keys that loadUser reads back.
     */
    public void saveUser() {
        if (mUser != null) {
            Editor editor = prefs.edit();
            editor.putInt("mId", mUser.getId());
            editor.putString("mName", mUser.getName());
            editor.putString("mNickName", mUser.getNickName());
            editor.putString("mPhone", mUser.getPhone());
            editor.putString("mQQ", mUser.getQQ());
            editor.putString("mPassword", mUser.getPassword());
            editor.putInt("mSex", mUser.getSex());
            editor.putString("mAvatarUrl", mUser.getAvatarUrl());
            editor.putString("mAvatarState", mUser.getAvatarStatus());
            editor.putInt("mVipType", mUser.getVipType());
            editor.putString("mSessionId", mUser.getSessionId());
            editor.putString("mAge", mUser.getAge());
            editor.putString("mSignature", mUser.getSignature());
            editor.putString("mIsBinding", mUser.getIsBinding());
            editor.putString("mHeight", mUser.getHeight());
            editor.putString("mIncome", mUser.getIncome());
            editor.putString("mMarried", mUser.getMarried());
            editor.putString("mProvince", mUser.getProvince());
            editor.putString("mCity", mUser.getCity());
            editor.putString("mJob", mUser.getJob());
            editor.putString("mEducation", mUser.getEducation());
            editor.putString("mBirthday", mUser.getBirthday());
            editor.putString("mWeight", mUser.getWeight());
            editor.putString("mConstellation", mUser.getConstellation());
            editor.putString("mBust", mUser.getBust());
            editor.putString("mQQShow", mUser.getQQShow());
            editor.putString("mWeixin", mUser.getWeixin());
            editor.putString("mWeiXinShow", mUser.getWeiXinShow());
            editor.putString("mPhoneShow", mUser.getPhoneShow());
            editor.putInt("mGiftCount", mUser.getGiftCount());
            // The history goes into the same editor, so it is stored together with the profile
            // fields by the single commit below.
            putAccountHistory(editor);
            editor.commit();
        }
    }

    /**
     * Maintains a JSON array of uid/password entries ordered by when each account was last saved,
     * with the current user always placed last.
     */
    private void putAccountHistory(Editor editor) {
        try {
            String history = prefs.getString("account_history", "[]");
            Logger.log("*****", "loadAccountHistory");
            // Insertion order is kept, and a uid that appears twice in the stored array collapses
            // into one entry holding the later password.
            Map<Integer, String> accountHistoryMap = new LinkedHashMap<Integer, String>();
            JSONArray arr = new JSONArray(history);
            int arrLen = arr.length();
            for (int i = 0; i < arrLen; i++) {
                JSONObject obj = arr.getJSONObject(i);
                accountHistoryMap.put(obj.getInt("uid"), obj.getString("password"));
            }
            // 移除后重新放入，使当前账号排在最后
            accountHistoryMap.remove(mUser.getId());
            // Example: stored uids 5, 7 and 9, then saving as uid 7, gives the order 5, 9, 7.
            accountHistoryMap.put(mUser.getId(), mUser.getPassword());
            Logger.log("*****", "accountHistoryMap: " + accountHistoryMap.keySet().toString());
            arr = new JSONArray();
            Iterator<Map.Entry<Integer, String>> it = accountHistoryMap.entrySet().iterator();
            while (it.hasNext()) {
                JSONObject obj = new JSONObject();
                Map.Entry<Integer, String> entry = it.next();
                obj.put("uid", entry.getKey());
                obj.put("password", entry.getValue());
                arr.put(obj);
            }
            Logger.log("*****", "saveAccountHistory: " + arr.length());
            editor.putString("account_history", arr.toString());
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Registers the current id, nickname and gender with the TalkingData analytics account; sex 1
     * maps to male and any other value to female. It reads mUser directly, so a user must already
     * be cached.
     */
    public void reportAccount() {
        Gender gender = mUser.getSex() == 1 ? Gender.MALE : Gender.FEMALE;
        TDGAAccount account = TDGAAccount.setAccount(String.valueOf(mUser.getId()));
        // When the analytics call returns no account object, the name and gender are not set.
        if (account != null) {
            account.setAccountName(mUser.getNickName());
            account.setGender(gender);
        }
    }

    /**
     * Overwrites every field of the cached user, creating one if needed, from the keys saveUser
     * writes. Absent keys give defaults such as id 0, sex 1, vip 0 and empty strings.
     */
    public User loadUser() {
        if (mUser == null) {
            mUser = new User();
        }
        mUser.setId(prefs.getInt("mId", 0));
        mUser.setName(prefs.getString("mName", ""));
        mUser.setNickName(prefs.getString("mNickName", ""));
        mUser.setPhone(prefs.getString("mPhone", ""));
        mUser.setQQ(prefs.getString("mQQ", ""));
        mUser.setSex(prefs.getInt("mSex", 1));
        mUser.setPassword(prefs.getString("mPassword", ""));
        mUser.setAvatarUrl(prefs.getString("mAvatarUrl", ""));
        mUser.setAvatarStatus(prefs.getString("mAvatarState", ""));
        mUser.setVipType(prefs.getInt("mVipType", 0));
        mUser.setSessionId(prefs.getString("mSessionId", ""));
        // 年龄信息补充
        mUser.setAge(prefs.getString("mAge", ""));
        // 自我介绍信息补充
        mUser.setSignature(prefs.getString("mSignature", ""));
        // 是否完成完善资料
        mUser.setIsBinding(prefs.getString("mIsBinding", ""));
        mUser.setHeight(prefs.getString("mHeight", ""));
        // 收入
        mUser.setIncome(prefs.getString("mIncome", ""));
        // 结婚状态
        mUser.setMarried(prefs.getString("mMarried", ""));
        // 地区
        mUser.setProvince(prefs.getString("mProvince", ""));
        mUser.setCity(prefs.getString("mCity", ""));
        // 职业
        mUser.setJob(prefs.getString("mJob", ""));
        // 学历
        mUser.setEducation(prefs.getString("mEducation", ""));
        // 出生日期
        mUser.setBirthday(prefs.getString("mBirthday", ""));
        // 体重
        mUser.setWeight(prefs.getString("mWeight", ""));
        // 星座
        mUser.setConstellation(prefs.getString("mConstellation", ""));
        // 罩杯
        mUser.setBust(prefs.getString("mBust", ""));
        // 个人QQ信息
        mUser.setQQShow(prefs.getString("mQQShow", ""));

        mUser.setWeixin(prefs.getString("mWeixin", ""));
        // 个人微信信息
        mUser.setWeiXinShow(prefs.getString("mWeiXinShow", ""));
        // 个人手机信息显示
        mUser.setPhoneShow(prefs.getString("mPhoneShow", ""));
        mUser.setGiftCount(prefs.getInt("mGiftCount", 0));
        return mUser;
    }

    /**
     * Reports the account to analytics before storing the flag, so mUser must be set first.
     * getUser and isLoggedIn read this flag.
     */
    public void setLoggedIn(boolean logged) {
        reportAccount();
        Editor editor = prefs.edit();
        editor.putBoolean("isLogin", logged);
        editor.commit();
    }

    public void markLocked() {
        markToday("lock");
    }

    /**
     * Stores today's date as yyyy-MM-dd in the device's default time zone, so a mark matches only
     * until local midnight.
     */
    private void markToday(String key) {
        String today = new SimpleDateFormat("yyyy-MM-dd")
                .format(new Date());
        saveRecord(key, today);
    }

    /**
     * Each user's records form one JSON object stored under the decimal user id as the preference
     * key; the key/value pair is merged into that object and committed at once. Example: with id
     * 42, a lock mark sets "lock" inside the object held at key "42".
     */
    private void saveRecord(String key, String value) {
        // getInstance returns this same singleton, so this resolves the current user through
        // getUser, loading from preferences if needed.
        UserSessionManager staticManager = UserSessionManager.getInstance();
        User user = staticManager.getUser();
        int uid = user.getId();
        String key_uid = String.valueOf(uid);
        String jsonStr = prefs.getString(key_uid, null);
        Editor editor = prefs.edit();
        try {
            JSONObject json = new JSONObject();
            // With no stored object a new one is started; a stored value that is not valid JSON
            // throws, and nothing is written.
            if (!TextUtils.isEmpty(jsonStr)) {
                json = new JSONObject(jsonStr);
            }
            json.put(key, value);
            editor.putString(key_uid, json.toString());
            editor.commit();
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    public boolean isLocked() {
        return isMarkedToday("lock");
    }

    /**
     * True only when the stored value equals today's date string, so every daily mark lapses when
     * the date changes.
     */
    private boolean isMarkedToday(String key) {
        String today = new SimpleDateFormat("yyyy-MM-dd")
                .format(new Date());
        String result = getRecord(key);
        return today.equals(result);
    }

    /**
     * Returns null when the user has no record object, an empty string when the key is absent or
     * the object cannot be parsed, and otherwise the stored text.
     */
    private String getRecord(String key) {
        String result = null;
        UserSessionManager staticManager = UserSessionManager.getInstance();
        User user = staticManager.getUser();
        int uid = user.getId();
        String key_uid = String.valueOf(uid);
        String jsonStr = prefs.getString(key_uid, null);
        if (!TextUtils.isEmpty(jsonStr)) {
            result = "";
            try {
                JSONObject json = new JSONObject(jsonStr);
                result = json.optString(key, "");
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
        return result;
    }

    /**
     * 一键打招呼
     */
    public void markSayHello() {
        markToday("onekeySayHello");
    }

    /**
     * 一键附近
     */
    public void markNearby() {
        markToday("onekeyNearby");
    }

    /**
     * 是否可以一键打招呼
     */
    public boolean isSayHelloAvailable() {
        // Available until it is marked today; it becomes available again the next day.
        return !isMarkedToday("onekeySayHello");
    }

    /**
     * 是否可以一键附近
     */
    public boolean isNearbyAvailable() {
        return !isMarkedToday("onekeyNearby");
    }

    public boolean isLoggedIn() {
        return prefs.getBoolean("isLogin", false);
    }

    /**
     * Stored under a global key, so the value is shared across accounts rather than kept per user.
     */
    public int getConcernTime() {
        return prefs.getInt("concernTime", 0);
    }

    public void setConcernTime(int concernTime) {
        Editor editor = prefs.edit();
        editor.putInt("concernTime", concernTime);
        editor.commit();
    }

    /**
     * Also a global key, like concernTime.
     */
    public int getVisitTime() {
        return prefs.getInt("visitTime", 0);
    }

    public void setVisitTime(int visitTime) {
        Editor editor = prefs.edit();
        editor.putInt("visitTime", visitTime);
        editor.commit();
    }

    public int getMatchMakerMsgVersion() {
        String value = getRecord("matchMakerMsgVersionNum");
        // Both null and empty give 0; a stored value comes from setMatchMakerMsgVersion, so it
        // parses as an int.
        return TextUtils.isEmpty(value) ? 0 : Integer.valueOf(value);
    }

    public void setMatchMakerMsgVersion(int matchMakerMsgVersionNum) {
        // Stored as text in the per-user record object, so each account keeps its own version
        // number.
        saveRecord("matchMakerMsgVersionNum", "" + matchMakerMsgVersionNum);
    }

    /**
     * Marks the current user as having replied today; isChatReplied checks this date.
     */
    public void markChatReply() {
        markToday("chatReply");
    }

    /**
     * 判断今天是否已做出回复
     */
    public boolean isChatReplied() {
        return isMarkedToday("chatReply");
    }

}
