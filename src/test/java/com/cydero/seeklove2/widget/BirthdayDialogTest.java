/*
 * Shows BirthdayDialog over a label and checks its DatePicker. The picker starts on the date
 * parsed from the label, and on confirm the picked date is written back to the label as
 * yyyy-MM-dd.
 */
package com.cydero.seeklove2.widget;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.widget.DatePicker;
import android.widget.TextView;

import com.cydero.seeklove2.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The birthday dialog starts on the label's date (1990-01-01 without one) and writes yyyy-MM-dd. */
@RunWith(RobolectricTestRunner.class)
public class BirthdayDialogTest {

    private static BirthdayDialog open(Activity screen, TextView label) {
        BirthdayDialog dialog = new BirthdayDialog(screen);
        dialog.setLabel(label);
        dialog.setDialogTitle("生日");
        dialog.show();
        return dialog;
    }

    @Test
    public void startsOnTheLabelDateAndWritesTheChosenDay() {
        Activity screen = DialogTestSupport.screen();
        TextView label = DialogTestSupport.label(screen, "2000-08-24");
        DatePicker picker = (DatePicker) open(screen, label).findViewById(R.id.date_picker);
        assertEquals(2000, picker.getYear());
        // DatePicker counts months from 0, so the label's August reads back as 7.
        assertEquals(7, picker.getMonth());
        assertEquals(24, picker.getDayOfMonth());

        TextView empty = DialogTestSupport.label(screen, "");
        BirthdayDialog dialog = open(screen, empty);
        picker = (DatePicker) dialog.findViewById(R.id.date_picker);
        // An empty label falls back to the year 1990.
        assertEquals(1990, picker.getYear());
        // Month 2 is March, written with a two-digit month and day, giving 1995-03-09.
        picker.updateDate(1995, 2, 9);
        dialog.findViewById(R.id.dialog_confirm).performClick();
        assertEquals("1995-03-09", empty.getText().toString());
    }
}
