/*
 * Press-and-hold recording button. Pressing swaps to the pressed image and calls onRecordStart.
 * Each move reports through onSlide whether the finger is more than 50 px above where it went
 * down. Lifting or cancelling restores the normal image and calls onRecordStop. Both images come
 * from the RecordButton styleable.
 */
package com.cydero.seeklove2.widget;

import android.content.Context;
import android.content.res.TypedArray;
import android.graphics.drawable.Drawable;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

import com.cydero.seeklove2.R;

/**
 * 录音按钮
 *
 */
public class RecordButton extends ImageView {
    private final Drawable normalDrawable;
    private final Drawable pressedDrawable;
    private RecordListener recordListener;
    private float startY;

    public interface RecordListener {
        public void onRecordStart();

        public void onRecordStop();

        public void onSlide(boolean isOut);
    }

    public RecordButton(Context context) {
        this(context, null);
    }

    public RecordButton(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RecordButton(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        // Indexes 0 and 1 of R.styleable.RecordButton are read as the normal and pressed images.
        // recycle releases the TypedArray once both are taken.
        TypedArray array = context.obtainStyledAttributes(attrs, R.styleable.RecordButton, defStyleAttr, 0);
        normalDrawable = array.getDrawable(0);
        // The image is applied only when present, so any src from the layout stays in place at
        // first.
        if (normalDrawable != null)
            setImageDrawable(normalDrawable);
        pressedDrawable = array.getDrawable(1);
        array.recycle();
    }

    @Override public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // The starting Y is kept so later moves can measure upward travel from it.
                startY = event.getY();
                setImageDrawable(pressedDrawable);
                if (recordListener != null)
                    recordListener.onRecordStart();
                // Returning true on DOWN makes the following MOVE, UP and CANCEL events reach this
                // view.
                return true;
            case MotionEvent.ACTION_MOVE:
                float currentY = event.getY();
                if (recordListener != null) {
                    // Y grows downward, so startY − currentY is the upward distance; for example,
                    // down at 200 and now at 140 gives 60 > 50, reporting true. This runs on every
                    // move event, so the listener may receive the same value many times.
                    if (startY - currentY > 50)
                        recordListener.onSlide(true);
                    else
                        recordListener.onSlide(false);
                }
                break;
            // CANCEL is treated like UP, so onRecordStop always follows onRecordStart, even when a parent
            // takes over the gesture.
            case MotionEvent.ACTION_CANCEL:
            case MotionEvent.ACTION_UP:
                setImageDrawable(normalDrawable);
                if (recordListener != null)
                    recordListener.onRecordStop();
                break;
            default:
                break;
        }
        // MOVE, UP and CANCEL also go to ImageView's own handling after the listener calls.
        return super.onTouchEvent(event);
    }

    public void setRecordListener(RecordListener recordListener) {
        this.recordListener = recordListener;
    }
}
