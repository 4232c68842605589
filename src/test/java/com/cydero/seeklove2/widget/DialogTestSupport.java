package com.cydero.seeklove2.widget;

import android.app.Activity;
import android.app.Dialog;
import android.widget.NumberPicker;
import android.widget.TextView;

import org.robolectric.Robolectric;

/** A screen to host the dialogs under test, a label holding text as the app's screens do, and what a wheel shows. */
final class DialogTestSupport {

    private DialogTestSupport() {
    }

    static Activity screen() {
        return Robolectric.buildActivity(Activity.class).setup().get();
    }

    /**
     * A plain TextView that is not attached, holding text as the app's labels do.
     */
    static TextView label(Activity screen, String text) {
        TextView label = new TextView(screen);
        label.setText(text);
        return label;
    }

    /**
     * Only for wheels set with displayed values; otherwise getDisplayedValues returns null.
     */
    static String shown(Dialog dialog, int picker) {
        NumberPicker wheel = (NumberPicker) dialog.findViewById(picker);
        // The value is an index into the displayed values, so this is the text the wheel shows.
        return wheel.getDisplayedValues()[wheel.getValue()];
    }
}
