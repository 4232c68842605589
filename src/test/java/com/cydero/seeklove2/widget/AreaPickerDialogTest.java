/*
 * Opens AreaPickerDialog on a label whose text is "province|city", reads the wheels through
 * DialogTestSupport.shown, and records what the listener reports in chosen. One screen hosts three
 * dialogs in turn, and each call to open makes a new dialog with its own listener writing to the
 * same array.
 */
package com.cydero.seeklove2.widget;

import static org.junit.Assert.assertEquals;

import android.app.Activity;

import com.cydero.seeklove2.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The place dialog starts on the label's "province|city" and reports the pair chosen. */
@RunWith(RobolectricTestRunner.class)
public class AreaPickerDialogTest {

    /**
     * Holds the last province and city reported to the listener, overwritten on each confirm.
     */
    private final String[] chosen = new String[2];

    private AreaPickerDialog open(Activity screen, String labelText) {
        AreaPickerDialog dialog = new AreaPickerDialog(screen);
        dialog.setLabel(DialogTestSupport.label(screen, labelText));
        dialog.setListener(new AreaPickerDialog.OnSelectListener() {
            @Override
            public void onResult(boolean success, String province, String city) {
                chosen[0] = province;
                chosen[1] = city;
            }
        });
        dialog.show();
        return dialog;
    }

    @Test
    public void startsOnTheLabelPlace() {
        Activity screen = DialogTestSupport.screen();
        AreaPickerDialog dialog = open(screen, "浙江|杭州");
        assertEquals("浙江", DialogTestSupport.shown(dialog, R.id.picker_province));
        assertEquals("杭州", DialogTestSupport.shown(dialog, R.id.picker_city));
        dialog.findViewById(R.id.dialog_confirm).performClick();
        assertEquals("浙江", chosen[0]);
        assertEquals("杭州", chosen[1]);

        // A label with no "|" selects just the province, and the city wheel shows 不限.
        AreaPickerDialog province = open(screen, "广东");
        assertEquals("广东", DialogTestSupport.shown(province, R.id.picker_province));
        assertEquals("不限", DialogTestSupport.shown(province, R.id.picker_city));

        // An empty label leaves the province wheel on 不限 too.
        AreaPickerDialog none = open(screen, "");
        assertEquals("不限", DialogTestSupport.shown(none, R.id.picker_province));
    }
}
