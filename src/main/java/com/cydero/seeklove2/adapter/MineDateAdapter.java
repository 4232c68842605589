/*
 * Lists the user's dates, each row with an avatar, nickname, age with a gender icon and a flower
 * button. The adapter itself is the click listener for both the avatar and the flower button; each
 * stores its MineDate in its tag, and onClick tells them apart by view type. An avatar tap opens
 * UserDetailsActivity. A flower tap on a date not yet given flowers asks for confirmation and
 * posts send_gift.php. Result 1 updates the session's gift count and marks the date sent, and
 * result 3 opens the membership page.
 */
package com.cydero.seeklove2.adapter;

import android.content.Context;
import android.content.res.ColorStateList;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.cj.lib.app.net.NetworkClient;
import com.cj.xinhai.show.pay.common.PayEventReporter;
import com.cydero.seeklove2.MembershipActivity;
import com.cydero.seeklove2.R;
import com.cydero.seeklove2.UserDetailsActivity;
import com.cydero.seeklove2.UserSessionManager;
import com.cydero.seeklove2.application.LokApp;
import com.cydero.seeklove2.bean.MineDate;
import com.cydero.seeklove2.util.AppHelper;
import com.cydero.seeklove2.util.ImageUtil;
import com.cydero.seeklove2.util.UiUtils;
import com.cydero.seeklove2.widget.ConfirmDialog;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 我的约会适配器
 */

public class MineDateAdapter extends BaseAdapter implements View.OnClickListener {

    private Context context;
    private List<MineDate> mineDates;

    public MineDateAdapter(Context context, List<MineDate> mineDates) {
        this.context = context;
        this.mineDates = mineDates;
    }

    @Override
    public int getCount() {
        return mineDates.size();
    }

    @Override
    public Object getItem(int position) {
        return mineDates.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View view, ViewGroup viewGroup) {

        MineDateViewHolder dateViewHolder;
        if (view == null) {
            view = LayoutInflater.from(context)
                    .inflate(R.layout.activity_mine_date_items, viewGroup, false);
            dateViewHolder = new MineDateViewHolder(view);
            view.setTag(dateViewHolder);
        } else {
            dateViewHolder = (MineDateViewHolder) view.getTag();
        }

        // Binding is guarded by getCount, so nothing is filled when the list is empty.
        if (getCount() > 0) {
            MineDate date = mineDates.get(position);
            ImageUtil.displayImageWithDisplayer(date.getHead_image(),
                    dateViewHolder.avatarView, R.drawable.ic_head_loading);
            dateViewHolder.nickView.setText(date.getNickname());
            dateViewHolder.ageView.setText(date.getAge() + "岁");
            // Sex "2" gets gender drawable 2. Everything else, including null, gets 1.
            // setCompoundDrawables uses the drawable's own bounds, so getSexDrawable must
            // return drawables with bounds already set.
            if ("2".equals(date.getSex())) {
                dateViewHolder.ageView.setCompoundDrawables(
                        UiUtils.getSexDrawable(view.getContext(), 2), null, null, null);
            } else {
                dateViewHolder.ageView.setCompoundDrawables(
                        UiUtils.getSexDrawable(view.getContext(), 1), null, null, null);
            }
            // send_gift '1' shows the pink '已送' state with white text; any other value shows '送花'
            // with the selector background and selector text colors.
            if (date.getSend_gift().equals("1")) {
                dateViewHolder.giftView.setText("已送");
                dateViewHolder.giftView.setBackgroundResource(R.drawable.btn_pink_selected);
                dateViewHolder.giftView.setTextColor(UiUtils.getColor(R.color.white, view.getContext()));
            } else {
                dateViewHolder.giftView.setText("送花");
                dateViewHolder.giftView.setBackgroundResource(R.drawable.text_vip_purchase_bg_selector);
                dateViewHolder.giftView.setTextColor(getGiftTextColors());
            }

            // Tags and listeners are reset on every bind so that a recycled row acts on the date
            // it now shows.
            dateViewHolder.giftView.setTag(date);
            dateViewHolder.giftView.setOnClickListener(this);
            dateViewHolder.avatarView.setTag(date);
            dateViewHolder.avatarView.setOnClickListener(this);
        }

        return view;
    }

    @SuppressWarnings("deprecation")
    private ColorStateList getGiftTextColors() {
        ColorStateList colorStateList;
        // From API 23 the colors are resolved against the context theme. Older versions use the
        // deprecated overload without a theme, which is why the warning is suppressed.
        if (Build.VERSION.SDK_INT >= 23) {
            colorStateList = context.getResources().getColorStateList(R.color.text_vip_purchase_selector, context.getTheme());
        } else {
            colorStateList = context.getResources().getColorStateList(R.color.text_vip_purchase_selector);
        }
        return colorStateList;
    }

    @Override
    public void onClick(View view) {

        MineDate mineDate = (MineDate) view.getTag();
        if (mineDate != null) {
            // The flower button is a TextView and the avatar an ImageView, so the view's class
            // picks the action. A tapped view without a MineDate tag does nothing.
            if (view instanceof TextView) {
                // A date that has already received flowers only gets a toast, and no request is
                // sent.
                if (mineDate.getSend_gift().equals("1")) {
                    UiUtils.showToast(context, "该对象已经送过鲜花了");
                } else {
                    confirmSendGift(mineDate);
                }
            } else if (view instanceof ImageView) {
                Bundle bundle = new Bundle();
                // UserDetailsActivity receives the date's user id under the key USER_ID.
                bundle.putString("USER_ID", mineDate.getId());
                UiUtils.startActivity(context, UserDetailsActivity.class, bundle);
            }
        }

    }

    private void confirmSendGift(final MineDate date) {
        new ConfirmDialog(context).setMsg("赠送一朵鲜花，可在女生应邀列表中优先显示?")
                .setOptions(new String[]{"取消", "赠送"}).setListener(new ConfirmDialog.OnConfirmListener() {
            @Override
            public void onOptionSelected(int which) {
                // Option index 1 is '赠送'; choosing '取消' sends nothing.
                if (which == 1) {
                    NetworkClient.RequestParams params = new NetworkClient.RequestParams();
                    params.putString("uid", String.valueOf(UserSessionManager.getInstance().getUser().getId()));
                    params.putString("vid", "0");
                    params.putString("receive_uid", date.getId());
                    params.putString("count", "1");
                    params.putString("type", "3");
                    // The loading dialog is dismissed first in the callback, whatever the outcome.
                    UiUtils.createLoadingDialog(context).show();
                    AppHelper.postApi("/app/user/send_gift.php",
                            params, new NetworkClient.ResultCallback<JSONObject>() {
                                @Override
                                public void onResult(boolean success, JSONObject json) {
                                    UiUtils.dismissLoadingDialog();

                                    // A network failure and a non-200 code (a missing code counts
                                    // as -1) share the same connection-error toast.
                                    if (!success || json.optInt("code", -1) != 200) {
                                        UiUtils.showToast(context, "网络连接不可用，请重新操作");
                                    } else {
                                        try {
                                            JSONObject data = json.getJSONObject("data");
                                            // result 1 means success and 3 means not enough
                                            // flowers. Any other value, or -1 when missing, leaves
                                            // the screen unchanged with no message.
                                            int result = data.optInt("result", -1);
                                            if (result == 1) {
                                                // A missing msg object or user_gift_count throws
                                                // before anything is updated; the exception is only
                                                // printed, so the session count and the row stay
                                                // unchanged.
                                                JSONObject msg = data.getJSONObject("msg");
                                                int giftCount = msg.getInt("user_gift_count");
                                                UserSessionManager.getInstance().getUser().setGiftCount(giftCount);
                                                // The row is found by indexOf, which uses
                                                // MineDate.equals, and marked sent.
                                                // notifyDataSetChanged then redraws it in the '已送'
                                                // state.
                                                int index = mineDates.indexOf(date);
                                                mineDates.get(index).setSend_gift("1");
                                                notifyDataSetChanged();
                                                UiUtils.showToast(context, "送礼成功，您将在对方应邀列表中优先显示");
                                                PayEventReporter.logEvent(LokApp.getInstance(),"MineDateAdapter_givegift","我的约会送礼成功");
                                            } else if (result == 3) {
                                                showGiftShortage();
                                                PayEventReporter.logEvent(LokApp.getInstance(),"MineDateAdapter_giftnomore","我的约会礼物数量不足");
                                            }
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                }
                            });
                }
            }
        }).show();
    }

    private void showGiftShortage() {
        // Besides the toast, a shortage opens MembershipActivity with orderFromType 24.
        UiUtils.showToast(context, "鲜花数量不足");
        Bundle bundle = new Bundle();
        bundle.putInt("orderFromType", 24);
        UiUtils.startActivity(context, MembershipActivity.class, bundle);
    }

    /**
     * Looks up a row's child views once per inflation, so later binds reuse them instead of
     * calling findViewById again.
     */
    static class MineDateViewHolder {
        public ImageView avatarView;
        public TextView nickView;
        public TextView ageView;
        public TextView statusView;
        public TextView giftView;

        public MineDateViewHolder(View view) {
            avatarView = (ImageView) view.findViewById(R.id.img_icon);
            nickView = (TextView) view.findViewById(R.id.tv_nick);
            ageView = (TextView) view.findViewById(R.id.tv_age);
            statusView = (TextView) view.findViewById(R.id.tv_status);
            giftView = (TextView) view.findViewById(R.id.tv_gift);
        }
    }

}
