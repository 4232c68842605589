package com.cydero.seeklove2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import com.cydero.seeklove2.bean.NearbyUser;
import com.cydero.seeklove2.widget.RandomLayout;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.time.Duration;
import java.util.concurrent.Callable;

/** The discovery tab's screens, each opened from the main screen as a user would. */
public class DiscoveryJobsTest extends AppTestCase {

    private MainActivity main;

    @Test
    public void radarPlacesHeadsShowsCardStepsAndOpensChat() {
        final RadarActivity radar = openFromDiscovery(R.id.rl_match_content, RadarActivity.class);
        final RandomLayout heads = (RandomLayout) radar.findViewById(R.id.random_layout);
        awaitPassing(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return heads.getChildCount() == 3; // the three men near user 10001
            }
        });
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ((ImageView) radar.findViewById(R.id.iv_radar_map)).getDrawable() != null;
            }
        });

        View head = heads.getChildAt(0);
        tap(heads, head);
        final NearbyUser first = (NearbyUser) head.getTag();
        assertEquals(View.VISIBLE, radar.findViewById(R.id.ll_nearby_user_card).getVisibility());
        awaitText(radar, R.id.tv_age, first.getAge());

        click(radar, R.id.btn_next);
        awaitText(radar, R.id.tv_age, ((NearbyUser) heads.getChildAt(1).getTag()).getAge());
        click(radar, R.id.btn_pre);
        awaitText(radar, R.id.tv_age, first.getAge());

        click(radar, R.id.btn_chat);
        ChatActivity chat = follow(ChatActivity.class);
        assertEquals(first.getNickname(), text(chat, R.id.header_tv_title));
    }

    /** Logs in as 10001, opens the main screen, goes to the discovery tab and taps one of its tiles. */
    private <T extends Activity> T openFromDiscovery(int tile, Class<T> screen) {
        loginAs(10001, "123456");
        main = Robolectric.buildActivity(MainActivity.class).setup().get();
        click(main, R.id.ll_assist);
        shadowOf(Looper.getMainLooper()).idle();
        click(main, tile);
        return follow(screen);
    }

    /** Like await(), but lets half a second of the screens' own timers pass on each round. */
    private void awaitPassing(final Callable<Boolean> condition) {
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

    /** A finger down and up in the middle of the child. */
    private static void tap(View parent, View child) {
        float x = (child.getLeft() + child.getRight()) / 2f;
        float y = (child.getTop() + child.getBottom()) / 2f;
        long now = SystemClock.uptimeMillis();
        parent.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
        parent.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
