/*
 * Centres a left compound drawable and its text as one block by shifting the canvas before
 * TextView draws. onDraw measures the text, adds the drawable's intrinsic width and the drawable
 * padding, and translates right by half of the leftover width. With no left drawable, nothing is
 * moved.
 */
package com.cydero.seeklove2.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.widget.TextView;

/**
 * 此TextView在文字的前面显示一个drawable,并使文字和drawable整体居中显示
 * 前提:TextView为填满一行,且没有设置drawable的padding和other gravities
 *
 */
public class DrawableCenterTextView extends TextView {

    public DrawableCenterTextView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public DrawableCenterTextView(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        Drawable[] drawables = getCompoundDrawables();
        if (drawables != null) {
            // 注意：这里的drawable的位置指的是drawableLeft
            Drawable drawable = drawables[0];
            if (drawable != null) {
                float textWidth = getPaint().measureText(getText().toString());
                int drawablePadding = getCompoundDrawablePadding();
                int drawableWidth = drawable.getIntrinsicWidth();// get the width of drawable
                // For example, a view 300 px wide with text 100, drawable 24 and padding 8 gives a
                // body of 132 and a shift of (300 − 132) / 2 = 84 px. This relies on TextView
                // drawing from the left edge, as the class comment's preconditions require.
                float bodyWidth = textWidth + drawableWidth + drawablePadding;
                canvas.translate((getWidth() - bodyWidth) / 2, 0);// translate the canvas
            }
        }
        super.onDraw(canvas);
    }
}
