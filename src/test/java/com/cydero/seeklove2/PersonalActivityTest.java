/*
 * Robolectric tests of the profile editor for account 10001. One test saves without editing and
 * compares the server record field by field, both at the top level and under ext, then checks that
 * the session keeps the raw codes. The other opens two option pickers and checks where each wheel
 * starts.
 */
package com.cydero.seeklove2;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.widget.NumberPicker;

import com.cydero.seeklove2.bean.User;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.Callable;

/** The profile editor turns the stored codes into labels and back: saving unchanged sends what was stored. */
public class PersonalActivityTest extends AppTestCase {

    @Test
    public void savingUnchangedKeepsEveryCodeOnTheServerAndInTheSession() throws Exception {
        loginAs(10001, "123456");
        // Taken before the editor opens, so it holds exactly what the server had stored.
        final JSONObject before = server.user(10001);
        final PersonalActivity personal = open(PersonalActivity.class, new Intent());
        click(personal, R.id.header_tv_confirm);
        // Waits for the message dialog shown by the save, so the server record is read only after
        // it appears.
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ShadowDialog.getLatestDialog() != null && ShadowDialog.getLatestDialog().findViewById(R.id.tv_msg) != null;
            }
        });
        JSONObject after = server.user(10001);
        for (String key : new String[]{"nickname", "height", "income", "marry", "province", "city", "qq", "qq_show",
                "weixin", "weixin_show", "phone_show"}) {
            // The key is passed as the assertion message so that a failure names the field.
            assertEquals(key, before.getString(key), after.getString(key));
        }
        // These fields live in the nested ext object, not at the top level of the record.
        for (String key : new String[]{"job", "education", "birthday", "weight", "constellation", "bust"}) {
            assertEquals(key, before.getJSONObject("ext").getString(key), after.getJSONObject("ext").getString(key));
        }
        User user = UserSessionManager.getInstance().getUser();
        // The session must still hold the numeric codes, not the labels that the rows display.
        assertEquals("3", user.getIncome());
        assertEquals("6", user.getJob());
        assertEquals("2", user.getQQShow());
    }

    @Test
    public void optionPickerStartsOnTheLabelOption() {
        loginAs(10001, "123456");
        PersonalActivity personal = open(PersonalActivity.class, new Intent());
        click(personal, R.id.tv_info_income);
        NumberPicker wheel = (NumberPicker) ShadowDialog.getLatestDialog().findViewById(R.id.numberPicker);
        // The label at the wheel's current index must equal the text already in the row, so
        // opening the picker does not move the stored choice.
        assertEquals(text(personal, R.id.tv_info_income), wheel.getDisplayedValues()[wheel.getValue()]);
        click(personal, R.id.tv_info_height);
        wheel = (NumberPicker) ShadowDialog.getLatestDialog().findViewById(R.id.numberPicker);
        // The height wheel is checked against the fixed label 163 cm.
        assertEquals("163 cm", wheel.getDisplayedValues()[wheel.getValue()]);
    }
}
