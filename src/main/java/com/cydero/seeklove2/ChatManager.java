package com.cydero.seeklove2;

import android.content.Intent;
import android.os.Handler;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.cj.lib.app.net.NetworkClient;
import com.cydero.seeklove2.application.LokApp;
import com.cydero.seeklove2.bean.ChatMessage;
import com.cydero.seeklove2.bean.ChatUser;
import com.cydero.seeklove2.bean.OnlineUser;
import com.cydero.seeklove2.fragment.MailFragment;
import com.cydero.seeklove2.util.AppHelper;
import com.cydero.seeklove2.util.ChatDatabase;
import com.cydero.seeklove2.util.UiUtils;
import com.cydero.seeklove2.widget.headsup.HeadsUpManager;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 私信数据：聊天对象与未读数、信箱角标、红娘(-1)和小秘书(-2)。
 * 被打招呼的用户会回信；非VIP用户还会定时收到列表中VIP用户的来信、上线提醒和视频来电。
 */
public class ChatManager {

    static final long MESSAGE_INTERVAL = 20000;
    static final long ONLINE_INTERVAL = 60000;
    static final long CALL_INTERVAL = 180000;

    private MainActivity mainActivity;
    private Handler handler = new Handler();
    private List<ChatUser> targets = new ArrayList<ChatUser>();
    private ChatUser matchmaker;
    private ChatUser secretary;
    // 首页、资料页看到的VIP用户，会主动来信
    private Map<Integer, ChatUser> candidates = new LinkedHashMap<Integer, ChatUser>();
    private LinkedList<Integer> greetQueue = new LinkedList<Integer>();
    private LinkedList<Integer> robotQueue = new LinkedList<Integer>();
    private Set<Integer> onlineShown = new HashSet<Integer>();
    private Set<Integer> called = new HashSet<Integer>();
    private Map<Integer, Integer> unreadMap = new HashMap<Integer, Integer>();
    private int unreadCount;
    private boolean started;
    private boolean released;
    private boolean chatForeground;
    private boolean ringing;
    private boolean onlineShowing;
    private boolean onlineIgnored;
    private boolean onlineChatStarted;

    public ChatManager(MainActivity activity) {
        mainActivity = activity;
        applyTargets(ChatDatabase.getInstance().loadTargets(getUid()));
    }

    private int getUid() {
        return UserSessionManager.getInstance().getUser().getId();
    }

    private boolean isVip() {
        return UserSessionManager.getInstance().getUser().isVip();
    }

    private void applyTargets(List<ChatUser> list) {
        targets.clear();
        unreadMap.clear();
        unreadCount = 0;
        matchmaker = null;
        secretary = null;
        for (ChatUser user : list) {
            if (user.mId == -1) {
                matchmaker = user;
            } else if (user.mId == -2) {
                secretary = user;
            } else {
                targets.add(user);
            }
            if (user.mUnreadNum > 0) {
                unreadMap.put(user.mId, user.mUnreadNum);
                unreadCount += user.mUnreadNum;
            }
        }
        if (matchmaker == null) {
            matchmaker = createFixedTarget(-1, "红娘");
        }
        if (secretary == null) {
            secretary = createFixedTarget(-2, "小秘书");
        }
    }

    private ChatUser createFixedTarget(int id, String nickname) {
        ChatUser user = new ChatUser();
        user.mId = id;
        user.mNickname = nickname;
        return user;
    }

    public List<ChatUser> getTargets() {
        return targets;
    }

    public ChatUser getTarget(int id) {
        if (id == -1) {
            return matchmaker;
        }
        if (id == -2) {
            return secretary;
        }
        int index = indexOf(id);
        return index < 0 ? null : targets.get(index);
    }

    private int indexOf(int id) {
        for (int i = 0; i < targets.size(); i++) {
            if (targets.get(i).mId == id) {
                return i;
            }
        }
        return -1;
    }

    public ChatUser getMatchmakerTarget() {
        return matchmaker;
    }

    public ChatUser getSecretaryTarget() {
        return secretary;
    }

    /**
     * 把聊天页等处的同 id 对象的资料和消息记到自己的对象上(不持有对方的对象)；有消息的新对象加入聊天列表
     */
    public void updateTarget(ChatUser user) {
        ChatUser target = getTarget(user.mId);
        if (target == null && !user.mMsgList.isEmpty()) {
            moveTargetToTop(user);
        }
        if (target == null || target == user) {
            return;
        }
        target.mNickname = user.mNickname;
        target.mHeadImageUrl = user.mHeadImageUrl;
        target.mIsVip = user.mIsVip;
        if (!user.mMsgList.isEmpty()) {
            target.mMsgList.clear();
            target.mMsgList.addAll(user.mMsgList);
        }
        refreshViews();
    }

    /**
     * 还不在聊天列表中的VIP用户，稍后会主动来信
     */
    public void addUser(ChatUser user) {
        if (indexOf(user.mId) >= 0) {
            return;
        }
        if (!candidates.containsKey(user.mId)) {
            robotQueue.add(user.mId);
        }
        candidates.put(user.mId, user);
    }

    public void moveTargetToTop(ChatUser user) {
        if (user.mId < 0) {
            return;
        }
        ChatUser target = getTarget(user.mId);
        if (target == null) {
            target = new ChatUser();
            target.mId = user.mId;
            target.mNickname = user.mNickname;
            target.mHeadImageUrl = user.mHeadImageUrl;
            target.mIsVip = user.mIsVip;
            target.mDistance = user.mDistance;
            target.mTotalStep = user.mTotalStep;
            target.mMsgList.addAll(user.mMsgList);
        }
        putOnTop(target);
    }

    private void putOnTop(ChatUser target) {
        targets.remove(target);
        targets.add(0, target);
        refreshViews();
    }

    public void removeTarget(int id) {
        int index = indexOf(id);
        if (index >= 0) {
            targets.remove(index);
        }
        unreadMap.remove(id);
    }

    /**
     * 打招呼：对方稍后回信
     */
    public void addGreetedUser(int userId) {
        if (!greetQueue.contains(userId)) {
            greetQueue.add(userId);
        }
        robotQueue.remove(Integer.valueOf(userId));
    }

    /**
     * 群发打招呼
     */
    public void addGreetedUsers(List<Integer> userIds) {
        for (Integer id : userIds) {
            addGreetedUser(id);
        }
    }

    /**
     * 从数据库读回聊天列表并入内存(如锁屏消息)；排在已提交的写库之后
     */
    public void reload() {
        final int uid = getUid();
        UiUtils.executor.execute(new Runnable() {
            @Override
            public void run() {
                final List<ChatUser> list = ChatDatabase.getInstance().loadTargets(uid);
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        if (!released) {
                            mergeTargets(list);
                            refreshViews();
                        }
                    }
                });
            }
        });
    }

    /**
     * 库里有而内存中没有的对象和消息加进来，内存中的都保留；有新消息的对象排到最前
     */
    private void mergeTargets(List<ChatUser> list) {
        for (int i = list.size() - 1; i >= 0; i--) {
            ChatUser stored = list.get(i);
            ChatUser target = getTarget(stored.mId);
            if (target == null) {
                target = stored;
                if (stored.mUnreadNum > 0) {
                    unreadMap.put(stored.mId, stored.mUnreadNum);
                    unreadCount += stored.mUnreadNum;
                }
            } else if (!addMissingMessages(target, stored.mMsgList)) {
                continue;
            }
            if (target.mId >= 0) {
                targets.remove(target);
                targets.add(0, target);
            }
        }
    }

    private static boolean addMissingMessages(ChatUser target, List<ChatMessage> messages) {
        int size = target.mMsgList.size();
        for (ChatMessage msg : messages) {
            boolean known = false;
            for (ChatMessage m : target.mMsgList) {
                known |= m.mTime == msg.mTime && m.mIsMine == msg.mIsMine && m.mContentType == msg.mContentType
                        && TextUtils.equals(m.mContent, msg.mContent);
            }
            if (!known) {
                target.mMsgList.add(msg);
            }
        }
        Collections.sort(target.mMsgList, new Comparator<ChatMessage>() {
            @Override
            public int compare(ChatMessage a, ChatMessage b) {
                return Long.compare(a.mTime, b.mTime);
            }
        });
        return target.mMsgList.size() > size;
    }

    public void addCallMessage(ChatUser user, String content) {
        ChatUser target = getTarget(user.mId);
        if (target == null) {
            target = user;
        }
        ChatMessage msg = new ChatMessage(target.mId);
        msg.mContent = content;
        msg.mContentType = 4;
        msg.mTime = System.currentTimeMillis();
        receiveMessage(target, msg);
    }

    public void clearUnread(int id) {
        Integer count = unreadMap.remove(id);
        if (count != null) {
            unreadCount = Math.max(0, unreadCount - count);
        }
        ChatUser target = getTarget(id);
        if (target != null && target.mUnreadNum > 0) {
            target.mUnreadNum = 0;
            final int uid = getUid();
            final int targetId = id;
            UiUtils.executor.execute(new Runnable() {
                @Override
                public void run() {
                    ChatDatabase.getInstance().updateUnread(uid, targetId, 0);
                }
            });
        }
        refreshViews();
    }

    public boolean hasUnreadTargets() {
        return !unreadMap.isEmpty();
    }

    public void adjustUnread(int delta) {
        unreadCount = Math.max(0, unreadCount + delta);
        refreshViews();
    }

    public Map<Integer, Integer> getUnreadMap() {
        return unreadMap;
    }

    public void setSelectState(boolean selected) {
        MailFragment mailFragment = mainActivity.getMailFragment();
        if (mailFragment != null) {
            mailFragment.setDeleteEnabled(selected);
        }
    }

    public void setChatForeground(boolean foreground) {
        chatForeground = foreground;
    }

    public void setRinging(boolean ringing) {
        this.ringing = ringing;
    }

    public void setOnlineShowing(boolean showing) {
        onlineShowing = showing;
    }

    public void setOnlineIgnored(boolean ignored) {
        onlineIgnored = ignored;
    }

    public void setOnlineChatStarted(boolean started) {
        onlineChatStarted = started;
    }

    public void onActivityStart() {
        refreshViews();
        if (!started) {
            started = true;
            handler.postDelayed(messageTask, MESSAGE_INTERVAL);
            handler.postDelayed(onlineTask, ONLINE_INTERVAL);
            handler.postDelayed(callTask, CALL_INTERVAL);
        }
    }

    /**
     * 从通知打开的聊天页返回：该对象已读，切到信箱
     */
    public void handleIntent(Intent intent) {
        if (intent.getBooleanExtra("fromNotification", false)) {
            clearUnread(intent.getIntExtra("chatTargetId", 0));
            reload();
            mainActivity.showTab(2);
        }
    }

    public void onMailTabClick() {
        HeadsUpManager.getInstance(LokApp.getInstance(), UiUtils.getStatusBarHeight(mainActivity)).cancelAll();
    }

    public void onMailTabShown() {
        MailFragment mailFragment = mainActivity.getMailFragment();
        if (mailFragment != null) {
            mailFragment.refresh();
        }
    }

    public boolean handleBackPressed() {
        if (ringing) {
            mainActivity.showIncomingCall(false, null);
            return true;
        }
        if (onlineShowing) {
            mainActivity.showOnlineUser(null);
            onlineIgnored = true;
            return true;
        }
        MailFragment mailFragment = mainActivity.getMailFragment();
        if (mailFragment != null && mailFragment.isVisible() && mailFragment.isEditing()) {
            mailFragment.exitEditMode();
            return true;
        }
        return false;
    }

    public void release() {
        released = true;
        handler.removeCallbacksAndMessages(null);
    }

    private void refreshViews() {
        TextView badge = (TextView) mainActivity.findViewById(R.id.tv_mail_unread);
        if (unreadCount > 0) {
            badge.setVisibility(View.VISIBLE);
            badge.setText(unreadCount > 99 ? "99+" : String.valueOf(unreadCount));
        } else {
            badge.setVisibility(View.INVISIBLE);
        }
        MailFragment mailFragment = mainActivity.getMailFragment();
        if (mailFragment != null && !mailFragment.isHidden()) {
            mailFragment.refresh();
        }
    }

    private Runnable messageTask = new Runnable() {
        @Override
        public void run() {
            Integer id = greetQueue.poll();
            if (id == null && !isVip()) {
                id = robotQueue.poll();
            }
            if (id != null) {
                requestMessage(id);
            }
            handler.postDelayed(this, MESSAGE_INTERVAL);
        }
    };

    private Runnable onlineTask = new Runnable() {
        @Override
        public void run() {
            if (onlineIgnored) {
                // 刚忽略过一次，本轮不提醒
                onlineIgnored = false;
            } else if (canShowBanner() && !onlineChatStarted) {
                ChatUser user = nextVipUser(onlineShown);
                if (user != null) {
                    onlineShown.add(user.mId);
                    requestOnlineUser(user);
                }
            }
            handler.postDelayed(this, ONLINE_INTERVAL);
        }
    };

    private Runnable callTask = new Runnable() {
        @Override
        public void run() {
            if (canShowBanner()) {
                ChatUser user = nextVipUser(called);
                if (user != null) {
                    called.add(user.mId);
                    mainActivity.showIncomingCall(true, user);
                }
            }
            handler.postDelayed(this, CALL_INTERVAL);
        }
    };

    private boolean canShowBanner() {
        return !isVip() && !ringing && !onlineShowing && !chatForeground && !mainActivity.isStopped();
    }

    /**
     * 还没用过的VIP用户：先取候选，再取聊天列表
     */
    private ChatUser nextVipUser(Set<Integer> used) {
        for (ChatUser user : candidates.values()) {
            if (!used.contains(user.mId)) {
                return user;
            }
        }
        for (ChatUser user : targets) {
            if (user.mIsVip && !used.contains(user.mId)) {
                return user;
            }
        }
        return null;
    }

    private void requestMessage(int userId) {
        NetworkClient.RequestParams params = new NetworkClient.RequestParams();
        params.putString("uid", String.valueOf(getUid()));
        params.putString("session_id", UserSessionManager.getInstance().getUser().getSessionId());
        params.putString("type", "1");
        params.putString("msg_type", "3");
        params.putString("user_id", String.valueOf(userId));
        params.putString("sid", "-1");
        params.putString("sids", "");
        AppHelper.postApi("/app/mailbox/send_message.php", params, new NetworkClient.ResultCallback<JSONObject>() {
            @Override
            public void onResult(boolean success, JSONObject obj) {
                if (success && !released) {
                    handleMessageResponse(obj);
                }
            }
        });
    }

    private void handleMessageResponse(JSONObject obj) {
        try {
            JSONObject data = obj.getJSONObject("data");
            if (data.getInt("result") != 1) {
                return;
            }
            JSONObject msgJson = data.getJSONObject("msg");
            JSONObject userInfo = msgJson.getJSONObject("user_info");
            int id = userInfo.getInt("id");
            ChatMessage msg = new ChatMessage(id);
            msg.mContent = fillPlaceholders(msgJson.getString("message"));
            if (msg.mContent == null) {
                return;
            }
            msg.mContentType = msgJson.getInt("content_type");
            msg.mContactType = msgJson.getInt("contact_type");
            msg.mGroupId = msgJson.getInt("gid");
            msg.mTime = System.currentTimeMillis();
            ChatUser target = getTarget(id);
            if (target == null) {
                target = candidates.containsKey(id) ? candidates.get(id) : new ChatUser();
                target.mId = id;
                target.mNickname = userInfo.getString("nickname");
                target.mHeadImageUrl = userInfo.getString("head_image");
            }
            receiveMessage(target, msg);
            int received = 0;
            for (ChatMessage m : target.mMsgList) {
                if (!m.mIsMine && !m.isVideo()) {
                    received++;
                }
            }
            if (received < target.mTotalStep && !robotQueue.contains(id)) {
                robotQueue.add(id);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * 把 [[市]] 等占位符换成本地地名；还没有可用的地名时返回 null，这条消息不显示
     */
    private String fillPlaceholders(String content) {
        LocationConfig config = LokApp.getInstance().getMessageFilter();
        for (String placeholder : config.getPlaceholders()) {
            if (content.contains(placeholder)) {
                String value = config.resolvePlaceholder(placeholder);
                if (TextUtils.isEmpty(value)) {
                    return null;
                }
                content = content.replace(placeholder, value);
            }
        }
        return content;
    }

    /**
     * 对方来信：正在和对方聊天时直接显示，否则计未读；主界面不在前台时弹出横幅通知
     */
    private void receiveMessage(final ChatUser target, ChatMessage msg) {
        target.mMsgList.add(msg);
        ChatActivity chat = LokApp.getInstance().getChatActivity();
        boolean reading = chat != null && chat.isChatTarget(target.mId);
        if (reading) {
            chat.addIncomingMessage(msg);
        } else {
            target.mUnreadNum++;
            unreadMap.put(target.mId, target.mUnreadNum);
            unreadCount++;
        }
        candidates.remove(target.mId);
        if (target.mId >= 0) {
            putOnTop(target);
        } else {
            refreshViews();
        }
        final int uid = getUid();
        UiUtils.executor.execute(new Runnable() {
            @Override
            public void run() {
                ChatDatabase.getInstance().saveTargetLastMessage(uid, target);
            }
        });
        if (!reading && mainActivity.isStopped()) {
            Intent intent = new Intent(LokApp.getInstance(), ChatActivity.class);
            intent.putExtra("chatTarget", target);
            intent.putExtra("fromNotification", true);
            String content = msg.isVoice() ? "[语音]" : msg.isPicture() ? "[图片]" : msg.mContent;
            HeadsUpManager.getInstance(LokApp.getInstance(), UiUtils.getStatusBarHeight(mainActivity))
                    .show(target.mId, target.mNickname, content, intent);
        }
    }

    private void requestOnlineUser(final ChatUser user) {
        NetworkClient.RequestParams params = new NetworkClient.RequestParams();
        params.putString("uid", String.valueOf(getUid()));
        params.putString("user_id", String.valueOf(user.mId));
        AppHelper.postApi("/app/index/user_info.php", params, new NetworkClient.ResultCallback<JSONObject>() {
            @Override
            public void onResult(boolean success, JSONObject obj) {
                if (success && !released && obj.optInt("code") == 200 && canShowBanner()) {
                    try {
                        mainActivity.showOnlineUser(toOnlineUser(user, obj.getJSONObject("data").getJSONObject("msg")));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                }
            }
        });
    }

    private OnlineUser toOnlineUser(ChatUser user, JSONObject info) throws JSONException {
        JSONObject json = new JSONObject();
        json.put("id", String.valueOf(user.mId));
        json.put("nickname", info.optString("nickname", user.mNickname));
        json.put("head_image", info.optString("head_image", user.mHeadImageUrl));
        json.put("vip", user.mIsVip ? 1 : 0);
        json.put("height", info.optString("height"));
        json.put("age", info.optString("age"));
        json.put("city", info.optString("place"));
        // 同一对用户的匹配度固定，在 60%~99% 之间
        json.put("match_rate", (60 + Math.abs(getUid() * 31 + user.mId) % 40) + "%");
        return new Gson().fromJson(json.toString(), OnlineUser.class);
    }
}
