package com.cydero.seeklove2.widget;

import android.content.Context;
import android.graphics.drawable.ColorDrawable;
import android.util.AttributeSet;
import android.widget.NumberPicker;

import com.cydero.seeklove2.R;

import java.lang.reflect.Field;

/**
 * NumberPicker whose selection dividers take the theme colour.
 */
public class QNumberPicker extends NumberPicker {

    public QNumberPicker(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    /**
     * NumberPicker has no public setter for the divider drawable, so its private field is replaced.
     * Where the field cannot be reached the platform divider stays.
     */
    public void setNumberPickerDividerColor(NumberPicker picker) {
        try {
            // Reflection depends on the platform's private field name. Where it differs, the
            // exception below is only logged.
            Field field = NumberPicker.class.getDeclaredField("mSelectionDivider");
            field.setAccessible(true);
            field.set(picker, new ColorDrawable(getResources().getColor(R.color.theme_color)));
            // Invalidating makes the new divider draw now, not on the next scroll.
            picker.invalidate();
        } catch (NoSuchFieldException e) {
            e.printStackTrace();
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        }
    }
}
