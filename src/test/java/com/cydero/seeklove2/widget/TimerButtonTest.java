package com.cydero.seeklove2.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The SMS button counts 60 down to 00, two digits, then is enabled again with its idle text. */
@RunWith(RobolectricTestRunner.class)
public class TimerButtonTest {

    @Test
    public void countsDownThenComesBack() {
        TimerButton button = new TimerButton(DialogTestSupport.screen());
        button.start();
        // the ticks arrive as messages; deliver them here one by one, as each second would
        for (int second = 60; second >= 5; second--) {
            // 56 ticks, one for each second from 60 to 5.
            button.timerHandler.handleMessage(null);
        }
        assertEquals("05秒后可重新获取", button.getText().toString());
        assertFalse(button.isEnabled());
        // Five more ticks end the count.
        for (int second = 4; second >= 0; second--) {
            button.timerHandler.handleMessage(null);
        }
        assertTrue(button.isEnabled());
        assertEquals("免费获取验证码", button.getText().toString());
    }
}
