package com.cydero.seeklove2.widget;

import android.app.Activity;
import android.widget.TextView;

import org.robolectric.Robolectric;

/** A screen to host the dialogs under test, and a label holding text as the app's screens do. */
final class DialogTestSupport {

    private DialogTestSupport() {
    }

    static Activity screen() {
        return Robolectric.buildActivity(Activity.class).setup().get();
    }

    static TextView label(Activity screen, String text) {
        TextView label = new TextView(screen);
        label.setText(text);
        return label;
    }
}
