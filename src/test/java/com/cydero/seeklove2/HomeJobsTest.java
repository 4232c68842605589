/*
 * Robolectric tests that run the main tabs, the home grids, search, profiles, follow and visitor
 * lists, the user's own album and the chat picture viewer through the UI. They are grouped as user
 * flows, then rules for edge cases, then helpers. A test logs in, builds MainActivity or opens a
 * screen directly, finds fragments by their class-name tag and views by id, and acts through
 * clicks, hand-made drags and results passed back between activities. The base class's follow is
 * used where the next screen must be live, and started where only its intent matters. Because
 * server answers arrive later, assertions wait on counts, text, icons or visibility, and many
 * steps idle the main looper first.
 */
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

import com.cydero.seeklove2.bean.ChatMessage;
import com.cydero.seeklove2.bean.ChatUser;
import com.cydero.seeklove2.fragment.DiscoveryFragment;
import com.cydero.seeklove2.fragment.HomeFragment;
import com.cydero.seeklove2.fragment.MailFragment;
import com.cydero.seeklove2.fragment.PersonalFragment;
import com.cydero.seeklove2.util.UiUtils;
import com.handmark.pulltorefresh.library.PullToRefreshBase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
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
        // openMain logs in and idles, so the home tab is committed before the first check.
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

        // In the back dialog, confirm keeps the activity and cancel finishes it.
        main.onBackPressed();
        clickDialog(R.id.tv_dialog_confirm); // 继续
        assertFalse(main.isFinishing());
        main.onBackPressed();
        clickDialog(R.id.tv_dialog_cancel); // 离开
        assertTrue(main.isFinishing());
    }

    @Test
    public void homeShowsBannersAndBothGridsRefreshesAndPages() {
        MainActivity main = openMain(10001, "123456"); // a woman: the grids show men
        View home = fragment(main, HomeFragment.class).getView();
        final ViewPager banners = (ViewPager) home.findViewById(R.id.vp_ad);
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Waits for exactly two banner pages from the server.
                return banners.getAdapter() != null && banners.getAdapter().getCount() == 2;
            }
        });
        ImageView first = (ImageView) banners.getChildAt(0);
        // The first banner is not the local banner01, so it came from the server; the server-down
        // test checks the opposite.
        assertNotEquals(R.drawable.banner01, shadowOf(first.getDrawable()).getCreatedFromResId());
        click(home, R.id.img_header_privilege);
        // The home header's privilege icon sends orderFromType 22.
        assertEquals(22, started(MembershipActivity.class).getIntExtra("orderFromType", 0));

        ViewPager pages = (ViewPager) home.findViewById(R.id.home_viewPager);
        PullToRefreshBase<?> all = (PullToRefreshBase<?>) pageView(pages, 0).findViewById(R.id.pull_refresh_grid);
        // The first page has six cells. Pulling up adds the second page's two, giving eight, and
        // pulling down reloads only the first page, giving six again.
        awaitCount(all.getRefreshableView(), 6);
        assertEquals("阿杰", cellText(all.getRefreshableView(), 0, R.id.tv_user_name));
        pullUp(all);
        awaitCount(all.getRefreshableView(), 8);
        assertEquals("俊杰", cellText(all.getRefreshableView(), 7, R.id.tv_user_name));
        pullDown(all);
        awaitCount(all.getRefreshableView(), 6);

        click(home, R.id.ll_home_city);
        // The city label switches the pager to page index 1.
        assertEquals(1, pages.getCurrentItem());
        PullToRefreshBase<?> city = (PullToRefreshBase<?>) pageView(pages, 1).findViewById(R.id.pull_refresh_grid);
        awaitCount(city.getRefreshableView(), 6);
        pullUp(city);
        awaitCount(city.getRefreshableView(), 7);
        // All seven cells, including the one added by the second city page, must be one of the
        // listed men of that city.
        for (int i = 0; i < 7; i++) {
            String name = cellText(city.getRefreshableView(), i, R.id.tv_user_name);
            assertTrue(name, "阿杰 小北 浩然 一鸣 大海 子轩 俊杰".contains(name)); // the men of 深圳
        }
    }

    @Test
    public void searchByIdShowsTheCardTogglesFollowAndSaysHi() {
        MainActivity main = openMain(10001, "123456");
        click(fragment(main, HomeFragment.class).getView(), R.id.iv_header_search);
        HomeSearchActivity search = follow(HomeSearchActivity.class);
        // The helper enters the id, taps search and waits until the result container is visible.
        search("10004", search);
        assertEquals("安琪", text(search, R.id.tv_nick));
        assertEquals("29岁", text(search, R.id.tv_age));
        assertIcon(R.drawable.ic_home_search_follow, search, R.id.img_follow);

        // Following from the card changes the icon only after the server answers, so it is
        // awaited; searching again then has to show the followed icon from the server's data.
        click(search, R.id.img_follow);
        awaitIcon(R.drawable.ic_home_search_followed, search, R.id.img_follow);
        search("10004", search); // the server now answers is_concern 1
        assertIcon(R.drawable.ic_home_search_followed, search, R.id.img_follow);
        click(search, R.id.img_follow);
        awaitIcon(R.drawable.ic_home_search_follow, search, R.id.img_follow);

        // A successful greeting shows a toast and switches the card to its greeted icon.
        click(search, R.id.img_say_hi);
        awaitToast("打招呼成功");
        assertIcon(R.drawable.ic_home_search_no_hi, search, R.id.img_say_hi);
    }

    @Test
    public void gridCellOpensTheProfileWithFollowSayHiAndTheContactGate() {
        MainActivity main = openMain(10005, "333333"); // a man: the grid shows women
        // Position 1 is the second woman in the grid that the male user sees.
        clickItem(homeGrid(main), 1);
        UserDetailsActivity details = follow(UserDetailsActivity.class);
        awaitText("林夕", details, R.id.tv_user_nick);
        assertEquals("10002", text(details, R.id.tv_user_id));
        assertEquals("女", text(details, R.id.tv_info_sex));
        assertEquals("C罩杯", text(details, R.id.tv_info_bust));
        assertEquals("硕士", text(details, R.id.tv_details_education));
        assertEquals("开通VIP可见", text(details, R.id.tv_contact_phone));
        assertEquals(View.VISIBLE, details.findViewById(R.id.image_view_vip_user).getVisibility());
        // The follower count shows 2 and has to become 3 once this user follows.
        assertEquals("2", text(details, R.id.tv_user_followed));

        click(details, R.id.btn_followed);
        awaitText("3", details, R.id.tv_user_followed);
        click(details, R.id.btn_say_hi);
        awaitToast("打招呼成功");
        click(details, R.id.ll_contact_container);
        // Tapping the hidden contact area sends a non-VIP user to membership with orderFromType
        // 14.
        assertEquals(14, started(MembershipActivity.class).getIntExtra("orderFromType", 0));

        details.onBackPressed();
        // Back returns result code 36, and the extras carry what was done on the profile: FOLLOW
        // 1, the user's ID and HI_FLAG true.
        assertEquals(36, shadowOf(details).getResultCode());
        Intent result = shadowOf(details).getResultIntent();
        assertEquals(1, result.getIntExtra("FOLLOW", -1));
        assertEquals("10002", result.getStringExtra("ID"));
        assertTrue(result.getBooleanExtra("HI_FLAG", false));
    }

    @Test
    public void messageOnTheProfileOpensTheChat() {
        MainActivity main = openMain(10001, "123456");
        clickItem(homeGrid(main), 2);
        UserDetailsActivity details = follow(UserDetailsActivity.class);
        awaitText("小北", details, R.id.tv_user_nick);
        click(details, R.id.btn_send_message);
        ChatActivity chat = follow(ChatActivity.class);
        assertEquals("小北", text(chat, R.id.header_tv_title));
    }

    @Test
    public void albumOnTheProfileOpensOwnAlbumOrTheOtherUsersPhotos() {
        MainActivity main = openMain(10001, "123456");
        clickItem(homeGrid(main), 0);
        UserDetailsActivity other = follow(UserDetailsActivity.class);
        awaitText("阿杰", other, R.id.tv_user_nick);
        // Another user's album opens RobotAlbumActivity, whose title carries the photo count, 2
        // here, and whose grid has as many cells.
        click(other, R.id.ll_user_album);
        RobotAlbumActivity photos = follow(RobotAlbumActivity.class);
        assertEquals("阿杰的相册(2)", text(photos, R.id.header_tv_title));
        awaitCount((AdapterView<?>) photos.findViewById(R.id.grid_robot_album), 2);

        click(fragment(main, HomeFragment.class).getView(), R.id.iv_header_search);
        HomeSearchActivity search = follow(HomeSearchActivity.class);
        search("10001", search);
        // Searching for one's own id hides the follow and greeting buttons.
        assertEquals(View.GONE, search.findViewById(R.id.ll_follow_and_hi).getVisibility());
        click(search, R.id.img_circle);
        UserDetailsActivity own = follow(UserDetailsActivity.class);
        awaitText("小雨", own, R.id.tv_user_nick);
        // One's own profile hides the button row, and its album opens AlbumActivity instead.
        assertEquals(View.GONE, own.findViewById(R.id.ll_parent_btn).getVisibility());
        click(own, R.id.ll_user_album);
        AlbumActivity album = follow(AlbumActivity.class);
        awaitCount((AdapterView<?>) album.findViewById(R.id.grid_album), 4);
    }

    @Test
    public void followListsShowFansAndIdolsFollowUnfollowAndOpenProfiles() {
        MainActivity main = openMain(10002, "654321"); // VIP; followed by 小北 and 大卫
        click(main, R.id.ll_setting);
        shadowOf(Looper.getMainLooper()).idle();
        click(fragment(main, PersonalFragment.class).getView(), R.id.rl_parent_follower);
        AboutFollowActivity follows = follow(AboutFollowActivity.class);
        ViewPager pages = (ViewPager) follows.findViewById(R.id.vp_follow);
        AdapterView<?> fans = list(pageView(pages, 0));
        awaitCount(fans, 3); // the loading header row and two fans
        // Following back a fan from the list changes the row's text after the server's success
        // toast.
        click(row(fans, "小北"), R.id.tv_follow_action);
        awaitToast("关注成功");
        assertEquals("已关注", text(row(fans, "小北"), R.id.tv_follow_action));

        // getPositionForView converts the on-screen row into its adapter position, header
        // included, for clickItem.
        clickItem(fans, fans.getPositionForView(row(fans, "大卫")));
        UserDetailsActivity details = follow(UserDetailsActivity.class);
        awaitText("大卫", details, R.id.tv_user_nick);
        click(details, R.id.btn_followed);
        awaitIcon(R.drawable.btn_user_no_followed, details, R.id.btn_followed);
        details.onBackPressed();
        // The profile's result is handed back to the list, which binds its rows again. Both the
        // fan followed on the profile and the fan followed earlier in the list must show as
        // followed.
        returnResult(details, follows);
        assertEquals("已关注", text(row(fans, "大卫"), R.id.tv_follow_action));
        // the list was bound again, and 小北 stays followed
        assertEquals("已关注", text(row(fans, "小北"), R.id.tv_follow_action));

        click(follows, R.id.tv_follow_idols);
        assertEquals(1, pages.getCurrentItem());
        PullToRefreshBase<?> idolsView = (PullToRefreshBase<?>) pageView(pages, 1).findViewById(R.id.pull_refresh_list);
        pullDown(idolsView);
        AdapterView<?> idols = idolsView.getRefreshableView();
        // After the pull-down the idols list shows three rows, the header plus the two men now
        // followed. Unfollowing one leaves two.
        awaitCount(idols, 3);
        click(row(idols, "小北"), R.id.tv_follow_action);
        awaitCount(idols, 2);
        assertEquals("大卫", text(row(idols, "大卫"), R.id.tv_follow_nick));
    }

    @Test
    public void visitorsOpenTheFirstAndAskForVipPastIt() {
        MainActivity main = openMain(10001, "123456");
        click(main, R.id.ll_setting);
        shadowOf(Looper.getMainLooper()).idle();
        click(fragment(main, PersonalFragment.class).getView(), R.id.rl_parent_visitor);
        AboutVisitorActivity visitors = follow(AboutVisitorActivity.class);
        // list finds the visitors grid by its id under the activity's content view.
        AdapterView<?> grid = list(visitors.findViewById(android.R.id.content));
        awaitCount(grid, 2);
        assertEquals("最近7天有2位用户来看过你", text(visitors, R.id.tv_visitor_num));

        clickItem(grid, 0);
        // The first visitor is open to a non-VIP user and starts a profile with USER_ID 10006.
        assertEquals("10006", follow(UserDetailsActivity.class).getIntent().getStringExtra("USER_ID"));
        // The second visitor is gated, and the dialog's confirm starts membership with
        // orderFromType 1.
        clickItem(grid, 1);
        clickDialog(R.id.tv_dialog_confirm); // 马上开通
        assertEquals(1, started(MembershipActivity.class).getIntExtra("orderFromType", 0));
    }

    @Test
    public void myAlbumListsAddsAPhotoAndTheGalleryDeletesOne() throws Exception {
        MainActivity main = openMain(10001, "123456");
        click(main, R.id.ll_setting);
        shadowOf(Looper.getMainLooper()).idle();
        click(fragment(main, PersonalFragment.class).getView(), R.id.rl_parent_photos);
        AlbumActivity album = follow(AlbumActivity.class);
        AdapterView<?> grid = (AdapterView<?>) album.findViewById(R.id.grid_album);
        awaitCount(grid, 4); // the add tile and three photos
        assertEquals("审核通过", cellText(grid, 1, R.id.tv_album_item_status));

        clickItem(grid, 0);
        // The add tile starts a pick for a result; its intent is taken so the result can be
        // matched to it.
        Intent pick = shadowOf(album).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // A small file in the cache directory whose file URI is returned as the picked image.
        File image = new File(album.getCacheDir(), "picked.png");
        try (FileOutputStream out = new FileOutputStream(image)) {
            out.write(new byte[] {(byte) 0x89, 'P', 'N', 'G'});
        }
        shadowOf(album).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image)));
        awaitToast("上传成功，照片审核中");
        // The new photo is added last, at position 4 after the add tile and three photos, and is
        // shown as pending review.
        awaitCount(grid, 5);
        assertEquals("审核中", cellText(grid, 4, R.id.tv_album_item_status));

        clickItem(grid, 1);
        GalleryActivity gallery = follow(GalleryActivity.class);
        // Gallery position 1 is the first of four photos. Deleting it, then confirming with the
        // dialog's cancel-id button, leaves three.
        assertEquals("相册 1/4", text(gallery, R.id.header_tv_title));
        click(gallery, R.id.header_tv_confirm);
        clickDialog(R.id.tv_dialog_cancel); // 确定
        awaitText("相册 1/3", gallery, R.id.header_tv_title);
        gallery.onBackPressed();
        // Handing the gallery's result back makes the album reload its grid to the add tile plus
        // three photos.
        returnResult(gallery, album);
        awaitCount(grid, 4);
    }

    /** The stand-in's scripted senders write text only, so the chat starts with a received picture in its history. */
    @Test
    public void pictureInTheChatOpensTheViewer() throws Exception {
        loginAs(10001, "123456");
        // The picture message carries 10002's head image URL, so the viewer can be checked against
        // the same string.
        String url = server.user(10002).getString("head_image");
        ChatUser target = new ChatUser();
        target.mId = 10002;
        target.mNickname = "林夕";
        ChatMessage picture = new ChatMessage(10002);
        picture.mContentType = 3;
        picture.mContent = url;
        // The message is placed in the target's list before the chat opens, so it is shown as
        // history.
        picture.mTime = System.currentTimeMillis();
        target.mMsgList.add(picture);
        ChatActivity chat = open(ChatActivity.class, new Intent().putExtra("chatTarget", target));
        AdapterView<?> messages = list(chat.findViewById(android.R.id.content));
        // Converts the last adapter position to a child index. Example: with 5 items and first
        // visible position 2, the last row is child 2.
        View last = messages.getChildAt(messages.getCount() - 1 - messages.getFirstVisiblePosition());
        // A received message uses the left-hand picture view.
        last.findViewById(R.id.iv_left_pic).performClick();

        PhotoViewActivity viewer = follow(PhotoViewActivity.class);
        assertEquals(url, viewer.getIntent().getStringExtra("picUrl"));
        // The viewer hides its title, and its back button finishes it.
        assertEquals(View.GONE, viewer.findViewById(R.id.header_tv_title).getVisibility());
        click(viewer, R.id.header_img_btn_back);
        assertTrue(viewer.isFinishing());
    }

    // ---- rules ----

    @Test
    public void tabsSurviveRecreationWithoutASecondCopy() {
        loginAs(10001, "123456");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        click(controller.get(), R.id.ll_assist);
        shadowOf(Looper.getMainLooper()).idle();
        // recreate destroys the activity and builds it again from saved state; the discovery tab
        // has to stay selected.
        MainActivity main = controller.recreate().get();
        assertShownTab(main, DiscoveryFragment.class, R.id.tv_assist);
        click(main, R.id.ll_home);
        assertShownTab(main, HomeFragment.class, R.id.tv_home);
        // Counting HomeFragment instances after switching back shows that restored fragments and
        // newly added ones do not pile up.
        int homes = 0;
        for (Fragment f : main.getSupportFragmentManager().getFragments()) {
            homes += f instanceof HomeFragment ? 1 : 0;
        }
        assertEquals(1, homes);
    }

    @Test
    public void profileOpenedFromSearchTakesAndGivesBackFollowAndGreeting() {
        loginAs(10001, "123456");
        HomeSearchActivity search = open(HomeSearchActivity.class, new Intent());
        search("10003", search);
        // Greeting from search before the profile opens, so the profile has to show the greeted
        // icon on arrival.
        click(search, R.id.img_say_hi);
        click(search, R.id.img_circle);
        UserDetailsActivity details = follow(UserDetailsActivity.class);
        awaitText("糖糖", details, R.id.tv_user_nick);
        assertIcon(R.drawable.btn_user_no_sayhi, details, R.id.btn_say_hi);
        click(details, R.id.btn_followed);
        awaitIcon(R.drawable.btn_user_no_followed, details, R.id.btn_followed);
        details.onBackPressed();
        // The profile's follow comes back through its result, and the search card shows it as
        // followed.
        returnResult(details, search);
        assertIcon(R.drawable.ic_home_search_followed, search, R.id.img_follow);

        // An unknown id shows the no-data view, so this overload waits for that view instead of
        // the result container.
        search("99999", search.findViewById(R.id.ll_no_data), search);
        assertEquals(View.GONE, search.findViewById(R.id.ll_parent_container).getVisibility());
    }

    @Test
    public void nonVipOpensOnlyFansTheyFollowAndCannotFollowBack() {
        // Made as user 10007 before 10001 logs in, so 10001 has a fan she does not follow.
        post(10007, "/app/user/follow.php", "user_id", "10001", "action", "concern");
        loginAs(10001, "123456");
        AboutFollowActivity follows = open(AboutFollowActivity.class, new Intent());
        AdapterView<?> fans = list(pageView((ViewPager) follows.findViewById(R.id.vp_follow), 0));
        // Three rows: the header plus two fans.
        awaitCount(fans, 3);
        assertEquals(View.VISIBLE, follows.findViewById(R.id.btn_open_vip).getVisibility());

        // Opening an unfollowed fan's profile is gated for a non-VIP user; cancelling the dialog
        // closes it.
        clickItem(fans, fans.getPositionForView(row(fans, "小北")));
        assertEquals("您还没有开通VIP，暂时无法查看该用户资料！", text(ShadowDialog.getLatestDialog().findViewById(android.R.id.content), R.id.tv_single_msg_bottom));
        clickDialog(R.id.tv_dialog_cancel);
        // Following back is gated too. Confirming goes to membership with orderFromType 8, and the
        // row keeps its unfollowed text.
        click(row(fans, "小北"), R.id.tv_follow_action);
        clickDialog(R.id.tv_dialog_confirm); // 马上开通
        assertEquals(8, started(MembershipActivity.class).getIntExtra("orderFromType", 0));
        assertEquals("关注TA", text(row(fans, "小北"), R.id.tv_follow_action));

        clickItem(fans, fans.getPositionForView(row(fans, "阿杰")));
        // A fan the user already follows opens the profile directly.
        assertEquals("10005", started(UserDetailsActivity.class).getStringExtra("USER_ID"));
    }

    @Test
    public void vipSeesContactsAndEveryVisitorWithoutTheGate() {
        // Both calls view 10002's profile as other users, so 10002 has two recent visitors before
        // logging in.
        post(10005, "/app/index/user_info.php", "user_id", "10002");
        post(10007, "/app/index/user_info.php", "user_id", "10002");
        loginAs(10002, "654321");
        AboutVisitorActivity visitors = open(AboutVisitorActivity.class, new Intent());
        AdapterView<?> grid = list(visitors.findViewById(android.R.id.content));
        awaitCount(grid, 2);
        assertEquals(View.GONE, visitors.findViewById(R.id.btn_open_vip).getVisibility());
        // A VIP sees no open-VIP button and opens any visitor's profile directly, here the one at
        // position 1.
        clickItem(grid, 1);
        Intent profile = started(UserDetailsActivity.class);
        assertEquals("10005", profile.getStringExtra("USER_ID"));

        UserDetailsActivity details = open(UserDetailsActivity.class, new Intent().putExtra("USER_ID", "10001"));
        awaitText("小雨", details, R.id.tv_user_nick);
        assertEquals("xiaoyu_0824", text(details, R.id.tv_contact_weixin));
        // With contacts visible, tapping the contact area starts nothing.
        click(details, R.id.ll_contact_container);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(null, shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity());
    }

    @Test
    public void withTheServerDownHomeShowsLocalBannersAndTheReloadView() {
        loginAs(10001, "123456");
        server.stop();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        View home = fragment(main, HomeFragment.class).getView();
        final ViewPager banners = (ViewPager) home.findViewById(R.id.vp_ad);
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return banners.getAdapter() != null;
            }
        });
        // With no server answer, the first banner is the local banner01.
        assertEquals(R.drawable.banner01, shadowOf(((ImageView) banners.getChildAt(0)).getDrawable()).getCreatedFromResId());
        final View all = pageView((ViewPager) home.findViewById(R.id.home_viewPager), 0);
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // the error view joins the grid only once the failed answer arrives
                View reload = all.findViewById(R.id.btn_reload);
                return reload != null && reload.isShown();
            }
        });
    }

    // ---- helpers ----

    private void search(String id, HomeSearchActivity search) {
        // The result container is the view whose visibility marks a finished search.
        search(id, search.findViewById(R.id.ll_parent_container), search);
    }

    private void search(String id, View shown, HomeSearchActivity search) {
        ((EditText) search.findViewById(R.id.edit_text_id)).setText(id);
        click(search, R.id.img_search);
        awaitVisible(shown);
    }

    /** The all-users grid of the home tab, once its first page is in. */
    private AdapterView<?> homeGrid(MainActivity main) {
        // The home pager's page 0 holds the all-users grid, which has six cells once its first
        // page is in.
        ViewPager pages = (ViewPager) fragment(main, HomeFragment.class).getView().findViewById(R.id.home_viewPager);
        AdapterView<?> grid = list(pageView(pages, 0));
        awaitCount(grid, 6);
        return grid;
    }

    /** The list or grid inside a pull-to-refresh view under root. */
    private static AdapterView<?> list(View root) {
        // Ids are tried in this order and the first one found wins; the found view is cast to
        // PullToRefreshBase, so any other view type fails with ClassCastException.
        for (int id : new int[] {R.id.pull_refresh_grid, R.id.pull_refresh_list, R.id.grid_view_visitors, R.id.ptr_chat_list}) {
            View found = root.findViewById(id);
            if (found != null) {
                return ((PullToRefreshBase<?>) found).getRefreshableView();
            }
        }
        throw new AssertionError("no list");
    }

    /** Taps the cell at position as a user would: scrolled into view, then clicked. */
    private static void clickItem(AdapterView<?> list, int position) {
        // setSelection scrolls the position into view, and the idle lays the list out so the cell
        // exists as a child. Its child index is position minus the first visible position.
        list.setSelection(position);
        shadowOf(Looper.getMainLooper()).idle();
        View cell = list.getChildAt(position - list.getFirstVisiblePosition());
        list.performItemClick(cell, position, list.getItemIdAtPosition(position));
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** The row on screen whose nickname is nick. */
    private static View row(AdapterView<?> list, String nick) {
        // Idles first so pending binds land. Only on-screen children are searched, and a missing
        // row fails with an AssertionError.
        shadowOf(Looper.getMainLooper()).idle();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView name = (TextView) list.getChildAt(i).findViewById(R.id.tv_follow_nick);
            if (name != null && nick.equals(name.getText().toString())) {
                return list.getChildAt(i);
            }
        }
        throw new AssertionError("no row " + nick);
    }

    /** The next activity the app started, not created (the membership screen needs the pay prices the start loads). */
    private static Intent started(Class<? extends Activity> type) {
        // Idles so a start posted by the click runs first. If nothing was started, next is null
        // and the check fails with a NullPointerException.
        shadowOf(Looper.getMainLooper()).idle();
        Intent next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        assertEquals(type.getName(), next.getComponent().getClassName());
        return next;
    }

    /** Hands the finished activity's result back to the one that started it. */
    private static void returnResult(Activity finished, Activity caller) {
        assertTrue(finished.isFinishing());
        ShadowActivity done = shadowOf(finished);
        // The caller's pending request is found by matching this intent with the one it started
        // for a result, so the finished activity must have been built from that intent.
        shadowOf(caller).receiveResult(finished.getIntent(), done.getResultCode(), done.getResultIntent());
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private static int iconOf(Activity activity, int id) {
        return shadowOf(((ImageView) activity.findViewById(id)).getDrawable()).getCreatedFromResId();
    }

    private static void assertIcon(int drawable, Activity activity, int id) {
        assertEquals(drawable, iconOf(activity, id));
    }

    private void awaitIcon(final int drawable, final Activity activity, final int id) {
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return iconOf(activity, id) == drawable;
            }
        });
    }

    private void awaitText(final String expected, final Activity activity, final int id) {
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return expected.equals(text(activity, id));
            }
        });
    }

    private void awaitVisible(final View view) {
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return view.getVisibility() == View.VISIBLE;
            }
        });
    }

    private MainActivity openMain(int uid, String password) {
        loginAs(uid, password);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return main;
    }

    /** Calls the stand-in as another user (uid; 0 before any login), to set the scene. */
    private void post(int uid, String path, String... keyValues) {
        // Puts the uid pair in front of the given pairs. Example: post(10007, path, "user_id",
        // "10001", "action", "concern") sends uid 10007, user_id 10001, action concern.
        String[] all = new String[keyValues.length + 2];
        all[0] = "uid";
        all[1] = String.valueOf(uid);
        System.arraycopy(keyValues, 0, all, 2, keyValues.length);
        post(path, all);
    }

    private static <T extends Fragment> T fragment(MainActivity main, Class<T> type) {
        // Tabs are tagged with their class name; cast returns null when the tab has not been
        // added.
        return type.cast(main.getSupportFragmentManager().findFragmentByTag(type.getName()));
    }

    private void assertShownTab(MainActivity main, Class<? extends Fragment> type, int label) {
        shadowOf(Looper.getMainLooper()).idle();
        int selected = UiUtils.getColor(R.color.theme_color, main);
        // Each of the four tab fragments has to be visible exactly when it is the expected type.
        for (Class<? extends Fragment> tab : new Class[] {HomeFragment.class, MailFragment.class,
                DiscoveryFragment.class, PersonalFragment.class}) {
            Fragment f = fragment(main, tab);
            assertEquals(tab.getSimpleName(), tab == type, f != null && f.isVisible());
        }
        for (int id : new int[] {R.id.tv_home, R.id.tv_mail, R.id.tv_assist, R.id.tv_setting}) {
            // Only the chosen label may have the theme colour.
            assertEquals(id == label, ((TextView) main.findViewById(id)).getCurrentTextColor() == selected);
        }
    }

    private static View pageView(ViewPager pager, int index) {
        // Takes the page's fragment from the FragmentPagerAdapter and returns its view.
        return ((android.support.v4.app.FragmentPagerAdapter) pager.getAdapter()).getItem(index).getView();
    }

    private void awaitCount(final AdapterView<?> list, final int count) {
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // getCount includes header views on lists with headers, which is why the follow
                // lists expect one more than their users.
                return list.getCount() == count;
            }
        });
    }

    private static String cellText(AdapterView<?> list, int position, int id) {
        // getView with a null convertView builds a new cell, so positions off screen can be read
        // too.
        View cell = list.getAdapter().getView(position, null, list);
        return ((TextView) cell.findViewById(id)).getText().toString();
    }

    private static void click(View root, int id) {
        root.findViewById(id).performClick();
    }

    private void clickDialog(int id) {
        // Idles so a dialog posted by the previous click is showing before it is looked up.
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
        // Scrolling to the last item first lets the drag upward count as a pull from the end.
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
        // The drag starts at the view's centre, moves a quarter of the distance, then all of it,
        // then lifts. Example: with height 800 and dy 400, y goes 400, 500, 800.
        float y = view.getHeight() / 2f;
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, x, y + dy / 4, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_MOVE, x, y + dy, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 30, MotionEvent.ACTION_UP, x, y + dy, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }
}
