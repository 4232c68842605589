/*
 * Opens the partner-requirements range dialog on a fresh screen once for each label form: a
 * two-sided range, an upper bound only, a lower bound only, and no bound. For each, it checks
 * which entry of AGES each of the two wheels starts on. For the two-sided form it also presses
 * confirm and checks the pair handed to the listener. Each call to open builds a new dialog and
 * label, and the one listener body writes into the test's shared chosen array.
 */
package com.cydero.seeklove2.widget;

import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.widget.TextView;

import com.cydero.seeklove2.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The range dialog of the partner requirements starts on the range its label shows. */
@RunWith(RobolectricTestRunner.class)
public class LinkageDialogTest {

    /**
     * Both wheels are expected to show entries of this list. Index 0 is 不限, the no-bound entry,
     * and 18 岁 to 32 岁 fill indexes 1 to 15, so 25 岁 is index 8 and 32 岁 is the last.
     */
    private static final String[] AGES = {"不限", "18 岁", "19 岁", "20 岁", "21 岁", "22 岁", "23 岁", "24 岁", "25 岁", "26 岁", "27 岁", "28 岁", "29 岁", "30 岁", "31 岁", "32 岁"};

    /**
     * Slot 0 gets the low end and slot 1 the high end from the last confirmed dialog; a dialog
     * that is never confirmed leaves them as they were.
     */
    private final String[] chosen = new String[2];

    private LinkageDialog open(Activity screen, String labelText) {
        LinkageDialog dialog = new LinkageDialog(screen);
        TextView label = DialogTestSupport.label(screen, labelText);
        dialog.setTargetLabel(label);
        dialog.setTitleText("年龄");
        dialog.setHint("age");
        dialog.setProvinces(AGES);
        dialog.setListener(new LinkageDialog.OnLinkageSelectedListener() {
            @Override
            public void onSelected(boolean result, String low, String high) {
                chosen[0] = low;
                chosen[1] = high;
            }
        });
        // Shown before returning, so the dialog's views exist when the test looks up the wheels
        // and the confirm button by id.
        dialog.show();
        return dialog;
    }

    @Test
    public void startsOnTheLabelRangeAndReportsIt() {
        Activity screen = DialogTestSupport.screen();
        // The two-sided form is the low end, a tilde, then the high end.
        LinkageDialog both = open(screen, "25 岁~32 岁");
        assertEquals("25 岁", DialogTestSupport.shown(both, R.id.picker_province));
        assertEquals("32 岁", DialogTestSupport.shown(both, R.id.picker_city));
        // A click on confirm must report the entries the wheels show, not just leave the wheels on
        // them.
        both.findViewById(R.id.dialog_confirm).performClick();
        assertEquals("25 岁", chosen[0]);
        assertEquals("32 岁", chosen[1]);

        // An upper bound alone is expected to put the low wheel on 不限.
        LinkageDialog upTo = open(screen, "30 岁以下");
        assertEquals("不限", DialogTestSupport.shown(upTo, R.id.picker_province));
        assertEquals("30 岁", DialogTestSupport.shown(upTo, R.id.picker_city));

        // A lower bound alone is expected to put the high wheel on 不限.
        LinkageDialog from = open(screen, "20 岁以上");
        assertEquals("20 岁", DialogTestSupport.shown(from, R.id.picker_province));
        assertEquals("不限", DialogTestSupport.shown(from, R.id.picker_city));

        LinkageDialog any = open(screen, "不限");
        assertEquals("不限", DialogTestSupport.shown(any, R.id.picker_province));
        assertEquals("不限", DialogTestSupport.shown(any, R.id.picker_city));
    }
}
