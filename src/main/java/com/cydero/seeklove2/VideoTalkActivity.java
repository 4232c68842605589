/*
 * Plays an outgoing video call screen for the ChatUser passed as "chatTarget". It shows their head
 * image, loops a ringtone from assets and counts seconds on a main-thread Handler. At 55 seconds
 * the status text changes, at 60 the screen finishes by itself, and hangup ends it early. The
 * overridden finish stops the ring, clears pending ticks and returns stateDesc as "videoStateDesc"
 * with RESULT_OK.
 */
package com.cydero.seeklove2;

import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.os.Handler;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.cj.lib.app.util.Logger;
import com.cydero.seeklove2.bean.ChatUser;
import com.cydero.seeklove2.util.ImageUtil;

import java.io.IOException;

public class VideoTalkActivity extends BaseActivity implements View.OnClickListener {

	private ChatUser chatTarget;
	private MediaPlayer ringPlayer;

	private ImageView headerImage;

	private TextView stateText;
	private TextView keepTimeText;
	private View hangupButton;

	private Handler handler = new Handler();
	/**
	 * Counts the ticks, which are shown as "00 : " plus two digits, so 7 becomes "00 : 07" and 42
	 * becomes "00 : 42". It never passes 60 because finish runs at that point.
	 */
	private int elapsedSeconds;

	private String stateDesc;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_video_talk);
		chatTarget = (ChatUser) getIntent()
				.getSerializableExtra("chatTarget");

		headerImage = (ImageView) findViewById(R.id.img_video_talker_header);
		stateText = (TextView) findViewById(R.id.tv_video_talk_state);
		keepTimeText = (TextView) findViewById(R.id.tv_video_talk_keep_time);
		hangupButton = findViewById(R.id.btn_video_talk_hangup);

		hangupButton.setOnClickListener(this);

		// This is the timeout message. Only the hangup click replaces it.
		stateDesc = "你发起了一次视频通话(对方无应答)点击重发";

		ImageUtil.displayImageWithDisplayer(chatTarget.mHeadImageUrl,
				headerImage, R.drawable.ic_head_loading);

		handler.postDelayed(new Runnable() {
			@Override
			public void run() {
				elapsedSeconds++;
				String keepTime = "00 : ";
				if (elapsedSeconds < 10)
					keepTime += "0";
				keepTime += elapsedSeconds;
				keepTimeText.setText(keepTime);

				if (elapsedSeconds == 55) {
					stateText.setText("对方可能不在手机旁");
				} else if (elapsedSeconds >= 60) {
					stateDesc = "你发起了一次视频通话(对方无应答)点击重发";
					finish();
					return;
				}
				handler.postDelayed(this, 1000);
			}
		}, 1000);

		startRingtone();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.btn_video_talk_hangup:
			stateDesc = "你发起了一次视频通话(已挂断)点击重发";
			finish();
			break;
		}
	}

	@Override
	public void finish() {
		stopRingtone();
		// Removing all callbacks keeps the tick runnable from touching views or calling finish
		// again after the activity closes.
		handler.removeCallbacksAndMessages(null);

		Intent intent = new Intent();
		intent.putExtra("videoStateDesc", stateDesc);
		setResult(RESULT_OK, intent);
		super.finish();
	}

	private void startRingtone() {
		Logger.debug("***", "startIpVoiceRing");
		ringPlayer = new MediaPlayer();
		try {
			AssetFileDescriptor afd = getAssets().openFd("ring_tone.amr");
			// 设置播放资源
			ringPlayer.setDataSource(afd.getFileDescriptor(),
					afd.getStartOffset(), afd.getLength());
			// The asset descriptor is closed once the source is set. If an IOException occurs, the
			// player is left unstarted, but stopRingtone still releases it.
			afd.close();
			ringPlayer.prepare();

			ringPlayer.setLooping(true);
			ringPlayer.start();
		} catch (IOException e) {
			e.printStackTrace();
			Log.e("***", "prepare() failed");
		}
	}

	private void stopRingtone() {
		Logger.debug("***", "stopIpVoiceRing");
		if (ringPlayer != null) {
			ringPlayer.release();
			ringPlayer = null;
		}
	}
}
