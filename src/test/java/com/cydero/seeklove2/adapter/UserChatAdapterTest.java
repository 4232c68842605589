/*
 * Checks that UserChatAdapter fully rebinds a recycled row. Each test builds a chat of two
 * messages of my own and gets the view for row 0. It then passes that view back as convertView for
 * row 1, which has a different content type, and clicks or taps the bubble. The content types used
 * are 4 (the video-call row the first test names), 2 (voice, with a path under
 * StoragePaths.voiceDir and a length) and 1 (text). A handler left over from row 0 would show a
 * dialog, start an activity or animate the voice icon.
 */
package com.cydero.seeklove2.adapter;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.drawable.AnimationDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;

import com.cydero.seeklove2.R;
import com.cydero.seeklove2.StoragePaths;
import com.cydero.seeklove2.bean.ChatMessage;
import com.cydero.seeklove2.bean.ChatUser;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/** A row recycled from another kind of message binds its new message alone. */
@RunWith(RobolectricTestRunner.class)
public class UserChatAdapterTest {

    /**
     * Every message is marked mine, so both rows use the right-hand bubble views. That is what
     * lets row 0's view be reused for row 1 with the same view ids.
     */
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

        // The video message's row is built first and handed back as convertView for the text
        // message in row 1.
        View row = adapter.getView(1, adapter.getView(0, null, parent), parent);
        row.findViewById(R.id.tv_chat_item_right_msg).performClick();

        // No dialog and no started activity means the click kept no call action from the video
        // binding.
        assertNull(ShadowDialog.getLatestDialog());
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }

    private static ChatMessage voice() {
        ChatMessage msg = mine(2, StoragePaths.voiceDir + "1.amr");
        msg.mVoiceTime = 2;
        return msg;
    }

    /**
     * The tests treat an AnimationDrawable on the right-hand voice icon as a sign that playback
     * started.
     */
    private static boolean playing(View row) {
        return ((ImageView) row.findViewById(R.id.iv_right_voice)).getDrawable() instanceof AnimationDrawable;
    }

    @Test
    public void textInARecycledVoiceRowPlaysNothing() {
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ChatUser user = new ChatUser();
        user.mMsgList.add(voice());
        user.mMsgList.add(mine(1, "在吗"));
        UserChatAdapter adapter = new UserChatAdapter(activity, user);
        FrameLayout parent = new FrameLayout(activity);

        View row = adapter.getView(1, adapter.getView(0, null, parent), parent);
        // Clicking the frame of what is now a text row must not start the playback left over from
        // the voice binding.
        row.findViewById(R.id.fl_chat_item_right_msg).performClick();

        assertFalse(playing(row));
    }

    @Test
    public void voiceInARecycledTextRowPlaysOnATap() {
        // Robolectric's media player shadow needs media info for a data source before it can be
        // played. Here every source reports a 2000 ms length and no preparation delay.
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                return new ShadowMediaPlayer.MediaInfo(2000, 0);
            }
        });
        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        ChatUser user = new ChatUser();
        user.mMsgList.add(mine(1, "在吗"));
        user.mMsgList.add(voice());
        UserChatAdapter adapter = new UserChatAdapter(activity, user);
        FrameLayout parent = new FrameLayout(activity);
        // The parent is attached to the activity and the row is added to it, so the bubble gets
        // real bounds once the looper idles.
        activity.setContentView(parent);
        View row = adapter.getView(1, adapter.getView(0, null, parent), parent);
        parent.addView(row);
        shadowOf(Looper.getMainLooper()).idle();

        View bubble = row.findViewById(R.id.fl_chat_item_right_msg);
        int[] at = new int[2];
        bubble.getLocationInWindow(at);
        // The tap goes through the decor view at the bubble's centre in window coordinates, with a
        // down event and an up event 50 ms later. It is used instead of performClick so the row's
        // touch handling runs as it would on a device.
        float x = at[0] + bubble.getWidth() / 2f;
        float y = at[1] + bubble.getHeight() / 2f;
        View window = activity.getWindow().getDecorView();
        long now = SystemClock.uptimeMillis();
        window.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        window.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        // Idling runs the work posted by the tap before the icon is checked.
        shadowOf(Looper.getMainLooper()).idle();

        assertTrue(playing(row));
    }
}
