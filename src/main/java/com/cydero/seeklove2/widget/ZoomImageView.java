/*
 * Shows a bitmap that first fits the view and can then be pinch-zoomed between that fit scale and
 * four times it, and dragged within its edges. onTouchEvent only updates state (mode, drag deltas,
 * scale and pinch focus) and calls invalidate. onDraw then rebuilds the matrix for the current
 * mode and stores the resulting offset and on-screen size, which the next touch uses for bounds
 * checks. While mode is 1, drawInitial sets minScale, and the parent may intercept touches only
 * while scale equals that value.
 */
package com.cydero.seeklove2.widget;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.widget.ImageView;

public class ZoomImageView extends ImageView {
    private Bitmap bitmap;
    private Matrix matrix = new Matrix();

    /**
     * −1 means no previous point, so the next single-finger move starts a fresh drag with zero
     * delta.
     */
    private float lastX = -1, lastY = -1;
    private float deltaX, deltaY;
    private float focusX, focusY;

    /**
     * Finger spacing at the last applied pinch step; set when the second pointer goes down.
     */
    private double lastDistance;
    /**
     * Ratio of the current pinch step; drawScaledFit also uses it to keep the focus point still.
     */
    private float scaleRatio;

    /**
     * 模式：
     * 1:初始化
     * 2:双指放大
     * 3:双指缩小
     * 4:拖动
     */
    private int mode = 1;
    private float minScale;
    private int viewWidth, viewHeight;
    /**
     * Bitmap size on screen at the current scale; drag and pinch clamping compare it with the view
     * size.
     */
    private float contentWidth, contentHeight;
    private float translateX, translateY;
    private float scale;

    public ZoomImageView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override public void setImageBitmap(Bitmap bm) {
        bitmap = bm;
        invalidate();
    }

    @Override
    protected void onLayout(boolean changed, int left, int top, int right, int bottom) {
        super.onLayout(changed, left, top, right, bottom);
        if (changed) {
            viewWidth = getWidth();
            viewHeight = getHeight();
        }
    }

    @Override public boolean onTouchEvent(MotionEvent event) {
        // At the fit scale the parent may take the gesture; once zoomed, the view keeps touches
        // for panning.
        if (minScale == scale) {
            getParent().requestDisallowInterceptTouchEvent(false);
        } else {
            getParent().requestDisallowInterceptTouchEvent(true);
        }
        // Gestures need a bitmap: until one is set the view keeps its initial mode.
        if (bitmap == null) {
            return true;
        }
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_UP:
            case MotionEvent.ACTION_CANCEL:
                lastX = -1;
                lastY = -1;
                break;
            case MotionEvent.ACTION_MOVE:
                if (event.getPointerCount() == 1) {
                    float currentX = event.getX();
                    float currentY = event.getY();
                    // The first move after a reset seeds the last point, so the delta is 0 instead
                    // of a jump.
                    if (lastX == -1 && lastY == -1) {
                        lastX = currentX;
                        lastY = currentY;
                    }
                    mode = 4;
                    deltaX = currentX - lastX;
                    deltaY = currentY - lastY;
                    // A step is rejected if it would pull the left edge past the view's left or
                    // the right edge inside the view's right; the whole delta drops to 0 rather
                    // than being partly clamped. For example, translateX −10 with deltaX +15 gives
                    // +5 > 0, so there is no horizontal move.
                    if (translateX + deltaX > 0) {
                        deltaX = 0;
                    } else if (viewWidth - (translateX + deltaX) > contentWidth) {
                        deltaX = 0;
                    }
                    if (translateY + deltaY > 0) {
                        deltaY = 0;
                    } else if (viewHeight - (translateY + deltaY) > contentHeight) {
                        deltaY = 0;
                    }
                    invalidate();
                    lastX = currentX;
                    lastY = currentY;
                } else if (event.getPointerCount() == 2) {
                    computeMidpoint(event);
                    double newDistance = spacing(event);
                    // The direction comes from comparing with lastDistance, and the scale changes
                    // only if there is still room in that direction.
                    if (newDistance > lastDistance) {
                        mode = 2;
                    } else {
                        mode = 3;
                    }
                    if ((mode == 2 && scale < minScale * 4) || (mode == 3 && scale > minScale)) {
                        // For example, lastDistance 200 and new spacing 250 give a ratio of 1.25,
                        // so scale 1.0 becomes 1.25, then is clamped into [minScale, 4 ×
                        // minScale].
                        scaleRatio = (float) (newDistance / lastDistance);
                        scale *= scaleRatio;
                        if (scale > minScale * 4) {
                            scale = minScale * 4;
                        } else if (scale < minScale) {
                            scale = minScale;
                        }
                        invalidate();
                        // lastDistance moves only when a step is applied, so a blocked pinch keeps
                        // measuring from the old spacing.
                        lastDistance = newDistance;
                    }
                }
                break;
            case MotionEvent.ACTION_POINTER_DOWN:
                if (event.getPointerCount() == 2) {
                    // Sets the baseline for the first pinch step; otherwise the ratio would use
                    // the previous pinch's final spacing.
                    lastDistance = spacing(event);
                }
                break;
            case MotionEvent.ACTION_POINTER_UP:
                // During ACTION_POINTER_UP the count still includes the lifting finger, so 2 means
                // one finger remains; resetting the last point keeps that finger from jumping.
                if (event.getPointerCount() == 2) {
                    lastX = -1;
                    lastY = -1;
                }
                break;
        }
        // Always consumes the event, so the rest of the gesture keeps arriving here.
        return true;
    }

    @Override protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        switch (mode) {
            case 1:
                drawInitial(canvas);
                // falls through: the initial state also draws the bitmap directly
            default:
                if (bitmap != null)
                    canvas.drawBitmap(bitmap, matrix, null);
                break;
            // onTouchEvent sets modes 2 to 4 only after it has checked that a bitmap exists.
            case 2:
            case 3:
                drawScaledFit(canvas);
                break;
            case 4:
                drawTranslated(canvas);
                break;
        }
    }

    /**
     * Scales about the pinch focus: new offset = old offset × ratio + focus × (1 − ratio), which
     * keeps the screen point under the focus still. For example, translateX −100, focusX 200 and
     * ratio 1.5 give −150 − 100 = −250.
     */
    private void drawScaledFit(Canvas canvas) {
        float dx, dy, sw, sh;
        matrix.reset();
        matrix.postScale(scale, scale);
        sw = bitmap.getWidth() * scale;
        sh = bitmap.getHeight() * scale;
        // If the image was narrower than the view before this step, it is centred instead. The
        // test uses the previous contentWidth, which is updated only at the end. Otherwise the
        // offset is clamped so no gap shows at either edge.
        if (contentWidth < viewWidth) {
            dx = (viewWidth - sw) / 2;
        } else {
            dx = translateX * scaleRatio + focusX * (1 - scaleRatio);
            if (dx > 0) {
                dx = 0;
            } else if (viewWidth - dx > sw) {
                dx = viewWidth - sw;
            }
        }
        if (contentHeight < viewHeight) {
            dy = (viewHeight - sh) / 2;
        } else {
            dy = translateY * scaleRatio + focusY * (1 - scaleRatio);
            if (dy > 0) {
                dy = 0;
            } else if (viewHeight - dy > sh) {
                dy = viewHeight - sh;
            }
        }
        matrix.postTranslate(dx, dy);
        // Stored so the next drag or pinch starts from what was drawn.
        translateX = dx;
        translateY = dy;
        contentWidth = sw;
        contentHeight = sh;
        canvas.drawBitmap(bitmap, matrix, null);
    }

    private void drawTranslated(Canvas canvas) {
        float dx, dy;
        matrix.reset();
        // Applies the already-clamped drag delta to the stored offset at the unchanged scale.
        dx = translateX + deltaX;
        dy = translateY + deltaY;
        matrix.postScale(scale, scale);
        matrix.postTranslate(dx, dy);
        translateX = dx;
        translateY = dy;
        canvas.drawBitmap(bitmap, matrix, null);
    }

    private void drawInitial(Canvas canvas) {
        if (bitmap != null) {
            matrix.reset();
            int bitmapWidth = bitmap.getWidth(), bitmapHeight = bitmap.getHeight();
            // A bitmap that fits is drawn at natural size and centred, with minScale 1, so it can
            // still zoom up to 4×.
            if (bitmapWidth <= viewWidth && bitmapHeight <= viewHeight) {
                float dx = (viewWidth - bitmap.getWidth()) / 2.0f;
                float dy = (viewHeight - bitmap.getHeight()) / 2.0f;
                matrix.postTranslate(dx, dy);
                translateX = dx;
                translateY = dy;
                minScale = 1;
                scale = 1;
                contentWidth = bitmapWidth;
                contentHeight = bitmapHeight;
            } else {
                int widthDiff = bitmapWidth - viewWidth;
                int heightDiff = bitmapHeight - viewHeight;
                float dx, dy;
                // Scales by the axis with the larger overflow in pixels; for example, a 1000×1000
                // view with a 2000×1500 bitmap gives scale 0.5, a size of 1000×750, and dy = (1000
                // − 750) / 2 = 125.
                if (widthDiff > heightDiff) {
                    scale = minScale = (float) viewWidth / bitmapWidth;
                    matrix.postScale(scale, scale);
                    dx = 0;
                    dy = (viewHeight - bitmapHeight * scale) / 2;
                    matrix.postTranslate(dx, dy);
                    translateY = dy;
                } else {
                    scale = minScale = (float) viewHeight / bitmapHeight;
                    matrix.postScale(scale, scale);
                    dx = (viewWidth - bitmapWidth * scale) / 2;
                    dy = 0;
                    matrix.postTranslate(dx, dy);
                    translateX = dx;
                }
                // The on-screen size at fit scale becomes the starting point for later drag and
                // pinch clamping.
                contentWidth = bitmapWidth * minScale;
                contentHeight = bitmapHeight * minScale;
            }
            canvas.drawBitmap(bitmap, matrix, null);
        }
    }

    // 计算两个触摸点的距离
    private double spacing(MotionEvent event) {
        float x = Math.abs(event.getX(0) - event.getX(1));
        float y = Math.abs(event.getY(0) - event.getY(1));
        return Math.sqrt(x * x + y * y);
    }

    // 计算两个触摸点的中点
    private void computeMidpoint(MotionEvent event) {
        float x0 = event.getX(0);
        float y0 = event.getY(0);
        float x1 = event.getX(1);
        float y1 = event.getY(1);
        // The midpoint becomes the focus that drawScaledFit keeps still while scaling.
        focusX = (x0 + x1) / 2;
        focusY = (y0 + y1) / 2;
    }
}
