/*
 * Draws a text view over a rounded, outlined pill background. The constructor sets the fill
 * colour, stroke colour and stroke width, and setTextColor keeps the stroke colour matched to the
 * text. Outside edit mode, each onDraw reapplies the padding and rebuilds the GradientDrawable
 * with a corner radius of half the measured height, then lets TextView draw the text on top.
 */
package com.cydero.seeklove2.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.drawable.GradientDrawable;
import android.os.Build;
import android.util.AttributeSet;
import android.widget.TextView;

import com.cydero.seeklove2.util.UiUtils;

public class ColorfulTextView extends TextView {
    private GradientDrawable backgroundDrawable;
    private int fillColor;
    private int strokeColor;
    private int cornerRadius;
    private int strokeWidth;

    public ColorfulTextView(Context context) {
        this(context, null);
    }

    public ColorfulTextView(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public ColorfulTextView(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // In the layout editor initDefaults is skipped, so backgroundDrawable stays null; onDraw
        // checks the same flag before touching it.
        if (!isInEditMode())
            initDefaults();
    }

    private void initDefaults() {
        backgroundDrawable = new GradientDrawable();

        strokeWidth = UiUtils.dpToPx(1.0f);
        cornerRadius = UiUtils.dpToPx(6.0f);

        // The stroke starts as the text colour resolved from attributes by the super constructor;
        // any later setTextColor call overwrites it.
        strokeColor = getCurrentTextColor();
        fillColor = Color.parseColor("#ffffff");

    }

    @Override public void setTextColor(int color) {
        strokeColor = color;
        super.setTextColor(color);
    }

    @Override protected void onDraw(Canvas canvas) {
        if (!isInEditMode()) {
            setPadding(UiUtils.dpToPx(4.0f), UiUtils.dpToPx(2.0f), UiUtils.dpToPx(4.0f), UiUtils.dpToPx(2.0f));
            backgroundDrawable.setColor(fillColor);
            // Half the height makes both ends fully round; for example, a 40 px tall view gets a
            // 20 px radius.
            backgroundDrawable.setCornerRadius(getMeasuredHeight() / 2);
            backgroundDrawable.setStroke(strokeWidth, strokeColor);
            if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN) {
                setBackgroundDrawable(backgroundDrawable);
            } else {
                setBackground(backgroundDrawable);
            }
        }
        super.onDraw(canvas);
    }

}
