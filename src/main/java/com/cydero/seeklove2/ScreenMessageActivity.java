/*
 * Shows an incoming chat message over the lock screen and lets the user reply from it. The chat
 * target arrives as a serialized "chatTarget" extra in onCreate, and initViews fills in the
 * nickname and a preview of that target's last message. A reply is appended to the target's
 * message list, and the whole target is written to the chat database on a background executor. The
 * main-thread handler then opens the full chat screen and finishes this one.
 */
package com.cydero.seeklove2;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.TextView;

import com.cj.lib.app.util.Logger;
import com.cydero.seeklove2.application.LokApp;
import com.cydero.seeklove2.bean.ChatMessage;
import com.cydero.seeklove2.bean.ChatUser;
import com.cydero.seeklove2.util.ChatDatabase;
import com.cydero.seeklove2.util.UiUtils;

public class ScreenMessageActivity extends Activity implements View.OnClickListener {

	private TextView nicknameView;
	private TextView messageView;
	private EditText inputEdit;
	private TextView titleView;

	private ChatUser chatUser;

	/**
	 * Built with the no-argument constructor while the activity is constructed on the main thread,
	 * so handleMessage runs there. It is reached after the database write in saveScreenMessage, so
	 * the chat screen opens with the reply already stored.
	 */
	private Handler closeHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			LokApp.getInstance().requestScreenMessage();
			openChatActivity();
			finish();
		}

	};

	private void openChatActivity() {
		Intent intent = new Intent(this, ChatActivity.class);
		Bundle bundle = new Bundle();
		bundle.putSerializable("chatTarget", chatUser);
		intent.putExtras(bundle);
		intent.putExtra("fromNotification", true);
		startActivity(intent);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// These flags let the window appear above the keyguard, turn the screen on and keep it on
		// while the message is shown.
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
				| WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
				| WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD
				| WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.activity_screen_msg);

		chatUser = (ChatUser) getIntent().getSerializableExtra(
				"chatTarget");
		initViews();
	}

	private void initViews() {
		findViewById(R.id.btn_message_close).setOnClickListener(this);
		findViewById(R.id.wake_lock_send).setOnClickListener(this);
		inputEdit = (EditText) findViewById(R.id.wake_lock_content);
		nicknameView = (TextView) findViewById(R.id.wake_lock_nickname);
		messageView = (TextView) findViewById(R.id.wake_lock_message);
		titleView = (TextView) findViewById(R.id.tv_msg_title);
		titleView.setText(LokApp.getInstance().getAppName() + "消息");

		// With no target, or an empty message list, the nickname and message views keep their
		// layout text.
		if (chatUser == null) {
			return;
		}
		int count = chatUser.mMsgList.size();
		if (count == 0) {
			return;
		}
		ChatMessage message = chatUser.mMsgList.get(count - 1);
		nicknameView.setText(chatUser.mNickname);
		String content = message.mContent;
		// Content types 2 and 3 show a fixed label instead of mContent; any other type shows the
		// stored text.
		if (message.mContentType == 2) {
			content = "[语音消息]";
		} else if (message.mContentType == 3) {
			content = "[图片消息]";
		}
		messageView.setText(content);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		Logger.debug(ScreenMessageActivity.class.getSimpleName(),
				"onNewIntent.intent:" + intent.toString());
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_message_close:
			finish();
			break;
		case R.id.wake_lock_send:
			sendMessage();
			break;
		default:
			break;
		}
	}

	private void sendMessage() {
		String message = inputEdit.getText().toString();
		if (TextUtils.isEmpty(message)) {
			UiUtils.showToast(this, "发送内容不能为空");
			return;
		}

		// The reply is marked as the user's own, stamped with the current time and added at the
		// end of the list, so the saved target carries it as its latest message.
		ChatMessage chatMessage = new ChatMessage(chatUser.mId);
		chatMessage.mContent = message;
		chatMessage.mTime = System.currentTimeMillis();
		chatMessage.mIsMine = true;
		chatUser.mMsgList.add(chatMessage);
		saveScreenMessage(chatUser);
	}

	private void saveScreenMessage(final ChatUser user) {
		// The user id is read on the calling thread and captured, so the background task saves
		// under that account.
		final int userId = UserSessionManager.getInstance().getUser().getId();
		Logger.debug(ScreenMessageActivity.class.getSimpleName(),
				"asyncSaveScreenMessage.userId:" + userId);
		UiUtils.executor.execute(new Runnable() {

			@Override
			public void run() {
				// 保存聊天目标到数据库
				ChatDatabase.getInstance().replaceTarget(userId, user);
				closeHandler.sendEmptyMessage(0);
			}

		});
	}

}
