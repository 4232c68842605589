package com.cydero.seeklove2;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.app.DownloadManager;
import android.content.Context;
import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.cydero.seeklove2.bean.Area;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

import java.net.HttpURLConnection;
import java.net.URL;
import java.util.concurrent.Callable;

/** Dating and video show: one test a job, run as a user would, then the rules they rest on. */
public class DatingJobsTest extends AppTestCase {

    // ---- jobs ----

    @Test
    public void browseNearbyDatesPageOnAndOnlyTheOtherSex() {
        DatingActivity dating = openDating(10005, "333333");
        ListView list = list(dating, R.id.pull_refresh_dating);
        assertEquals(2, rows(list).getCount());

        click(dating, R.id.btn_diff_sex);
        assertEquals(1, rows(list).getCount());
        assertEquals("林夕", rowText(list, 0, R.id.tv_nick));
        assertEquals("周末一起看电影", rowText(list, 0, R.id.tv_summary));

        pullUp((PullToRefreshListView) dating.findViewById(R.id.pull_refresh_dating));
        awaitToast("没有更多信息了!");
    }

    @Test
    public void acceptADate() {
        DatingActivity dating = openDating(10006, "444444");
        ListView list = list(dating, R.id.pull_refresh_dating);
        int row = rowOf(list, "林夕");
        assertEquals("1人应邀：", rowText(list, row, R.id.tv_acceptor_num));

        row(list, row).findViewById(R.id.btn_accept).performClick();
        awaitToast("应邀成功，可在我的约会中查看进展！！");

        DatingActivity again = open(DatingActivity.class, new Intent());
        final ListView list2 = list(again, R.id.pull_refresh_dating);
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return rows(list2).getCount() > 1;
            }
        });
        row = rowOf(list2, "林夕");
        assertEquals("2人应邀：", rowText(list2, row, R.id.tv_acceptor_num));
        assertEquals(View.INVISIBLE, row(list2, row).findViewById(R.id.btn_accept).getVisibility());
    }

    @Test
    public void publishADateSeeItAsMineAndCancelIt() {
        DatingActivity dating = openDating(10006, "444444");
        assertEquals("我的约会", text(dating, R.id.header_tv_confirm));

        // his weekend date: see it, cancel it
        click(dating, R.id.header_tv_confirm);
        MinePublishActivity mine = follow(MinePublishActivity.class);
        awaitText(mine, R.id.tv_title, "周日去爬山");
        click(mine, R.id.tv_cancel);
        clickDialog(R.id.tv_dialog_cancel); // "坚决取消"
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ShadowDialog.getLatestDialog() instanceof com.cydero.seeklove2.widget.SingleActionDialog;
            }
        });
        clickDialog(R.id.tv_dialog_confirm);
        returnTo(dating, mine);
        assertEquals("发起约会", text(dating, R.id.header_tv_confirm));
        assertEquals(1, rows(list(dating, R.id.pull_refresh_dating)).getCount());

        // a new one: title, place, template, one invitee
        click(dating, R.id.header_tv_confirm);
        PublishActivity publish = follow(PublishActivity.class);
        awaitNonEmpty(publish, R.id.tv_bottom_nick);
        ((TextView) publish.findViewById(R.id.et_title)).setText("周六西湖骑行");

        click(publish, R.id.et_place);
        AreaSelectActivity area = follow(AreaSelectActivity.class);
        pickArea(area, "浙江");
        pickArea(area, "杭州");
        pickArea(area, "西湖区");
        returnTo(publish, area);
        assertEquals("西湖区", text(publish, R.id.et_place));

        click(publish, R.id.ll_content);
        TemplateActivity template = follow(TemplateActivity.class);
        ListView templates = (ListView) template.findViewById(R.id.refresh_list_view);
        String first = (String) templates.getAdapter().getItem(0);
        templates.performItemClick(templates.getAdapter().getView(0, null, templates), 0, 0);
        returnTo(publish, template);
        assertEquals(first, text(publish, R.id.et_content));

        click(publish, R.id.tv_action_select);
        assertEquals("还可以给2个对象发起定向邀约", text(publish, R.id.tv_left_tips));
        click(publish, R.id.btn_publish);
        assertEquals("您还有2个定向邀约名额未使用，确定发起约会吗？", dialogMessage());
        clickDialog(R.id.tv_dialog_confirm);
        awaitToast("发起约会成功！");
        returnTo(dating, publish);
        assertEquals("我的约会", text(dating, R.id.header_tv_confirm));
        assertEquals("周六西湖骑行", rowText(list(dating, R.id.pull_refresh_dating), 0, R.id.tv_summary));

        // seen as mine
        click(dating, R.id.header_tv_confirm);
        mine = follow(MinePublishActivity.class);
        awaitText(mine, R.id.tv_title, "周六西湖骑行");
        assertEquals("西湖区", text(mine, R.id.tv_place));
        assertEquals(first, text(mine, R.id.tv_content));
    }

    /** Nothing in the app starts MineDateActivity; it is opened as its own screen. */
    @Test
    public void myDateAcceptorsAndSendAFlower() {
        loginAs(10005, "333333");
        ListView list = openMineDate();
        assertEquals("林夕", rowText(list, 0, R.id.tv_nick));
        assertEquals("送花", rowText(list, 0, R.id.tv_gift));

        row(list, 0).findViewById(R.id.tv_gift).performClick();
        clickDialog(R.id.tv_dialog_confirm); // "赠送"
        awaitToast("送礼成功，您将在对方应邀列表中优先显示");
        assertEquals("已送", rowText(list, 0, R.id.tv_gift));
        assertEquals(4, UserSessionManager.getInstance().getUser().getGiftCount());
        assertEquals("4", server.user(10005).optString("gift_count"));

        row(list, 0).findViewById(R.id.tv_gift).performClick();
        awaitToast("该对象已经送过鲜花了");
    }

    /** Nothing in the app starts VideoShowActivity; it is opened as its own screen. */
    @Test
    public void videoShowOwnerWatchersUnlockByFlowerAndPlay() throws Exception {
        loginAs(10007, "555555");
        buyFlowers(10007, "555555");
        VideoShowActivity show = openVideo();
        assertEquals("小雨", text(show, R.id.tv_nick));
        assertEquals("深圳", text(show, R.id.tv_location));
        assertEquals("129次播放", text(show, R.id.tv_play_count));
        assertEquals("阿杰", watcherNick(show, 0));
        assertTrue(text(show, R.id.tv_rose_sum).contains("1"));

        click(show, R.id.img_play);
        assertEquals("消耗一朵鲜花，解锁该视频?", dialogMessage());
        clickDialog(R.id.tv_dialog_confirm);
        awaitToast("送礼成功，视频下载完成将自动播放！");
        assertEquals("小北", watcherNick(show, 0));
        assertTrue(text(show, R.id.tv_rose_sum).contains("2"));
        assertEquals(View.GONE, show.findViewById(R.id.tv_give).getVisibility());
        assertEquals("9", server.user(10007).optString("gift_count"));

        Intent view = completeDownload(show);
        assertEquals(Intent.ACTION_VIEW, view.getAction());
        assertEquals("video/*", view.getType());
        assertEquals("130次播放", text(show, R.id.tv_play_count));
    }

    @Test
    public void videoShowInviteToADateAndOpenProfile() {
        loginAs(10006, "444444");
        VideoShowActivity show = openVideo();
        assertEquals(View.GONE, show.findViewById(R.id.tv_give).getVisibility());

        click(show, R.id.tv_chat);
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(((TextView) dialog.findViewById(R.id.tv_date_content)).getText().toString().endsWith("一起喝咖啡聊聊天"));
        dialog.findViewById(R.id.tv_date_her).performClick();
        awaitToast("发起成功，可在我的约会中查看进展！！");
        assertEquals("小雨", rowText(openMineDate(), 0, R.id.tv_nick));

        click(show, R.id.tv_check);
        Intent profile = shadowOf(show).getNextStartedActivity();
        assertEquals(UserDetailsActivity.class.getName(), profile.getComponent().getClassName());
        assertEquals("10001", profile.getStringExtra("USER_ID"));
    }

    // ---- rules ----

    /** Accepting checks the profile first, then VIP; neither sends the invite. */
    @Test
    public void aDateWithMoreAcceptorsThanSlotsShowsThirteen() throws Exception {
        for (int i = 0; i < 13; i++) { // 林夕's date (did 1) has one acceptor already
            JSONObject user = post("/app/user/register.php", "nickname", "应邀" + i, "sex", "1", "age", "30");
            post("/app/date/invite.php", "uid", user.getJSONObject("data").getJSONObject("msg").getString("id"),
                    "user_id", "10002", "did", "1");
        }
        DatingActivity dating = openDating(10006, "444444");
        ListView list = list(dating, R.id.pull_refresh_dating);
        int row = rowOf(list, "林夕");
        assertEquals("14人应邀：", rowText(list, row, R.id.tv_acceptor_num));
        android.view.ViewGroup acceptors = (android.view.ViewGroup) row(list, row).findViewById(R.id.ll_acceptor_container);
        assertEquals(13, acceptors.getChildCount());
        assertEquals(View.VISIBLE, acceptors.getChildAt(12).getVisibility());
    }

    /** Back from the districts before they arrive: the picker stays on the cities and picks on. */
    @Test
    public void areaPickerLeftBeforeTheDistrictsArrive() {
        AreaSelectActivity area = open(AreaSelectActivity.class, new Intent());
        pickArea(area, "浙江");
        clickArea(area, "杭州");
        area.getSupportFragmentManager().executePendingTransactions(); // the districts page asks for them
        area.onBackPressed();
        post("/app/misc/address_list.php", "city", "杭州市"); // answered after the page's own request
        pickArea(area, "杭州");
        pickArea(area, "西湖区");
        assertTrue(area.isFinishing());
    }

    @Test
    public void acceptChecksProfileThenVip() {
        DatingActivity dating = openDating(10007, "555555"); // no contact given
        ListView list = list(dating, R.id.pull_refresh_dating);
        row(list, rowOf(list, "林夕")).findViewById(R.id.btn_accept).performClick();
        assertEquals("真诚交友，您需要完整填写(待完善)的资料才可以应邀约会哦~", dialogMessage());
        clickDialog(R.id.tv_dialog_confirm);
        assertEquals(PersonalActivity.class.getName(), nextStarted().getComponent().getClassName());

        dating = openDating(10005, "333333"); // complete, not VIP
        list = list(dating, R.id.pull_refresh_dating);
        row(list, rowOf(list, "大卫")).findViewById(R.id.btn_accept).performClick();
        assertEquals("只有会员才可以应邀哦，赶紧开通会员，和周围的美眉开启浪漫的约会吧！", dialogMessage());
        clickDialog(R.id.tv_dialog_confirm);
        Intent vip = nextStarted();
        assertEquals(MembershipActivity.class.getName(), vip.getComponent().getClassName());
        assertEquals(3, vip.getIntExtra("orderFromType", 0));
    }

    /** Publishing needs title, place and content, then a complete profile. */
    @Test
    public void publishNeedsFieldsThenACompleteProfile() {
        loginAs(10007, "555555");
        PublishActivity publish = open(PublishActivity.class, new Intent());
        click(publish, R.id.btn_publish);
        awaitToast("标题需要填写");
        fillPublish(publish);
        click(publish, R.id.btn_publish);
        assertEquals("真诚交友，需要完整填写资料才可以发布约会哦。", dialogMessage());
    }

    /** A woman who is not VIP is asked to join, worded by her sex (1 or 2). */
    @Test
    public void publishByNonVipWomanOffersMembership() {
        loginAs(10001, "123456");
        PublishActivity publish = open(PublishActivity.class, new Intent());
        fillPublish(publish);
        click(publish, R.id.btn_publish);
        clickDialog(R.id.tv_dialog_confirm); // "发起约会" with unused invites
        assertEquals("只有会员才可以发起约会哦，赶紧开通会员，和周围的帅哥开启浪漫的约会吧！", dialogMessage());
        clickDialog(R.id.tv_dialog_confirm);
        Intent vip = nextStarted();
        assertEquals(MembershipActivity.class.getName(), vip.getComponent().getClassName());
        assertEquals(10, vip.getIntExtra("orderFromType", 0));
    }

    /** At most three invitees can be picked. */
    @Test
    public void publishInvitesAtMostThree() {
        loginAs(10006, "444444");
        PublishActivity publish = open(PublishActivity.class, new Intent());
        awaitNonEmpty(publish, R.id.tv_bottom_nick);
        for (int i = 0; i < 3; i++) {
            click(publish, R.id.tv_action_select);
            click(publish, R.id.btn_next);
        }
        assertEquals("还可以给0个对象发起定向邀约", text(publish, R.id.tv_left_tips));
        click(publish, R.id.tv_action_select);
        awaitToast("定向邀约名额已满");
    }

    /** A refresh that brings no one leaves nothing to view or pick. */
    @Test
    public void publishAfterAnEmptyRefreshViewsAndPicksNoOne() throws Exception {
        loginAs(10006, "444444");
        PublishActivity publish = open(PublishActivity.class, new Intent());
        awaitNonEmpty(publish, R.id.tv_bottom_nick);
        ReflectionHelpers.callInstanceMethod(publish, "onNearbyLoaded", ClassParameter.from(boolean.class, true),
                ClassParameter.from(JSONObject.class, new JSONObject("{code:200,data:{result:1,msg:[]}}")));
        click(publish, R.id.tv_action_check);
        click(publish, R.id.tv_action_select);
        assertEquals(null, shadowOf(publish).getNextStartedActivity());
        assertEquals("还可以给3个对象发起定向邀约", text(publish, R.id.tv_left_tips));
    }

    /** With the server down, a pull for more ends its loading row. */
    @Test
    public void pullUpWithTheServerDownEndsTheLoadingRow() {
        loginAs(10005, "333333");
        server.stop();
        DatingActivity dating = open(DatingActivity.class, new Intent());
        final PullToRefreshListView view = (PullToRefreshListView) dating.findViewById(R.id.pull_refresh_dating);
        pullUp(view);
        assertEquals(1, shown(view, "正在加载…"));
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shown(view, "正在加载…") == 0;
            }
        });
    }

    /** Short of flowers, the flower for a date opens membership (order type 24). */
    @Test
    public void flowerShortOpensMembership() {
        loginAs(10006, "444444"); // no flowers
        post("/app/date/invite.php", "uid", "10006", "user_id", "10002", "did", "1");
        ListView list = openMineDate();
        row(list, 0).findViewById(R.id.tv_gift).performClick();
        clickDialog(R.id.tv_dialog_confirm);
        awaitToast("鲜花数量不足");
        Intent vip = nextStarted();
        assertEquals(MembershipActivity.class.getName(), vip.getComponent().getClassName());
        assertEquals(24, vip.getIntExtra("orderFromType", 0));
        assertEquals("送花", rowText(list, 0, R.id.tv_gift));
    }

    /** Without flowers a locked video is not played; membership or flowers are offered. */
    @Test
    public void lockedVideoWithoutFlowersOffersMembership() {
        loginAs(10007, "555555");
        VideoShowActivity show = openVideo();
        click(show, R.id.img_play);
        assertEquals("开通会员或者购买鲜花即可解锁观看用户视频?", dialogMessage());
        clickDialog(R.id.tv_dialog_confirm);
        Intent vip = nextStarted();
        assertEquals(MembershipActivity.class.getName(), vip.getComponent().getClassName());
        assertEquals(25, vip.getIntExtra("orderFromType", 0));
        assertEquals(0, shadowOf((DownloadManager) show.getSystemService(Context.DOWNLOAD_SERVICE)).getRequestCount());
    }

    /** A VIP plays without spending a flower. */
    @Test
    public void vipPlaysWithoutAFlower() throws Exception {
        loginAs(10006, "444444");
        VideoShowActivity show = openVideo();
        click(show, R.id.img_play);
        Dialog mobile = ShadowDialog.getLatestDialog();
        if (mobile != null && mobile.isShowing()) {
            clickDialog(R.id.tv_dialog_confirm); // "继续播放" on a mobile network
        }
        assertEquals(Intent.ACTION_VIEW, completeDownload(show).getAction());
        assertEquals("0", server.user(10006).optString("gift_count"));
    }

    /** The date dialog shows the place under place and the date under time, also when the cached
     *  entry under the owner's uid is not a date entry (the owner's own records on this device). */
    @Test
    public void videoDateDialogKeepsPlaceAndTimeApart() {
        loginAs(10001, "123456");
        UserSessionManager.getInstance().markLocked();
        loginAs(10006, "444444");
        VideoShowActivity show = openVideo();
        click(show, R.id.tv_chat);
        Dialog dialog = ShadowDialog.getLatestDialog();
        String place = ((TextView) dialog.findViewById(R.id.tv_date_place)).getText().toString();
        String time = ((TextView) dialog.findViewById(R.id.tv_date_time)).getText().toString();
        assertTrue(time, time.matches(".*\\d{4}/\\d{2}/\\d{2}"));
        assertFalse(place, place.matches(".*\\d{4}/\\d{2}/\\d{2}"));
    }

    /** Before the video's info has come (here the server is down), play and the date button do nothing. */
    @Test
    public void videoShowWithoutItsInfoIgnoresPlayAndChat() {
        VideoShowActivity show = openVideoServerDown();
        click(show, R.id.img_play);
        click(show, R.id.tv_chat);
        assertNull(ShadowDialog.getLatestDialog());
    }

    // ---- helpers ----

    private DatingActivity openDating(int uid, String password) {
        loginAs(uid, password);
        MainActivity main = open(MainActivity.class, new Intent());
        click(main, R.id.ll_assist);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        click(main, R.id.rl_date_content);
        DatingActivity dating = follow(DatingActivity.class);
        final ListView list = list(dating, R.id.pull_refresh_dating);
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return rows(list).getCount() > 0;
            }
        });
        return dating;
    }

    private ListView openMineDate() {
        MineDateActivity mine = open(MineDateActivity.class, new Intent());
        final ListView list = list(mine, R.id.pull_refresh_date);
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return rows(list).getCount() > 0;
            }
        });
        return list;
    }

    private VideoShowActivity openVideo() {
        // a device that has not downloaded the video yet (the session's prefs outlive a test)
        UserSessionManager.getInstance().getPrefs().edit().remove("video_list").commit();
        VideoShowActivity show = open(VideoShowActivity.class, new Intent().putExtra("videoId", 1));
        awaitText(show, R.id.tv_video_title, "我的自我介绍");
        final View container = show.findViewById(R.id.ll_watcher_container);
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ((android.view.ViewGroup) container).getChildCount() > 0;
            }
        });
        return show;
    }

    private VideoShowActivity openVideoServerDown() {
        loginAs(10007, "555555");
        server.stop();
        VideoShowActivity show = open(VideoShowActivity.class, new Intent().putExtra("videoId", 1));
        awaitToast("网络状态异常");
        return show;
    }

    private static String watcherNick(Activity show, int index) {
        View row = ((android.view.ViewGroup) show.findViewById(R.id.ll_watcher_container)).getChildAt(index);
        return ((TextView) row.findViewById(R.id.tv_watcher_nick)).getText().toString();
    }

    /** The system's download fetches the video and finishes; returns what the app then starts to play it. */
    private Intent completeDownload(Activity show) throws Exception {
        DownloadManager dm = (DownloadManager) show.getSystemService(Context.DOWNLOAD_SERVICE);
        assertEquals(1, shadowOf(dm).getRequestCount());
        URL video = new URL(shadowOf(shadowOf(dm).getRequest(0)).getUri().toString());
        assertEquals(200, ((HttpURLConnection) video.openConnection()).getResponseCode());
        android.database.Cursor c = dm.query(new DownloadManager.Query());
        long id = -1;
        while (c.moveToNext()) {
            id = c.getLong(c.getColumnIndex(DownloadManager.COLUMN_ID));
        }
        c.close();
        show.sendBroadcast(new Intent(DownloadManager.ACTION_DOWNLOAD_COMPLETE).putExtra(DownloadManager.EXTRA_DOWNLOAD_ID, id));
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return shadowOf(show).getNextStartedActivity();
    }

    /** Ten flowers bought by the test's own call: an order, then its payment marked. */
    private void buyFlowers(int uid, String password) {
        post("/app/pay/alipay/user_pay.php", "uid", String.valueOf(uid), "session_id",
                UserSessionManager.getInstance().getUser().getSessionId(), "consume_type", "11", "total_fee", "10");
        server.markOrderPaid(server.lastOrder(uid).optString("oid"));
        loginAs(uid, password);
    }

    private static void fillPublish(PublishActivity publish) {
        ((TextView) publish.findViewById(R.id.et_title)).setText("一起吃饭");
        ((TextView) publish.findViewById(R.id.et_place)).setText("南山区");
        ((TextView) publish.findViewById(R.id.et_content)).setText("找家好吃的餐厅");
    }

    private void pickArea(AreaSelectActivity area, String name) {
        clickArea(area, name);
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    /** Taps the row name on the picker's page, once it shows; runs nothing the tap posts. */
    private void clickArea(final AreaSelectActivity area, final String name) {
        final ListView[] list = new ListView[1];
        final int[] position = {-1};
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Fragment page = area.getSupportFragmentManager().findFragmentById(R.id.fl_area_container);
                if (page == null || page.getView() == null) {
                    return false;
                }
                list[0] = (ListView) page.getView().findViewById(R.id.refresh_list_view);
                ListAdapter adapter = list[0].getAdapter();
                for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
                    if (name.equals(((Area) adapter.getItem(i)).getAreaName())) {
                        position[0] = i;
                        return true;
                    }
                }
                return false;
            }
        });
        list[0].performItemClick(list[0].getAdapter().getView(position[0], null, list[0]), position[0], 0);
    }

    /** Hands the finished child's result back to the activity that started it. */
    private static void returnTo(Activity parent, Activity child) {
        ShadowActivity c = shadowOf(child);
        assertTrue(child.isFinishing());
        shadowOf(parent).receiveResult(child.getIntent(), c.getResultCode(), c.getResultIntent());
    }

    private static ListView list(Activity activity, int id) {
        return ((PullToRefreshListView) activity.findViewById(id)).getRefreshableView();
    }

    /** The app's own adapter, under the list's pull-down header row. */
    private static ListAdapter rows(ListView list) {
        return ((HeaderViewListAdapter) list.getAdapter()).getWrappedAdapter();
    }

    private static View row(ListView list, int position) {
        return rows(list).getView(position, null, list);
    }

    private static String rowText(ListView list, int position, int id) {
        return ((TextView) row(list, position).findViewById(id)).getText().toString();
    }

    private static int rowOf(ListView list, String nick) {
        for (int i = 0; i < rows(list).getCount(); i++) {
            if (nick.equals(rowText(list, i, R.id.tv_nick))) {
                return i;
            }
        }
        throw new AssertionError("no row for " + nick);
    }

    private static String dialogMessage() {
        return ((TextView) ShadowDialog.getLatestDialog().findViewById(R.id.tv_single_msg_bottom)).getText().toString();
    }

    private void clickDialog(int id) {
        ShadowDialog.getLatestDialog().findViewById(id).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
    }

    private void awaitText(final Activity activity, final int id, final String expected) {
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return expected.equals(text(activity, id));
            }
        });
    }

    private void awaitNonEmpty(final Activity activity, final int id) {
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return text(activity, id).length() > 0;
            }
        });
    }

    /** A finger drags the list up past its end and lets go. */
    private static void pullUp(PullToRefreshListView view) {
        view.getRefreshableView().scrollListBy(100000);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        long t = SystemClock.uptimeMillis();
        view.onTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 10, 1000, 0));
        view.onTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, 10, -1000, 0));
        view.onTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 10, -1000, 0));
    }
}
