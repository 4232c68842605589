/*
 * Lets the signed-in user compose a date (title, today's date, place, content) and pick up to
 * inviteLimit nearby users as directed invitees from a horizontal strip. On creation it binds the
 * views, then posts for a random page of nearby users and fills both the strip and the profile
 * card under it. Strip taps, the previous/next arrows and the select button all act through
 * currentIndex and the DateObjectHolder, while selectedUsers holds the chosen invitees. Publishing
 * runs the form check and then the profile-completeness check, asks for confirmation when invite
 * slots are left, and requires VIP. It then posts the date and hands it back to the caller under
 * result code 38.
 */
package com.cydero.seeklove2;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cj.lib.app.net.NetworkClient;
import com.cj.xinhai.show.pay.common.PayEventReporter;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.cydero.seeklove2.application.LokApp;
import com.cydero.seeklove2.bean.DatingUser;
import com.cydero.seeklove2.bean.NearbyUser;
import com.cydero.seeklove2.bean.User;
import com.cydero.seeklove2.util.AppHelper;
import com.cydero.seeklove2.util.ImageUtil;
import com.cydero.seeklove2.util.UiUtils;
import com.cydero.seeklove2.widget.ConfirmDialog;
import com.cydero.seeklove2.widget.DateObjectHolder;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 发起约会界面
 *
 */
public class PublishActivity extends BaseActivity implements View.OnClickListener {

    /**
     * Read in three places: toggleInvite refuses to add once selectedUsers reaches this size,
     * publish uses it to skip the confirmation dialog, and the tips text shows this value minus
     * the current selection count.
     */
    private static int inviteLimit = 3;//定向邀约限制数量

    //滚动列表原始数据
    private List<NearbyUser> nearbyUsers;
    //滚动列表指定用户对象数据
    private List<NearbyUser> selectedUsers;
    //滚动列表布局管理
    private DateObjectHolder dateObjectHolder;
    //当前选中的对象
    private int currentIndex = 0;

    //约会发布实体
    private DatingUser datingUser;

    private TextView backView;//返回
    private EditText titleInput;//输入标题
    private TextView dateText;//日期
    private TextView placeText;//地点
    private EditText contentInput;//内容摘要
    private LinearLayout dateObjectLayout;//可滚动对象列表容器
    private LinearLayout loadingLayout;//加载框
    private TextView leftTipsText;//剩余数量提示
    private ImageView prevButton;//指定对象上一个
    private ImageView nextButton;//指定对象下一个
    private ImageView bottomHeadImage;//指定对象头像
    private TextView bottomNickText;//指定对象昵称
    private TextView bottomAgeText;//指定对象年龄
    private TextView bottomHeightText;//指定对象身高
    private TextView bottomCupText;//指定对象罩杯或收入
    /**
     * Scrolled by moveCurrent to follow the current index and returned to the start by resetState
     * on every reload.
     */
    private HorizontalScrollView scroller;//滚动列表
    private TextView selectActionText;//选定
    private TextView checkActionText;//查看详情
    private Button publishButton;//发布_立即发起约会
    private TextView refreshText;//刷新
    private LinearLayout contentLayout;//摘要

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_publishing);
        // initViews has to run before loadNearby, because loadNearby's resetState clears
        // selectedUsers and writes to views that only exist once initViews has created them.
        initViews();
        loadNearby();
    }

    /**
     * Looks up the views, sends clicks from nine of them to onClick, and fills the date with
     * today. It also creates the strip holder and the empty invitee list that later methods depend
     * on.
     */
    private void initViews() {
        backView = (TextView) findViewById(R.id.tv_back);
        titleInput = (EditText) findViewById(R.id.et_title);
        dateText = (TextView) findViewById(R.id.et_date);
        placeText = (TextView) findViewById(R.id.et_place);
        contentInput = (EditText) findViewById(R.id.et_content);
        dateObjectLayout = (LinearLayout) findViewById(R.id.ll_date_object);
        loadingLayout = (LinearLayout) findViewById(R.id.pb_loading);
        leftTipsText = (TextView) findViewById(R.id.tv_left_tips);
        prevButton = (ImageView) findViewById(R.id.btn_pre);
        nextButton = (ImageView) findViewById(R.id.btn_next);
        bottomHeadImage = (ImageView) findViewById(R.id.img_bottom_head);
        bottomNickText = (TextView) findViewById(R.id.tv_bottom_nick);
        bottomAgeText = (TextView) findViewById(R.id.tv_bottom_age);
        bottomHeightText = (TextView) findViewById(R.id.tv_bottom_height);
        bottomCupText = (TextView) findViewById(R.id.tv_bottom_cup_or_income);
        scroller = (HorizontalScrollView) findViewById(R.id.hz_scroller);
        selectActionText = (TextView) findViewById(R.id.tv_action_select);
        checkActionText = (TextView) findViewById(R.id.tv_action_check);
        publishButton = (Button) findViewById(R.id.btn_publish);
        refreshText = (TextView) findViewById(R.id.tv_refresh);
        contentLayout = (LinearLayout) findViewById(R.id.ll_content);

        backView.setOnClickListener(this);
        prevButton.setOnClickListener(this);
        nextButton.setOnClickListener(this);
        selectActionText.setOnClickListener(this);
        checkActionText.setOnClickListener(this);
        publishButton.setOnClickListener(this);
        refreshText.setOnClickListener(this);
        placeText.setOnClickListener(this);
        contentLayout.setOnClickListener(this);

        // The date view gets no click listener, so the date that is published is always the day
        // this screen was opened.
        dateText.setText(todayDate());

        dateObjectHolder = new DateObjectHolder(this, dateObjectLayout);
        selectedUsers = new ArrayList<>();
        // Only selection events move currentIndex and refresh the card. Events with selected false
        // are ignored, so the card keeps the last user shown.
        dateObjectHolder.setSelectListener(new DateObjectHolder.SelectListener() {
            @Override
            public void onItemSelected(boolean selected, int position) {
                if (selected) {
                    currentIndex = position;
                    selectDateObject(position);
                }
            }
        });
    }

    /**
     * 获取发起约会用的对象列表
     */
    private void loadNearby() {
        // Clears the invites and resets the index before the request, so an old selection never
        // points into the list that is about to be replaced.
        resetState();

        // The loader stays up and the strip stays hidden until onNearbyLoaded; the strip is shown
        // again only when at least one user comes back.
        loadingLayout.setVisibility(View.VISIBLE);
        dateObjectLayout.setVisibility(View.INVISIBLE);

        NetworkClient.RequestParams params = new NetworkClient.RequestParams();
        User userInfo = UserSessionManager.getInstance().getUser();
        params.putString("uid", String.valueOf(userInfo.getId()));
        // Each load asks for a random page, so pressing refresh usually brings a different set of
        // people.
        params.putString("page", randomPageNumber());
        AppHelper.postApi("/app/index/nearby.php", params, new NetworkClient.ResultCallback<JSONObject>() {
            @Override
            public void onResult(boolean isSuccess, JSONObject resultObj) {
                onNearbyLoaded(isSuccess, resultObj);
            }
        });
    }

    /**
     * 刷新附近的人得到结果
     */
    private void onNearbyLoaded(boolean isSuccess, JSONObject resultObj) {
        // The loader is hidden for every outcome. On a network failure, a code other than 200 or a
        // JSON error, the strip stays invisible and no toast is shown.
        loadingLayout.setVisibility(View.INVISIBLE);
        if (isSuccess) {
            // A missing code reads as -1 and is handled like any other code that is not 200.
            int code = resultObj.optInt("code", -1);
            if (code == 200) {
                try {
                    // The old list is cleared before parsing. If data or msg is missing, the
                    // exception leaves nearbyUsers empty, and the isEmpty guards elsewhere then
                    // stop any action.
                    if (nearbyUsers != null) {
                        nearbyUsers.clear();
                    }
                    JSONObject dataObj = resultObj.getJSONObject("data");
                    JSONArray msgArray = dataObj.getJSONArray("msg");
                    // Gson turns the data.msg array into the list that the strip, the card and
                    // currentIndex all index into.
                    nearbyUsers = new Gson().fromJson(msgArray.toString(),
                            new TypeToken<List<NearbyUser>>() {
                            }.getType());

                    // For an empty array nothing is bound and the card keeps its old content.
                    // Otherwise the card shows index 0, which matches the currentIndex that
                    // resetState set.
                    if (nearbyUsers.size() > 0) {
                        dateObjectHolder.bindUsers(nearbyUsers);
                        dateObjectLayout.setVisibility(View.VISIBLE);
                        showUserInfo(nearbyUsers.get(0));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    /**
     * 滚动列表上选中一个对象时，根据位置判断是否选定；并且绑定个人数据到简介上
     */
    private void selectDateObject(int position) {
        // Guards against taps or arrow presses before the first successful load.
        if(nearbyUsers==null){
            return;
        }
        // The select button mirrors the holder's state for this position: white "cancel" text when
        // selected, gray "confirm" text when not. toggleInvite uses the same two looks.
        if (dateObjectHolder.isItemSelected(position)) {
            selectActionText.setTextColor(UiUtils.getColor(R.color.white, this));
            selectActionText.setText(R.string.cancel_date_obj);
            selectActionText.setSelected(true);
        } else {
            selectActionText.setTextColor(UiUtils.getColor(R.color.deep_gray_text, this));
            selectActionText.setText(R.string.confirm_date_obj);
            selectActionText.setSelected(false);
        }
        showUserInfo(nearbyUsers.get(position));
    }

    /**
     * 显示对象的简单介绍
     */
    private void showUserInfo(NearbyUser nearbyUser) {
        ImageUtil.displayImageWithDisplayer(nearbyUser.getHead_image(),bottomHeadImage,R.drawable.ic_head_loading);
        bottomNickText.setText(nearbyUser.getNickname());
        bottomAgeText.setText("年龄：" + nearbyUser.getAge());
        bottomHeightText.setText("身高：" + nearbyUser.getHeight());
        // Only the sex string "2" shows the bust line. Any other value, null included, hides it so
        // the card shows just age and height.
        if ("2".equals(nearbyUser.getSex())) {
            //女生
            bottomCupText.setVisibility(View.VISIBLE);
            bottomCupText.setText("胸围：" + nearbyUser.getBust() + "罩");
        } else {
            //男生
            bottomCupText.setVisibility(View.GONE);
        }
    }

    @Override
    public void onClick(View v) {
        // The ids handled here are the nine views registered in initViews.
        switch (v.getId()) {
            case R.id.tv_back://返回
                LokApp.getInstance().finishActivity(this);
                break;
            case R.id.btn_pre://上一个
                moveCurrent(true);
                break;
            case R.id.btn_next://下一个
                moveCurrent(false);
                break;
            case R.id.et_place://定位地点
                openAreaSelect();
                break;
            case R.id.ll_content://约会文案模板选择
                openTemplateSelect();
                break;
            case R.id.tv_refresh://刷新对象
                loadNearby();
                break;
            case R.id.tv_action_check://查看个人详情
                openUserDetails();
                break;
            case R.id.tv_action_select://选中或取消选中
                toggleInvite();
                break;
            case R.id.btn_publish://立即发起
                publish();
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // 39 is the request code used by openAreaSelect. The result code is not checked, so any
        // returned intent is read for addressInfo.
        if (requestCode == 39) {//选择地址
            if (data != null) {
                // The serializable extra is cast to a Map, and its districtName entry becomes the
                // place text when present.
                Map<String, Object> resultMap = (Map) data
                        .getSerializableExtra("addressInfo");
                Object obj = resultMap.get("districtName");
                if (obj != null) {
                    placeText.setText(obj.toString());
                }
            }
        } else if (requestCode == 40) {
            if (data != null) {
                String templateText = data.getStringExtra("template");
                contentInput.setText(templateText);
            }
        }
    }

    /**
     * 提交发起约会数据
     */
    private void publish() {
        // The checks run in this order: form fields, then profile completeness, then invite count,
        // then VIP. Any failing step stops the chain with a toast or dialog.
        if (validateInput()) {
            User user = UserSessionManager.getInstance().getUser();
            // If contact, living place or details is incomplete, the profile dialog is shown and
            // nothing is posted.
            if (!user.isCompleteContact() || !user.isCompleteLivingPlace() || !user.isCompleteDetails()) {
                showCompleteProfileDialog();
                return;
            }

            // toggleInvite never lets the list grow past inviteLimit, so this branch is taken only
            // when every slot is filled. Fewer invitees first go through a confirmation dialog.
            if (selectedUsers.size() >= inviteLimit) {
                checkVipAndPublish();
            } else {
                confirmPublishWithoutInvites();
            }
        }
    }

    /**
     * 验证是否输入有缺漏
     */
    private boolean validateInput() {
        // Title, place and content are checked in that order, and the check stops at the first
        // empty one with its own toast. The date is not checked because initViews always fills it.
        String title = titleInput.getText().toString();
        if (TextUtils.isEmpty(title)) {
            UiUtils.showToast(this, "标题需要填写");
            return false;
        }
        String place = placeText.getText().toString();
        if (TextUtils.isEmpty(place)) {
            UiUtils.showToast(this, "地点需要填写");
            return false;
        }
        String content = contentInput.getText().toString();
        if (TextUtils.isEmpty(content)) {
            UiUtils.showToast(this, "内容需要填写");
            return false;
        }
        return true;
    }

    /**
     * 查看指定对象详情
     */
    private void openUserDetails() {
        // Opens details for the user at currentIndex and passes that user's id as USER_ID. Nothing
        // happens before a non-empty list has loaded.
        if(nearbyUsers!=null && !nearbyUsers.isEmpty()){
            NearbyUser currentUser = nearbyUsers.get(currentIndex);
            Intent detailsIntent = new Intent(this, UserDetailsActivity.class);
            detailsIntent.putExtra("USER_ID", currentUser.getId());
            startActivity(detailsIntent);
        }
    }

    /**
     * 检查是否VIP用户，再进行发起约会操作
     */
    private void checkVipAndPublish() {
        User user = UserSessionManager.getInstance().getUser();
        // VIP users post at once; everyone else gets the membership dialog instead.
        boolean isVip = user.isVip();
        if (isVip) {//VIP用户
            startDate();
        } else {//普通用户弹框
            showVipDialog();
        }
    }

    /**
     * 提交约会数据
     */
    private void startDate() {
        // The form values are read when the request is sent, so edits made while a dialog was open
        // are included.
        String title = titleInput.getText().toString();
        String date = dateText.getText().toString();
        String place = placeText.getText().toString();
        String content = contentInput.getText().toString();

        NetworkClient.RequestParams params = new NetworkClient.RequestParams();
        params.putString("uid", String.valueOf(UserSessionManager.getInstance().getUser().getId()));
        params.putString("title", title);
        params.putString("date", date);
        params.putString("place", place);
        params.putString("content", content);

        // The loading dialog opened here is closed first thing in onStartDateResult.
        UiUtils.createLoadingDialog(this).show();
        AppHelper.postApi("/app/date/start.php", params, new NetworkClient.ResultCallback<JSONObject>() {
            @Override
            public void onResult(boolean isSuccess, JSONObject resultObj) {
                onStartDateResult(isSuccess, resultObj);
            }
        });
    }

    /**
     * 发起约会结果返回
     */
    private void onStartDateResult(boolean isSuccess, JSONObject resultObj) {
        // Dismissed before checking the result, so the dialog never stays up whatever the outcome.
        UiUtils.dismissLoadingDialog();
        if (!isSuccess) {
            UiUtils.showToast(this, "网络不给力，发起约会失败！");
        } else {
            int code = resultObj.optInt("code", -1);
            // Success needs both a top-level code of 200 and data.result equal to 1. Only then
            // does the screen return the new date.
            if (code == 200) {//操作完成
                try {
                    JSONObject dataObj = resultObj.getJSONObject("data");
                    if (dataObj != null) {
                        // getInt throws JSONException when result is missing, and the catch below
                        // shows the generic retry toast.
                        int result = dataObj.getInt("result");
                        if (result == 1) {//成功
                            UiUtils.showToast(this, "发起约会成功！");
                            finishWithDate();
                        } else {//失败
                            // Any result other than 1 shows the server's top-level desc, or the
                            // retry text when desc is absent.
                            UiUtils.showToast(this, resultObj.optString("desc", "操作异常，请重新发起！"));
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    UiUtils.showToast(this, "操作异常，请重新发起！");
                }
            } else {//异常
                UiUtils.showToast(this, resultObj.optString("desc", "操作异常，请重新发起！"));
            }
        }
    }

    /**
     * 设置中间被选中的条目，即定向邀约的人
     */
    private void toggleInvite() {
        // Ignored until a non-empty list has loaded, since currentIndex is only valid against
        // nearbyUsers.
        if (nearbyUsers != null && !nearbyUsers.isEmpty()) {
            boolean isCurrentSelect = dateObjectHolder.isItemSelected(currentIndex);
            // Flips the holder's selection for currentIndex, updates the button's look, and keeps
            // selectedUsers in step with it.
            if (isCurrentSelect) {
                dateObjectHolder.setItemSelected(false, currentIndex);
                selectActionText.setTextColor(UiUtils.getColor(R.color.deep_gray_text, this));
                selectActionText.setText(R.string.confirm_date_obj);
                selectActionText.setSelected(false);
                selectedUsers.remove(nearbyUsers.get(currentIndex));
            } else {
                // When every slot is taken, a toast is shown and the method returns before
                // touching the holder, the list or the tips text.
                if (selectedUsers.size() < inviteLimit) {
                    dateObjectHolder.setItemSelected(true, currentIndex);
                    selectActionText.setTextColor(UiUtils.getColor(R.color.white, this));
                    selectActionText.setText(R.string.cancel_date_obj);
                    selectActionText.setSelected(true);
                    selectedUsers.add(nearbyUsers.get(currentIndex));
                } else {
                    UiUtils.showToast(this, "定向邀约名额已满");
                    return;
                }
            }
            // Example: with inviteLimit 3 and two users chosen, the tip reads that one more
            // directed invitation is left.
            leftTipsText.setText("还可以给" + (inviteLimit - selectedUsers.size()) + "个对象发起定向邀约");
        }
    }

    /**
     * 上一个；下一个
     */
    private void moveCurrent(boolean isPrevious) {
        // Does nothing until a list exists; each press moves the current user by one.
        if (nearbyUsers != null) {
            if (isPrevious && currentIndex > 0) {
                currentIndex--;
            } else if (!isPrevious && currentIndex < nearbyUsers.size() - 1) {
                currentIndex++;
            } else {
                return;
            }
            selectDateObject(currentIndex);
            // Example: stepping to index 5 scrolls the strip one screen width to the right, while
            // indexes 0 to 4 scroll it back to the start.
            if (currentIndex > 4) {
                scroller.smoothScrollTo(UiUtils.getScreenWidth(this), 0);
            } else {
                scroller.smoothScrollTo(0, 0);
            }
        }
    }

    /**
     * 生成随机的页码
     */
    private String randomPageNumber() {
        Random random = new Random();
        // nextInt(256) gives a page from 0 to 255 inclusive, sent as a decimal string.
        return String.valueOf(random.nextInt(256));
    }

    /**
     * 获取格式化的今天日期
     */
    private String todayDate() {
        // Four-digit year, two-digit month and two-digit day separated by slashes. This text is
        // both shown and posted as the date.
        SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy/MM/dd");
        Date curDate = new Date();
        return dateFormat.format(curDate);
    }

    /**
     * 弹出对话框：完善个人信息
     */
    private void showCompleteProfileDialog() {
        ConfirmDialog dialog = new ConfirmDialog(this);
        dialog.setMsg("真诚交友，需要完整填写资料才可以发布约会哦。")
                .setOptions(new String[]{"先逛逛", "完善资料"})
                .setListener(new ConfirmDialog.OnConfirmListener() {
                    @Override
                    public void onOptionSelected(int which) {
                        // Option 1 is the second button: it opens PersonalActivity and logs an
                        // event. The first option takes no action here.
                        if (which == 1) {
                            UiUtils.startActivity(PublishActivity.this, PersonalActivity.class, null);
                            PayEventReporter.logEvent(LokApp.getInstance(), "PublishActivity_complete", "发布约会完善资料");
                        }
                    }
                }).show();
    }

    /**
     * 弹出对话框：立即开通VIP
     */
    private void showVipDialog() {
        // The wording is chosen by the current user's sex; the existing note gives the valid
        // range.
        String[] sexPlaceholders = new String[]{"美眉", "帅哥"};
        int currentUserSex = UserSessionManager.getInstance().getUser().getSex();

        ConfirmDialog dialog = new ConfirmDialog(this);
        // getSex() must be 1 or 2: index sex-1 picks the first or second wording.
        dialog.setMsg("只有会员才可以发起约会哦，赶紧开通会员，和周围的" + sexPlaceholders[currentUserSex - 1] + "开启浪漫的约会吧！")
                .setOptions(new String[]{"考虑一下", "马上开通"})
                .setListener(new ConfirmDialog.OnConfirmListener() {
                    @Override
                    public void onOptionSelected(int which) {
                        if (which == 1) {
                            Bundle vipBundle = new Bundle();
                            // MembershipActivity is opened with orderFromType 10 when the user
                            // picks the second option.
                            vipBundle.putInt("orderFromType", 10);
                            UiUtils.startActivity(PublishActivity.this, MembershipActivity.class, vipBundle);
                        }
                    }
                }).show();
    }

    /**
     * 弹出对话框：无定向邀约确认发布
     */
    private void confirmPublishWithoutInvites() {
        ConfirmDialog dialog = new ConfirmDialog(this);
        // Example: with one invitee chosen and inviteLimit 3, the message says two directed slots
        // are still unused.
        dialog.setMsg("您还有" + (inviteLimit - selectedUsers.size()) + "个定向邀约名额未使用，确定发起约会吗？")
                .setOptions(new String[]{"继续邀约", "发起约会"})
                .setListener(new ConfirmDialog.OnConfirmListener() {
                    @Override
                    public void onOptionSelected(int which) {
                        // Confirming still goes through the VIP check, so non-VIP users get the
                        // membership dialog next.
                        if (which == 1) {
                            checkVipAndPublish();
                        }
                    }
                }).show();
    }

    /**
     * 重置状态
     */
    private void resetState() {
        // Puts the select button back to its unselected look, empties the invitee list, shows the
        // full quota, and returns the index and the strip to the start.
        selectActionText.setTextColor(UiUtils.getColor(R.color.deep_gray_text, this));
        selectActionText.setText(R.string.confirm_date_obj);
        selectActionText.setSelected(false);
        selectedUsers.clear();

        leftTipsText.setText("还可以给" + (inviteLimit - selectedUsers.size()) + "个对象发起定向邀约");

        currentIndex = 0;
        scroller.smoothScrollTo(0, 0);
    }
    /**
     * 结束界面，并携带约会数据返回
     */
    private void finishWithDate() {
        // The returned intent carries a DatingUser built from the session user and the form
        // fields.
        Intent returnIntent = new Intent(PublishActivity.this, DatingActivity.class);

        datingUser = new DatingUser();
        datingUser.setId(String.valueOf(UserSessionManager.getInstance().getUser().getId()));
        datingUser.setNickname(UserSessionManager.getInstance().getUser().getNickName());
        datingUser.setHead_image(UserSessionManager.getInstance().getUser().getAvatarUrl());
        datingUser.setTitle(titleInput.getText().toString());
        datingUser.setDate(dateText.getText().toString());
        datingUser.setPlace(placeText.getText().toString());
        datingUser.setContent(contentInput.getText().toString());
        datingUser.setSex(String.valueOf(UserSessionManager.getInstance().getUser().getSex()));
        datingUser.setAge(UserSessionManager.getInstance().getUser().getAge());
        // A fresh date is returned with show_invite 0 and an empty invitee list.
        datingUser.setShow_invite(0);
        datingUser.setInvitee(new ArrayList<>());

        returnIntent.putExtra("DATE_STATUS", false);
        returnIntent.putExtra("DATE_DATA", datingUser);
        // The caller sees result code 38 with DATE_STATUS false and DATE_DATA, and the activity is
        // then closed through LokApp.
        setResult(38, returnIntent);
        LokApp.getInstance().finishActivity(this);
    }

    /**
     * 地址选择
     */
    private void openAreaSelect() {
        // The request code 39 here matches the address branch in onActivityResult.
        startActivityForResult(new Intent(PublishActivity.this, AreaSelectActivity.class), 39);
    }

    /**
     * 约会文案模板选择
     */
    private void openTemplateSelect() {
        // The request code 40 here matches the template branch in onActivityResult.
        startActivityForResult(new Intent(PublishActivity.this, TemplateActivity.class), 40);
    }
}
