/*
 * Plain message record with public fields. The is* methods decode mContentType by value and
 * mContactType by digits: the ones digit gives the kind and the tens digit the filtered flag.
 */
package com.cydero.seeklove2.bean;

import java.io.Serializable;

/**
 * 一条聊天消息。mContentType：1 文字，2 语音，3 图片，4 视频通话。
 * mContactType：0 不含联系方式；个位 1 QQ，2 微信，3 电话；十位为 1 表示联系方式已屏蔽（11、12、13）。
 * mGroupId 大于 0 表示群发消息。
 */
public class ChatMessage implements Serializable {

    public int mTargetId;
    public String mContent;
    public long mTime;
    public boolean mIsMine;
    public int mContentType;
    public int mVoiceTime;
    public int mContactType;
    public int mGroupId;

    public ChatMessage(int targetId) {
        mTargetId = targetId;
    }

    public boolean isVoice() {
        return mContentType == 2;
    }

    public boolean isPicture() {
        return mContentType == 3;
    }

    public boolean isVideo() {
        return mContentType == 4;
    }

    public boolean isContact() {
        return mContactType != 0;
    }

    public boolean isContactQQ() {
        // Only the ones digit is checked, so both 1 and 11 count as QQ.
        return mContactType % 10 == 1;
    }

    public boolean isContactWX() {
        return mContactType % 10 == 2;
    }

    public boolean isContactPhone() {
        return mContactType % 10 == 3;
    }

    public boolean isContactFiltered() {
        return mContactType / 10 == 1;
    }

    /**
     * 含联系方式但类型无法识别
     */
    public boolean isExceptionalContact() {
        int kind = mContactType % 10;
        // 12 gives kind 2 and is not exceptional. 23 has kind 3 but is above 13, so it is
        // exceptional. 0 is never exceptional, because isContact is false.
        return isContact() && (kind < 1 || kind > 3 || mContactType > 13);
    }

    public boolean isGroupMsg() {
        return mGroupId > 0;
    }
}
