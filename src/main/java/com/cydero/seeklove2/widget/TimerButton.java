/*
 * Countdown button. start disables the button and schedules a Timer task every second, and each
 * tick posts a message to timerHandler. The handler runs on the thread that created the view; it
 * shows the remaining seconds with the first two characters in red, subtracts one second, and,
 * once the count drops below zero, re-enables the button, restores the idle text and cancels the
 * timer. Detaching from the window also cancels it.
 */
package com.cydero.seeklove2.widget;

import android.content.Context;
import android.graphics.Color;
import android.os.Handler;
import android.os.Message;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.AttributeSet;
import android.widget.Button;

import java.util.Timer;
import java.util.TimerTask;

/**
 * 倒计时按钮
 *
 */
public class TimerButton extends Button {
    private Timer timer;
    private TimerTask timerTask;
    private long remainingMillis;
    /**
     * Counting down from 60 takes 61 ticks, showing 60 through 00, because the stop test runs
     * after the decrement.
     */
    private long totalMillis = 60 * 1000;
    private String suffixText = "秒后可重新获取";
    private String idleText = "免费获取验证码";

    public TimerButton(Context context) {
        super(context);
    }

    public TimerButton(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public TimerButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void start() {
        // A new Timer and TimerTask are created for each start, because a TimerTask cannot be
        // scheduled twice.
        initTimer();
        setText(remainingMillis / 1000 + suffixText);
        setEnabled(false);
        // A delay of 0 makes the first tick arrive immediately and repaint the text set above with
        // the red digits.
        timer.schedule(timerTask, 0, 1000);
    }

    private void initTimer() {
        remainingMillis = totalMillis;
        timer = new Timer();
        timerTask = new TimerTask() {
            @Override public void run() {
                // java.util.Timer runs tasks on its own background thread, and views may only be
                // changed on their UI thread, so the task only sends a message.
                timerHandler.sendEmptyMessage(1);
            }
        };
    }

    Handler timerHandler = new Handler() {
        @Override public void handleMessage(Message msg) {
            long second = remainingMillis / 1000;
            String secondStr = String.valueOf(second);
            // Zero-padding keeps the number two characters wide so the span 0..2 covers exactly
            // the digits; for example, 5 becomes "05".
            if (second < 10) {
                secondStr = "0" + second;
            }
            Spannable span = new SpannableString(secondStr + suffixText);
            span.setSpan(new ForegroundColorSpan(Color.RED), 0, 2, Spannable.SPAN_INCLUSIVE_EXCLUSIVE);
            setText(span);
            remainingMillis -= 1000;
            // The check comes after the decrement: at 0 ms "00" is shown, then −1000 ends the
            // countdown.
            if (remainingMillis < 0) {
                setEnabled(true);
                setText(idleText);
                cancelTimer();
            }
        }
    };

    private void cancelTimer() {
        if (timer != null) {
            timer.cancel();
            timer = null;
        }
        if (timerTask != null) {
            timerTask.cancel();
            timerTask = null;
        }
    }

    @Override protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Stops ticks once the view leaves the window; the button is not re-enabled here, and
        // start resets the count.
        cancelTimer();
    }
}
