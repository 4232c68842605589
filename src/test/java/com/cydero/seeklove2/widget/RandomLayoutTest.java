/*
 * Checks how the radar layout places its children: each gets its own 50-pixel square inside the
 * area, no two overlap, and a second layout pass over the same bounds keeps every square where it
 * was. A second test attaches the layout to an activity window, detaches and reattaches it, then
 * taps the spot of a head placed before the detach, expecting the click listener not to receive
 * that head.
 */
package com.cydero.seeklove2.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.graphics.Rect;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

/** Placement of the radar's heads. */
@RunWith(RobolectricTestRunner.class)
public class RandomLayoutTest {

    @Test
    public void eachChildKeepsItsOwnSquareInsideTheArea() {
        RandomLayout layout = new RandomLayout(RuntimeEnvironment.getApplication());
        // Each 50px square rules out at most 100x100 of the 950x950 free corners, so sixty always find room.
        layout.setArea(1000, 1000, 50);
        for (int i = 0; i < 60; i++) {
            layout.addView(new ImageView(RuntimeEnvironment.getApplication()));
        }
        // The layout pass is what places the children, so their bounds are read only after it.
        layout.layout(0, 0, 1000, 1000);
        List<Rect> squares = squares(layout);

        for (int i = 0; i < squares.size(); i++) {
            Rect square = squares.get(i);
            assertEquals(50, square.width());
            assertEquals(50, square.height());
            // The square must lie wholly within the 1000x1000 area set above.
            assertTrue(new Rect(0, 0, 1000, 1000).contains(square));
            for (int j = i + 1; j < squares.size(); j++) {
                // Rect.intersects needs an overlap of positive area, so two squares that only
                // share an edge still pass.
                assertFalse(Rect.intersects(square, squares.get(j)));
            }
        }
        // A second pass over the same bounds must give equal squares, so placement is kept between
        // passes rather than drawn afresh.
        layout.layout(0, 0, 1000, 1000);
        assertEquals(squares, squares(layout));
    }

    /** Taken off the window and put back, the radar forgets the heads it dropped: a tap on a dropped head's spot picks none of them. */
    @Test
    public void reattachedLayoutForgetsTheHeadsItDropped() {
        Activity screen = DialogTestSupport.screen();
        RandomLayout layout = new RandomLayout(screen);
        layout.setArea(1000, 1000, 50);
        // Setting the layout as the activity's content attaches it to a window; the removeView and
        // the second setContentView below detach and reattach it.
        screen.setContentView(layout);
        View dropped = new ImageView(screen);
        layout.addView(dropped);
        layout.layout(0, 0, 1000, 1000);
        // The centre of the placed 50-pixel square, in the layout's coordinates.
        int x = dropped.getLeft() + 25, y = dropped.getTop() + 25;
        ((ViewGroup) layout.getParent()).removeView(layout);
        screen.setContentView(layout);
        final List<View> clicked = new ArrayList<>();
        layout.setOnChildClickListener(clicked::add);
        // Another child is added after the reattach and before the tap.
        layout.addView(new ImageView(screen));
        // A down and an up at the same point, 50 ms apart, make a tap.
        layout.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0));
        layout.dispatchTouchEvent(MotionEvent.obtain(0, 50, MotionEvent.ACTION_UP, x, y, 0));
        assertFalse(clicked.contains(dropped));
    }

    /**
     * Bounds of every child in the parent's coordinates, in child order, so List.equals compares
     * two passes square by square.
     */
    private static List<Rect> squares(RandomLayout layout) {
        List<Rect> squares = new ArrayList<>();
        for (int i = 0; i < layout.getChildCount(); i++) {
            View child = layout.getChildAt(i);
            squares.add(new Rect(child.getLeft(), child.getTop(), child.getRight(), child.getBottom()));
        }
        return squares;
    }
}
