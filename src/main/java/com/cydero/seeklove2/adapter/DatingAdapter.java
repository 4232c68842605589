/*
 * Binds dating posts into list rows and handles accepting an invitation. Each row shows the
 * poster's avatar, name, age with a sex icon, time, place, content, title and up to 13 invitee
 * avatars, plus an accept button. One shared click listener reads the DatingUser stored as the
 * button's tag and gates the action. An incomplete profile gets a prompt to finish it, a non-VIP
 * user gets a prompt to open membership, and only a complete VIP profile posts the invite. The
 * request shows a loading dialog, which handleInviteResult dismisses before reporting the outcome
 * as a toast.
 */
package com.cydero.seeklove2.adapter;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cj.lib.app.net.NetworkClient.RequestParams;
import com.cj.lib.app.net.NetworkClient.ResultCallback;
import com.cj.xinhai.show.pay.common.PayEventReporter;
import com.cydero.seeklove2.MembershipActivity;
import com.cydero.seeklove2.PersonalActivity;
import com.cydero.seeklove2.R;
import com.cydero.seeklove2.UserSessionManager;
import com.cydero.seeklove2.application.LokApp;
import com.cydero.seeklove2.bean.DatingUser;
import com.cydero.seeklove2.bean.User;
import com.cydero.seeklove2.util.AppHelper;
import com.cydero.seeklove2.util.ImageUtil;
import com.cydero.seeklove2.util.UiUtils;
import com.cydero.seeklove2.widget.ConfirmDialog;

import java.util.List;

import org.json.JSONException;
import org.json.JSONObject;

public class DatingAdapter extends BaseAdapter {

    private LayoutInflater inflater;
    private List<DatingUser> datings;

    /**
     * Unused no-arg constructor. Instances are meant to use the context-based constructor, which
     * sets inflater and datings.
     */
    @SuppressWarnings("unused")
    private DatingAdapter() {
    }

    public DatingAdapter(Context context, List<DatingUser> datings) {
        this.inflater = LayoutInflater.from(context);
        this.datings = datings;
    }

    @Override
    public int getCount() {
        return datings.size();
    }

    @Override
    public Object getItem(int position) {
        return datings.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        DatingViewHolder viewHolder;
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.activity_dating_items, parent, false);
            viewHolder = new DatingViewHolder(convertView);
            convertView.setTag(viewHolder);
        } else {
            viewHolder = (DatingViewHolder) convertView.getTag();
        }
        // Each of the three binders reads datings.get(position) and rebinds everything, so reused
        // rows carry nothing over from a previous post.
        if (getCount() > 0) {
            bindAcceptors(position, viewHolder);
            bindTexts(position, viewHolder);
            bindInviteButton(position, viewHolder);
        }
        return convertView;
    }

    private void bindInviteButton(int position, DatingViewHolder viewHolder) {
        String gender = datings.get(position).getSex();
        if (datings.get(position).getShow_invite() == 0) {
            // 隐藏应邀按钮
            viewHolder.acceptButton.setVisibility(View.INVISIBLE);
        } else {
            viewHolder.acceptButton.setVisibility(View.VISIBLE);
            // The tag is how the shared listener finds the post. Rows with show_invite 0 keep any
            // old tag, but their button is invisible.
            viewHolder.acceptButton.setTag(datings.get(position));
            viewHolder.acceptButton.setOnClickListener(inviteClickListener);
        }

        // 性别
        if (gender.equals("2")) {
            viewHolder.ageText.setCompoundDrawables(UiUtils.getSexDrawable(inflater.getContext(), 2),
                    null, null, null);
        } else {
            viewHolder.ageText.setCompoundDrawables(UiUtils.getSexDrawable(inflater.getContext(), 1),
                    null, null, null);
        }
    }

    private void bindTexts(int position, DatingViewHolder viewHolder) {
        viewHolder.dateText.setText("时间：" + datings.get(position).getDate());
        viewHolder.placeText.setText("地点：" + datings.get(position).getPlace());
        viewHolder.contentText.setText("内容：" + datings.get(position).getContent());
        // The count shows the full invitee list size, even though bindAcceptors displays at most
        // the first 13.
        viewHolder.acceptorCountText.setText(datings.get(position).getInvitee().size() + "人应邀：");
        viewHolder.nickText.setText(datings.get(position).getNickname());
        viewHolder.ageText.setText(datings.get(position).getAge() + "岁");
        viewHolder.summaryText.setText(datings.get(position).getTitle());
    }

    private void bindAcceptors(int position, DatingViewHolder viewHolder) {
        ImageUtil.displayImageWithDisplayer(datings.get(position).getHead_image(),
                viewHolder.iconView, R.drawable.ic_head_loading);
        List<DatingUser.Invitee> list = datings.get(position).getInvitee();
        // The container must hold at least 13 ImageView children, one per slot. With 5 invitees,
        // slots 0–4 show avatars and slots 5–12 are hidden.
        int N = Math.min(list.size(), 13);

        // 一个imageview一种设置
        int i = 0;
        // At most 13 invitees are shown, one per slot; each fills the child at its own index.
        for (; i < N; i++) {
            ImageView imageView = (ImageView) viewHolder.acceptorContainer.getChildAt(i);
            ImageUtil.displayImageWithDisplayer(list.get(i).getHead_image(),
                    imageView, R.drawable.ic_head_loading);
            imageView.setVisibility(View.VISIBLE);
        }
        if (i < 13) {
            // Hides the leftover slots, which a reused row may still show from a post with more
            // invitees.
            for (; i < 13; i++) {
                ImageView imageView = (ImageView) viewHolder.acceptorContainer.getChildAt(i);
                imageView.setVisibility(View.GONE);
            }
        }

    }

    /**
     * Swaps the list reference rather than copying it, then refreshes every row.
     */
    public void setDatings(List<DatingUser> datings) {
        this.datings = datings;
        notifyDataSetChanged();
    }

    private void sendInvite(DatingUser datingUser) {
        RequestParams params = new RequestParams();
        // uid is the signed-in user, user_id is the poster, and did comes from the post's getDid;
        // all are sent as strings.
        params.putString("uid", String.valueOf(UserSessionManager.getInstance().getUser().getId()));
        params.putString("user_id", datingUser.getId());
        params.putString("did", datingUser.getDid());
        // The dialog stays up until handleInviteResult calls dismissLoadingDialog, which it does
        // before checking anything else.
        UiUtils.createLoadingDialog(inflater.getContext()).show();
        AppHelper.postApi("/app/date/invite.php", params, new ResultCallback<JSONObject>() {
            @Override
            public void onResult(boolean isSuccess, JSONObject response) {
                handleInviteResult(isSuccess, response);
            }
        });

    }

    private void handleInviteResult(boolean isSuccess, JSONObject response) {
        UiUtils.dismissLoadingDialog();
        if (!isSuccess) {
            UiUtils.showToast(inflater.getContext(), "网络状态不可用，请重新操作");
            return;
        }
        // A transport success can still fail. Any code other than 200, or a missing code read as
        // -1, shows the server's desc or a default message.
        if (response.optInt("code", -1) != 200) {
            UiUtils.showToast(inflater.getContext(), response.optString("desc", "操作异常"));
            return;
        }
        try {
            // Only result 1 gets a toast, and any other result ends silently. A missing data
            // object throws JSONException, which is caught and printed.
            if (response.getJSONObject("data").optInt("result", -1) == 1) {
                UiUtils.showToast(inflater.getContext(), "应邀成功，可在我的约会中查看进展！！");
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    static class DatingViewHolder {
        public TextView dateText;
        public TextView nickText;
        public TextView ageText;
        public TextView contentText;
        public TextView summaryText;
        public TextView placeText;
        public TextView acceptorCountText;
        public TextView acceptButton;
        public ImageView iconView;
        public LinearLayout acceptorContainer;

        private DatingViewHolder() {
        }

        DatingViewHolder(View convertView) {
            dateText = (TextView) convertView.findViewById(R.id.tv_publish_time);
            nickText = (TextView) convertView.findViewById(R.id.tv_nick);
            ageText = (TextView) convertView.findViewById(R.id.tv_age);
            contentText = (TextView) convertView.findViewById(R.id.tv_content);
            summaryText = (TextView) convertView.findViewById(R.id.tv_summary);
            placeText = (TextView) convertView.findViewById(R.id.tv_place);
            acceptorCountText = (TextView) convertView.findViewById(R.id.tv_acceptor_num);
            acceptButton = (TextView) convertView.findViewById(R.id.btn_accept);
            iconView = (ImageView) convertView.findViewById(R.id.img_icon);
            acceptorContainer = (LinearLayout) convertView.findViewById(R.id.ll_acceptor_container);
        }
    }

    /**
     * One listener serves every row, so the post must come from the clicked view's tag. A null tag
     * makes the click do nothing.
     */
    private View.OnClickListener inviteClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {

            Object data = v.getTag();
            if (null != data) {
                DatingUser datingUser = (DatingUser) data;
                // 验证资料
                User currentUser = UserSessionManager.getInstance().getUser();
                boolean isCompleteContact = currentUser.isCompleteContact();
                boolean isCompleteLivingPlace = currentUser.isCompleteLivingPlace();
                boolean isCompleteDetails = currentUser.isCompleteDetails();
                // Profile completeness is checked before VIP status, so a non-VIP user with an
                // incomplete profile sees only the profile prompt.
                if (!(isCompleteContact && isCompleteLivingPlace && isCompleteDetails)) {
                    // 弹出资料不完整dialog
                    showProfileDialog();
                } else {
                    if (currentUser.isVip() == false) {
                        // 弹出开通会员dialog
                        showVipDialog();
                    } else {
                        sendInvite(datingUser);
                        PayEventReporter
                                .logEvent(LokApp.getInstance(), "DatingAdapter_invite", "约会邀请");
                    }
                }
            }
        }
    };

    private void showVipDialog() {
        String[] strings = {"美眉", "帅哥"};
        // Sex 1 picks 美眉 and sex 2 picks 帅哥. Any other value makes gender - 1 fall outside the
        // array and throws ArrayIndexOutOfBoundsException.
        int gender = UserSessionManager.getInstance().getUser().getSex();
        new ConfirmDialog(inflater.getContext())
                .setMsg("只有会员才可以应邀哦，赶紧开通会员，和周围的" + strings[gender - 1] + "开启浪漫的约会吧！")
                .setOptions(new String[]{"考虑一下", "马上开通"})
                .setListener(new ConfirmDialog.OnConfirmListener() {
                    @Override
                    public void onOptionSelected(int which) {
                        // Option 1 opens MembershipActivity with orderFromType 3 and logs the
                        // event, while option 0 just lets the dialog close.
                        switch (which) {
                            case 1:
                                Bundle bundle = new Bundle();
                                bundle.putInt("orderFromType", 3);
                                UiUtils.startActivity(inflater.getContext(), MembershipActivity.class, bundle);
                                PayEventReporter.logEvent(LokApp.getInstance(),
                                        "DatingAdapter_openvip", "约会开通vip");
                                break;
                            case 0:
                                break;
                        }
                    }
                }).show();
    }

    private void showProfileDialog() {
        new ConfirmDialog(inflater.getContext())
                .setMsg("真诚交友，您需要完整填写(待完善)的资料才可以应邀约会哦~")
                .setOptions(new String[]{"先逛逛", "完善资料"})
                .setListener(new ConfirmDialog.OnConfirmListener() {
                    @Override
                    public void onOptionSelected(int which) {
                        // Option 1 opens PersonalActivity with no extras and logs the event, while
                        // option 0 just lets the dialog close.
                        switch (which) {
                            case 1:
                                UiUtils.startActivity(inflater.getContext(), PersonalActivity.class, null);
                                PayEventReporter.logEvent(LokApp.getInstance(),
                                        "DatingAdapter_complete", "约会完善资料");
                                break;
                            case 0:
                                break;
                        }
                    }
                }).show();
    }
}
