/*
 * Changes the text of an UpMarqueeTextView on a timer. Each time, it picks a random template from
 * the app's message filter and fills "[昵称]" with the next nickname in turn. A Timer thread fires
 * MarqueeTask.run, which only posts a message, and the Handler sets the text on the thread that
 * built the task. At most one task runs at a time: startMarquee does nothing while one exists, so
 * stopMarquee must run before a restart.
 */
package com.cydero.seeklove2.util;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.cydero.seeklove2.application.LokApp;
import com.cydero.seeklove2.widget.UpMarqueeTextView;

import java.util.List;
import java.util.Random;
import java.util.Timer;
import java.util.TimerTask;

public class MarqueeUtil {

	private static MarqueeTask marqueeTask;
	private static Timer timer;

	public static void startMarquee(Context context, UpMarqueeTextView textView,
									List<String> nicknames, long delay, long period) {
		if (marqueeTask == null) {
			marqueeTask = new MarqueeTask(context, textView, nicknames);
			timer = new Timer();
			timer.schedule(marqueeTask, delay, period);
		}
	}

	public static void stopMarquee() {
		if (marqueeTask != null) {
			marqueeTask.cancel();
			marqueeTask = null;
			timer.cancel();
		}
	}

	static class MarqueeTask extends TimerTask {
		private int scrollTextCount;
		private UpMarqueeTextView textView;
		private List<String> nicknames;
		private Context context;
		/**
		 * Static, so the nickname rotation carries on across a stop and restart instead of
		 * beginning again at the first name.
		 */
		private static int position = -1;

		/**
		 * The no-argument Handler binds to the Looper of the thread creating the task.
		 * startMarquee must therefore be called on a looper thread where the view may be updated.
		 */
		private Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				position++;
				List<String> messages = LokApp.getInstance().getMessageFilter().getScrollTexts();
				// scrollTextCount is read once when the task is built. The message list must be
				// non-empty, since nextInt(0) throws.
				int index = new Random().nextInt(scrollTextCount);
				String scrollText = messages.get(index);
				// nicknames must be non-empty, since size 0 makes the modulo throw. With three
				// names, positions 0, 1, 2, 3 pick names 0, 1, 2, 0.
				scrollText = scrollText.replace("[昵称]", nicknames.get(position %
						nicknames.size()));
				textView.setText(scrollText);
			}
		};

		private MarqueeTask(Context context, UpMarqueeTextView textView, List<String> nicknames) {
			this.textView = textView;
			this.nicknames = nicknames;
			this.context = context;
			scrollTextCount = LokApp.getInstance().getMessageFilter().getScrollTexts().size();
		}

		@Override
		public void run() {
			Message msg = handler.obtainMessage();
			handler.sendMessage(msg);
		}
	}
}
