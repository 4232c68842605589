/*
 * Public-field record of one chat partner, holding counters and the list of messages exchanged.
 */
package com.cydero.seeklove2.bean;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * 聊天对象；mId 为 -1 是红娘，-2 是小秘书。mMsgList 中最新的消息在最后。
 */
public class ChatUser implements Serializable {

    public int mId;
    public String mNickname;
    public String mHeadImageUrl;
    public boolean mIsVip;
    public int mDistance;
    public int mTotalStep;
    public int mUnreadNum;
    public List<ChatMessage> mMsgList = new ArrayList<ChatMessage>();

    /**
     * 最近一条对方发来消息的群发 id，没有则为 0
     */
    public int getMsgGroupId() {
        // Scans from the end because the newest message is last, skipping the user's own messages.
        // The first hit's mGroupId is returned even when it is 0. An empty list, or one holding
        // only own messages, also gives 0.
        for (int i = mMsgList.size() - 1; i >= 0; i--) {
            ChatMessage msg = mMsgList.get(i);
            if (!msg.mIsMine) {
                return msg.mGroupId;
            }
        }
        return 0;
    }
}
