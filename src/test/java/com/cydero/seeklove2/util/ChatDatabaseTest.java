/*
 * Checks how ChatDatabase stores chats for each owner id (7 and 8 here). replaceTarget writes a
 * ChatUser with its messages, and loadTargets reads back an owner's chats, the one written most
 * recently first. saveTargetLastMessage appends a chat's last message, while updateUnread and
 * deleteTarget act on a single owner's chat. Each test gets an empty database because the test
 * application clears the singleton before each test.
 */
package com.cydero.seeklove2.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.cydero.seeklove2.bean.ChatMessage;
import com.cydero.seeklove2.bean.ChatUser;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class ChatDatabaseTest {

    private ChatDatabase db;

    @Before
    public void freshDatabase() throws Exception {
        // getInstance is called for each test and returns the instance made after the application
        // cleared the old one.
        db = ChatDatabase.getInstance();
    }

    private static ChatMessage message(int targetId, String content, long time, boolean mine) {
        ChatMessage msg = new ChatMessage(targetId);
        msg.mContent = content;
        msg.mContentType = 1;
        msg.mTime = time;
        msg.mIsMine = mine;
        return msg;
    }

    /**
     * Builds a chat with every stored field set to a non-default value and one received message at
     * the given time, so a lost column shows up as a default value.
     */
    private static ChatUser target(int id, long time) {
        ChatUser user = new ChatUser();
        user.mId = id;
        user.mNickname = "u" + id;
        user.mHeadImageUrl = "http://img/" + id;
        user.mIsVip = true;
        user.mDistance = 500;
        user.mTotalStep = 2;
        user.mUnreadNum = 1;
        user.mMsgList.add(message(id, "hi " + id, time, false));
        return user;
    }

    @Test
    public void replacedTargetReadsBackWithAllFieldsAndNoDuplicates() {
        ChatUser user = target(10001, 1000);
        ChatMessage voice = message(10001, "/sdcard/voice/1.amr", 2000, true);
        voice.mContentType = 2;
        voice.mVoiceTime = 3;
        voice.mContactType = 12;
        voice.mGroupId = 4;
        user.mMsgList.add(voice);
        // Writing the same chat twice must leave one chat with two messages, with neither the chat
        // nor its messages duplicated.
        db.replaceTarget(7, user);
        db.replaceTarget(7, user);

        List<ChatUser> loaded = db.loadTargets(7);
        assertEquals(1, loaded.size());
        ChatUser back = loaded.get(0);
        assertEquals("u10001", back.mNickname);
        assertEquals("http://img/10001", back.mHeadImageUrl);
        assertTrue(back.mIsVip);
        assertEquals(500, back.mDistance);
        assertEquals(2, back.mTotalStep);
        assertEquals(1, back.mUnreadNum);
        assertEquals(2, back.mMsgList.size());
        // Messages come back in the order written: the received one at 1000, then the voice
        // message at 2000.
        ChatMessage v = back.mMsgList.get(1);
        assertEquals("/sdcard/voice/1.amr", v.mContent);
        assertTrue(v.isVoice() && v.mIsMine);
        assertEquals(3, v.mVoiceTime);
        assertEquals(12, v.mContactType);
        assertEquals(4, v.mGroupId);
        assertEquals(2000, v.mTime);
        assertFalse(back.mMsgList.get(0).mIsMine);

        // A write holding just a newer message (as the lock-screen message is saved) keeps the stored
        // messages and unread count.
        ChatUser later = target(10001, 3000);
        // This write carries one message at 3000 and an unread count of 0. Afterwards the chat
        // holds 3 messages (1000, 2000, 3000) and unread stays at 1, so messages merge and the
        // stored unread count is not overwritten.
        later.mUnreadNum = 0;
        db.replaceTarget(7, later);
        assertEquals(3, db.loadTargets(7).get(0).mMsgList.size());
        assertEquals(1, db.loadTargets(7).get(0).mUnreadNum);
    }

    @Test
    public void lastMessageIsAppendedAndItsChatMovesFirst() {
        ChatUser older = target(10001, 1000);
        ChatUser newer = target(10002, 2000);
        db.replaceTarget(7, older);
        db.replaceTarget(7, newer);
        // 10002 was written last, so it loads first.
        assertEquals(10002, db.loadTargets(7).get(0).mId);

        older.mMsgList.add(message(10001, "reply", 3000, true));
        // Only the last message in the list, the reply at 3000, is added, giving two messages, and
        // this chat moves back ahead of 10002.
        db.saveTargetLastMessage(7, older);

        List<ChatUser> loaded = db.loadTargets(7);
        assertEquals(10001, loaded.get(0).mId);
        assertEquals(2, loaded.get(0).mMsgList.size());
        assertEquals("reply", loaded.get(0).mMsgList.get(1).mContent);
    }

    @Test
    public void chatsBelongToTheirOwnerAndDeleteTakesTheMessages() {
        db.replaceTarget(7, target(10001, 1000));
        db.replaceTarget(8, target(10001, 1000));
        // The same chat id exists under owners 7 and 8; changing unread for owner 7 leaves owner 8
        // at 1.
        db.updateUnread(7, 10001, 0);
        assertEquals(0, db.loadTargets(7).get(0).mUnreadNum);
        assertEquals(1, db.loadTargets(8).get(0).mUnreadNum);

        // Deleting owner 7's chat leaves owner 8's copy and its message in place.
        db.deleteTarget(7, 10001);
        assertTrue(db.loadTargets(7).isEmpty());
        assertEquals(1, db.loadTargets(8).get(0).mMsgList.size());
        // A chat started again after deletion has no old messages.
        db.replaceTarget(7, target(10001, 5000));
        assertEquals(1, db.loadTargets(7).get(0).mMsgList.size());
    }
}
