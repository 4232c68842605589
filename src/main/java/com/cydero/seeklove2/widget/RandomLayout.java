/*
 * Places square children of one fixed size at random, non-overlapping spots and reports taps on
 * them through ChildClickListener. setArea has to be called before children are added, because
 * addView draws a random rectangle inside bounds and retries until it clears every stored
 * rectangle. childRects maps each child to that rectangle, and onLayout, hit testing and click
 * dispatch all read the same map. reset and detaching clear the children, the rectangles and the
 * listener.
 */
package com.cydero.seeklove2.widget;

import android.content.Context;
import android.graphics.Rect;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

import java.util.HashMap;
import java.util.Map;
import java.util.Random;

/**
 * 随机不重叠布局
 *
 */
public class RandomLayout extends ViewGroup {

    public interface ChildClickListener {
        public void onChildClick(View v);
    }

    /**
     * Entries are added only by the two addView overrides and removed by reset and
     * onDetachedFromWindow.
     */
    private HashMap<View, Rect> childRects = new HashMap<View, Rect>();
    /**
     * Limits the range of a child's top-left corner. setArea shrinks the area by childSize on the
     * right and bottom so a child at the far corner still fits; for example, a 500×400 area with
     * childSize 100 gives bounds 400×300.
     */
    private Rect bounds = new Rect();
    private ChildClickListener childClickListener;
    private int childSize;

    public RandomLayout(Context context) {
        this(context, null);
    }

    public RandomLayout(Context context, AttributeSet attrs) {
        this(context, attrs, 0);
    }

    public RandomLayout(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    public void setOnChildClickListener(ChildClickListener childClickListener) {
        this.childClickListener = childClickListener;
    }

    /**
     * Measured sizes and the given l, t, r, b are ignored; each child is placed exactly at its
     * stored rectangle.
     */
    @Override protected void onLayout(boolean changed, int l, int t, int r, int b) {
        int count = getChildCount();
        if (count > 0) {
            for (int i = 0; i < count; i++) {
                View child = getChildAt(i);
                Rect rect = childRects.get(child);
                child.layout(rect.left, rect.top, rect.right, rect.bottom);
            }
        }
    }

    @Override public boolean onTouchEvent(MotionEvent event) {
        switch (event.getAction()) {
            case MotionEvent.ACTION_DOWN:
                // Returning true on a DOWN over a child claims the gesture, so the later ACTION_UP
                // reaches this view for click dispatch.
                if (hitChild((int) event.getX(), (int) event.getY()))
                    return true;
                break;
            case MotionEvent.ACTION_UP:
                // The UP point is tested again, so a finger that slides off the child before
                // lifting produces no click.
                dispatchChildClick((int) event.getX(), (int) event.getY());
                break;
        }
        return super.onTouchEvent(event);
    }

    private boolean hitChild(int x, int y) {
        boolean hit = false;
        for (Map.Entry<View, Rect> entry : childRects.entrySet()) {
            if (entry.getValue().contains(x, y)) {
                hit = true;
                break;
            }
        }
        return hit;
    }

    /**
     * HashMap iteration order is unspecified, but stored rectangles never overlap, so at most one
     * of them contains the point.
     */
    private void dispatchChildClick(int x, int y) {
        for (Map.Entry<View, Rect> entry : childRects.entrySet()) {
            if (entry.getValue().contains(x, y)) {
                if (childClickListener != null)
                    childClickListener.onChildClick(entry.getKey());
                break;
            }
        }
    }

    @Override public void addView(View child) {
        Rect rect = generateRandomRect();
        childRects.put(child, rect);
        super.addView(child);
    }

    @Override public void addView(View child, LayoutParams params) {
        Rect rect = generateRandomRect();
        childRects.put(child, rect);
        super.addView(child, params);
    }

    private Rect generateRandomRect() {
        Rect rect = new Rect();
        Random random = new Random();
        int l, t;
        do {
            // nextInt needs a positive bound, so setArea must leave width and height larger than
            // childSize. Each retry is a fresh random draw, repeated until overlapsAnyChild
            // returns false.
            l = random.nextInt(bounds.right);
            t = random.nextInt(bounds.bottom);
            rect.set(l, t, l + childSize, t + childSize);
        } while (overlapsAnyChild(rect));
        return rect;
    }

    private boolean overlapsAnyChild(Rect rect) {
        boolean result = false;
        for (Rect childRect : childRects.values()) {
            if (overlaps(childRect, rect)) {
                result = true;
                break;
            }
        }
        return result;
    }

    private boolean overlaps(Rect source, Rect target) {
        // On each axis, compares the distance between centres with half the summed widths; because
        // >> binds looser than +, (left + right) >> 1 is the centre. For example, spans 0..100 and
        // 80..180 have centres 50 and 130, a gap of 80 < 200 >> 1 = 100, so they overlap. The
        // strict < means squares that only touch edges do not count as overlapping.
        boolean overlapsX = Math.abs((source.left + source.right >> 1) - (target.left + target.right >> 1))
                < (source.right + target.right - source.left - target.left >> 1);
        boolean overlapsY = Math.abs((source.top + source.bottom >> 1) - (target.top + target.bottom >> 1))
                < (source.bottom + target.bottom - source.top - target.top >> 1);
        return overlapsX && overlapsY;
    }

    public void setArea(int width, int height, int childSize) {
        this.childSize = childSize;
        // Only stores the values; children already added keep their rectangles.
        bounds.set(0, 0, width - this.childSize, height - this.childSize);
    }

    @Override protected void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        removeAllViews();
        childClickListener = null;
        childRects.clear();
    }

    public void reset() {
        // The listener is dropped too, so callers must set it again after reset before clicks are
        // reported.
        removeAllViews();
        childClickListener = null;
        childRects.clear();
    }
}
