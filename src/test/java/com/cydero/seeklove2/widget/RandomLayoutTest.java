package com.cydero.seeklove2.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.graphics.Rect;
import android.view.View;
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
        layout.layout(0, 0, 1000, 1000);
        List<Rect> squares = squares(layout);

        for (int i = 0; i < squares.size(); i++) {
            Rect square = squares.get(i);
            assertEquals(50, square.width());
            assertEquals(50, square.height());
            assertTrue(new Rect(0, 0, 1000, 1000).contains(square));
            for (int j = i + 1; j < squares.size(); j++) {
                assertFalse(Rect.intersects(square, squares.get(j)));
            }
        }
        layout.layout(0, 0, 1000, 1000);
        assertEquals(squares, squares(layout));
    }

    private static List<Rect> squares(RandomLayout layout) {
        List<Rect> squares = new ArrayList<>();
        for (int i = 0; i < layout.getChildCount(); i++) {
            View child = layout.getChildAt(i);
            squares.add(new Rect(child.getLeft(), child.getTop(), child.getRight(), child.getBottom()));
        }
        return squares;
    }
}
