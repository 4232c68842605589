/*
 * Robolectric tests of where the settings screen keeps its four switches: a preference object
 * inside the JSON record that the shared preferences hold under the user id 10001. One test checks
 * the defaults and that toggling rewrites only its own key while the lock mark stays set. The
 * other seeds stored values and checks how the toggles are drawn.
 */
package com.cydero.seeklove2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.view.View;
import android.widget.ToggleButton;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;


/** The settings preference object, kept in the user's own record beside the daily marks. */
public class SettingActivityTest extends AppTestCase {

    /**
     * Parses the record stored under 10001, or an empty object if none is stored; getJSONObject on
     * that then throws JSONException when preference is missing.
     */
    private static JSONObject record() throws Exception {
        return new JSONObject(UserSessionManager.getInstance().getPrefs().getString("10001", "{}"));
    }

    @Test
    public void defaultsAreAllOnAndTogglesKeepTheOtherKeys() throws Exception {
        loginAs(10001, "123456");
        // The lock mark is set before the screen opens so the test can check that writing the
        // preference keeps it.
        UserSessionManager.getInstance().markLocked();
        SettingActivity setting = open(SettingActivity.class, new Intent());
        // Opening the screen alone stores the defaults: all four keys true.
        JSONObject preference = record().getJSONObject("preference");
        for (String key : new String[]{"new_message", "vibration", "voice", "quit_message"}) {
            assertTrue(key, preference.getBoolean(key));
        }
        assertTrue(UserSessionManager.getInstance().isLocked());

        click(setting, R.id.setting_quit_message);
        // One click turns quit_message off and leaves voice and the lock mark unchanged; a second
        // click sets it back to true.
        assertFalse(record().getJSONObject("preference").getBoolean("quit_message"));
        assertTrue(record().getJSONObject("preference").getBoolean("voice"));
        assertTrue(UserSessionManager.getInstance().isLocked());
        click(setting, R.id.setting_quit_message);
        assertTrue(record().getJSONObject("preference").getBoolean("quit_message"));
    }

    @Test
    public void aStoredOffShowsTheToggleHiddenAndUnchecked() throws Exception {
        loginAs(10001, "123456");
        // Replaces the whole record before opening, so the screen must read these stored values
        // instead of writing defaults over them.
        UserSessionManager.getInstance().getPrefs().edit().putString("10001", "{\"preference\":{\"new_message\":false,"
                + "\"vibration\":true,\"voice\":false,\"quit_message\":true}}").commit();
        SettingActivity setting = open(SettingActivity.class, new Intent());
        ToggleButton message = (ToggleButton) setting.findViewById(R.id.setting_message_iv);
        // A switch stored as off is shown unchecked and invisible, and vibration, stored as true,
        // is checked.
        assertFalse(message.isChecked());
        assertEquals(View.INVISIBLE, message.getVisibility());
        assertEquals(View.INVISIBLE, setting.findViewById(R.id.setting_voice_iv).getVisibility());
        assertTrue(((ToggleButton) setting.findViewById(R.id.setting_vibration_iv)).isChecked());
    }
}
