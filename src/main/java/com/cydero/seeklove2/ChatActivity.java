/*
 * Runs one chat conversation screen. It resolves the partner from intent extras (matchmaker,
 * secretary, nearby user or plain target), shows the messages through UserChatAdapter, and appends
 * outgoing text, voice and video-call entries to the partner's mMsgList before saving them on a
 * background executor. Bottom-bar controls depend on VIP and lock state from UserSessionManager,
 * and paid features open MembershipActivity. Voice input follows the RecordButton callbacks start,
 * slide, then stop. Camera or gallery results go through a crop and then an upload. onResume and
 * onStop register and unregister the screen with LokApp and flag the chat manager as foreground or
 * not.
 */
package com.cydero.seeklove2;

import android.Manifest;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.Bitmap;
import android.media.MediaRecorder;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.provider.MediaStore;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.cj.lib.app.net.NetworkClient;
import com.cj.lib.app.util.Logger;
import com.cj.xinhai.show.pay.common.PayEventReporter;
import com.handmark.pulltorefresh.library.ILoadingLayout;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.cydero.seeklove2.adapter.UserChatAdapter;
import com.cydero.seeklove2.application.LokApp;
import com.cydero.seeklove2.bean.ChatMessage;
import com.cydero.seeklove2.bean.ChatUser;
import com.cydero.seeklove2.bean.NearbyUser;
import com.cydero.seeklove2.util.AppHelper;
import com.cydero.seeklove2.util.ChatDatabase;
import com.cydero.seeklove2.util.ImageUtil;
import com.cydero.seeklove2.util.UiUtils;
import com.cydero.seeklove2.widget.ConfirmDialog;
import com.cydero.seeklove2.widget.FastPayDialogFragment;
import com.cydero.seeklove2.widget.RecordButton;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.Random;

import org.json.JSONException;
import org.json.JSONObject;

public class ChatActivity extends BaseActivity implements View.OnClickListener, ResultCallback, RecordButton.RecordListener {
  private PullToRefreshListView listView;
  private RelativeLayout bottomLayout;
  private UserChatAdapter chatAdapter;
  /**
   * The conversation partner; the adapter is built over this object, and each send or receive
   * appends to its mMsgList before notifyDataSetChanged.
   */
  private ChatUser chatTarget;
  private boolean isMatchmaker;
  private View vipLayout;
  private EditText inputEdit;
  /**
   * Read from the intent in readIntentExtras; finish uses it to decide whether to start
   * MainActivity instead of returning a result.
   */
  private boolean fromNotification;
  private View talkLayout;
  private View talkLockLayout;
  /**
   * True whenever a "nearbyUser" extra is present; such chats do not append incoming messages and
   * return no result on finish.
   */
  private boolean isNearbyUser;
  private RecordButton talkButton;
  private TextView talkTipsView;
  private MediaRecorder mediaRecorder;
  /**
   * Set anew for each recording by createVoiceFilePath; deleted if the recording is cancelled,
   * otherwise sent as the voice message content.
   */
  private String voiceFilePath;
  /**
   * Taken right after the recorder starts; onRecordStop subtracts it to get whole seconds.
   */
  private long recordStartTime;
  /**
   * Reset in onRecordStart, flipped by onSlide, and read once in onRecordStop to choose between
   * deleting and sending.
   */
  private boolean recordCanceled;
  private Dialog voiceDialog;
  private ImageView volumeImage;
  private View volumeLayout;
  private View cancelLayout;
  private View tooShortLayout;
  /**
   * Created by openGallery or openCamera; serves as the camera output, the crop output and the
   * upload source.
   */
  private Uri imageUri;
  /**
   * Main-thread handler shared by amplitude polling, dialog dismissal and refreshBottomVisibility;
   * onRecordStop clears all its pending work, including a queued bottom refresh.
   */
  private Handler handler = new Handler();
  private ImageView photoButton;
  private ImageView audioButton;
  private ImageView videoButton;
  private View overlayTop;
  private View overlayBottom;
  private FastPayDialogFragment fastPayDialog;
  private boolean isSecretary;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.activity_chat);
    pageName = "聊天页";
    readIntentExtras();
    // readIntentExtras leaves the target null when there are no extras or no matching extra;
    // bindViews would fail on it, so the screen closes first.
    if (chatTarget == null) {
      UiUtils.showToast(this, "请求错误,请重新操作!");
      finish();
      return;
    }
    bindViews();
    initPullList();
    // Posted rather than run directly, so the selection happens after the list has laid out its
    // rows.
    scrollToBottom();
  }

  /**
   * Pairs with clearChatForeground in onStop; both do nothing when the main screen no longer
   * exists.
   */
  private void markChatForeground() {
    if (LokApp.getInstance().getMainActivity() != null) {
      LokApp.getInstance().getMainActivity().getChatManager().setChatForeground(true);
    }
  }

  private void initPullList() {
    // Only pulling down from the top is enabled, and labels are set on the start loading layout
    // alone (true, false).
    listView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
    ILoadingLayout layoutProxy = listView.getLoadingLayoutProxy(true, false);
    layoutProxy.setPullLabel(getResources().getString(R.string.list_start_pull_label));
    layoutProxy.setRefreshingLabel(getResources().getString(R.string.list_start_refreshing_label));
    layoutProxy.setReleaseLabel(getResources().getString(R.string.list_start_release_label));
    chatAdapter = new UserChatAdapter(this, chatTarget);
    listView.setAdapter(chatAdapter);
  }

  /**
   * Branch order matters: matchmaker is checked first, then nearby user, then secretary, so an
   * intent carrying several flags takes the first match.
   */
  private void readIntentExtras() {
    Bundle bundle = getIntent().getExtras();
    if (bundle != null) {
      isMatchmaker = bundle.getBoolean("matchmaker", false);
      chatTarget = (ChatUser) bundle.getSerializable("chatTarget");
      // Presence of the extra alone decides the flag; its content is read only in the nearby
      // branch.
      isNearbyUser = bundle.getSerializable("nearbyUser") != null;
      isSecretary = bundle.getBoolean("secretary", false);
      if (isMatchmaker && chatTarget != null) {
        // For the matchmaker, the passed "chatTarget" extra only has to be non-null. It is then
        // replaced by the chat manager's matchmaker target (kept when the main screen is gone), and
        // the help request appends to that object.
        chatTarget = getMatchmakerTarget();
        // Asks the help API for a matchmaker message; handleHelpResponse appends it only when the
        // server version is newer.
        requestHelpMessage();
      } else if (isNearbyUser) {
        chatTarget = createNearbyChatUser((NearbyUser) bundle.getSerializable("nearbyUser"));
      } else if (isSecretary && chatTarget != null) {
        chatTarget = getSecretaryTarget();
        // The welcome message is only built when the secretary list is empty, so it is added once
        // per list object.
        if (chatTarget.mMsgList.size() == 0) {
          String[] strings;
          // Sex 1 puts "帅哥" in strings[0], used to address the user, and "美女" in strings[1], used
          // for the other group; other values swap the pair.
          if (UserSessionManager.getInstance().getUser().getSex() == 1) {
            strings = new String[]{"帅哥", "美女"};
          } else {
            strings = new String[]{"美女", "帅哥"};
          }
          ChatMessage message = new ChatMessage(chatTarget.mId);
          int userId = UserSessionManager.getInstance().getUser().getId();
          // Integer division comes first: for userId 20000, 20000 / 10 = 2000, times 1.5 = 3000.0,
          // cast to 3000.
          int seekerCount = (int) (userId / 10 * 1.5);
          // For userId 20000 the second figure is 20000 - 12345 = 7655; the province comes from
          // the app's message filter.
          message.mContent = "亲爱的" + strings[0] + "(ID:" + UserSessionManager.getInstance().getUser().getId() +
              "):恭喜您成为" + (userId - 12345) + "名来到这里收获爱情的用户。" +
              "您所在的" + LokApp.getInstance().getMessageFilter().getProvince() + "有" + seekerCount + "名" + strings[1] +
              "正在寻觅伴侣。" +
              "据统计，在这里有头像、资料完整且验证了手机的用户" +
              "能够成功找到对象的比例高达67.8%。别犹豫了，\n";
          message.mTime = System.currentTimeMillis();
          // mIsMine is left unset, unlike outgoing messages, and this message is not persisted
          // here.
          chatTarget.mMsgList.add(message);
        }
      }
    }
    // Read even when the bundle was null, straight from the intent.
    fromNotification = getIntent().getBooleanExtra("fromNotification", false);
  }

  private ChatUser createNearbyChatUser(NearbyUser nearbyUser) {
    if (nearbyUser == null) {
      return null;
    }
    // Integer.valueOf throws NumberFormatException if the nearby user's id is not numeric.
    int id = Integer.valueOf(nearbyUser.getId());
    MainActivity main = LokApp.getInstance().getMainActivity();
    // An existing target from the chat manager is reused so earlier history stays attached; a new
    // one is only built when none is found.
    ChatUser chatUser = main == null ? null : main.getChatManager().getTarget(id);
    if (chatUser == null) {
      Random random = new Random();
      chatUser = new ChatUser();
      chatUser.mId = id;
      // nextInt(100) yields 0 to 99, so the distance runs from 100 to 10000 in steps of 100; a
      // draw of 41 gives (41 + 1) * 100 = 4200.
      chatUser.mDistance = (random.nextInt(100) + 1) * 100;
      chatUser.mNickname = nearbyUser.getNickname();
      chatUser.mHeadImageUrl = nearbyUser.getHead_image();
      chatUser.mTotalStep = 1;
    }
    return chatUser;
  }

  /**
   * Without a main screen the extra's own object is kept, so the chat still has a non-null target.
   */
  private ChatUser getMatchmakerTarget() {
    MainActivity main = LokApp.getInstance().getMainActivity();
    return main == null ? chatTarget : main.getChatManager().getMatchmakerTarget();
  }

  /**
   * Same fallback as the matchmaker target: the passed extra is used when no main screen exists.
   */
  private ChatUser getSecretaryTarget() {
    MainActivity main = LokApp.getInstance().getMainActivity();
    return main == null ? chatTarget : main.getChatManager().getSecretaryTarget();
  }

  private void bindViews() {
    listView = (PullToRefreshListView) findViewById(R.id.ptr_chat_list);
    bottomLayout = (RelativeLayout) findViewById(R.id.layout_chat_bottom);
    vipLayout = findViewById(R.id.ll_chat_vip);
    inputEdit = (EditText) findViewById(R.id.et_chat_act_edit_msg);
    ImageButton backButton = (ImageButton) findViewById(R.id.header_img_btn_back);
    TextView titleTv = (TextView) findViewById(R.id.header_tv_title);
    Button sendButton = (Button) findViewById(R.id.btn_chat_msg_send);
    ImageView showOptionsButton = (ImageView) findViewById(R.id.btn_rich_talk);
    talkLayout = findViewById(R.id.fl_talk_layout);
    talkLockLayout = findViewById(R.id.fl_talk_lock_layout);
    talkButton = (RecordButton) findViewById(R.id.btn_talk);
    talkTipsView = (TextView) findViewById(R.id.tv_talk_tips);
    photoButton = (ImageView) findViewById(R.id.btn_pic);
    audioButton = (ImageView) findViewById(R.id.btn_audio);
    videoButton = (ImageView) findViewById(R.id.btn_video);
    overlayTop = findViewById(R.id.ptr_chat_list_overlay);
    overlayBottom = findViewById(R.id.layout_chat_bottom_overlay);

    // Needs chatTarget non-null, which onCreate checks before calling this.
    titleTv.setText(chatTarget.mNickname);
    vipLayout.setOnClickListener(this);
    sendButton.setOnClickListener(this);
    backButton.setOnClickListener(this);
    showOptionsButton.setOnClickListener(this);
    inputEdit.setOnClickListener(this);
    talkLockLayout.setOnClickListener(this);
    // The talk button reports press, slide and release through RecordListener rather than click
    // events.
    talkButton.setRecordListener(this);
    photoButton.setOnClickListener(this);
    audioButton.setOnClickListener(this);
    videoButton.setOnClickListener(this);
  }

  @Override
  public void onClick(View v) {
    switch (v.getId()) {
      case R.id.header_img_btn_back:
        // Back first closes an open option panel; only a second press leaves the screen.
        if (areVoiceButtonsVisible()) {
          hideVoiceButtons();
        } else {
          LokApp.getInstance().finishActivity(this);
          PayEventReporter.logEvent(LokApp.getInstance(), "ChatActivity_back", "聊天页返回");
        }
        break;
      // The two overlays only have this screen as listener while the option panel is shown, so
      // these taps just close it.
      case R.id.layout_chat_bottom:
      case R.id.layout_chat_bottom_overlay:
      case R.id.ptr_chat_list_overlay:
        if (areVoiceButtonsVisible()) {
          hideVoiceButtons();
        }
        break;
      case R.id.btn_rich_talk:
        if (areVoiceButtonsVisible()) {
          hideVoiceButtons();
        } else {
          showVoiceButtons();
        }
        PayEventReporter.logEvent(LokApp.getInstance(), "ChatActivity_rich_talk", "聊天页通信");
        break;
      case R.id.btn_chat_msg_send:
        // Matchmaker chats go through sendChatMessage (mailbox plus help request); all others go
        // through sendMessage as type 1 text.
        if (isMatchmaker) {
          sendChatMessage();
          PayEventReporter.logEvent(LokApp.getInstance(), "ChatActivity_send2Maker", "聊天页发送给红娘");
        } else {
          sendTextMessage();
          PayEventReporter.logEvent(LokApp.getInstance(), "ChatActivity_send2User", "聊天页发送信息给用户");
        }
        break;
      // Tapping the edit box while the talk layout is up switches back to text entry.
      case R.id.et_chat_act_edit_msg:
        if (isTalkLayoutVisible()) {
          showTextInput();
        }
        break;
      // Both unlock areas open membership with request code 37, whose result re-runs
      // updateBottomVisibility.
      case R.id.ll_chat_vip: {
        PayEventReporter.logEvent(LokApp.getInstance(), "ChatActivity_unlock_chat", "聊天页输入解锁");
        Intent intent = new Intent(this, MembershipActivity.class);
        intent.putExtra("orderFromType", 2);
        intent.putExtra("orderMsgGroupId", chatTarget.getMsgGroupId());
        intent.putExtra("orderRobotId", chatTarget.mId);
        startActivityForResult(intent, 37);
        break;
      }
      case R.id.fl_talk_lock_layout: {
        Intent intent = new Intent(this, MembershipActivity.class);
        intent.putExtra("orderFromType", 2);
        intent.putExtra("orderMsgGroupId", chatTarget.getMsgGroupId());
        intent.putExtra("orderRobotId", chatTarget.mId);
        startActivityForResult(intent, 37);
        PayEventReporter.logEvent(LokApp.getInstance(), "ChatActivity_unlock_talk", "聊天页语音解锁");
        break;
      }
      case R.id.btn_video:
        PayEventReporter.logEvent(LokApp.getInstance(), "ChatActivity_video", "聊天页视频");
        if (areVoiceButtonsVisible()) {
          hideVoiceButtons();
        }
        // Non-VIP users get the upsell dialog with order type 27; VIPs start the video screen with
        // request code 40, and its result is appended as a chat entry.
        if (!UserSessionManager.getInstance().getUser().isVip()) {
          showOpenVipDialog("开通VIP才可以视频通话哦!", 27);
        } else {
          Intent video = new Intent(this, VideoTalkActivity.class);
          video.putExtra("chatTarget", chatTarget);
          startActivityForResult(video, 40);
        }
        break;
      case R.id.btn_audio:
        PayEventReporter.logEvent(LokApp.getInstance(), "ChatActivity_audio", "聊天页语音");
        if (areVoiceButtonsVisible()) {
          hideVoiceButtons();
        }
        if (!UserSessionManager.getInstance().getUser().isVip()) {
          showOpenVipDialog("开通VIP才可以使用语音聊天哦!", 33);
        } else {
          // For VIPs the audio button toggles between the talk layout and the keyboard.
          if (isTalkLayoutVisible()) {
            showTextInput();
          } else {
            showVoiceInput(v);
          }
        }
        break;
      case R.id.btn_pic:
        PayEventReporter.logEvent(LokApp.getInstance(), "ChatActivity_pic", "聊天页图片");
        if (areVoiceButtonsVisible()) {
          hideVoiceButtons();
        }
        if (!UserSessionManager.getInstance().getUser().isVip()) {
          showOpenVipDialog("开通VIP才可以发图片哦!", 32);
        }
        break;
    }
  }

  /**
   * Only option index 1, the second label, opens MembershipActivity with the given order type and
   * the target's group and id; no result is awaited, unlike the request-code-37 path.
   */
  private void showOpenVipDialog(String msg, final int orderBottom) {
    new ConfirmDialog(this).setMsg(msg).setOptions(new String[]{"考虑一下", "马上开通"}).setListener(new ConfirmDialog.OnConfirmListener() {
      @Override
      public void onOptionSelected(int index) {
        if (index == 1) {
          Bundle bundle = new Bundle();
          bundle.putInt("orderFromType", orderBottom);
          bundle.putInt("orderMsgGroupId", chatTarget.getMsgGroupId());
          bundle.putInt("orderRobotId", chatTarget.mId);
          UiUtils.startActivity(ChatActivity.this, MembershipActivity.class, bundle);
          PayEventReporter.logEvent(LokApp.getInstance(), "ChatActivity_videoopenvip", "聊天页视频开通vip");
        }
      }
    }).show();
  }

  private void showVoiceButtons() {
    photoButton.setVisibility(View.VISIBLE);
    audioButton.setVisibility(View.VISIBLE);
    videoButton.setVisibility(View.VISIBLE);
    // Overlay listeners are attached only while the panel is open, so a tap outside the buttons
    // closes it.
    overlayTop.setOnClickListener(this);
    overlayBottom.setOnClickListener(this);
    ViewGroup.LayoutParams params = overlayBottom.getLayoutParams();
    // Sized to the bottom bar's current height so the overlay covers it; this relies on the bar
    // already being laid out.
    params.height = bottomLayout.getHeight();
    overlayBottom.setLayoutParams(params);
    overlayTop.setVisibility(View.VISIBLE);
    overlayBottom.setVisibility(View.VISIBLE);
  }

  private void hideVoiceButtons() {
    // The buttons become INVISIBLE and keep their space, while the overlays become GONE and lose
    // their listeners.
    photoButton.setVisibility(View.INVISIBLE);
    audioButton.setVisibility(View.INVISIBLE);
    videoButton.setVisibility(View.INVISIBLE);
    overlayTop.setOnClickListener(null);
    overlayBottom.setOnClickListener(null);
    overlayTop.setVisibility(View.GONE);
    overlayBottom.setVisibility(View.GONE);
  }

  /**
   * Counts as open only if all three buttons are VISIBLE; hideVoiceButtons makes them INVISIBLE,
   * which reads as closed.
   */
  private boolean areVoiceButtonsVisible() {
    return photoButton.getVisibility() == View.VISIBLE &&
        audioButton.getVisibility() == View.VISIBLE &&
        videoButton.getVisibility() == View.VISIBLE;
  }

  /**
   * Any state other than GONE, including INVISIBLE, counts as shown.
   */
  private boolean isTalkLayoutVisible() {
    return talkLayout.getVisibility() != View.GONE;
  }

  private void showVoiceInput(View clickView) {
    talkLayout.setVisibility(View.VISIBLE);
    // Making the edit box unfocusable keeps the keyboard from reopening while voice input is
    // active; showTextInput restores both focus flags.
    inputEdit.setFocusable(false);
    InputMethodManager inputMethodManager = (InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE);
    inputMethodManager.hideSoftInputFromWindow(clickView.getWindowToken(), 0);
  }

  private void showTextInput() {
    talkLayout.setVisibility(View.GONE);
    inputEdit.setFocusable(true);
    inputEdit.setFocusableInTouchMode(true);
    inputEdit.requestFocus();
    ((InputMethodManager) getSystemService(Context.INPUT_METHOD_SERVICE)).toggleSoftInput(InputMethodManager.SHOW_IMPLICIT, 0);
  }

  @Override
  public void finish() {
    // From a notification there may be no main screen behind this one, so MainActivity is started
    // with the target id. Otherwise the id is returned as a result, except for nearby users. Without
    // a target (onCreate stopped early) nothing is handed on.
    if (fromNotification && chatTarget != null) {
      Intent intent = new Intent(this, MainActivity.class);
      intent.putExtra("chatTargetId", chatTarget.mId);
      intent.putExtra("fromNotification", fromNotification);
      startActivity(intent);
    } else if (!isNearbyUser && chatTarget != null) {
      Intent intent = new Intent();
      intent.putExtra("chatTargetId", chatTarget.mId);
      setResult(RESULT_OK, intent);
    }
    super.finish();
  }

  @Override
  protected void onResume() {
    super.onResume();
    // Registers this screen with LokApp; onStop clears it, so outside code only reaches it while
    // visible.
    LokApp.getInstance().setChatActivity(this);
    // Re-applied on each resume because VIP or lock state may have changed on another screen.
    updateBottomVisibility();

    markChatForeground();
    if (chatAdapter != null) {
      chatAdapter.notifyDataSetChanged();
    }
  }

  @Override
  protected void onStop() {
    // Unregistered before super.onStop so no further incoming messages are routed here.
    LokApp.getInstance().setChatActivity(null);
    clearChatForeground();

    if (chatAdapter != null) {
      // Stops any voice playback the adapter started, once the screen is no longer visible.
      chatAdapter.stopPlayback();
    }
    super.onStop();
  }

  private void clearChatForeground() {
    if (LokApp.getInstance().getMainActivity() != null) {
      LokApp.getInstance().getMainActivity().getChatManager().setChatForeground(false);
    }
  }

  private void sendTextMessage() {
    // Text is message type 1 with no duration.
    sendMessage(1, inputEdit.getText().toString(), 0);
  }

  /**
   * Matchmaker send path: unlike sendMessage it sets no content type, does not update the chat
   * manager target and does not touch the lock state.
   */
  private void sendChatMessage() {
    if (!UiUtils.isNetworkAvailable(LokApp.getInstance())) {
      UiUtils.showToast(LokApp.getInstance(), "请检查网络!");
    } else {
      String content = inputEdit.getText().toString();
      if (TextUtils.isEmpty(content)) {
        UiUtils.showToast(this, "发送内容不能为空");
      } else {
        ChatMessage chatMessage = new ChatMessage(chatTarget.mId);
        chatMessage.mContent = content;
        chatMessage.mTime = System.currentTimeMillis();
        chatMessage.mIsMine = true;
        chatTarget.mMsgList.add(chatMessage);
        chatAdapter.markMessageSent();
        chatAdapter.notifyDataSetChanged();
        scrollToBottom();
        inputEdit.setText("");
        // Order: mailbox send without a callback, save of the last message, then the help request,
        // whose reply handleMailboxResponse appends.
        sendMailboxMessage(content);
        persistLastMessage(UserSessionManager.getInstance().getUser().getId(), chatTarget);
        sendHelpMessage(content);
      }
    }
  }

  private void sendHelpMessage(String content) {
    NetworkClient.RequestParams params = new NetworkClient.RequestParams();
    params.putString("uid", String.valueOf(UserSessionManager.getInstance().getUser().getId()));
    // Type "2" carries the user's text; requestHelpMessage uses type "1" with no message.
    params.putString("type", "2");
    params.putString("msg", content);
    AppHelper.postApi("/app/mailbox/help.php", params, new NetworkClient.ResultCallback<JSONObject>() {
      @Override
      public void onResult(boolean state, JSONObject result) {
        handleMailboxResponse(state, result);
      }
    });
  }

  private void updateChatTarget() {
    // The chat manager only exists through the main screen; with none, the target change stays
    // local to this screen.
    MainActivity activity = LokApp.getInstance().getMainActivity();
    if (activity != null) {
      activity.getChatManager().updateTarget(chatTarget);
    }
  }

  private void sendMailboxMessage(String content) {
    NetworkClient.RequestParams params = new NetworkClient.RequestParams();
    params.putString("uid", UserSessionManager.getInstance().getUser().getId() + "");
    params.putString("type", "4");
    params.putString("user_id", chatTarget.mId + "");
    params.putString("msg_type", "2");
    params.putString("content", content);
    params.putString("sid", "-1");
    params.putString("sids", "");
    // No callback, so the response is ignored.
    AppHelper.postApi("/app/mailbox/send_message.php", params, null);
  }

  /**
   * Runs on UiUtils.executor off the UI thread, passing the live target object while the UI thread
   * may keep appending to it.
   */
  private void persistLastMessage(final int userId, final ChatUser target) {
    UiUtils.executor.execute(new Runnable() {
      @Override
      public void run() {
        ChatDatabase.getInstance().saveTargetLastMessage(userId, target);
      }
    });
  }

  /**
   * Uses replaceTarget instead of saveTargetLastMessage; called only after a newer matchmaker
   * message arrives.
   */
  private void persistNewTarget(final int userId, final ChatUser target) {
    UiUtils.executor.execute(new Runnable() {
      @Override
      public void run() {
        ChatDatabase.getInstance().replaceTarget(userId, target);
      }
    });
  }

  /**
   * Matchmaker chats are left as they are; secretary chats hide the whole bar. Otherwise VIPs and
   * unlocked users get the lock layers hidden (INVISIBLE, so layout space is kept), and locked
   * non-VIP users see them.
   */
  private void updateBottomVisibility() {
    if (!isMatchmaker) {
      if (isSecretary) {
        bottomLayout.setVisibility(View.GONE);
      } else if (UserSessionManager.getInstance().getUser().isVip()) {
        vipLayout.setVisibility(View.INVISIBLE);
        talkLockLayout.setVisibility(View.INVISIBLE);
      } else if (UserSessionManager.getInstance().isLocked()) {
        vipLayout.setVisibility(View.VISIBLE);
        talkLockLayout.setVisibility(View.VISIBLE);
      } else {
        vipLayout.setVisibility(View.INVISIBLE);
        talkLockLayout.setVisibility(View.INVISIBLE);
      }
    }
  }

  private void scrollToBottom() {
    listView.post(new Runnable() {
      @Override
      public void run() {
        // The position is the adapter count minus one, the last row.
        int position = listView.getRefreshableView().getCount() - 1;
        listView.getRefreshableView().setSelection(position);
      }
    });
  }

  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);
    switch (requestCode) {
      // 16 is the camera result: the photo was written to imageUri, which is cropped into imageUri
      // again with request 19.
      case 16:
        if (resultCode == RESULT_OK) {
          cropImage(imageUri, 600, 600, 19);
        }
        break;
      // 18 is the gallery pick: the chosen uri is cropped, and cropImage still writes its output
      // to imageUri.
      case 18:
        if (resultCode == RESULT_OK && data != null) {
          Uri uri = data.getData();
          if (uri != null) {
            cropImage(uri, 600, 600, 19);
          }
        }
        break;
      // 19 is the crop result, uploaded from imageUri.
      case 19:
        if (resultCode == RESULT_OK) {
          uploadImage(imageUri);
        }
        break;
      // The membership screen's result is checked for nothing; the bottom bar is simply
      // recomputed.
      case 37:
        updateBottomVisibility();
        break;
      // The video screen returns a description text that becomes a type-4 entry.
      case 40:
        if (resultCode == RESULT_OK && data != null) {
          String content = data.getStringExtra("videoStateDesc");
          appendVideoMessage(content);
        }
        break;
    }
  }

  private void appendVideoMessage(String content) {
    ChatMessage chatMessage = new ChatMessage(chatTarget.mId);
    chatMessage.mContent = content;
    // Type 4 marks the video-call entry, against 1 for text and 2 for voice in sendMessage.
    chatMessage.mContentType = 4;
    chatMessage.mTime = System.currentTimeMillis();
    chatMessage.mIsMine = true;
    chatTarget.mMsgList.add(chatMessage);
    updateChatTarget();
    chatAdapter.notifyDataSetChanged();
    scrollToBottom();
    inputEdit.setText("");
    persistLastMessage(UserSessionManager.getInstance().getUser().getId(), chatTarget);
  }

  /**
   * Called from outside while this screen is registered with LokApp; nearby-user chats only
   * refresh the list without appending.
   */
  public void addIncomingMessage(ChatMessage chatMessage) {
    if (!isNearbyUser) {
      chatTarget.mMsgList.add(chatMessage);
    }
    chatAdapter.notifyDataSetChanged();
    scrollToBottom();
  }

  /**
   * Lets a caller check the sender id before routing a message to addIncomingMessage.
   */
  public boolean isChatTarget(int id) {
    return chatTarget.mId == id;
  }

  private void requestHelpMessage() {
    NetworkClient.RequestParams params = new NetworkClient.RequestParams();
    params.putString("uid", String.valueOf(UserSessionManager.getInstance().getUser().getId()));
    params.putString("type", "1");
    AppHelper.postApi("/app/mailbox/help.php", params, new NetworkClient.ResultCallback<JSONObject>() {
      @Override
      public void onResult(boolean state, JSONObject result) {
        handleHelpResponse(state, result);
      }
    });
  }

  private void handleHelpResponse(boolean state, JSONObject result) {
    // Acts only when the call succeeded and code is 200; a missing code reads as -1 and is
    // ignored.
    if (state && result.optInt("code", -1) == 200) {
      int currentVersion = UserSessionManager.getInstance().getMatchMakerMsgVersion();
      try {
        JSONObject data = result.getJSONObject("data");
        int version = data.optInt("msg_version");
        // A message is added only for a newer version: with 3 stored, a reply of 4 adds it and
        // stores 4, while a reply of 3 adds nothing; a missing msg_version reads as 0.
        if (currentVersion < version) {
          UserSessionManager.getInstance().setMatchMakerMsgVersion(version);
          String content = data.getString("message");
          ChatMessage chatMessage = new ChatMessage(chatTarget.mId);
          chatMessage.mContent = content;
          chatMessage.mTime = System.currentTimeMillis();
          chatTarget.mMsgList.add(chatMessage);
          chatAdapter.notifyDataSetChanged();
          scrollToBottom();
          persistNewTarget(UserSessionManager.getInstance().getUser().getId(), chatTarget);
        }
      } catch (JSONException e) {
        e.printStackTrace();
      }
    }
  }

  private void handleMailboxResponse(boolean state, JSONObject result) {
    // The server reply to the help request is appended as a message from the other side (mIsMine
    // unset) and saved.
    if (state && result.optInt("code", -1) == 200) {
      try {
        String content = result.getJSONObject("data").getString("message");
        ChatMessage chatMessage = new ChatMessage(chatTarget.mId);
        chatMessage.mContent = content;
        chatMessage.mTime = System.currentTimeMillis();
        chatTarget.mMsgList.add(chatMessage);
        chatAdapter.notifyDataSetChanged();
        scrollToBottom();
        persistLastMessage(UserSessionManager.getInstance().getUser().getId(), chatTarget);
      } catch (JSONException e) {
        e.printStackTrace();
      }
    }
  }

  @Override
  public void onRecordStart() {
    Logger.debug("***", "record onRecordStart");
    // Order matters: startRecording creates the recorder and the dialog whose volumeImage the
    // sampling loop reads, so it runs before sampling starts.
    recordCanceled = false;
    talkTipsView.setText("松开 结束");
    startRecording();
    startAmplitudeSampling();
  }

  private void startAmplitudeSampling() {
    handler.post(new Runnable() {
      @Override
      public void run() {
        updateVolumeImage();
        Logger.debug("***", "record amplitudeSample");
        // Reposts itself every 100 ms; only handler.removeCallbacksAndMessages in onRecordStop
        // ends the loop.
        handler.postDelayed(this, 100);
      }
    });
  }

  private void updateVolumeImage() {
    // getMaxAmplitude returns the peak since the previous call, so each sample covers about the
    // last 100 ms.
    int voiceValue = mediaRecorder.getMaxAmplitude();
    Logger.debug("***", "record voiceValue: " + voiceValue);
    // Seven bands pick the image; for example 2500 falls in 1800 to 2999 and shows voice_volume_4,
    // while anything 9000 or above shows voice_volume_7.
    if (voiceValue < 600) {
      volumeImage.setImageResource(R.drawable.voice_volume_1);
    } else if (voiceValue >= 600 && voiceValue < 1200) {
      volumeImage.setImageResource(R.drawable.voice_volume_2);
    } else if (voiceValue >= 1200 && voiceValue < 1800) {
      volumeImage.setImageResource(R.drawable.voice_volume_3);
    } else if (voiceValue >= 1800 && voiceValue < 3000) {
      volumeImage.setImageResource(R.drawable.voice_volume_4);
    } else if (voiceValue >= 3000 && voiceValue < 6000) {
      volumeImage.setImageResource(R.drawable.voice_volume_5);
    } else if (voiceValue >= 6000 && voiceValue < 9000) {
      volumeImage.setImageResource(R.drawable.voice_volume_6);
    } else if (voiceValue >= 9000) {
      volumeImage.setImageResource(R.drawable.voice_volume_7);
    }
  }

  private void startRecording() {
    Logger.debug("***", "record initRecorder");
    mediaRecorder = new MediaRecorder();

    voiceFilePath = createVoiceFilePath();
    mediaRecorder.setOutputFile(voiceFilePath);
    mediaRecorder.setAudioSource(MediaRecorder.AudioSource.MIC);
    mediaRecorder.setOutputFormat(MediaRecorder.OutputFormat.AMR_NB);
    mediaRecorder.setAudioEncoder(MediaRecorder.AudioEncoder.AMR_NB);
    // Failures are only logged; the start time and dialog are still set up, so onRecordStop runs
    // its normal path.
    try {
      Logger.debug("***", "record initRecorder prepare start");
      mediaRecorder.prepare();
      mediaRecorder.start();
    } catch (IllegalStateException e) {
      e.printStackTrace();
    } catch (IOException e) {
      e.printStackTrace();
    }
    recordStartTime = System.currentTimeMillis();
    showVoiceDialog();
  }

  private void showVoiceDialog() {
    Logger.debug("***", "record showVoiceDialog");
    voiceDialog = new Dialog(this, R.style.DialogThemeNoDim);
    voiceDialog.setContentView(R.layout.dialog_voice);
    volumeImage = (ImageView) voiceDialog.findViewById(R.id.img_dialog_voice_volume);
    volumeLayout = voiceDialog.findViewById(R.id.ll_voice_volume);
    cancelLayout = voiceDialog.findViewById(R.id.ll_voice_cancel);
    tooShortLayout = voiceDialog.findViewById(R.id.ll_voice_too_short_warn);
    voiceDialog.show();
  }

  private String createVoiceFilePath() {
    String directory = StoragePaths.voiceDir;
    // Each file is named by the current millisecond with an .amr suffix, matching the AMR_NB
    // format set on the recorder.
    String filePath = directory + System.currentTimeMillis() + ".amr";
    File file = new File(directory);
    if (!file.exists()) {
      file.mkdirs();
    }
    Logger.debug("***", "record filePath: " + filePath);
    return filePath;
  }

  @Override
  public void onRecordStop() {
    Logger.debug("***", "record onRecordStop");
    if (mediaRecorder != null) {
      try {
        mediaRecorder.stop();
      } catch (RuntimeException e) {
        // stop() fails when the recording is too short or never started
        e.printStackTrace();
      }
      // Released even when stop failed, so the recorder is not held after the press ends.
      mediaRecorder.release();
      Logger.debug("***", "record onRecordStop stop release");
    }
    // Whole seconds, truncated: 1999 ms becomes 1 and 999 ms becomes 0, which counts as too short.
    long recordTime = (System.currentTimeMillis() - recordStartTime) / 1000;
    // Under a second the dialog switches to the too-short warning, sampling stops, and the dialog
    // closes 300 ms later.
    if (recordTime < 1) {
      tooShortLayout.setVisibility(View.VISIBLE);
      cancelLayout.setVisibility(View.INVISIBLE);
      volumeLayout.setVisibility(View.INVISIBLE);
      talkTipsView.setText("按住 说话");
      handler.removeCallbacksAndMessages(null);
      // 后置
      handler.postDelayed(new Runnable() {
        @Override
        public void run() {
          voiceDialog.dismiss();
          Logger.debug("***", "record postDelayed dismiss");
        }
      }, 300);
    } else {
      // A slide-to-cancel deletes the file; otherwise it is sent with the whole-second duration.
      if (recordCanceled) {
        new File(voiceFilePath).delete();
        Logger.debug("***", "record mIsRecordCanceled true delete");
      } else {
        Logger.debug("***", "record mIsRecordCanceled false sendVoiceMsg");
        sendVoiceMessage(recordTime);
      }
      talkTipsView.setText("按住 说话");
      voiceDialog.dismiss();
      // Clears the sampling loop once the dialog is gone.
      handler.removeCallbacksAndMessages(null);
    }
  }

  private void sendVoiceMessage(long recordTime) {
    // Voice is type 2, with the file path as content and the truncated seconds as duration.
    sendMessage(2, voiceFilePath, (int) recordTime);
  }

  private void sendMessage(int msgType, String content, int duration) {
    if (!UiUtils.isNetworkAvailable(LokApp.getInstance())) {
      UiUtils.showToast(LokApp.getInstance(), "请检查网络!");
    } else {
      if (TextUtils.isEmpty(content)) {
        UiUtils.showToast(this, "发送内容不能为空");
      } else {
        // Only text (type 1) is posted to the mailbox and IM APIs; voice is kept locally.
        if (msgType == 1) {
          sendMailboxMessage(content);
          reportImMessage(content);
        }
        ChatMessage chatMessage = new ChatMessage(chatTarget.mId);
        chatMessage.mContent = content;
        chatMessage.mContentType = msgType;
        chatMessage.mVoiceTime = duration;
        chatMessage.mTime = System.currentTimeMillis();
        chatMessage.mIsMine = true;
        chatTarget.mMsgList.add(chatMessage);
        updateChatTarget();
        chatAdapter.markMessageSent();
        chatAdapter.notifyDataSetChanged();
        scrollToBottom();
        inputEdit.setText("");
        persistLastMessage(UserSessionManager.getInstance().getUser().getId(), chatTarget);

        // For ordinary chats a reply clears the target's unread count and moves it to the top;
        // once no unread targets remain, or there is no main screen, the session is marked locked
        // and the bottom bar recomputed.
        if (!isMatchmaker) {
          MainActivity mainActivity = LokApp.getInstance().getMainActivity();
          if (mainActivity != null) {
            UserSessionManager.getInstance().markChatReply();
            mainActivity.getChatManager().clearUnread(chatTarget.mId);
            mainActivity.getChatManager().moveTargetToTop(chatTarget);
            if (!mainActivity.getChatManager().hasUnreadTargets()) {
              UserSessionManager.getInstance().markLocked();
            }
          } else {
            UserSessionManager.getInstance().markLocked();
          }
          updateBottomVisibility();
        }
      }
    }
  }

  private void reportImMessage(String content) {
    // Reported only for non-VIP users.
    if (!UserSessionManager.getInstance().getUser().isVip()) {
      NetworkClient.RequestParams params = new NetworkClient.RequestParams();
      params.putString("uid", UserSessionManager.getInstance().getUser().getId() + "");
      params.putString("user_id", chatTarget.mId + "");
      params.putString("content_type", "1");
      params.putString("content", content);
      AppHelper.postApi("/app/im/send.php", params, null);
    }
  }

  private void uploadImage(Uri uri) {
    if (uri == null) {
      UiUtils.showToast(this, "系统发生了未知错误");
    } else {
      try {
        NetworkClient.RequestParams params = new NetworkClient.RequestParams();
        params.putString("uid", String.valueOf(UserSessionManager.getInstance().getUser().getId()));
        // putFile comes before the loading dialog, so a missing file is only logged and no dialog
        // is left open.
        params.putFile("image", new File(uri.getPath()));
        UiUtils.createLoadingDialog(this).show();
        AppHelper.postApi("/app/user/upload.php", params, new NetworkClient.ResultCallback<JSONObject>() {
          @Override
          public void onResult(boolean state, JSONObject result) {
            handleUploadResponse(state, result);
          }
        });
      } catch (FileNotFoundException e) {
        e.printStackTrace();
      }
    }
  }

  private void handleUploadResponse(boolean state, JSONObject result) {
    // The loading dialog from uploadImage is closed before any outcome is handled.
    UiUtils.dismissLoadingDialog();
    if (!state) {
      UiUtils.showToast(this, "网络异常");
    } else if (result.optInt("code") != 200) {
      UiUtils.showToast(this, result.optString("desc", "服务器异常"));
    } else {
      try {
        JSONObject data = result.getJSONObject("data");
        // Success needs state true, code 200 and data.result equal to 1; each failure shows its
        // own toast.
        int iResult = data.getInt("result");
        if (iResult != 1) {
          UiUtils.showToast(this, "上传头像失败，请重新上传");
        } else {
          final String headImageUrl = data.getJSONObject("msg").optString("head_image", "");
          // Saving the returned head_image and deleting the local image at imageUri both run on
          // the executor.
          UiUtils.executor.execute(new Runnable() {
            @Override
            public void run() {
              UserSessionManager.getInstance().getUser().setAvatarUrl(headImageUrl);
              UserSessionManager.getInstance().saveUser();
              ImageUtil.deleteImage(imageUri);
            }
          });
          UiUtils.showToast(this, "头像上传成功");
        }
      } catch (JSONException e) {
        e.printStackTrace();
      }
    }
  }

  private void cropImage(Uri uri, int outputX, int outputY, int requestCode) {
    // Asks for a square 1:1 crop at the given size, written to imageUri instead of returned as
    // data; the result arrives under the given request code.
    Intent intent = new Intent("com.android.camera.action.CROP");
    intent.setDataAndType(uri, "image/*");
    intent.putExtra("crop", "true");
    intent.putExtra("aspectX", 1);
    intent.putExtra("aspectY", 1);
    intent.putExtra("outputX", outputX);
    intent.putExtra("outputY", outputY);
    intent.putExtra("scale", true);
    intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
    intent.putExtra("return-data", false);
    intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
    intent.putExtra("noFaceDetection", true);
    startActivityForResult(intent, requestCode);
  }

  public void openGallery() {
    // imageUri is made before picking so the later crop has an output target.
    imageUri = ImageUtil.createImageUri();
    Intent intent = new Intent(Intent.ACTION_PICK);
    intent.setType("image/*");
    startActivityForResult(intent, 18);
  }

  private void openCamera() {
    if (UiUtils.isStorageAvailable()) {
      // The camera writes its photo to imageUri, which request 16 then crops.
      imageUri = ImageUtil.createImageUri();
      Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
      intent.putExtra(MediaStore.EXTRA_OUTPUT, imageUri);
      startActivityForResult(intent, 16);
    } else {
      UiUtils.showToast(this, "执行失败");
    }
  }

  /**
   * Opens the camera at once if the camera permission is held; otherwise it requests it with code
   * 2, showing an explanation first when the platform asks for one, and onRequestPermissionsResult
   * opens the camera on grant.
   */
  public void requestCameraPermission() {
    if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA)
        != PackageManager.PERMISSION_GRANTED) {

      // Should we show an explanation?
      if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.CAMERA)) {

        // Show an explanation to the user *asynchronously* -- don't block
        // this thread waiting for the user's response! After the user
        // sees the explanation, try again to request the permission.
        new AlertDialog.Builder(this)
            .setMessage("You need to allow access to Camera")
            .setPositiveButton("Allow", new DialogInterface.OnClickListener() {
              @Override
              public void onClick(DialogInterface dialog, int which) {
                ActivityCompat.requestPermissions(ChatActivity.this,
                    new String[]{Manifest.permission.CAMERA},
                    2);
              }
            })
            .setNegativeButton("Cancel", null)
            .create().show();
      } else {
        // No explanation needed, we can request the permission.
        ActivityCompat.requestPermissions(this,
            new String[]{Manifest.permission.CAMERA},
            2);
      }
    } else {
      openCamera();

    }
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
    if (requestCode == 2) {
      //for camera
      if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
        openCamera();
      }
    } else {
      super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }
  }


  @Override
  public void onSlide(boolean cancelable) {
    // Repeated reports of the same state are ignored, so the dialog only changes on a transition.
    if (recordCanceled == cancelable) {
      Logger.debug("***", "onRecordCancelable mIsRecordCanceled == canceled: " + cancelable);
      return;
    }
    recordCanceled = cancelable;
    Logger.debug("***", "record onRecordCancelable canceled: " + cancelable);
    if (recordCanceled) {
      cancelLayout.setVisibility(View.VISIBLE);
      volumeLayout.setVisibility(View.INVISIBLE);
      tooShortLayout.setVisibility(View.INVISIBLE);
      talkTipsView.setText("松开手指，取消发送");
    } else {
      volumeLayout.setVisibility(View.VISIBLE);
      cancelLayout.setVisibility(View.INVISIBLE);
      tooShortLayout.setVisibility(View.INVISIBLE);
      talkTipsView.setText("松开 结束");
    }
  }

  /**
   * Posts the update through the handler so callers can trigger it from any thread; onRecordStop's
   * removeCallbacksAndMessages can drop a pending one.
   */
  public void refreshBottomVisibility() {
    handler.post(new Runnable() {
      @Override
      public void run() {
        updateBottomVisibility();
      }
    });
  }


  /**
   * Reacts only to a successful result while a fast-pay dialog is held: it closes the dialog,
   * recomputes the bottom bar and redraws the list.
   */
  @Override
  public void onResult(boolean result, String msg) {
    Log.d("FastPayment", "onMoneyChanged: result: " + result + ",msg: " + msg);
    if (result && fastPayDialog != null) {
      fastPayDialog.dismiss();
      fastPayDialog = null;
      updateBottomVisibility();
      if (chatAdapter != null) {
        chatAdapter.notifyDataSetChanged();
      }
    }
  }
}
