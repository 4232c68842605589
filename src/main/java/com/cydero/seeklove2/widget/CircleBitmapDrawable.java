/*
 * The shader is built once in the constructor. onBoundsChange recomputes its matrix each time the
 * bounds change, and draw only paints a circle with that shader.
 */
package com.cydero.seeklove2.widget;

import android.graphics.Bitmap;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;

/**
 * Draws a bitmap scaled to cover its bounds and clipped to the largest centred circle. A null
 * bitmap (a placeholder that is not a bitmap resource) draws nothing.
 */
public class CircleBitmapDrawable extends Drawable {

    private final Bitmap bitmap;
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public CircleBitmapDrawable(Bitmap bitmap) {
        this.bitmap = bitmap;
        if (bitmap != null) {
            paint.setShader(new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP));
        }
    }

    @Override
    protected void onBoundsChange(Rect bounds) {
        super.onBoundsChange(bounds);
        if (bitmap == null) {
            return;
        }
        // The larger ratio makes the bitmap cover both sides. For bounds of 100x100 and a 200x100
        // bitmap the scale is max(0.5, 1) = 1, and the x shift is (100 - 200) / 2 = -50, so the
        // centre of the bitmap is kept.
        float scale = Math.max(bounds.width() / (float) bitmap.getWidth(), bounds.height() / (float) bitmap.getHeight());
        Matrix matrix = new Matrix();
        matrix.setScale(scale, scale);
        matrix.postTranslate(bounds.left + (bounds.width() - bitmap.getWidth() * scale) / 2,
                bounds.top + (bounds.height() - bitmap.getHeight() * scale) / 2);
        paint.getShader().setLocalMatrix(matrix);
    }

    @Override
    public void draw(Canvas canvas) {
        if (bitmap == null) {
            return;
        }
        Rect bounds = getBounds();
        // The radius is half the shorter side, 50 for 100x100 bounds.
        canvas.drawCircle(bounds.exactCenterX(), bounds.exactCenterY(), Math.min(bounds.width(), bounds.height()) / 2f, paint);
    }

    @Override
    public int getIntrinsicWidth() {
        // -1 tells the view that there is no intrinsic size.
        return bitmap == null ? -1 : bitmap.getWidth();
    }

    @Override
    public int getIntrinsicHeight() {
        return bitmap == null ? -1 : bitmap.getHeight();
    }

    @Override
    public void setAlpha(int alpha) {
        paint.setAlpha(alpha);
        invalidateSelf();
    }

    @Override
    public void setColorFilter(ColorFilter colorFilter) {
        paint.setColorFilter(colorFilter);
        invalidateSelf();
    }

    @Override
    public int getOpacity() {
        // Translucent because the pixels outside the circle are left transparent.
        return PixelFormat.TRANSLUCENT;
    }
}
