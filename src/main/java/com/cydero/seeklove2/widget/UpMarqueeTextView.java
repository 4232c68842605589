/*
 * Animates text replacement in a TextView. setText(String) slides the current line up and out,
 * swaps the text when that animation ends, then slides the new line up from below. Each leg takes
 * DURATION, 400 ms, so 800 ms in all.
 */
package com.cydero.seeklove2.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.TextView;

/**
 * A one-line text that scrolls upward on each setText(String): the old text leaves at the top and
 * the new one comes in from the bottom.
 */
public class UpMarqueeTextView extends TextView {

    private static final long DURATION = 400;

    public UpMarqueeTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setText(final String text) {
        // Before layout (height 0), or with nothing showing, there is nothing to slide out, so the
        // text is set at once.
        if (getHeight() == 0 || getText().length() == 0) {
            super.setText(text);
            return;
        }
        Animation out = new TranslateAnimation(0, 0, 0, -getHeight());
        out.setDuration(DURATION);
        out.setAnimationListener(new Animation.AnimationListener() {
            @Override
            public void onAnimationStart(Animation animation) {
            }

            @Override
            public void onAnimationEnd(Animation animation) {
                // Calling setText(text) here would pick this String overload again and restart the
                // animation; super.setText sets the text directly.
                UpMarqueeTextView.super.setText(text);
                Animation in = new TranslateAnimation(0, 0, getHeight(), 0);
                in.setDuration(DURATION);
                startAnimation(in);
            }

            @Override
            public void onAnimationRepeat(Animation animation) {
            }
        });
        startAnimation(out);
    }
}
