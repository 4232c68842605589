package com.cydero.seeklove2.adapter;

import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.widget.FrameLayout;

import com.cydero.seeklove2.R;
import com.cydero.seeklove2.bean.ChatMessage;
import com.cydero.seeklove2.bean.ChatUser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

/** A row recycled from a video-call message binds a text message as plain text. */
@RunWith(RobolectricTestRunner.class)
public class UserChatAdapterTest {

    private static ChatMessage mine(int type, String content) {
        ChatMessage msg = new ChatMessage(10001);
        msg.mContentType = type;
        msg.mContent = content;
        msg.mIsMine = true;
        msg.mTime = System.currentTimeMillis();
        return msg;
    }

    @Test
    public void textInARecycledVideoRowDoesNotStartACall() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ChatUser user = new ChatUser();
        user.mId = 10001;
        user.mMsgList.add(mine(4, "你发起了一次视频通话(已挂断)点击重发"));
        user.mMsgList.add(mine(1, "在吗"));
        UserChatAdapter adapter = new UserChatAdapter(activity, user);
        FrameLayout parent = new FrameLayout(activity);

        View row = adapter.getView(1, adapter.getView(0, null, parent), parent);
        row.findViewById(R.id.tv_chat_item_right_msg).performClick();

        assertNull(ShadowDialog.getLatestDialog());
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }
}
