/*
 * Robolectric tests that drive the discovery tab's screens the way a user would. openFromDiscovery
 * logs in and builds MainActivity into the shared main field on its first call, switches to the
 * discovery tab, taps one tile and then builds whichever activity the recorded start intent names.
 * Tests then poll with await or awaitPassing; awaitPassing also moves the paused main looper's
 * clock on by half a second each round, so the screens' delayed work runs. The radar test reads
 * RadarActivity's private nearbyUsers list by reflection and matches heads to users by the
 * identity of each view's tag, while helpers build MotionEvents and accelerometer events by hand.
 */
package com.cydero.seeklove2;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Vibrator;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

import com.cydero.seeklove2.bean.NearbyUser;
import com.cydero.seeklove2.fragment.DiscoveryFragment;
import com.cydero.seeklove2.widget.RandomLayout;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;


import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

/** The discovery tab's screens, each opened from the main screen as a user would. */
public class DiscoveryJobsTest extends AppTestCase {

    /**
     * Read by openFromDiscovery, discoveryPage and the reply checks. JUnit 4 makes a new test
     * instance for each test method, so it is null at the start of every test until
     * openFromDiscovery or the one-key test builds it.
     */
    private MainActivity main;

    @Test
    public void discoveryTabOpensItsFourScreensAndMembership() {
        // Only this first call logs in and builds main; each later call reuses main and selects
        // the discovery tab again before tapping its tile.
        openFromDiscovery(R.id.rl_eyes_on_content, EyesOnActivity.class);
        openFromDiscovery(R.id.rl_match_content, RadarActivity.class);
        openFromDiscovery(R.id.rl_date_content, DatingActivity.class);
        openFromDiscovery(R.id.rl_shake_content, ShakeActivity.class);
        View page = discoveryPage();
        assertEquals("发现", ((TextView) page.findViewById(R.id.tv_header_title)).getText().toString());
        page.findViewById(R.id.img_header_privilege).performClick();
        // getNextStartedActivity removes the intent it returns, and openFromDiscovery has already
        // taken each tile's intent, so this reads only the start caused by the privilege icon.
        Intent membership = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(MembershipActivity.class.getName(), membership.getComponent().getClassName());
        assertEquals(4, membership.getIntExtra("orderFromType", 0));
    }

    @Test
    public void radarPlacesHeadsShowsCardStepsAndOpensChat() throws Exception {
        final RadarActivity radar = openFromDiscovery(R.id.rl_match_content, RadarActivity.class).get();
        final RandomLayout heads = (RandomLayout) radar.findViewById(R.id.random_layout);
        // The field is private. The closure below keeps the list object read here, so it sees
        // entries later added to that object, but not a different list the activity might assign
        // to the field afterwards.
        java.lang.reflect.Field field = RadarActivity.class.getDeclaredField("nearbyUsers");
        field.setAccessible(true);
        @SuppressWarnings("unchecked")
        final List<NearbyUser> men = (List<NearbyUser>) field.get(radar);
        // Two heads are needed because the card is stepped forward and back between the first two
        // users; awaitPassing lets the screen's timers run while images load.
        awaitPassing(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // a page of the men near user 10001; their heads appear as their images load
                return men.size() > 1 && head(heads, men.get(0)) != null && head(heads, men.get(1)) != null;
            }
        });
        // Plain await, with no clock advance: the radar map only has to show a drawable before the
        // first tap.
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ((ImageView) radar.findViewById(R.id.iv_radar_map)).getDrawable() != null;
            }
        });

        // The tap goes to the RandomLayout at the head's centre, so the click passes through the
        // layout's own touch dispatch and not through performClick on the child.
        tap(heads, head(heads, men.get(0)));
        assertEquals(View.VISIBLE, radar.findViewById(R.id.ll_nearby_user_card).getVisibility());
        awaitText(radar, R.id.tv_age, men.get(0).getAge());

        // Next and previous step through nearbyUsers in list order, so the card shows index 1 and
        // then index 0 again.
        click(radar, R.id.btn_next);
        awaitText(radar, R.id.tv_age, men.get(1).getAge());
        click(radar, R.id.btn_pre);
        awaitText(radar, R.id.tv_age, men.get(0).getAge());

        click(radar, R.id.btn_chat);
        assertEquals(men.get(0).getNickname(), text(follow(ChatActivity.class), R.id.header_tv_title));
    }

    /** An answer with no one nearby places no head (the server is down for the screen's own request). */
    @Test
    public void radarWithNoOneNearbyScansNoHead() throws Exception {
        loginAs(10001, "123456");
        // With the server stopped before the screen opens, its own request fails, so the only
        // nearby answer it handles is the one injected next.
        server.stop();
        RadarActivity radar = open(RadarActivity.class, new Intent());
        // handleNearbyResult is private and takes (boolean, JSONObject); the ClassParameter types
        // must match the declared parameter types for the reflective lookup to find it. The answer
        // has success true and an empty msg array.
        ReflectionHelpers.callInstanceMethod(radar, "handleNearbyResult", ClassParameter.from(boolean.class, true),
                ClassParameter.from(org.json.JSONObject.class, new org.json.JSONObject("{code:200,data:{result:1,msg:[]}}")));
        // Five seconds of looper time run any delayed placement queued in that span, so a head
        // placed late would still be counted here.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));
        assertEquals(0, ((RandomLayout) radar.findViewById(R.id.random_layout)).getChildCount());
    }

    @Test
    public void shakeFindsAMatchAndKeepsTheVibrationChoicePerUser() throws Exception {
        // Gives every data source a 1000 ms duration and no preparation delay, so the shake sounds
        // can be prepared and played under ShadowMediaPlayer.
        ShadowMediaPlayer.setMediaInfoProvider(new ShadowMediaPlayer.MediaInfoProvider() {
            @Override
            public ShadowMediaPlayer.MediaInfo get(DataSource source) {
                return new ShadowMediaPlayer.MediaInfo(1000, 0); // the shake sounds play
            }
        });
        // The accelerometer is added to the shadow SensorManager before the screen opens, so the
        // activity finds one when it registers its listener.
        SensorManager sensors = (SensorManager) RuntimeEnvironment.getApplication().getSystemService(Context.SENSOR_SERVICE);
        Sensor accelerometer = ShadowSensor.newInstance(Sensor.TYPE_ACCELEROMETER);
        shadowOf(sensors).addSensor(accelerometer);

        ActivityController<ShakeActivity> controller = openFromDiscovery(R.id.rl_shake_content, ShakeActivity.class);
        ShakeActivity shake = controller.get();
        final View searching = shake.findViewById(R.id.shake_searching);
        View matcher = shake.findViewById(R.id.shake_matcher);
        // A match is drawn at random (p = 0.64) from the nearby users, so the user shakes until one shows.
        for (int i = 0; i < 30 && matcher.getVisibility() != View.VISIBLE; i++) {
            shakePhone(sensors, accelerometer);
            // Each shake waits until the searching view turns INVISIBLE, advancing the clock each
            // round so the search delay elapses; the loop test then checks whether that shake
            // produced a match.
            awaitPassing(new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    return searching.getVisibility() == View.INVISIBLE;
                }
            });
        }
        assertEquals(View.VISIBLE, matcher.getVisibility());
        // The shadow Vibrator records the last pattern passed to it, so this checks the pattern
        // used for the match.
        assertArrayEquals(new long[] {500, 200, 500, 200}, shadowOf((Vibrator) shake.getSystemService(Context.VIBRATOR_SERVICE)).getPattern());
        String nick = text(shake, R.id.tv_shake_nick);
        // The nickname must be found in the space-separated list of nearby men; contains does a
        // substring check against the whole string.
        assertTrue(nick, "阿杰 大卫 小北 浩然 一鸣 大海 子轩 俊杰".contains(nick)); // the men
        click(shake, R.id.shake_matcher);
        assertEquals(nick, text(follow(ChatActivity.class), R.id.header_tv_title));

        // Vibration is turned off and the screen is destroyed, so the next ShakeActivity is a new
        // instance that has to read the stored choice. main is not rebuilt after the second login;
        // only the new ShakeActivity has to show the open icon for user 10005.
        click(shake, R.id.btn_vibrate);
        controller.pause().stop().destroy();
        assertEquals(R.drawable.shake_vibrate_close, vibrateIcon(openFromDiscovery(R.id.rl_shake_content, ShakeActivity.class).get()));
        loginAs(10005, "333333");
        assertEquals(R.drawable.shake_vibrate_open, vibrateIcon(openFromDiscovery(R.id.rl_shake_content, ShakeActivity.class).get()));
    }

    @Test
    public void eyesOnListsNearbyRefreshesAndGreetsAllOnceFreeThenAsksForVip() throws Exception {
        EyesOnActivity eyesOn = openFromDiscovery(R.id.rl_eyes_on_content, EyesOnActivity.class).get();
        final PullToRefreshListView list = (PullToRefreshListView) eyesOn.findViewById(R.id.pull_refresh_nearby);
        // nearby.php answers a page of the men at random: the six nearest or the two beyond them.
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return rows(list).size() > 1;
            }
        });
        // Kept as an object reference: after the pull, user(list, 0) != first shows that newly
        // loaded data was bound, even if the same man is listed first again.
        final NearbyUser first = user(list, 0);
        assertEquals(R.drawable.ic_nearby_hi, hiIcon(rows(list).get(0)));
        assertEquals(View.VISIBLE, eyesOn.findViewById(R.id.btn_one_key_say_hi).getVisibility());

        // The first man gets a message from this user elsewhere; pulling the list down (to either page) shows him
        // as greeted wherever he is listed, and the others not.
        post("/app/im/send.php", "uid", "10001", "user_id", first.getId(), "content", "你好");
        pullDown(list);
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Every row must show the no-hi icon exactly when its id equals the first man's
                // id. If the refresh lands on the page he is not on, every row must show the hi
                // icon.
                boolean shown = user(list, 0) != first;
                for (int i = 0; shown && i < rows(list).size(); i++) {
                    shown = hiIcon(rows(list).get(i)) == (first.getId().equals(user(list, i).getId()) ? R.drawable.ic_nearby_no_hi : R.drawable.ic_nearby_hi);
                }
                return shown;
            }
        });

        // Greeting everyone, then idling so the click's posted UI updates run before every visible
        // row is checked.
        click(eyesOn, R.id.btn_one_key_say_hi);
        shadowOf(Looper.getMainLooper()).idle();
        for (View row : rows(list)) {
            assertEquals(R.drawable.ic_nearby_no_hi, hiIcon(row));
        }
        // A greeted user writes back through the mailbox.
        awaitPassing(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                for (int i = 0; i < rows(list).size(); i++) {
                    // Ids are held as strings, so they are parsed. A non-null chat target for any
                    // listed user is taken as a reply arriving through the chat manager.
                    if (main.getChatManager().getTarget(Integer.parseInt(user(list, i).getId())) != null) {
                        return true;
                    }
                }
                return false;
            }
        });

        // A second one-key greeting is refused. The dialog's confirm starts MembershipActivity
        // from the activity itself, so its intent is read from shadowOf(eyesOn) with orderFromType
        // 6.
        click(eyesOn, R.id.btn_one_key_say_hi);
        Dialog ask = ShadowDialog.getLatestDialog();
        assertEquals("开通VIP服务，无限制使用群打招呼功能！", ((TextView) ask.findViewById(R.id.tv_single_msg_bottom)).getText().toString());
        ask.findViewById(R.id.tv_dialog_confirm).performClick();
        Intent membership = shadowOf(eyesOn).getNextStartedActivity();
        assertEquals(MembershipActivity.class.getName(), membership.getComponent().getClassName());
        assertEquals(6, membership.getIntExtra("orderFromType", 0));
    }

    @Test
    public void eyesOnWithTheServerDownEndsItsRefresh() {
        loginAs(10001, "123456");
        server.stop();
        final View list = open(EyesOnActivity.class, new Intent()).findViewById(R.id.pull_refresh_nearby);
        shadowOf(Looper.getMainLooper()).idle(); // the list starts its refresh as it opens
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // shown is a helper from the base class. The wait ends once the refreshing label
                // counts zero times, so the refresh has to finish even though its request failed.
                return shown(list, "正在刷新…") == 0;
            }
        });
    }

    @Test
    public void oneKeyHelloDialogGreetsTheListedUsers() {
        loginAs(10001, "123456");
        // Set directly so that the reply check below can reach main's chat manager.
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        // The one-key dialog is a DialogFragment added under the tag onekey_say_hello when main
        // starts; the idle lets that transaction run.
        final Dialog hello = ((DialogFragment) main.getSupportFragmentManager().findFragmentByTag("onekey_say_hello")).getDialog();
        assertTrue(hello.isShowing());
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return avatar(hello, R.id.onekey_user_small3) != R.drawable.ic_user_nophoto; // the fourth of four men
            }
        });

        // Tapping the open button greets the listed users and closes the dialog.
        hello.findViewById(R.id.onekey_open_rl).performClick();
        assertFalse(hello.isShowing());
        awaitPassing(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return main.getChatManager().getTarget(10005) != null; // the first greeted user writes back
            }
        });
        // A second MainActivity under the same login must not add the dialog fragment again.
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        assertNull(again.getSupportFragmentManager().findFragmentByTag("onekey_say_hello")); // once a day
    }

    private static int avatar(Dialog dialog, int id) {
        // getCreatedFromResId gives the resource id the drawable was made from, so a loaded avatar
        // differs from the no-photo placeholder.
        return shadowOf(((ImageView) dialog.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    /** The list's rows below its pull-down header row. */
    private static List<View> rows(PullToRefreshListView list) {
        ListView view = list.getRefreshableView();
        List<View> rows = new ArrayList<>();
        // Child i sits at adapter position firstVisible + i, and positions below the header count
        // belong to the pull-to-refresh header. Example: with one header and first visible
        // position 0, child 0 is skipped; scrolled so position 1 is first, child 0 is kept.
        for (int i = 0; i < view.getChildCount(); i++) {
            if (view.getFirstVisiblePosition() + i >= view.getHeaderViewsCount()) {
                rows.add(view.getChildAt(i));
            }
        }
        return rows;
    }

    /** The man shown in the given row of the list at its top. */
    private static NearbyUser user(PullToRefreshListView list, int row) {
        ListView view = list.getRefreshableView();
        // Counts from the first data item after the headers, not from the first visible child, so
        // user(list, i) matches rows(list).get(i) only while the list is at its top.
        return (NearbyUser) view.getItemAtPosition(view.getHeaderViewsCount() + row);
    }

    private static int hiIcon(View row) {
        return shadowOf(((ImageView) row.findViewById(R.id.iv_near_hi)).getDrawable()).getCreatedFromResId();
    }

    /** A finger drags the list down from its top by 200dp and lets go. */
    private static void pullDown(View list) {
        float x = list.getWidth() / 2f;
        float y = 10;
        // The pull length is scaled by screen density, so it is 200 px at density 1 and 400 px at
        // density 2. The move at half the length comes before the full move and the release.
        float dy = 200 * list.getResources().getDisplayMetrics().density;
        long now = SystemClock.uptimeMillis();
        list.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_MOVE, x, y + dy / 2, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 100, MotionEvent.ACTION_MOVE, x, y + dy, 0));
        list.dispatchTouchEvent(MotionEvent.obtain(now, now + 150, MotionEvent.ACTION_UP, x, y + dy, 0));
    }

    /** The phone moves hard one way, then the other, a tenth of a second later. */
    private static void shakePhone(SensorManager sensors, Sensor accelerometer) throws InterruptedException {
        // Two readings in opposite directions on x and y, with 9.8 on z, separated by a 100 ms
        // sleep.
        for (float x : new float[] {-30f, 30f}) {
            shadowOf(sensors).sendSensorEventToListeners(SensorEventBuilder.newBuilder()
                    .setSensor(accelerometer).setValues(new float[] {x, x, 9.8f}).build());
            Thread.sleep(100);
        }
    }

    private static int vibrateIcon(Activity shake) {
        return shadowOf(((ImageView) shake.findViewById(R.id.btn_vibrate)).getDrawable()).getCreatedFromResId();
    }

    /** Opens the main screen (logging in as 10001 first time), goes to the discovery tab and taps one of its tiles. */
    private <T extends Activity> ActivityController<T> openFromDiscovery(int tile, Class<T> screen) {
        if (main == null) {
            loginAs(10001, "123456");
            main = Robolectric.buildActivity(MainActivity.class).setup().get();
        }
        // Selecting the tab and idling lets the fragment transaction run before discoveryPage
        // looks for the tab's view.
        click(main, R.id.ll_assist);
        shadowOf(Looper.getMainLooper()).idle();
        discoveryPage().findViewById(tile).performClick();
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(screen.getName(), next.getComponent().getClassName());
        // Returns the controller, not the activity, so a caller can drive the lifecycle later, as
        // the shake test does when it destroys the screen.
        return Robolectric.buildActivity(screen, next).setup();
    }

    /** Like await(), but lets half a second of the screens' own timers pass on each round. */
    private void awaitPassing(final Callable<Boolean> condition) {
        // Each poll first runs 500 ms of the main looper's queued work. Example: four rounds let
        // two seconds of screen timers fire.
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
                return condition.call();
            }
        });
    }

    private void awaitText(final Activity activity, final int id, final String expected) {
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return expected.equals(text(activity, id));
            }
        });
    }

    private View discoveryPage() {
        // Returns the view of the first DiscoveryFragment in the manager; if the tab has never
        // been created, the test fails with an AssertionError.
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof DiscoveryFragment) {
                return fragment.getView();
            }
        }
        throw new AssertionError("no discovery page");
    }

    /** The head placed on the radar for the man, or null. */
    private static View head(RandomLayout heads, NearbyUser man) {
        for (int i = 0; i < heads.getChildCount(); i++) {
            // Tags are compared by reference, so a head matches only if its tag is the same
            // NearbyUser object held in nearbyUsers, not an equal copy.
            if (heads.getChildAt(i).getTag() == man) {
                return heads.getChildAt(i);
            }
        }
        return null;
    }

    /** A finger down and up in the middle of the child. */
    private static void tap(View parent, View child) {
        // getLeft and getTop are relative to the parent, so the centre computed here is in the
        // coordinates of the parent the events are sent to. The idle afterwards runs the click
        // work the tap posts.
        float x = (child.getLeft() + child.getRight()) / 2f;
        float y = (child.getTop() + child.getBottom()) / 2f;
        long now = SystemClock.uptimeMillis();
        parent.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        parent.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
