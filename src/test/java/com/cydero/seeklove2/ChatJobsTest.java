package com.cydero.seeklove2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.KeyguardManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.cydero.seeklove2.application.LokApp;
import com.cydero.seeklove2.bean.ChatMessage;
import com.cydero.seeklove2.bean.ChatUser;
import com.cydero.seeklove2.util.ChatDatabase;
import com.cydero.seeklove2.util.UiUtils;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.Callable;

/** The chat, mailbox and lock-screen jobs, each from its screen against the stand-in server. */
public class ChatJobsTest extends AppTestCase {

    /**
     * Runs before each test so that any clip the app plays has a known length; the voice playback
     * test relies on this to see the clip end.
     */
    @Before
    public void mediaHasALength() {
        // Every data source reports a 2000 ms duration and no preparation delay, whatever file it
        // points at, so playback ends after 2 s of looper time.
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                return new ShadowMediaPlayer.MediaInfo(2000, 0);
            }
        });
    }

    /**
     * Stores the logged-in session first, so MainActivity finds a user on create; setup() takes it
     * through create, start and resume.
     */
    private MainActivity openMain(int uid, String password) {
        loginAs(uid, password);
        return Robolectric.buildActivity(MainActivity.class, new Intent()).setup().get();
    }

    /** Opens the profile of userId and taps "send message", as a user does. */
    private ChatActivity chatFromProfile(final int userId) {
        // USER_ID is sent as a string, not an int, so getStringExtra on the receiving side finds
        // it.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), UserDetailsActivity.class);
        intent.putExtra("USER_ID", String.valueOf(userId));
        final UserDetailsActivity details = open(UserDetailsActivity.class, intent);
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return text(details, R.id.tv_user_nick).length() > 0;
            }
        });
        click(details, R.id.btn_send_message);
        // follow asserts that the next started activity is ChatActivity and builds it from that
        // intent, so the chat gets the extras the profile screen put in.
        return follow(ChatActivity.class);
    }

    /**
     * Reads the private chatTarget field and returns its live message list, so messages sent after
     * the call still show up in it.
     */
    private static List<ChatMessage> messages(ChatActivity chat) throws Exception {
        Field field = ChatActivity.class.getDeclaredField("chatTarget");
        field.setAccessible(true);
        return ((ChatUser) field.get(chat)).mMsgList;
    }

    private static ChatMessage last(ChatActivity chat) throws Exception {
        List<ChatMessage> list = messages(chat);
        // Throws IndexOutOfBoundsException on an empty list; callers use it only once a message is
        // expected.
        return list.get(list.size() - 1);
    }

    private static void send(ChatActivity chat, String content) {
        ((EditText) chat.findViewById(R.id.et_chat_act_edit_msg)).setText(content);
        click(chat, R.id.btn_chat_msg_send);
    }

    private static ListView chatList(Activity chat) {
        // The chat list sits inside a PullToRefreshListView; its rows live in the wrapped
        // ListView.
        return ((PullToRefreshListView) chat.findViewById(R.id.ptr_chat_list)).getRefreshableView();
    }

    /**
     * Moves the main looper's clock forward and runs what falls due, without waiting in real time.
     */
    private void idle(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    private void awaitCount(final JSONArrayCall call, final int count) {
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                // Uses at least, not exactly, so extra server entries arriving later do not fail
                // the wait.
                return call.get().length() >= count;
            }
        });
    }

    private interface JSONArrayCall {
        JSONArray get() throws Exception;
    }

    /**
     * Queues a marker task on the app's executor and waits for it to run; if the executor runs
     * tasks in order, the stores queued before it are done.
     */
    private void awaitExecutor() {
        final boolean[] done = new boolean[1];
        UiUtils.executor.execute(new Runnable() {
            @Override
            public void run() {
                done[0] = true;
            }
        });
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return done[0];
            }
        });
    }

    @Test
    public void nonVipTextGoesToMailboxAndImThenLocksChat() throws Exception {
        // 10005 is the account these tests treat as non-VIP; 10006 is the VIP.
        openMain(10005, "333333");
        ChatActivity chat = chatFromProfile(10001);
        assertEquals("小雨", text(chat, R.id.header_tv_title));
        // INVISIBLE keeps the VIP bar's space in the layout while hiding it.
        assertEquals(View.INVISIBLE, chat.findViewById(R.id.ll_chat_vip).getVisibility());

        send(chat, "你好");

        // The sent message is added to the chat list at once, before any server answer.
        assertEquals("你好", last(chat).mContent);
        assertTrue(last(chat).mIsMine);
        assertEquals("", ((EditText) chat.findViewById(R.id.et_chat_act_edit_msg)).getText().toString());
        // A non-VIP text is reported twice, once as a mailbox message and once as an IM message,
        // so the wait is for two entries.
        awaitCount(new JSONArrayCall() {
            @Override
            public JSONArray get() {
                return server.messagesFrom(10005);
            }
        }, 2);
        JSONArray sent = server.messagesFrom(10005);
        String kinds = "";
        // Concatenates every kind, e.g. "mailboxim", so the check passes whichever order the two
        // reports arrive in.
        for (int i = 0; i < sent.length(); i++) {
            assertEquals("你好", sent.getJSONObject(i).getString("content"));
            assertEquals(10001, sent.getJSONObject(i).getInt("to"));
            kinds += sent.getJSONObject(i).getString("kind");
        }
        assertTrue(kinds.contains("mailbox") && kinds.contains("im"));
        // No unread chats remain after the reply, so a non-VIP is locked until tomorrow.
        assertTrue(UserSessionManager.getInstance().isLocked());
        assertEquals(View.VISIBLE, chat.findViewById(R.id.ll_chat_vip).getVisibility());
        click(chat, R.id.ll_chat_vip);
        // Tapping the VIP bar leads to the membership screen with order type 2.
        Intent membership = shadowOf(chat).getNextStartedActivity();
        assertEquals(MembershipActivity.class.getName(), membership.getComponent().getClassName());
        assertEquals(2, membership.getIntExtra("orderFromType", 0));
    }

    @Test
    public void nearbyUserChatFromTheRadarSendsAndJoinsTheMailbox() throws Exception {
        MainActivity main = openMain(10006, "444444");
        Bundle bundle = new Bundle();
        // Gson accepts the single-quoted JSON here; the NearbyUser object is what the radar screen
        // passes in its bundle.
        bundle.putSerializable("nearbyUser", new com.google.gson.Gson().fromJson(
                "{'id':'10003','nickname':'糖糖','head_image':'','sex':'2'}", com.cydero.seeklove2.bean.NearbyUser.class));
        ChatActivity chat = open(ChatActivity.class, new Intent().putExtras(bundle));
        assertEquals("糖糖", text(chat, R.id.header_tv_title));
        send(chat, "你好");
        awaitCount(new JSONArrayCall() {
            @Override
            public JSONArray get() {
                return server.messagesFrom(10006);
            }
        }, 1);
        // The send goes to the nearby user's id, 10003.
        assertEquals(10003, server.messagesFrom(10006).getJSONObject(0).getInt("to"));
        // Sending from a nearby chat also puts that user at the head of the main screen's chat
        // targets.
        assertEquals(10003, main.getChatManager().getTargets().get(0).mId);
        assertEquals("你好", last(chat).mContent);
    }

    @Test
    public void chatOpenedWithoutATargetClosesAtOnce() {
        // Only create is run; with no target in the intent the chat finishes during onCreate, and
        // destroy then ends the activity.
        org.robolectric.android.controller.ActivityController<ChatActivity> chat =
                Robolectric.buildActivity(ChatActivity.class, new Intent()).create();
        assertTrue(chat.get().isFinishing());
        chat.destroy();
    }

    /** Chats restored after the app's process was ended: no main screen (nor its chat manager) exists. */
    @Test
    public void matchmakerSecretaryAndNearbyChatsOpenWithoutTheMainScreen() throws Exception {
        // Only the login is stored; no MainActivity is built, as after the process was ended.
        loginAs(10005, "333333");
        // Matchmaker chat rebuilt from a stored target with id -1; it waits for its one greeting
        // message without the main screen's help.
        final ChatActivity matchmaker = open(ChatActivity.class, new Intent()
                .putExtra("chatTarget", storedTarget(-1, "红娘", 0)).putExtra("matchmaker", true));
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return messages(matchmaker).size() == 1;
            }
        });
        // Secretary chat rebuilt from id -2; its welcome text is built from the logged-in user's
        // id.
        ChatActivity secretary = open(ChatActivity.class, new Intent()
                .putExtra("chatTarget", storedTarget(-2, "小秘书", 0)).putExtra("secretary", true));
        assertTrue(secretaryText(secretary).getText().toString().startsWith("亲爱的帅哥(ID:10005)"));
        ChatActivity nearby = open(ChatActivity.class, new Intent().putExtra("nearbyUser", new com.google.gson.Gson().fromJson(
                "{'id':'10003','nickname':'糖糖','head_image':'','sex':'2'}", com.cydero.seeklove2.bean.NearbyUser.class)));
        assertEquals("糖糖", text(nearby, R.id.header_tv_title));
    }

    @Test
    public void vipTextIsNotReportedToImAndNeverLocks() throws Exception {
        openMain(10006, "444444");
        ChatActivity chat = chatFromProfile(10001);
        send(chat, "晚上好");
        // Waits for the first report, then gives the looper 500 ms more so that a second one, if
        // any were sent, would show up.
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return server.messagesFrom(10006).length() > 0;
            }
        });
        idle(500);
        // A VIP text is only a mailbox message: exactly one report, no IM, and the VIP bar stays
        // hidden.
        assertEquals(1, server.messagesFrom(10006).length());
        assertEquals("mailbox", server.messagesFrom(10006).getJSONObject(0).getString("kind"));
        assertEquals(View.INVISIBLE, chat.findViewById(R.id.ll_chat_vip).getVisibility());
        // The chat now heads the mailbox list.
        assertEquals(10001, LokApp.getInstance().getMainActivity().getChatManager().getTargets().get(0).mId);
    }

    /**
     * The mailbox list has fixed rows above the stored chats: index 0 opens the matchmaker and
     * index 1 the secretary.
     */
    private ChatActivity openFixedChat(MainActivity main, int headerIndex) {
        click(main, R.id.ll_mail);
        // Lets the tab switch lay out the list's rows before one is clicked.
        idle(100);
        ListView list = (ListView) main.findViewById(R.id.lv_mail);
        list.performItemClick(list.getChildAt(headerIndex), headerIndex, 0);
        return follow(ChatActivity.class);
    }

    @Test
    public void matchmakerGreetsAndAnswers() throws Exception {
        MainActivity main = openMain(10005, "333333");
        final ChatActivity chat = openFixedChat(main, 0);
        assertEquals("红娘", text(chat, R.id.header_tv_title));
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return messages(chat).size() == 1;
            }
        });
        assertTrue(last(chat).mContent.startsWith("您好，我是您的专属红娘"));
        assertEquals(1, UserSessionManager.getInstance().getMatchMakerMsgVersion());

        send(chat, "怎么开通VIP");
        // 100 ms lets the new row be laid out with its spinner still showing.
        idle(100);
        // The sent row shows a spinner for a second, then its status.
        View sent = rowWithText(chatList(chat), R.id.tv_chat_item_right_msg, "怎么开通VIP");
        assertEquals(View.VISIBLE, sent.findViewById(R.id.pb_chat_item_right_msg_load).getVisibility());
        // One more second of looper time swaps the spinner for the status text.
        idle(1000);
        assertEquals(View.VISIBLE, sent.findViewById(R.id.tv_chat_item_right_msg_status).getVisibility());
        // Three messages: the greeting, the question and the answer the matchmaker sends back.
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return messages(chat).size() == 3;
            }
        });
        assertEquals("开通VIP后可以无限畅聊、查看联系方式和最近访客。", last(chat).mContent);
        assertFalse(last(chat).mIsMine);
        awaitExecutor();
        // All three messages are also stored under the matchmaker's id -1.
        assertEquals(3, stored(10005, -1).mMsgList.size());
        // the server keeps the text as a message to the matchmaker (-1), beside the help.php question
        awaitCount(new JSONArrayCall() {
            @Override
            public JSONArray get() {
                return server.messagesFrom(10005);
            }
        }, 2);
        assertTrue(server.messagesFrom(10005).toString().contains("\"kind\":\"mailbox\""));
    }

    /**
     * Looks only at rows currently laid out, not at the whole adapter; throws if no row shows the
     * text.
     */
    private static View rowWithText(ListView list, int id, String content) {
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView view = (TextView) list.getChildAt(i).findViewById(id);
            if (view != null && view.getText().toString().equals(content)) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row shows " + content);
    }

    /**
     * Finds the span covering the label's first character and asserts there is exactly one link
     * there.
     */
    private static ClickableSpan link(TextView view, String label) {
        Spanned text = (Spanned) view.getText();
        int at = text.toString().indexOf(label);
        ClickableSpan[] spans = text.getSpans(at, at + 1, ClickableSpan.class);
        assertEquals(1, spans.length);
        return spans[0];
    }

    private ChatActivity openSecretary() {
        MainActivity main = openMain(10005, "333333");
        return openFixedChat(main, 1);
    }

    /**
     * The welcome message is the first row after the list's header views.
     */
    private TextView secretaryText(ChatActivity chat) {
        ListView list = chatList(chat);
        return (TextView) list.getChildAt(list.getHeaderViewsCount()).findViewById(R.id.tv_chat_item_left_msg);
    }

    @Test
    public void secretaryWelcomeAndItsThreeLinks() throws Exception {
        ChatActivity chat = openSecretary();
        assertEquals("小秘书", text(chat, R.id.header_tv_title));
        // The secretary chat hides its input bar, so a user cannot write to it.
        assertEquals(View.GONE, chat.findViewById(R.id.layout_chat_bottom).getVisibility());
        TextView welcome = secretaryText(chat);
        assertTrue(welcome.getText().toString().startsWith("亲爱的帅哥(ID:10005):恭喜您成为"));

        // Each link is clicked by calling its span directly, as a tap on that text would.
        link(welcome, "立即完善资料").onClick(welcome);
        assertEquals(PersonalActivity.class.getName(),
                shadowOf(chat).getNextStartedActivity().getComponent().getClassName());
        link(welcome, "立即验证手机").onClick(welcome);
        assertEquals(MobileVerifyActivity.class.getName(),
                shadowOf(chat).getNextStartedActivity().getComponent().getClassName());
        link(welcome, "立即上传头像").onClick(welcome);
        // The avatar link opens a dialog instead of a screen.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    @Test
    public void photoPickedFromAlbumIsCroppedAndUploadedAsAvatar() throws Exception {
        ChatActivity chat = openSecretary();
        TextView welcome = secretaryText(chat);
        link(welcome, "立即上传头像").onClick(welcome);
        // Chooses the album option in the avatar dialog.
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_pick_photo).performClick();

        Intent pick = shadowOf(chat).getNextStartedActivity();
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // The picked image is handed back as a content URI, as the gallery would return it.
        Intent picked = new Intent().setData(Uri.parse("content://media/external/images/1"));
        shadowOf(chat).receiveResult(pick, Activity.RESULT_OK, picked);
        // After the pick, the app starts a crop on the picked image and names a file to write
        // into.
        Intent crop = shadowOf(chat).getNextStartedActivity();
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        Uri output = crop.getParcelableExtra(android.provider.MediaStore.EXTRA_OUTPUT);
        // The crop result is written by the test itself, since no cropping app runs; a few bytes
        // are enough for the upload.
        FileOutputStream out = new FileOutputStream(output.getPath());
        out.write(new byte[]{(byte) 0xff, (byte) 0xd8, 1, 2, 3});
        out.close();
        // The crop result carries no data; the app reads the file it named in EXTRA_OUTPUT.
        shadowOf(chat).receiveResult(crop, Activity.RESULT_OK, null);

        awaitToast("头像上传成功");
        assertEquals("1", server.user(10005).getString("head_image_status"));
        awaitExecutor();
        // The session's avatar URL matches the server's stored head_image once the background
        // update has run.
        assertEquals(server.user(10005).getString("head_image"),
                UserSessionManager.getInstance().getUser().getAvatarUrl());
    }

    @Test
    public void photoTakenWithTheCameraAsksForPermissionThenCrops() throws Exception {
        // The camera path needs external storage reported as mounted before it will take a photo.
        org.robolectric.shadows.ShadowEnvironment.setExternalStorageState(android.os.Environment.MEDIA_MOUNTED);
        ChatActivity chat = openSecretary();
        TextView welcome = secretaryText(chat);
        link(welcome, "立即上传头像").onClick(welcome);
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_take_photo).performClick();
        // The camera option first asks for permission, with request code 2.
        assertEquals(2, shadowOf(chat).getLastRequestedPermission().requestCode);

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(android.Manifest.permission.CAMERA);
        // Granting alone does not call back; the result is delivered by hand as the system would.
        chat.onRequestPermissionsResult(2, new String[]{android.Manifest.permission.CAMERA},
                new int[]{android.content.pm.PackageManager.PERMISSION_GRANTED});
        org.robolectric.shadows.ShadowActivity.IntentForResult capture;
        // Skips any other activities started for result until the capture intent comes up.
        do {
            capture = shadowOf(chat).getNextStartedActivityForResult();
        } while (!android.provider.MediaStore.ACTION_IMAGE_CAPTURE.equals(capture.intent.getAction()));
        // The capture is started for result with request code 16.
        assertEquals(16, capture.requestCode);
        Uri output = capture.intent.getParcelableExtra(android.provider.MediaStore.EXTRA_OUTPUT);
        shadowOf(chat).receiveResult(capture.intent, Activity.RESULT_OK, null);
        Intent crop = shadowOf(chat).getNextStartedActivity();
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        // The crop is run on the same file the camera was told to write.
        assertEquals(output, crop.getData());
    }

    /** VIP 10006's chat with 小雨, its voice panel open. */
    private ChatActivity vipVoiceChat() {
        openMain(10006, "444444");
        ChatActivity chat = chatFromProfile(10001);
        // Opens the rich input panel, then switches it to voice.
        click(chat, R.id.btn_rich_talk);
        click(chat, R.id.btn_audio);
        return chat;
    }

    @Test
    public void vipRecordsVoiceAndPlaysItBack() throws Exception {
        ChatActivity chat = vipVoiceChat();
        assertEquals(View.VISIBLE, chat.findViewById(R.id.fl_talk_layout).getVisibility());

        // A 2500 ms hold is long enough to be kept as a voice message.
        holdToTalk(chat, 2500, false);

        ChatMessage voice = last(chat);
        assertTrue(voice.isVoice());
        assertTrue(voice.mContent.startsWith(StoragePaths.voiceDir));
        // 2500 ms of recording is stored as 2 seconds, and the row later shows it as 2''.
        assertEquals(2, voice.mVoiceTime);
        // After release, the tip returns to its idle text.
        assertEquals("按住 说话", text(chat, R.id.tv_talk_tips));

        idle(100);
        ListView list = chatList(chat);
        // Keeps the last row that has a voice length view, which is the message just sent.
        View row = null;
        for (int i = 0; i < list.getChildCount(); i++) {
            if (list.getChildAt(i).findViewById(R.id.tv_right_voice_time) != null) {
                row = list.getChildAt(i);
            }
        }
        final TextView time = (TextView) row.findViewById(R.id.tv_right_voice_time);
        assertEquals("2''", time.getText().toString());
        row.findViewById(R.id.fl_chat_item_right_msg).performClick();
        // While playing, the row hides its length.
        assertEquals(View.INVISIBLE, time.getVisibility());
        // The clip plays to its end, then the row shows its length again.
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                idle(500);
                return time.getVisibility() == View.VISIBLE;
            }
        });
    }

    /** Holds the talk button for millis (sliding the finger up to cancel when asked), then lets go. */
    private void holdToTalk(ChatActivity chat, long millis, boolean slideUp) throws Exception {
        // Touch events go straight to the talk button; its listener drives the recording.
        View talk = chat.findViewById(R.id.btn_talk);
        long down = SystemClock.uptimeMillis();
        // Finger down at y=100; releasing at the same y sends the recording, while moving up to
        // y=0 cancels it.
        talk.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 10, 100, 0));
        assertEquals("松开 结束", text(chat, R.id.tv_talk_tips));
        // Looper time is moved forward first, then the test waits in real time too, up to millis
        // minus 400 ms (2100 ms for a 2500 ms hold), since idle itself takes real time; for millis
        // 0 it does not wait.
        long start = System.currentTimeMillis();
        idle(millis);
        while (System.currentTimeMillis() - start < millis - 400) {
            Thread.sleep(50);
        }
        if (slideUp) {
            // The move and up events reuse the down time and end at down plus millis, as one
            // gesture.
            talk.dispatchTouchEvent(MotionEvent.obtain(down, down + millis, MotionEvent.ACTION_MOVE, 10, 0, 0));
        }
        talk.dispatchTouchEvent(MotionEvent.obtain(down, down + millis, MotionEvent.ACTION_UP, 10, slideUp ? 0 : 100, 0));
    }

    @Test
    public void recordingAfterACancelledOneIsSent() throws Exception {
        ChatActivity chat = vipVoiceChat();
        // A hold of 0 ms with a slide up cancels; nothing is added to the chat.
        holdToTalk(chat, 0, true);
        assertTrue(messages(chat).isEmpty());
        // The next recording is still sent after the cancelled one.
        holdToTalk(chat, 2500, false);
        assertTrue(last(chat).isVoice());
    }

    @Test
    public void vipVideoCallEndsAsAMessage() throws Exception {
        MainActivity main = openMain(10006, "444444");
        ChatActivity chat = chatFromProfile(10001);
        click(chat, R.id.btn_rich_talk);
        click(chat, R.id.btn_video);
        // Peeks, so that follow below can still take the same started intent, and keeps it for
        // delivering the call's result.
        Intent call = shadowOf(chat).peekNextStartedActivityForResult().intent;
        VideoTalkActivity talk = follow(VideoTalkActivity.class);
        // Three seconds of looper time show as "00 : 03" on the call timer.
        idle(3000);
        assertEquals("00 : 03", text(talk, R.id.tv_video_talk_keep_time));
        click(talk, R.id.btn_video_talk_hangup);
        assertTrue(talk.isFinishing());
        // The call's result is fed back to the chat by hand, as the system would after the call
        // screen finishes.
        shadowOf(chat).receiveResult(call, shadowOf(talk).getResultCode(), shadowOf(talk).getResultIntent());

        assertTrue(last(chat).isVideo());
        assertEquals("你发起了一次视频通话(已挂断)点击重发", last(chat).mContent);
        // The call alone joins the chat to the mailbox, and it is stored.
        assertEquals(1, main.getChatManager().getTarget(10001).mMsgList.size());
        awaitExecutor();
        assertTrue(stored(10006, 10001).mMsgList.get(0).isVideo());
    }

    @Test
    public void nonVipVideoButtonOffersMembership() throws Exception {
        openMain(10005, "333333");
        ChatActivity chat = chatFromProfile(10001);
        click(chat, R.id.btn_rich_talk);
        click(chat, R.id.btn_video);
        // A non-VIP does not start the call screen; a membership dialog is shown.
        assertNull(shadowOf(chat).getNextStartedActivity());
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    /**
     * Builds a chat target with text messages (content type 1), timed one second apart starting 59
     * s ago; with no contents the list is empty.
     */
    private static ChatUser storedTarget(int id, String nickname, int unread, String... contents) {
        ChatUser user = new ChatUser();
        user.mId = id;
        user.mNickname = nickname;
        user.mUnreadNum = unread;
        long time = System.currentTimeMillis() - 60000;
        for (String content : contents) {
            ChatMessage msg = new ChatMessage(id);
            msg.mContent = content;
            msg.mContentType = 1;
            // Assigns and advances time in one step: the first message gets now-59000, the next
            // now-58000.
            msg.mTime = time += 1000;
            user.mMsgList.add(msg);
        }
        return user;
    }

    @Test
    public void mailboxListsStoredChatsWithUnreadAndOpensOne() throws Exception {
        loginAs(10006, "444444");
        // Seeds the database directly for user 10006 before MainActivity loads it.
        ChatDatabase.getInstance().replaceTarget(10006, storedTarget(10001, "小雨", 0, "在吗"));
        ChatDatabase.getInstance().replaceTarget(10006, storedTarget(10003, "糖糖", 2, "你好呀", "我也在深圳"));
        MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent()).setup().get();
        // The mail tab badge sums unread counts: 0 + 2 = 2.
        assertEquals("2", text(main, R.id.tv_mail_unread));

        click(main, R.id.ll_mail);
        idle(100);
        ListView list = (ListView) main.findViewById(R.id.lv_mail);
        // Two fixed rows plus the two stored chats give four.
        assertEquals(4, list.getCount());
        // Index 2 is the first stored chat; here the chat with unread messages and the later last
        // message is expected on top.
        View first = list.getChildAt(2);
        assertEquals("糖糖", ((TextView) first.findViewById(R.id.tv_usermail_nickname)).getText().toString());
        assertEquals("我也在深圳", ((TextView) first.findViewById(R.id.tv_usermail_last_msg)).getText().toString());
        assertEquals("2", ((TextView) first.findViewById(R.id.tv_usermail_unread_num)).getText().toString());
        View second = list.getChildAt(3);
        assertEquals("在吗", ((TextView) second.findViewById(R.id.tv_usermail_last_msg)).getText().toString());
        // A chat with no unread hides its count.
        assertEquals(View.INVISIBLE, second.findViewById(R.id.tv_usermail_unread_num).getVisibility());

        list.performItemClick(first, 2, 0);
        ChatActivity chat = follow(ChatActivity.class);
        assertEquals("糖糖", text(chat, R.id.header_tv_title));
        assertEquals(2, messages(chat).size());
        // Opening the chat clears its unread, so the tab badge hides.
        assertEquals(View.INVISIBLE, main.findViewById(R.id.tv_mail_unread).getVisibility());
        awaitExecutor();
        assertEquals(0, unreadOf(ChatDatabase.getInstance().loadTargets(10006), 10003));
    }

    /**
     * Returns -1 when the id is absent, so a missing chat is told apart from one with 0 unread.
     */
    private static int unreadOf(List<ChatUser> users, int id) {
        for (ChatUser user : users) {
            if (user.mId == id) {
                return user.mUnreadNum;
            }
        }
        return -1;
    }

    /** The stored chat with id (the lock-screen robot may have added its own beside it), or null. */
    private static ChatUser stored(int uid, int id) {
        // Loads afresh from the database each call, so it sees what background stores have
        // written.
        for (ChatUser user : ChatDatabase.getInstance().loadTargets(uid)) {
            if (user.mId == id) {
                return user;
            }
        }
        return null;
    }

    @Test
    public void mailboxRowIsDeletedBySwipePanelAndByEditSelection() throws Exception {
        loginAs(10006, "444444");
        ChatDatabase.getInstance().replaceTarget(10006, storedTarget(10001, "小雨", 0, "在吗"));
        ChatDatabase.getInstance().replaceTarget(10006, storedTarget(10003, "糖糖", 2, "你好呀"));
        MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent()).setup().get();
        click(main, R.id.ll_mail);
        idle(100);
        ListView list = (ListView) main.findViewById(R.id.lv_mail);

        // The right panel of a swiped row deletes that chat; its unread count leaves the tab badge.
        list.getChildAt(2).findViewById(R.id.swipe_right).performClick();
        idle(100);
        assertEquals(3, list.getCount());
        assertEquals(View.INVISIBLE, main.findViewById(R.id.tv_mail_unread).getVisibility());

        // Edit mode: tap a row's left panel to select it, then delete.
        click(main, R.id.header_tv_confirm);
        idle(100);
        assertFalse(main.findViewById(R.id.tv_mail_delete).isEnabled());
        // Selecting a row's left panel enables delete; the row now at index 2 is the remaining
        // stored chat.
        list.getChildAt(2).findViewById(R.id.swipe_left).performClick();
        assertTrue(main.findViewById(R.id.tv_mail_delete).isEnabled());
        click(main, R.id.tv_mail_delete);
        idle(100);
        // Only the two fixed rows remain.
        assertEquals(2, list.getCount());
        awaitExecutor();
        // Both deletions also reach the database.
        assertNull(stored(10006, 10001));
        assertNull(stored(10006, 10003));
    }

    /** VIP 10006's mailbox holding the given stored chats, in edit mode when asked. */
    private MainActivity mailbox(boolean edit, ChatUser... chats) {
        loginAs(10006, "444444");
        for (ChatUser chat : chats) {
            ChatDatabase.getInstance().replaceTarget(10006, chat);
        }
        MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent()).setup().get();
        click(main, R.id.ll_mail);
        idle(100);
        if (edit) {
            click(main, R.id.header_tv_confirm);
            idle(100);
        }
        return main;
    }

    @Test
    public void mailboxSelectionSurvivesARefresh() throws Exception {
        // Opens in edit mode with two stored chats.
        MainActivity main = mailbox(true, storedTarget(10001, "小雨", 0, "在吗"), storedTarget(10003, "糖糖", 2, "你好呀"));
        ListView list = (ListView) main.findViewById(R.id.lv_mail);
        list.getChildAt(2).findViewById(R.id.swipe_left).performClick();
        // The refresh rebuilds the rows; the delete below must still remove the chat selected
        // before it.
        main.getMailFragment().refresh(); // as a new message does
        idle(100);
        click(main, R.id.tv_mail_delete);
        idle(100);
        // Four rows minus the one selected chat leaves three.
        assertEquals(3, list.getCount());
    }

    @Test
    public void mailboxRowClosedAfterTheListShiftedKeepsOtherSelections() throws Exception {
        // Three stored chats give five rows.
        MainActivity main = mailbox(false, storedTarget(10001, "小雨", 0, "在吗"), storedTarget(10003, "糖糖", 2, "你好呀"),
                storedTarget(10004, "阿杰", 0, "早"));
        ListView list = (ListView) main.findViewById(R.id.lv_mail);
        // After this delete, four rows remain and the chat that was at index 3 now sits at index
        // 2.
        list.getChildAt(2).findViewById(R.id.swipe_right).performClick(); // the rows below move up one
        idle(100);
        click(main, R.id.header_tv_confirm);
        idle(100);
        list.getChildAt(2).findViewById(R.id.swipe_left).performClick();
        ((com.daimajia.swipe.SwipeLayout) list.getChildAt(3).findViewById(R.id.swipe)).close(false, true);
        click(main, R.id.tv_mail_delete);
        idle(100);
        // One selected chat deleted from four rows leaves three.
        assertEquals(3, list.getCount());
    }

    private void awaitVipCandidates(final MainActivity main) throws Exception {
        // ChatManager's private candidates map is filled from the VIP users of the home list; the
        // banners draw from it.
        final Field field = ChatManager.class.getDeclaredField("candidates");
        field.setAccessible(true);
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return !((java.util.Map<?, ?>) field.get(main.getChatManager())).isEmpty();
            }
        });
    }

    /** One of the VIP users the home list handed to the chat manager comes online. */
    private void awaitOnlineBanner(final MainActivity main) throws Exception {
        awaitVipCandidates(main);
        // Once candidates exist, one online interval of looper time lets the manager pick one to
        // show online.
        idle(ChatManager.ONLINE_INTERVAL);
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return main.findViewById(R.id.online_notification).getVisibility() == View.VISIBLE;
            }
        });
    }

    @Test
    public void onlineUserBannerOpensChat() throws Exception {
        // The home list hands its VIP users to the chat manager; one of them comes online.
        final MainActivity main = openMain(10005, "333333");
        awaitOnlineBanner(main);
        String nickname = text(main, R.id.tv_onliner_nickname);
        // The banner shows a match score that starts with "匹配度".
        assertTrue(text(main, R.id.tv_onliner_match_desc).startsWith("匹配度"));
        click(main, R.id.tv_onliner_chat);
        ChatActivity chat = follow(ChatActivity.class);
        assertEquals(nickname, text(chat, R.id.header_tv_title));
        // Starting the chat from the banner hides the banner.
        assertEquals(View.INVISIBLE, main.findViewById(R.id.online_notification).getVisibility());
    }

    @Test
    public void backFirstDismissesTheBannerThenAsksToLeave() throws Exception {
        loginAs(10005, "333333");
        // Marks today's hello as done, so its dialog does not come up and take the back press.
        UserSessionManager.getInstance().markSayHello(); // no one-key hello dialog today
        final MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent()).setup().get();
        awaitOnlineBanner(main);
        // The first back only hides the banner and shows no dialog.
        main.onBackPressed();
        assertEquals(View.INVISIBLE, main.findViewById(R.id.online_notification).getVisibility());
        assertNull(ShadowDialog.getLatestDialog());
        main.onBackPressed();
        // The second back asks to leave; the cancel button in that dialog closes the screen.
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_dialog_cancel).performClick();
        assertTrue(main.isFinishing());
    }

    @Test
    public void incomingCallBannerRingsAndLeavesAMessageWhenRefused() throws Exception {
        MainActivity main = openMain(10005, "333333");
        awaitVipCandidates(main);
        // Marking an online chat as started keeps the online banner from showing while the call
        // banner is checked.
        main.getChatManager().setOnlineChatStarted(true); // no online banner to race the call
        // While the membership screen holds the pay lock the banners stay hidden.
        main.getPayLock().setLocked(true);
        // A full call interval passes while locked and the call banner stays hidden.
        idle(ChatManager.CALL_INTERVAL);
        assertEquals(View.INVISIBLE, main.findViewById(R.id.ip_voice_notification).getVisibility());
        main.getPayLock().setLocked(false);
        idle(ChatManager.CALL_INTERVAL);
        assertEquals(View.VISIBLE, main.findViewById(R.id.ip_voice_notification).getVisibility());
        String nickname = text(main, R.id.tv_ip_voice_nickname);
        // Accepting needs VIP: the dialog leads to the membership screen for a call (29).
        click(main, R.id.btn_ip_voice_accept);
        ShadowDialog.getLatestDialog().findViewById(R.id.tv_dialog_confirm).performClick();
        org.robolectric.shadows.ShadowActivity.IntentForResult buy = shadowOf(main).getNextStartedActivityForResult();
        assertEquals(MembershipActivity.class.getName(), buy.intent.getComponent().getClassName());
        assertEquals(38, buy.requestCode);
        assertEquals(29, buy.intent.getIntExtra("orderFromType", 0));

        click(main, R.id.btn_ip_voice_refuse);
        assertEquals(View.INVISIBLE, main.findViewById(R.id.ip_voice_notification).getVisibility());
        // Finds the caller by the nickname on the banner; if several match, the last one is kept.
        ChatUser caller = null;
        for (ChatUser user : main.getChatManager().getTargets()) {
            if (user.mNickname.equals(nickname)) {
                caller = user;
            }
        }
        assertNotNull(caller);
        ChatMessage message = caller.mMsgList.get(caller.mMsgList.size() - 1);
        // A refused call leaves a video message in the caller's chat, counted as unread, so the
        // tab badge shows.
        assertEquals("发起了一次视频通话(已挂断)点击回复", message.mContent);
        assertTrue(message.isVideo());
        assertTrue(caller.mUnreadNum > 0);
        assertEquals(View.VISIBLE, main.findViewById(R.id.tv_mail_unread).getVisibility());
    }

    @Test
    public void lockScreenMessageIsShownAndTheReplyOpensTheChat() throws Exception {
        KeyguardManager keyguard = (KeyguardManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.KEYGUARD_SERVICE);
        // With input restricted the keyguard reports the screen as locked, so the app shows
        // messages on the lock screen.
        shadowOf(keyguard).setinRestrictedInputMode(true);
        openMain(10005, "333333"); // the main screen asks for the first message
        // Ten seconds of looper time let the first lock-screen message arrive.
        idle(10000);
        ScreenMessageActivity screen = follow(ScreenMessageActivity.class);
        String shown = text(screen, R.id.wake_lock_message);
        assertEquals("你好呀，看了你的资料觉得挺投缘的~", shown);
        String nickname = text(screen, R.id.wake_lock_nickname);

        ((EditText) screen.findViewById(R.id.wake_lock_content)).setText("你好");
        click(screen, R.id.wake_lock_send);
        ChatActivity chat = follow(ChatActivity.class);
        // Replying closes the lock-screen screen and opens the chat with the reply already added.
        assertTrue(screen.isFinishing());
        assertEquals(nickname, text(chat, R.id.header_tv_title));
        assertEquals("你好", last(chat).mContent);
        // The stored chat holds the robot's message and then the reply.
        ChatUser saved = stored(10005, ((ChatUser) screen.getIntent().getSerializableExtra("chatTarget")).mId);
        assertEquals(2, saved.mMsgList.size());
        assertEquals("你好", saved.mMsgList.get(1).mContent);
        // the reply asks for the next message, which comes after a random delay of at most 9 s
        idle(10000);
        follow(ScreenMessageActivity.class);
    }

    @Test
    public void lockScreenMessageStaysWhenItsSenderWritesAgain() throws Exception {
        KeyguardManager keyguard = (KeyguardManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.KEYGUARD_SERVICE);
        shadowOf(keyguard).setinRestrictedInputMode(true);
        final MainActivity main = openMain(10005, "333333");
        idle(10000);
        ScreenMessageActivity screen = follow(ScreenMessageActivity.class);
        final int id = ((ChatUser) screen.getIntent().getSerializableExtra("chatTarget")).mId;
        // Closing the popup leaves the chat in place; the sender is then marked as greeted so that
        // it writes again.
        click(screen, R.id.btn_message_close);
        main.getChatManager().addGreetedUser(id); // greeted: the sender writes again
        // After one message interval of looper time, the same chat holds two messages, in memory
        // and in the database.
        idle(ChatManager.MESSAGE_INTERVAL);
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                ChatUser target = main.getChatManager().getTarget(id);
                return target != null && target.mMsgList.size() == 2;
            }
        });
        awaitExecutor();
        assertEquals(2, stored(10005, id).mMsgList.size());
    }

    @Test
    public void unlockedScreenStoresTheMessageWithoutThePopup() throws Exception {
        // No keyguard restriction here, so the screen counts as unlocked.
        loginAs(10005, "333333");
        LokApp.getInstance().requestScreenMessage();
        idle(10000);
        // Each poll idles 100 ms until the message has been stored.
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                idle(100);
                return !ChatDatabase.getInstance().loadTargets(10005).isEmpty();
            }
        });
        assertEquals(1, ChatDatabase.getInstance().loadTargets(10005).get(0).mMsgList.size());
        // With the screen unlocked the message is only stored; no activity is started.
        assertNull(shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }
}
