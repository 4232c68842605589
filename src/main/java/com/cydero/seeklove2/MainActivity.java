/*
 * Runs the app's main screen: a bottom bar of four tabs that swap fragments in one container, plus
 * two overlay banners, one for an incoming call with a looping ringtone and one announcing an
 * online user. Every tab change goes through showTab, which hides each existing fragment and adds
 * or shows the chosen one in a single transaction, while currentTab and the saved state bring a
 * recreated activity back to the same tab. Outside callers raise the banners through
 * showIncomingCall and showOnlineUser; each banner clears itself through a posted timer, and
 * showing or clearing it updates flags on ChatManager. While PayLock is locked, no new banner
 * appears, and the activity registers itself with LokApp in onCreate and removes itself in
 * onDestroy.
 */
package com.cydero.seeklove2;

import android.content.Intent;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cj.lib.app.util.Logger;
import com.cj.xinhai.show.pay.common.PayEventReporter;
import com.cydero.seeklove2.application.LokApp;
import com.cydero.seeklove2.bean.ChatUser;
import com.cydero.seeklove2.bean.OnlineUser;
import com.cydero.seeklove2.fragment.DiscoveryFragment;
import com.cydero.seeklove2.fragment.HomeFragment;
import com.cydero.seeklove2.fragment.MailFragment;
import com.cydero.seeklove2.fragment.PersonalFragment;
import com.cydero.seeklove2.util.AppConfig;
import com.cydero.seeklove2.util.AppHelper;
import com.cydero.seeklove2.util.ImageUtil;
import com.cydero.seeklove2.util.PayUtil;
import com.cydero.seeklove2.util.UiUtils;
import com.cydero.seeklove2.widget.ConfirmDialog;
import com.cydero.seeklove2.widget.OneKeySayHelloDialog;
import com.cydero.seeklove2.widget.headsup.HeadsUpManager;
import com.tendcloud.tenddata.TalkingDataGA;
import com.umeng.analytics.MobclickAgent;

import java.io.IOException;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Tab clicks, banner buttons and the online user's avatar all arrive at the single onClick handler
 * below, keyed by view id.
 */
public class MainActivity extends FragmentActivity implements View.OnClickListener {

    private FragmentManager fragmentManager;
    private HomeFragment homeFragment;
    private MailFragment mailFragment;
    private DiscoveryFragment discoveryFragment;
    private PersonalFragment settingFragment;

    private LinearLayout homeTab;
    private ImageView homeIcon;
    private TextView homeLabel;

    private LinearLayout mailTab;
    private ImageView mailIcon;
    private TextView mailLabel;

    private LinearLayout assistTab;
    private ImageView assistIcon;
    private TextView assistLabel;

    private LinearLayout settingTab;
    private ImageView settingIcon;
    private TextView settingLabel;
    private View callNotification;
    private View callAcceptButton;
    private View callRefuseButton;
    private ImageView callHeaderImage;
    private ImageView callHeaderVipTag;
    private TextView callNickname;
    private View callHangupButton;
    private View callButtonsLayout;

    private View onlineNotification;
    private ImageView onlineHeaderImage;
    private ImageView onlineVipTag;
    private TextView onlineNickname;
    private TextView onlineHeight;
    private TextView onlineAge;
    private TextView onlineLocation;
    private TextView onlineMatchDesc;
    protected String pageName = "主界面";
    private View onlineChatButton;
    private View onlineIgnoreButton;
    private OnlineUser onlineUser;
    private ChatManager chatManager;
    private MediaPlayer ringPlayer;
    private ConfirmDialog vipDialog;
    /**
     * Non-null exactly while a call banner is up; the clearing branch of showIncomingCall uses it
     * to decide whether there is anything to clear.
     */
    private ChatUser ringingUser;
    /**
     * Kept so that clearing a banner early can remove its pending auto-clear runnable from the
     * view's queue.
     */
    private Runnable callTimeout;
    private Runnable onlineTimeout;
    /**
     * Set in onStart and onStop so other code can ask through isStopped() whether the screen is in
     * the background.
     */
    private boolean isStopped;
    private final PayLock payLock = new PayLock();

    private final String stateKey = "key_index";
    /**
     * Starts at -1, which matches no tab, so the first showTab call is never skipped by its early
     * return.
     */
    private int currentTab = -1;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main_content);
        fragmentManager = getSupportFragmentManager();
        initViews();
        // Selects the home tab only on a fresh start. On recreation the fragment manager restores
        // the earlier fragments itself; they are found again by tag and the saved tab is shown.
        if(savedInstanceState == null) {
            // Runs before chatManager is created a few lines below; this works only because tab 0
            // never touches chatManager, whereas showTab(2) at this point would.
            showTab(0);
            // Starts the lock-screen message requests; each reply in ScreenMessageActivity asks for the next.
            LokApp.getInstance().requestScreenMessage();
        }
        PayUtil.launchPayment(this, AppConfig.deviceId, AppConfig.imageCachePath);
        // Lets other code reach this instance through LokApp; onDestroy sets it back to null.
        LokApp.getInstance().setMainActivity(this);
        chatManager = new ChatManager(this);
        if(savedInstanceState != null) {
            // These tags must stay equal to the class names that showTab passes to add(), or the
            // restored fragments would not be found and duplicates would be added.
            homeFragment = (HomeFragment) fragmentManager.findFragmentByTag(HomeFragment.class.getName());
            mailFragment = (MailFragment) fragmentManager.findFragmentByTag(MailFragment.class.getName());
            discoveryFragment = (DiscoveryFragment) fragmentManager.findFragmentByTag(DiscoveryFragment.class.getName());
            settingFragment = (PersonalFragment) fragmentManager.findFragmentByTag(PersonalFragment.class.getName());
            // Runs after chatManager exists, so restoring to the mail tab can call onMailTabShown;
            // a missing key yields 0, the home tab.
            showTab(savedInstanceState.getInt(stateKey));
        } else if (UserSessionManager.getInstance().isSayHelloAvailable()) {
            // Once a day the one-key hello dialog offers the users to greet; the greeted ones write back.
            new OneKeySayHelloDialog().setListener(new OneKeySayHelloDialog.OnOneKeySayHelloListener() {
                @Override
                public void onHelloSent(List<Integer> uids) {
                    UserSessionManager.getInstance().markSayHello();
                    chatManager.addGreetedUsers(uids);
                }
            }).show(fragmentManager, "onekey_say_hello");
        }
    }

    private void initViews() {
        LokApp.getInstance().addActivity(this);
        homeTab = (LinearLayout) findViewById(R.id.ll_home);
        homeIcon = (ImageView) findViewById(R.id.img_home);
        homeLabel = (TextView) findViewById(R.id.tv_home);

        mailTab = (LinearLayout) findViewById(R.id.ll_mail);
        mailIcon = (ImageView) findViewById(R.id.img_mail);
        mailLabel = (TextView) findViewById(R.id.tv_mail);

        assistTab = (LinearLayout) findViewById(R.id.ll_assist);
        assistIcon = (ImageView) findViewById(R.id.img_assist);
        assistLabel = (TextView) findViewById(R.id.tv_assist);

        settingTab = (LinearLayout) findViewById(R.id.ll_setting);
        settingIcon = (ImageView) findViewById(R.id.img_setting);
        settingLabel = (TextView) findViewById(R.id.tv_setting);

        callNotification = findViewById(R.id.ip_voice_notification);
        callAcceptButton = findViewById(R.id.btn_ip_voice_accept);
        callRefuseButton = findViewById(R.id.btn_ip_voice_refuse);
        callHeaderImage = (ImageView) findViewById(R.id.img_ip_voice_header);
        callHeaderVipTag = (ImageView) findViewById(R.id.img_ip_voice_header_vip_tag);
        callNickname = (TextView) findViewById(R.id.tv_ip_voice_nickname);
        callHangupButton = findViewById(R.id.btn_ip_voice_hangup);
        callButtonsLayout = findViewById(R.id.ll_ip_voice_btn);

        onlineNotification = findViewById(R.id.online_notification);
        onlineVipTag = (ImageView) findViewById(R.id.img_onliner_header_vip_tag);
        onlineNickname = (TextView) findViewById(R.id.tv_onliner_nickname);
        onlineHeight = (TextView) findViewById(R.id.tv_onliner_height);
        onlineAge = (TextView) findViewById(R.id.tv_onliner_age);
        onlineLocation = (TextView) findViewById(R.id.tv_onliner_location);
        onlineMatchDesc = (TextView) findViewById(R.id.tv_onliner_match_desc);
        onlineHeaderImage = (ImageView) findViewById(R.id.img_onliner_header);
        onlineChatButton = findViewById(R.id.tv_onliner_chat);
        onlineIgnoreButton = findViewById(R.id.tv_onliner_ignore);

        homeTab.setOnClickListener(this);
        mailTab.setOnClickListener(this);
        assistTab.setOnClickListener(this);
        settingTab.setOnClickListener(this);

        callAcceptButton.setOnClickListener(this);
        callRefuseButton.setOnClickListener(this);
        callNotification.setOnClickListener(this);

        onlineChatButton.setOnClickListener(this);
        onlineIgnoreButton.setOnClickListener(this);
        onlineHeaderImage.setOnClickListener(this);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Pairs with onResume: both analytics libraries get the lifecycle call and a page event
        // under pageName, ending the page here.
        TalkingDataGA.onPause(this);
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("factivity_onPause", pageName);
        TalkingDataGA.onEvent("pageName", params);
        MobclickAgent.onPageEnd(pageName);
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onResume() {
        super.onResume();

        TalkingDataGA.onResume(this);
        Map<String, Object> params = new HashMap<String, Object>();
        params.put("factivity_onResume", pageName);
        TalkingDataGA.onEvent("pageName", params);
        MobclickAgent.onPageStart(pageName);
        MobclickAgent.onResume(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        isStopped = false;
        // chatManager is created in onCreate, which always precedes onStart, so it is never null
        // here.
        chatManager.onActivityStart();
        Logger.log("***", "MainActivity onStart() mIsStop: " + isStopped);
    }

    @Override
    protected void onStop() {
        super.onStop();
        isStopped = true;
        Logger.log("***", "MainActivity onStop() mIsStop: " + isStopped);
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        // Intents delivered to this already-running instance are handed to chatManager as they
        // arrive.
        chatManager.handleIntent(intent);
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()) {
            // Tab ids map to indices 0, 2, 3 and 4; no tab uses index 1, and showTab's switch
            // matches these values.
            case R.id.ll_home:
                showTab(0);
                PayEventReporter.logEvent(LokApp.getInstance(), "MainActivity_home", "首页");
                break;
            case R.id.ll_mail:
                showTab(2);
                // Called after showTab, so the mail fragment has already been added or shown when
                // chatManager is told about the click.
                chatManager.onMailTabClick();
                PayEventReporter.logEvent(LokApp.getInstance(), "MainActivity_mail", "私信");
                break;
            case R.id.ll_assist:
                showTab(3);
                PayEventReporter.logEvent(LokApp.getInstance(), "MainActivity_assist", "发现");
                break;
            case R.id.ll_setting:
                showTab(4);
                PayEventReporter.logEvent(LokApp.getInstance(), "MainActivity_setting", "设置");
                break;
            case R.id.img_onliner_header:
                if(onlineUser != null) {
                    Bundle bundle = new Bundle();
                    bundle.putSerializable("USER_ID", onlineUser.getId());
                    UiUtils.startActivity(this, UserDetailsActivity.class, bundle);
                }
                break;
            case R.id.tv_onliner_chat:
                if(onlineUser != null) {
                    Bundle bundle = new Bundle();
                    // The ChatUser is built before showOnlineUser(null) runs, because clearing the
                    // banner sets onlineUser to null.
                    bundle.putSerializable("chatTarget", toChatUser(onlineUser));
                    UiUtils.startActivity(this, ChatActivity.class, bundle);
                    chatManager.setOnlineChatStarted(true);
                    // Clearing here also removes the 8000 ms timer, so the banner is not later
                    // counted as ignored after the user chose to chat.
                    showOnlineUser(null);
                }

                break;
            case R.id.tv_onliner_ignore:
                showOnlineUser(null);
                chatManager.setOnlineIgnored(true);
                PayEventReporter.logEvent(LokApp.getInstance(), "MainActivity_online_ignore", "上线忽略");
                break;
            case R.id.btn_ip_voice_accept:
                // Order type 29 travels to MembershipActivity as an extra; a successful purchase
                // comes back through onActivityResult with request code 38.
                showMembershipDialog("开通VIP可与TA无限畅聊哦!", 29);
                PayEventReporter.logEvent(LokApp.getInstance(), "MainActivity_voice_accept", "伪来电接受");
                break;
            case R.id.btn_ip_voice_refuse:
                // Clearing the call stops the ringtone and records a hung-up call message for the
                // ringing user.
                showIncomingCall(false, null);
                PayEventReporter.logEvent(LokApp.getInstance(), "MainActivity_voice_refuse", "伪来电拒绝");
                break;
        }
    }

    /**
     * Copies the four fields a chat needs; the id goes through Integer.valueOf, and any vip value
     * above zero counts as VIP, so vip 0 gives false and vip 2 gives true.
     */
    private ChatUser toChatUser(OnlineUser online) {
        ChatUser chatUser = new ChatUser();
        chatUser.mId = Integer.valueOf(online.getId());
        chatUser.mNickname = online.getNickname();
        chatUser.mHeadImageUrl = online.getHead_image();
        chatUser.mIsVip = online.getVip() > 0;
        return chatUser;
    }

    /**
     * Returns without showing anything for a VIP user. Choosing option 1 opens MembershipActivity
     * for result with request code 38, passing the order type along with the ringing user's
     * message group and id, or 0 for both when no call is ringing.
     */
    private void showMembershipDialog(String msg, final int orderType) {
        if(UserSessionManager.getInstance().getUser().isVip()) {
            return;
        }

        if(vipDialog == null) {
            vipDialog = new ConfirmDialog(this);
        }

        vipDialog = new ConfirmDialog(this).setMsg(msg)
                .setOptions(new String[]{"考虑一下", "马上开通"})
                .setListener(new ConfirmDialog.OnConfirmListener() {
                    @Override
                    public void onOptionSelected(int which) {
                        if (which == 1) {
                            Intent intent = new Intent(MainActivity.this, MembershipActivity.class);
                            intent.putExtra("orderFromType", orderType);
                            // ringingUser is read when the option is chosen rather than when the
                            // dialog opened, so a call cleared in between sends 0.
                            intent.putExtra("orderMsgGroupId", ringingUser != null ? ringingUser.getMsgGroupId() : 0);
                            intent.putExtra("orderRobotId", ringingUser != null ? ringingUser.mId : 0);
                            startActivityForResult(intent, 38);
                        }
                    }
                });
        vipDialog.show();
    }

    /**
     * Option 0 finishes the activity; the listener does nothing for the other option.
     */
    private void showExitDialog() {
        new ConfirmDialog(this)
                .setMsg("            您确定要退出吗？")
                .setOptions(new String[]{"离开", "  继续  "})
                .setListener(new ConfirmDialog.OnConfirmListener() {
                    @Override
                    public void onOptionSelected(int which) {
                        if (which == 0) {
                            finish();
                        }
                    }
                }).show();
    }

    /**
     * Public so other code can switch tabs; asking for the tab already shown does nothing. A value
     * other than 0, 2, 3 or 4 still resets the colors, hides every fragment and stores the value,
     * leaving no tab highlighted and the container empty.
     */
    public void showTab(int type) {
        if (currentTab == type)
            return;
        resetTabColors();
        FragmentTransaction fragmentTransaction = fragmentManager.beginTransaction();

        // Hiding every existing fragment first means the transaction leaves exactly one visible,
        // whichever tab was shown before.
        hideFragments(fragmentTransaction);
        currentTab = type;
        switch (type) {
            case 0:
                setTabSelected(homeIcon, R.drawable.btn_home_selected, homeLabel);
                if (homeFragment == null) {
                    homeFragment = new HomeFragment();
                    // The tag is the class name, which onCreate uses to find the fragment again
                    // after recreation.
                    fragmentTransaction.add(R.id.main_content, homeFragment, homeFragment.getClass().getName());
                } else {
                    fragmentTransaction.show(homeFragment);
                }
                break;
            case 2:
                setTabSelected(mailIcon, R.drawable.btn_mail_selected, mailLabel);
                if (mailFragment == null) {
                    mailFragment = new MailFragment();
                    fragmentTransaction.add(R.id.main_content, mailFragment, mailFragment.getClass().getName());
                } else {
                    fragmentTransaction.show(mailFragment);
                    // Only called when the mail fragment already existed; the first visit adds the
                    // fragment without this call.
                    chatManager.onMailTabShown();
                }
                break;
            case 3:
                setTabSelected(assistIcon, R.drawable.btn_discovery_selected, assistLabel);
                if (discoveryFragment == null) {
                    discoveryFragment = new DiscoveryFragment();
                    fragmentTransaction.add(R.id.main_content, discoveryFragment, discoveryFragment.getClass().getName());
                } else {
                    fragmentTransaction.show(discoveryFragment);
                }
                break;
            case 4:
                setTabSelected(settingIcon, R.drawable.btn_info_selected, settingLabel);
                if (settingFragment == null) {
                    settingFragment = new PersonalFragment();
                    fragmentTransaction.add(R.id.main_content, settingFragment, settingFragment.getClass().getName());
                } else {
                    fragmentTransaction.show(settingFragment);
                }
                break;
        }
        // Hiding, adding and showing are applied together when this commit runs, not one by one.
        fragmentTransaction.commit();
    }

    private void setTabSelected(ImageView imageView, int drawableId, TextView textView) {
        imageView.setImageResource(drawableId);
        textView.setTextColor(UiUtils.getColor(R.color.theme_color, this));
    }

    /**
     * A null field means that tab has not been opened yet, so there is nothing to hide.
     */
    private void hideFragments(FragmentTransaction fragmentTransaction) {
        if (homeFragment != null) {
            fragmentTransaction.hide(homeFragment);
        }
        if (mailFragment != null) {
            fragmentTransaction.hide(mailFragment);
        }
        if (discoveryFragment != null) {
            fragmentTransaction.hide(discoveryFragment);
        }
        if (settingFragment != null) {
            fragmentTransaction.hide(settingFragment);
        }
    }

    /**
     * Puts all four tabs back to the normal icon and light theme color; setTabSelected then marks
     * the chosen one.
     */
    private void resetTabColors() {
        int color = UiUtils.getColor(R.color.theme_color_light, this);
        homeIcon.setImageResource(R.drawable.btn_home_normal);
        homeLabel.setTextColor(color);
        mailIcon.setImageResource(R.drawable.btn_mail_normal);
        mailLabel.setTextColor(color);
        assistIcon.setImageResource(R.drawable.btn_discovery_normal);
        assistLabel.setTextColor(color);
        settingIcon.setImageResource(R.drawable.btn_info_normal);
        settingLabel.setTextColor(color);
    }

    @Override
    public void onBackPressed() {
        // chatManager gets the first chance to consume Back, and the exit dialog appears only when
        // it returns false.
        if (!chatManager.handleBackPressed()) {
            showExitDialog();
        }
    }

    @Override
    protected void onDestroy() {
        // Clears the LokApp link to this activity before super.onDestroy, and cancels any heads-up
        // notifications still on screen.
        LokApp.getInstance().refreshMailList();
        AppHelper.resetClient();
        chatManager.release();
        HeadsUpManager.getInstance(LokApp.getInstance(), UiUtils.getStatusBarHeight(this)).cancelAll();
        LokApp.getInstance().setMainActivity(null);
        LokApp.getInstance().finishActivity(this);
        // Clears a ringing call so its media player is released; with no call ringing this does
        // nothing.
        showIncomingCall(false, null);
        super.onDestroy();
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);

        Log.e("***", "onActivityResult.requestCode: " + requestCode + ", resultCode: " + resultCode);
        // Acts only on the membership request and only if the user is VIP afterwards: the answer
        // buttons give way to the hang-up button, the ring stops, and the banner disappears after
        // 900 ms.
        if (requestCode == 38 && UserSessionManager.getInstance().getUser().isVip()) {
            callButtonsLayout.setVisibility(View.INVISIBLE);
            callHangupButton.setVisibility(View.VISIBLE);

            stopRingtone();
            callNotification.postDelayed(new Runnable() {
                @Override
                public void run() {
                    callNotification.setVisibility(View.INVISIBLE);
                }
            }, 900);
        }
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Read back in onCreate to reopen the same tab; the value can still be -1 if no tab was
        // ever shown.
        outState.putInt(stateKey, currentTab);
    }

    public MailFragment getMailFragment() {
        return mailFragment;
    }

    public boolean isStopped() {
        return isStopped;
    }

    public ChatManager getChatManager() {
        return chatManager;
    }

    /**
     * The heads-up notifier for incoming messages; SettingActivity switches it on while it is open.
     */
    public HeadsUpManager getNotificationHelper() {
        return HeadsUpManager.getInstance(LokApp.getInstance(), UiUtils.getStatusBarHeight(this));
    }

    /**
     * Held by MembershipActivity while it is open; the call and online banners stay hidden then.
     */
    public PayLock getPayLock() {
        return payLock;
    }

    /**
     * A plain flag with no synchronization; it blocks only the showing of new banners and does not
     * hide banners already on screen.
     */
    public static class PayLock {
        private boolean locked;

        public void setLocked(boolean locked) {
            this.locked = locked;
        }

        public boolean isLocked() {
            return locked;
        }
    }

    /**
     * Shows a call only when visible is true and user is non-null; any other combination clears
     * it, so showIncomingCall(true, null) hides the banner rather than showing it.
     */
    public void showIncomingCall(boolean visible, ChatUser user) {
        if (visible && user != null) {
            // A second call arriving while a banner is up is dropped rather than replacing the
            // first, and nothing is shown while PayLock is locked.
            if (callNotification.getVisibility() != View.VISIBLE && !payLock.isLocked()) {
                ringingUser = user;
                callNotification.setVisibility(View.VISIBLE);
                ImageUtil.displayImage(user.mHeadImageUrl, callHeaderImage, R.drawable.ic_user_nophoto);
                callHeaderVipTag.setVisibility(user.mIsVip ? View.VISIBLE : View.INVISIBLE);
                callNickname.setText(user.mNickname);
                startRingtone();
                chatManager.setRinging(true);
                // Clears the banner automatically after 30 000 ms. Clearing the call earlier removes
                // this timer, so it never clears a later call.
                callNotification.postDelayed(callTimeout = new Runnable() {
                    @Override
                    public void run() {
                        showIncomingCall(false, null);
                    }
                }, 30000);
            }

        } else {
            // Clearing is a no-op when no call is ringing, so repeated clears, such as the refuse
            // button followed by the timer or onDestroy, add at most one call message.
            if (ringingUser != null) {
                callNotification.removeCallbacks(callTimeout);
                callNotification.setVisibility(View.INVISIBLE);
                chatManager.setRinging(false);
                stopRingtone();
                chatManager.addCallMessage(ringingUser, "发起了一次视频通话(已挂断)点击回复");
                ringingUser = null;
            }
        }
    }

    /**
     * Creates a new player for each call, reads the ring file from the app's assets, and loops it
     * until stopRingtone releases it. If opening or preparing fails, the unprepared player stays
     * assigned, and stopRingtone still releases it.
     */
    private void startRingtone() {
        Logger.log("***", "startIpVoiceRing");
        ringPlayer = new MediaPlayer();
        try {
            AssetFileDescriptor afd = getAssets().openFd("ring_tone.amr");
            ringPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
            // The descriptor is closed once setDataSource has it, before prepare runs.
            afd.close();
            ringPlayer.prepare();
            ringPlayer.setLooping(true);
            ringPlayer.start();
        } catch (IOException e) {
            e.printStackTrace();
            Log.e("***", "prepare() failed");
        }
    }

    /**
     * The null check and the reset to null let this run any number of times without releasing a
     * player twice.
     */
    private void stopRingtone() {
        Logger.log("***", "stopIpVoiceRing");
        if (ringPlayer != null) {
            ringPlayer.release();
            ringPlayer = null;
        }
    }

    /**
     * A null user always clears the banner, even when none is shown; a non-null user is shown only
     * when no online banner is visible and PayLock is unlocked.
     */
    public void showOnlineUser(OnlineUser user) {
        if (user == null) {
            onlineNotification.removeCallbacks(onlineTimeout);
            onlineNotification.setVisibility(View.INVISIBLE);
            chatManager.setOnlineShowing(false);
            onlineUser = null;
        } else {

            if (onlineNotification.getVisibility() != View.VISIBLE && !payLock.isLocked()) {
                onlineUser = user;
                onlineNotification.setVisibility(View.VISIBLE);
                chatManager.setOnlineShowing(true);
                ImageUtil.displayImage(user.getHead_image(), onlineHeaderImage, R.drawable.ic_user_nophoto);
                onlineVipTag.setVisibility(user.getVip() > 0 ? View.VISIBLE : View.INVISIBLE);
                onlineNickname.setText(user.getNickname());
                onlineHeight.setText(user.getHeight());
                onlineAge.setText(user.getAge());
                // An empty or null city falls back to a fixed label, so the location field is
                // never blank.
                String location = TextUtils.isEmpty(user.getCity()) ? "附近" : user.getCity();
                onlineLocation.setText(location);
                // The match rate is appended to a fixed prefix by string concatenation, so a rate
                // of 85 shows as the prefix followed by 85.
                onlineMatchDesc.setText("匹配度" + user.getMatch_rate());

                // After 8000 ms an unanswered banner counts as ignored, the same as pressing the
                // ignore button. Clearing the banner earlier removes this timer.
                onlineNotification.postDelayed(onlineTimeout = new Runnable() {
                    @Override
                    public void run() {
                        // 忽略当前通知
                        chatManager.setOnlineIgnored(true);
                        showOnlineUser(null);
                    }
                }, 8000);
            }

        }
    }

}
