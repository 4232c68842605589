package com.cydero.seeklove2.util;

import android.graphics.Bitmap;

/**
 * Stack blur (Mario Klingemann's algorithm): a horizontal then a vertical pass of a triangle
 * weighted running sum per colour channel. Alpha is kept.
 */
public class StackBlur {

    /**
     * Blurs the bitmap itself when canReuseInBitmap is true (it must then be mutable), otherwise
     * a mutable copy. A radius below 1 leaves the pixels unchanged.
     */
    public static Bitmap blur(Bitmap src, int radius, boolean canReuseInBitmap) {
        // When a copy is made, src is left untouched and the copy is returned even for radius < 1.
        Bitmap bitmap = canReuseInBitmap ? src : src.copy(src.getConfig(), true);
        if (radius < 1) {
            return bitmap;
        }
        int w = bitmap.getWidth();
        int h = bitmap.getHeight();
        int[] pix = new int[w * h];
        bitmap.getPixels(pix, 0, w, 0, 0, w, h);
        // Only RGB is blurred; alpha is put back unchanged from pix.
        int[][] channels = new int[3][w * h];
        for (int i = 0; i < pix.length; i++) {
            channels[0][i] = (pix[i] >> 16) & 0xff;
            channels[1][i] = (pix[i] >> 8) & 0xff;
            channels[2][i] = pix[i] & 0xff;
        }
        // Horizontal pass: each row is a line and pixels are 1 apart. The vertical pass then
        // treats columns as lines with stride w.
        blurLines(channels, w, h, radius, 1, w);
        blurLines(channels, h, w, radius, w, 1);
        for (int i = 0; i < pix.length; i++) {
            pix[i] = (pix[i] & 0xff000000) | (channels[0][i] << 16) | (channels[1][i] << 8) | channels[2][i];
        }
        bitmap.setPixels(pix, 0, w, 0, 0, w, h);
        return bitmap;
    }

    /**
     * Blurs `lines` lines of `len` values each; value j of line k is at k * lineStep + j * step.
     * Values outside the line repeat the edge value.
     */
    private static void blurLines(int[][] channels, int len, int lines, int radius, int step, int lineStep) {
        // Example: radius 2 gives a window of 5 with weights 1,2,3,2,1, so the divisor weight is
        // 9.
        int div = radius + radius + 1;
        int weight = (radius + 1) * (radius + 1);
        int[] stack = new int[div];
        int[] line = new int[len];
        for (int[] values : channels) {
            for (int k = 0; k < lines; k++) {
                int base = k * lineStep;
                int sum = 0;
                int inSum = 0;
                int outSum = 0;
                for (int i = -radius; i <= radius; i++) {
                    // Indices before the start clamp to 0, so the first value counts for radius +
                    // 1 slots.
                    int v = values[base + Math.min(len - 1, Math.max(i, 0)) * step];
                    stack[i + radius] = v;
                    sum += v * (radius + 1 - Math.abs(i));
                    if (i > 0) {
                        inSum += v;
                    } else {
                        outSum += v;
                    }
                }
                int pointer = radius;
                for (int j = 0; j < len; j++) {
                    // Integer division truncates, so the result stays within 0..255.
                    line[j] = sum / weight;
                    sum -= outSum;
                    int oldest = (pointer + radius + 1) % div;
                    outSum -= stack[oldest];
                    // Values past the end clamp to len - 1, repeating the last value.
                    int v = values[base + Math.min(j + radius + 1, len - 1) * step];
                    stack[oldest] = v;
                    inSum += v;
                    sum += inSum;
                    pointer = (pointer + 1) % div;
                    outSum += stack[pointer];
                    inSum -= stack[pointer];
                }
                for (int j = 0; j < len; j++) {
                    // Results are written back only after the whole line is done, because the
                    // running sums still read the old values.
                    values[base + j * step] = line[j];
                }
            }
        }
    }
}
