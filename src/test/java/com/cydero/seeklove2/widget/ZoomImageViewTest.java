/*
 * Inflates the album's zoom page into an activity with no photo set, lays it out at 400x400, drags
 * across the photo view and draws the page into a bitmap. There is no assertion, so the test
 * passes as long as neither the touch events nor the draw throws.
 */
package com.cydero.seeklove2.widget;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;

import com.cydero.seeklove2.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The album's zoomable photo. */
@RunWith(RobolectricTestRunner.class)
public class ZoomImageViewTest {

    /** A drag while the photo is still loading moves nothing, and the page draws. */
    @Test
    public void dragBeforeThePhotoLoadsDrawsThePage() {
        Activity screen = DialogTestSupport.screen();
        View page = LayoutInflater.from(screen).inflate(R.layout.zoom_image_layout, null);
        screen.setContentView(page);
        // Calling layout alone gives the page its 400x400 bounds without a measure pass.
        page.layout(0, 0, 400, 400);
        View photo = page.findViewById(R.id.zoom_image_view);
        photo.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 100, 0));
        // 20 ms after the down, the finger is 50 px further along each axis.
        photo.dispatchTouchEvent(MotionEvent.obtain(0, 20, MotionEvent.ACTION_MOVE, 150, 150, 0));
        page.draw(new Canvas(Bitmap.createBitmap(400, 400, Bitmap.Config.ARGB_8888)));
    }
}
