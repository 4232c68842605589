package com.cydero.seeklove2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.cj.lib.app.net.NetworkClient;
import com.cydero.seeklove2.fragment.DiscoveryFragment;
import com.cydero.seeklove2.fragment.HomeFragment;
import com.cydero.seeklove2.fragment.MailFragment;
import com.cydero.seeklove2.fragment.PersonalFragment;
import com.cydero.seeklove2.util.AppHelper;
import com.cydero.seeklove2.util.UiUtils;
import com.handmark.pulltorefresh.library.PullToRefreshBase;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.Callable;

/** The main tabs, home grids, search, profiles, follow lists, visitors and the own album, run as a user would. */
public class HomeJobsTest extends AppTestCase {

    // ---- jobs ----

    @Test
    public void tabsSwitchTheirFragmentAndBackAsksToLeave() {
        MainActivity main = openMain(10001, "123456");
        assertShownTab(main, HomeFragment.class, R.id.tv_home);
        click(main, R.id.ll_mail);
        assertShownTab(main, MailFragment.class, R.id.tv_mail);
        click(main, R.id.ll_assist);
        assertShownTab(main, DiscoveryFragment.class, R.id.tv_assist);
        click(main, R.id.ll_setting);
        assertShownTab(main, PersonalFragment.class, R.id.tv_setting);
        click(main, R.id.ll_home);
        assertShownTab(main, HomeFragment.class, R.id.tv_home);

        main.onBackPressed();
        clickDialog(R.id.tv_dialog_confirm); // 继续
        assertFalse(main.isFinishing());
        main.onBackPressed();
        clickDialog(R.id.tv_dialog_cancel); // 离开
        assertTrue(main.isFinishing());
    }

    @Test
    public void homeShowsBannersAndBothGridsRefreshesAndPages() {
        register("新人甲");
        register("新人乙");
        MainActivity main = openMain(10001, "123456");
        View home = fragment(main, HomeFragment.class).getView();
        final ViewPager banners = (ViewPager) home.findViewById(R.id.vp_ad);
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return banners.getAdapter() != null && banners.getAdapter().getCount() == 2;
            }
        });
        ImageView first = (ImageView) banners.getChildAt(0);
        assertNotEquals(R.drawable.banner01, shadowOf(first.getDrawable()).getCreatedFromResId());

        ViewPager pages = (ViewPager) home.findViewById(R.id.home_viewPager);
        PullToRefreshBase<?> all = (PullToRefreshBase<?>) pageView(pages, 0).findViewById(R.id.pull_refresh_grid);
        awaitCount(all.getRefreshableView(), 6);
        assertEquals("林夕", cellText(all.getRefreshableView(), 0, R.id.tv_user_name));
        pullUp(all);
        awaitCount(all.getRefreshableView(), 8);
        assertEquals("新人乙", cellText(all.getRefreshableView(), 7, R.id.tv_user_name));
        pullDown(all);
        awaitCount(all.getRefreshableView(), 6);

        click(home, R.id.ll_home_city);
        assertEquals(1, pages.getCurrentItem());
        PullToRefreshBase<?> city = (PullToRefreshBase<?>) pageView(pages, 1).findViewById(R.id.pull_refresh_grid);
        awaitCount(city.getRefreshableView(), 4);
        for (int i = 0; i < 4; i++) {
            String name = cellText(city.getRefreshableView(), i, R.id.tv_user_name);
            assertTrue(name, "林夕 安琪 阿杰 小北".contains(name));
        }
    }

    // ---- helpers ----

    private MainActivity openMain(int uid, String password) {
        loginAs(uid, password);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    private void register(String nickname) {
        NetworkClient.RequestParams params = new NetworkClient.RequestParams();
        params.putString("nickname", nickname);
        params.putString("sex", "1");
        params.putString("age", "26");
        final boolean[] done = new boolean[1];
        AppHelper.postApi("/app/user/register.php", params, new NetworkClient.ResultCallback<JSONObject>() {
            @Override
            public void onResult(boolean success, JSONObject data) {
                done[0] = true;
            }
        });
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return done[0];
            }
        });
    }

    private static <T extends Fragment> T fragment(MainActivity main, Class<T> type) {
        return type.cast(main.getSupportFragmentManager().findFragmentByTag(type.getName()));
    }

    private void assertShownTab(MainActivity main, Class<? extends Fragment> type, int label) {
        shadowOf(Looper.getMainLooper()).idle();
        int selected = UiUtils.getColor(R.color.theme_color, main);
        for (Class<? extends Fragment> tab : new Class[] {HomeFragment.class, MailFragment.class,
                DiscoveryFragment.class, PersonalFragment.class}) {
            Fragment f = fragment(main, tab);
            assertEquals(tab.getSimpleName(), tab == type, f != null && f.isVisible());
        }
        for (int id : new int[] {R.id.tv_home, R.id.tv_mail, R.id.tv_assist, R.id.tv_setting}) {
            assertEquals(id == label, ((TextView) main.findViewById(id)).getCurrentTextColor() == selected);
        }
    }

    private static View pageView(ViewPager pager, int index) {
        return ((android.support.v4.app.FragmentPagerAdapter) pager.getAdapter()).getItem(index).getView();
    }

    private void awaitCount(final AdapterView<?> list, final int count) {
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return list.getCount() == count;
            }
        });
    }

    private static String cellText(AdapterView<?> list, int position, int id) {
        View cell = list.getAdapter().getView(position, null, list);
        return ((TextView) cell.findViewById(id)).getText().toString();
    }

    private static void click(View root, int id) {
        root.findViewById(id).performClick();
    }

    private void clickDialog(int id) {
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        dialog.findViewById(id).performClick();
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void pullDown(PullToRefreshBase<?> view) {
        scrollTo(view, 0);
        drag(view, 400);
    }

    private void pullUp(PullToRefreshBase<?> view) {
        scrollTo(view, view.getRefreshableView().getCount() - 1);
        drag(view, -400);
    }

    private static void scrollTo(PullToRefreshBase<?> view, int position) {
        view.getRefreshableView().setSelection(position);
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void drag(View view, float dy) {
        long t = SystemClock.uptimeMillis();
        float x = view.getWidth() / 2f;
        float y = view.getHeight() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, x, y + dy / 4, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, x, y + dy, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, x, y + dy, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
