package com.cydero.seeklove2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;

import com.cydero.seeklove2.application.LokApp;
import com.cydero.seeklove2.bean.ChatMessage;
import com.cydero.seeklove2.bean.ChatUser;
import com.cydero.seeklove2.util.ChatDatabase;

import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.concurrent.Callable;

/** Unread counting: the tab badge, the unread map, replies and incoming messages. */
public class ChatManagerTest extends AppTestCase {

    private MainActivity main;

    @Before
    public void storedChats() throws Exception {
        loginAs(10005, "333333");
        ChatDatabase.getInstance().replaceTarget(10005, target(10001, "小雨", 2));
        ChatDatabase.getInstance().replaceTarget(10005, target(10003, "糖糖", 1));
        main = Robolectric.buildActivity(MainActivity.class, new Intent()).setup().get();
    }

    private static ChatUser target(int id, String nickname, int unread) {
        ChatUser user = new ChatUser();
        user.mId = id;
        user.mNickname = nickname;
        user.mUnreadNum = unread;
        ChatMessage msg = new ChatMessage(id);
        msg.mContent = "你好";
        msg.mContentType = 1;
        msg.mTime = System.currentTimeMillis() - 60000;
        user.mMsgList.add(msg);
        return user;
    }

    private String badge() {
        View view = main.findViewById(R.id.tv_mail_unread);
        return view.getVisibility() == View.VISIBLE ? text(main, R.id.tv_mail_unread) : "";
    }

    @Test
    public void storedUnreadIsCountedAndClearedPerChat() {
        ChatManager chats = main.getChatManager();
        assertEquals("3", badge());
        assertEquals(2, chats.getUnreadMap().size());

        chats.clearUnread(10001);
        assertEquals("1", badge());
        assertTrue(chats.hasUnreadTargets());
        chats.clearUnread(10003);
        assertEquals("", badge());
        assertFalse(chats.hasUnreadTargets());
        chats.reload();
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return main.getChatManager().getTarget(10001) != null
                        && main.getChatManager().getTarget(10001).mUnreadNum == 0;
            }
        });
        assertEquals("", badge());
    }

    @Test
    public void deletingMoreThanIsUnreadNeverGoesBelowZero() {
        main.getChatManager().adjustUnread(-5);
        assertEquals("", badge());
        main.getChatManager().adjustUnread(1);
        assertEquals("1", badge());
    }

    @Test
    public void incomingMessageIsUnreadUnlessItsChatIsOpen() throws Exception {
        ChatManager chats = main.getChatManager();
        chats.addCallMessage(chats.getTarget(10003), "发起了一次视频通话(已挂断)点击回复");
        assertEquals("4", badge());
        assertEquals(10003, chats.getTargets().get(0).mId);

        Intent intent = new Intent(main, ChatActivity.class);
        intent.putExtra("chatTarget", chats.getTarget(10001));
        ChatActivity chat = Robolectric.buildActivity(ChatActivity.class, intent).setup().get();
        chats.addCallMessage(chats.getTarget(10001), "发起了一次视频通话(已挂断)点击回复");
        assertEquals("4", badge());
        Field field = ChatActivity.class.getDeclaredField("chatTarget");
        field.setAccessible(true);
        ChatUser shown = (ChatUser) field.get(chat);
        assertTrue(shown.mMsgList.get(shown.mMsgList.size() - 1).isVideo());
    }

    @Test
    public void greetedUserAnswersAsAnUnreadChat() {
        main.getChatManager().addGreetedUser(10002);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ChatManager.MESSAGE_INTERVAL));
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return main.getChatManager().getTarget(10002) != null;
            }
        });
        ChatUser answer = main.getChatManager().getTarget(10002);
        assertEquals("林夕", answer.mNickname);
        assertEquals(1, answer.mUnreadNum);
        assertEquals("你好呀，看了你的资料觉得挺投缘的~", answer.mMsgList.get(0).mContent);
        assertEquals("4", badge());
        assertNotNull(LokApp.getInstance().getMainActivity());
    }
}
