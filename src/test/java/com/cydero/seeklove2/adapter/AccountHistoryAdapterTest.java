/*
 * Checks AccountHistoryAdapter against an account_history preference written directly as a JSON
 * array of uid/password pairs. The adapter gets the uids in stored order and shows them reversed,
 * so row 0 is 10005. Deleting row 0 does not rewrite the stored history at once, so the test polls
 * the preference while draining the main looper.
 */
package com.cydero.seeklove2.adapter;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.FrameLayout;

import com.cydero.seeklove2.R;
import com.cydero.seeklove2.UserSessionManager;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.Arrays;
import java.util.LinkedHashSet;

/** The login history popup rows: newest first, and a row's delete rewrites the stored history without it. */
@RunWith(RobolectricTestRunner.class)
public class AccountHistoryAdapterTest {

    @Test
    public void deleteDropsTheRowAndKeepsTheOtherPasswordsAsStored() throws Exception {
        UserSessionManager.getInstance().getPrefs().edit().putString("account_history",
                "[{\"uid\":10001,\"password\":\"012345\"},{\"uid\":10003,\"password\":\"pass01\"},{\"uid\":10005,\"password\":\"333333\"}]").commit();
        AccountHistoryAdapter adapter = new AccountHistoryAdapter(new LinkedHashSet<>(Arrays.asList(10001, 10003, 10005)));
        FrameLayout parent = new FrameLayout(RuntimeEnvironment.getApplication());
        assertEquals(10005, adapter.getItemId(0));

        adapter.getView(0, null, parent).findViewById(R.id.delete).performClick();
        // The loop waits up to five seconds for 10005 to leave the stored string. It idles the
        // main looper on each pass so that any posted updates to the adapter run before the counts
        // are checked.
        long end = System.currentTimeMillis() + 5000;
        while (UserSessionManager.getInstance().getPrefs().getString("account_history", "").contains("10005")
                && System.currentTimeMillis() < end) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Afterwards row 0 is 10003. The two remaining stored entries keep their order and their
        // passwords, which removing the third entry must not change.
        assertEquals(2, adapter.getCount());
        assertEquals(10003, adapter.getItemId(0));
        JSONArray history = new JSONArray(UserSessionManager.getInstance().getPrefs().getString("account_history", ""));
        assertEquals(2, history.length());
        assertEquals("012345", history.getJSONObject(0).getString("password"));
        assertEquals("pass01", history.getJSONObject(1).getString("password"));
    }
}
