/*
 * Lists the users who follow the current user and lets the current user follow them back. getView
 * binds each FollowUser to a recycled row, and rows not yet followed get a '关注TA' button whose tag
 * carries the user. A tap is logged first. Users with vipType 0 then get the VIP upsell dialog,
 * while others post a concern request whose callback goes to handleFollowResult. On success the
 * user object is marked followed and the list rebinds.
 */
package com.cydero.seeklove2.adapter;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.cj.lib.app.net.NetworkClient;
import com.cj.xinhai.show.pay.common.PayEventReporter;
import com.cydero.seeklove2.MembershipActivity;
import com.cydero.seeklove2.R;
import com.cydero.seeklove2.UserSessionManager;
import com.cydero.seeklove2.application.LokApp;
import com.cydero.seeklove2.bean.FollowUser;
import com.cydero.seeklove2.util.AppHelper;
import com.cydero.seeklove2.util.UiUtils;
import com.cydero.seeklove2.widget.ConfirmDialog;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 谁关注我适配器
 */

public class FollowListLeftAdapter extends FollowAdapter {

    /**
     * Holds the last dialog built by setQuery; each call replaces it with a new one.
     */
    private ConfirmDialog dialog;

    public FollowListLeftAdapter(Context context, List<FollowUser> items) {
        super(context, items);
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {

        FollowViewHolder followViewHolder;
        // The row's views are inflated and cached only when there is no recycled view; a recycled
        // row reuses the holder stored in its tag.
        if (view == null) {
            followViewHolder = new FollowViewHolder();
            view = LayoutInflater.from(context)
                    .inflate(R.layout.fragment_follow_list_items, viewGroup, false);
            followViewHolder.photoView = (ImageView) view.findViewById(R.id.img_follow_photo);
            followViewHolder.nameText = (TextView) view.findViewById(R.id.tv_follow_nick);
            followViewHolder.ageText = (TextView) view.findViewById(R.id.tv_follow_age);
            followViewHolder.cityText = (TextView) view.findViewById(R.id.tv_follow_city);
            followViewHolder.infoText = (TextView) view.findViewById(R.id.tv_follow_photo_num);
            followViewHolder.actionText = (TextView) view.findViewById(R.id.tv_follow_action);
            view.setTag(followViewHolder);
        } else {
            followViewHolder = (FollowViewHolder) view.getTag();
        }

        // Binding is skipped entirely when the list is empty.
        if (items.size() > 0) {
            FollowUser user = items.get(i);
            loadPhoto(followViewHolder.photoView, user.getHead_image_status(), user.getHead_image());
            followViewHolder.nameText.setText(user.getNickname());
            followViewHolder.ageText.setText(user.getAge() + "岁");
            followViewHolder.cityText.setText(user.getCity());
            followViewHolder.infoText.setText(user.getPhoto_num() + "照片");
            // Already-followed users get a grey label and a null listener, so a recycled row that
            // used to be clickable stops reacting. The user tag is only needed in the other
            // branch, because only that branch can be clicked.
            if (user.getIs_concern() == 1) {
                followViewHolder.actionText.setText("已关注");
                followViewHolder.actionText.setOnClickListener(null);
                followViewHolder.actionText.setTextColor(
                        UiUtils.getColor(R.color.deep_gray_text, context));
            } else {
                followViewHolder.actionText.setText("关注TA");
                // The click handler reads the user back from this tag, so it is rewritten on every
                // bind; otherwise a recycled row would follow whoever it showed before.
                followViewHolder.actionText.setTag(user);
                followViewHolder.actionText.setTextColor(UiUtils.getColor(R.color.theme_color, context));
                followViewHolder.actionText.setOnClickListener(followClickListener);
            }
        }

        return view;
    }

    private View.OnClickListener followClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            PayEventReporter.logEvent(LokApp.getInstance(),"FollowListLeftAdapter_follow","谁关注我关注");
            // vipType 0 gets the upsell dialog instead of a request; any other vipType sends the
            // follow.
            if(UserSessionManager.getInstance().getUser().getVipType() == 0){
                setQuery("只有开通了VIP的用户才能进行此操作！");
            }else {
                sendFollow(view);
            }
        }
    };

    @Override
    public void setQuery(String msg) {
        // Option index 1 is '马上开通': it opens MembershipActivity with orderFromType 8 and logs the
        // event. Any other option does nothing here.
        dialog = new ConfirmDialog(context).setMsg(msg)
                .setOptions(new String[]{"考虑一下", "马上开通"})
                .setListener(new ConfirmDialog.OnConfirmListener() {
                    @Override
                    public void onOptionSelected(int which) {
                        if (which == 1) {
                            Bundle bundle = new Bundle();
                            bundle.putInt("orderFromType", 8);
                            UiUtils.startActivity(context, MembershipActivity.class, bundle);
                            PayEventReporter.logEvent(LokApp.getInstance(),"FollowListLeftAdapter_openvip","谁关注我开通vip");
                        }
                    }
                });
        dialog.show();
    }

    private void sendFollow(final View view) {
        // view is the action text, whose tag getView set to the row's FollowUser.
        final FollowUser user = (FollowUser) view.getTag();
        String id = user.getId();
        NetworkClient.RequestParams params = new NetworkClient.RequestParams();
        params.putString("uid", String.valueOf(UserSessionManager.getInstance().getUser().getId()));
        params.putString("user_id", id);
        params.putString("action", "concern");
        // The loading dialog shown here is dismissed in the callback before the result is handled,
        // for success and failure alike.
        UiUtils.createLoadingDialog(context).show();
        AppHelper.postApi("/app/user/follow.php", params, new NetworkClient.ResultCallback<JSONObject>() {
            @Override
            public void onResult(boolean success, JSONObject json) {
                UiUtils.dismissLoadingDialog();
                FollowListLeftAdapter.this.handleFollowResult(success, json, user);
            }
        });
    }

    /**
     * A failed request, a code other than 200 (a missing code counts as -1) or a result other than
     * 1 leaves the button clickable so the user can retry. A success marks the user followed and
     * rebinds the rows, so whichever row shows the user turns to "已关注".
     */
    private void handleFollowResult(boolean success, JSONObject json, FollowUser user) {
        if (!success) {
            UiUtils.showToast(context, "网络异常");
        } else if (json.optInt("code", -1) != 200) {
            UiUtils.showToast(context, json.optString("desc", "服务器异常"));
        } else {
            try {
                // A missing data object throws JSONException, which is only printed, so no toast
                // appears. result defaults to -1 when absent.
                if (json.getJSONObject("data").optInt("result", -1) == 1) {
                    user.setIs_concern(1);
                    notifyDataSetChanged();
                    UiUtils.showToast(context, "关注成功");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

}
