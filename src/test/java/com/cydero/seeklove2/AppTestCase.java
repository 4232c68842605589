package com.cydero.seeklove2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import com.cj.lib.app.net.NetworkClient;
import com.cydero.seeklove2.util.AppConfig;
import com.cydero.seeklove2.util.AppHelper;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.concurrent.Callable;

import stubserver.StubServer;

/** Runs the app's own classes against the stand-in server, with the hosts pointed at it. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase {

    protected StubServer server;

    /** The server TestLokApp started for this test; the API host, which LokApp sets from its setting, is pointed at it. */
    @Before
    public void pointApiHost() {
        // TestLokApp creates a fresh server for each test, so the field is read again before every
        // test.
        server = TestLokApp.server;
        // The host is set after the application has started, replacing the one LokApp took from
        // its setting, so every request goes to this test's server.
        AppConfig.apiHost = server.host();
    }

    /** No answer of this test's server reaches the next test. */
    @After
    public void stopServer() {
        server.stop();
    }

    /** Runs the main looper (network answers arrive on it) until the condition holds. */
    protected void await(Callable<Boolean> condition) {
        // There is a 15 s limit of real time, whatever the looper clock has been advanced to.
        long end = System.currentTimeMillis() + 15000;
        try {
            // The condition is checked before any idling, so one that already holds returns at
            // once.
            while (!condition.call()) {
                if (System.currentTimeMillis() > end) {
                    // fail throws an AssertionError, which the Exception catch below does not
                    // wrap. Only exceptions thrown by the condition itself are wrapped.
                    fail("condition not reached");
                }
                // The looper clock moves 20 ms, running delayed posts, and the real sleep gives
                // background threads time to post their answers.
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
                Thread.sleep(20);
            }
        } catch (Exception e) {
            throw new AssertionError(e);
        }
        // Tasks posted by the answer that met the condition, such as list or view updates, run
        // before the caller asserts.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Waits for the next activity the app starts. */
    protected Intent nextStarted() {
        // A one-element array lets the anonymous class hand back a value, because captured locals
        // must be effectively final.
        final Intent[] next = new Intent[1];
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Taking the intent removes it from the queue, so each start is returned once
                // only.
                next[0] = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
                return next[0] != null;
            }
        });
        return next[0];
    }

    /** Waits for the next activity the app starts and creates it as the system would. */
    protected <T extends Activity> T follow(Class<T> type) {
        Intent next = nextStarted();
        // A different screen started first fails here; it is not skipped.
        assertEquals(type.getName(), next.getComponent().getClassName());
        // The screen is built from the app's own intent, so its extras reach onCreate.
        return Robolectric.buildActivity(type, next).setup().get();
    }

    protected <T extends Activity> T open(Class<T> type, Intent intent) {
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /** Posts keys and values to the stand-in through the app's own helper and waits for the answer. */
    protected JSONObject post(String path, String... keysAndValues) {
        NetworkClient.RequestParams params = new NetworkClient.RequestParams();
        // Arguments come in key, value pairs. An odd count throws on the last key.
        for (int i = 0; i < keysAndValues.length; i += 2) {
            params.putString(keysAndValues[i], keysAndValues[i + 1]);
        }
        final JSONObject[] answer = new JSONObject[1];
        // The success flag is ignored. The wait ends only on a non-null data object, so a null
        // answer fails after 15 s.
        AppHelper.postApi(path, params, new NetworkClient.ResultCallback<JSONObject>() {
            @Override
            public void onResult(boolean success, JSONObject data) {
                answer[0] = data;
            }
        });
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return answer[0] != null;
            }
        });
        return answer[0];
    }

    /** Logs in through login.php and stores the answer as LoginActivity does. */
    protected void loginAs(int uid, String password) {
        JSONObject answer = post("/app/user/login.php", "uid", String.valueOf(uid), "password", password);
        // optJSONObject gives null when the answer has no "data" object.
        UserSessionManager.getInstance().updateUserFromJson(answer.optJSONObject("data"));
        UserSessionManager.getInstance().saveUser();
        UserSessionManager.getInstance().setLoggedIn(true);
    }

    protected void awaitToast(final String text) {
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Only the latest toast counts. A matching toast followed by another one does not
                // satisfy the wait.
                return text.equals(ShadowToast.getTextOfLatestToast());
            }
        });
    }

    protected static void click(Activity activity, int id) {
        View view = activity.findViewById(id);
        assertNotNull(view);
        view.performClick();
    }

    /** How many views showing the text the view holds. */
    protected static int shown(View view, String text) {
        ArrayList<View> found = new ArrayList<>();
        // Matches views whose text contains the given text, ignoring case, not only exact matches.
        view.findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        return found.size();
    }

    protected static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }
}
