package com.cydero.seeklove2.util;

import static org.junit.Assert.assertNull;

import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBitmapFactory;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class ImageUtilTest {

    /** A photo that is gone gives no compressed copy; the decoder answers as a device does, with no bitmap. */
    @Test
    public void missingPhotoGivesNoCopy() {
        // Data that is not an image then gives a null bitmap instead of a made-up one.
        ShadowBitmapFactory.setAllowInvalidImageData(false);
        assertNull(ImageUtil.compressImage(Uri.fromFile(new File(RuntimeEnvironment.getApplication().getCacheDir(), "gone.jpg"))));
    }
}
