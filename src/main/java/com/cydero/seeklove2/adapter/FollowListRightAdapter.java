/*
 * Lists the users the current user follows, each row with a '取消关注Ta' button. The button text and
 * the shared click listener are set once when a row is inflated. Each bind only refreshes the
 * row's fields and stores the current FollowUser in the button's tag. A tap logs the event and
 * posts a cancel request, and handleCancelResult removes that user from the list and refreshes
 * when the server reports result 1.
 */
package com.cydero.seeklove2.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.cj.lib.app.net.NetworkClient;
import com.cj.xinhai.show.pay.common.PayEventReporter;
import com.cydero.seeklove2.R;
import com.cydero.seeklove2.UserSessionManager;
import com.cydero.seeklove2.application.LokApp;
import com.cydero.seeklove2.bean.FollowUser;
import com.cydero.seeklove2.util.AppHelper;
import com.cydero.seeklove2.util.UiUtils;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 我关注谁适配器
 */

public class FollowListRightAdapter extends FollowAdapter {

    public FollowListRightAdapter(Context context, List<FollowUser> items) {
        super(context, items);
    }

    @Override
    public View getView(int i, View view, ViewGroup viewGroup) {

        FollowViewHolder followViewHolder;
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
            // Text and listener are the same for every user, so they are set only on fresh rows,
            // and recycled rows keep them.
            followViewHolder.actionText.setText("取消关注Ta");
            followViewHolder.actionText.setOnClickListener(cancelClickListener);
            view.setTag(followViewHolder);
        } else {
            followViewHolder = (FollowViewHolder) view.getTag();
        }

        if (items.size() > 0) {
            FollowUser user = items.get(i);
            loadPhoto(followViewHolder.photoView, user.getHead_image_status(), user.getHead_image());
            followViewHolder.nameText.setText(user.getNickname());
            followViewHolder.ageText.setText(user.getAge() + "岁");
            followViewHolder.cityText.setText(user.getCity());
            followViewHolder.infoText.setText(user.getPhoto_num() + "照片");
            // The tag is rewritten on every bind because the shared listener reads the user from
            // it, and rows are recycled across positions.
            followViewHolder.actionText.setTag(user);
        }

        return view;
    }

    private View.OnClickListener cancelClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View view) {
            PayEventReporter.logEvent(LokApp.getInstance(),"FollowListRightAdapter_cancelfollow","我关注谁取消关注");
            final FollowUser user = (FollowUser) view.getTag();
            cancelFollow(user);
        }
    };

    private void cancelFollow(final FollowUser user) {
        NetworkClient.RequestParams params = new NetworkClient.RequestParams();
        params.putString("uid", String.valueOf(UserSessionManager.getInstance().getUser().getId()));
        params.putString("user_id", user.getId());
        // Same endpoint as the follow request in FollowListLeftAdapter; only the action value
        // 'cancel' differs.
        params.putString("action", "cancel");
        UiUtils.createLoadingDialog(context).show();
        AppHelper.postApi("/app/user/follow.php", params, new NetworkClient.ResultCallback<JSONObject>() {
            @Override
            public void onResult(boolean success, JSONObject json) {
                UiUtils.dismissLoadingDialog();
                handleCancelResult(success, json, user);
            }
        });
    }

    private void handleCancelResult(boolean success, JSONObject json, FollowUser user) {
        UiUtils.dismissLoadingDialog();
        if (!success) {
            UiUtils.showToast(context, "网络异常");
        } else if (json.optInt("code") != 200) {
            UiUtils.showToast(context, "服务器错误,请重新请求!");
        } else {
            try {
                // getInt throws when result is missing or not numeric, and that exception is only
                // printed. Any result other than 1 leaves the row in place with no message.
                // items.remove matches the user through FollowUser.equals.
                if (json.getJSONObject("data").getInt("result") == 1) {
                    items.remove(user);
                    notifyDataSetChanged();
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
        }
    }

}
