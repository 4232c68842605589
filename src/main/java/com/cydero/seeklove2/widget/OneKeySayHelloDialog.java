/*
 * A DialogFragment that, as it is created, posts the current user's id and session id to
 * greet_list. It collects the ids of the users it returns and shows up to four of their avatars,
 * with the first avatar also drawn blurred as the backdrop. Tapping the open area hands the
 * collected ids to the listener and dismisses the dialog. show() proceeds only when a listener is
 * set, and the fragment cannot be cancelled.
 */
package com.cydero.seeklove2.widget;

import android.app.Dialog;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;

import com.cj.lib.app.net.NetworkClient.RequestParams;
import com.cj.lib.app.net.NetworkClient.ResultCallback;
import com.cj.lib.app.util.Logger;
import com.cydero.seeklove2.R;
import com.cydero.seeklove2.UserSessionManager;
import com.cydero.seeklove2.util.AppHelper;
import com.cydero.seeklove2.util.ImageUtil;
import com.cydero.seeklove2.util.UiUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class OneKeySayHelloDialog extends DialogFragment implements View.OnClickListener {

    private Dialog dialog;
    private View openLayout;
    private OnOneKeySayHelloListener listener;
    /**
     * Filled only by handleGreetResponse. A tap before the response is handled, or after a failed
     * one, gives the listener whatever ids were added so far, possibly none.
     */
    private List<Integer> uids = new ArrayList<>();

    @Override
    public Dialog onCreateDialog(Bundle savedInstanceState) {
        dialog = new Dialog(getActivity(), R.style.DialogTheme);
        // Making the fragment non-cancelable blocks back-press and outside-touch dismissal, so
        // only the open area closes it.
        setCancelable(false);
        dialog.setContentView(R.layout.dialog_onekey_sayhello);

        initViews();

        return dialog;
    }

    private void initViews() {
        dialog.findViewById(R.id.onekey_open_rl).setOnClickListener(this);
        openLayout = dialog.findViewById(R.id.onekey_open_rl);

        // The order of this list matters. Index 0 is the blurred backdrop, index 1 is the first
        // user's small image, and indices 2 to 4 hold the next three users; showAvatars depends on
        // this layout.
        ArrayList<ImageView> images = new ArrayList<>();
        images.add((ImageView) dialog.findViewById(R.id.onekey_user_big_blur));
        images.add((ImageView) dialog.findViewById(R.id.onekey_small));
        images.add((ImageView) dialog.findViewById(R.id.onekey_user_small1));
        images.add((ImageView) dialog.findViewById(R.id.onekey_user_small2));
        images.add((ImageView) dialog.findViewById(R.id.onekey_user_small3));

        loadGreetList(images);

        adjustWindowWidth();
    }

    private void adjustWindowWidth() {
        Window window = dialog.getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        // Width is 90% of the screen width; for example, 1080 px gives 972 px.
        lp.width = (int) (getContext().getResources().getDisplayMetrics().widthPixels * .9);
        window.setAttributes(lp);
    }

    private void loadGreetList(final ArrayList<ImageView> images) {
        RequestParams params = new RequestParams();
        params.putString("uid", "" + UserSessionManager.getInstance().getUser().getId());
        params.putString("session_id", UserSessionManager.getInstance().getUser().getSessionId());
        Logger.log("initDialog.params", params.toString());

        AppHelper.postApi("/app/index/greet_list.php", params, new ResultCallback<JSONObject>() {
            @Override
            public void onResult(boolean isSuccess, JSONObject result) {
                Logger.debug("****", "initDialog.onHttpListener: " + result.toString());
                handleGreetResponse(isSuccess, result, images);
            }
        });
    }

    private void handleGreetResponse(boolean isSuccess, JSONObject result, final ArrayList<ImageView> images) {
        // A transport failure and a non-200 code both produce the same toast, and neither adds any
        // ids.
        if (!isSuccess) {
            UiUtils.showToast(getContext(), "网络异常");
            return;
        }

        if (result.optInt("code") != 200) {
            UiUtils.showToast(getContext(), "网络异常");
        } else {
            try {
                JSONObject data = result.getJSONObject("data");
                JSONArray users = data.getJSONArray("msg");
                // Ids are collected whatever the state is, but avatars are shown only when result
                // is 1.
                int state = data.optInt("result");
                int userCount = users.length();
                for (int i=0; i<userCount; i++) {
                    JSONObject user = users.getJSONObject(i);
                    // getInt throws if id is missing. The catch below stops the loop there,
                    // keeping the ids already added.
                    int uid = user.getInt("id");
                    uids.add(uid);
                }
                if (state == 1) {
                    showAvatars(users, images);
                } else {
                    Logger.log("****", "handleSayHelloInitResponse.result" + state);
                }

            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    private void showAvatars(JSONArray users, ArrayList<ImageView> images) {
        try {
            int userCount = users.length();
            int imgCount = images.size();
            String avatarUrl;
            int defaultPic;
            // The loop stops at the smaller of the user count and imgCount - 1. For example, 7
            // users and 5 images show users 0 to 3.
            for (int i = 0; i < userCount && i + 1 < imgCount; i++) {
                JSONObject user = users.getJSONObject(i);
                avatarUrl = user.getString("head_image");
                // The placeholder depends on whether a URL exists, but it is applied only to users
                // after the first.
                defaultPic = TextUtils.isEmpty(avatarUrl) ? R.drawable.ic_user_nophoto : R.drawable.img_head_loading;
                if (i==0) {
                    // The first user's URL feeds both the blurred backdrop (radius 20, bg_blur_img
                    // placeholder) and the first small image.
                    loadAvatar(avatarUrl, images.get(0), 20, R.drawable.bg_blur_img);
                    ImageUtil.displayImageWithDisplayer(avatarUrl, images.get(i+1), R.drawable.ic_user_nophoto);
                } else {
                    ImageUtil.displayImage(avatarUrl, images.get(i + 1), defaultPic);
                }
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void loadAvatar(String avatarUrl, ImageView bottomLayer, int blurRadius, int defaultPic) {
        long freeMemory = UiUtils.getFreeMemory(getContext());
        String version = UiUtils.getSystemVersion();
        // Blurring is skipped on Android 4.0/4.1 and when little memory is left
        if (version.startsWith("4.0") || version.startsWith("4.1") || freeMemory < 100) {
            ImageUtil.displayImage(avatarUrl, bottomLayer, defaultPic);
        } else {
            ImageUtil.displayBlurredWithView(avatarUrl, bottomLayer, blurRadius, defaultPic);
        }
    }

    public OneKeySayHelloDialog setListener(OnOneKeySayHelloListener listener) {
        this.listener = listener;
        return this;
    }


    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.onekey_open_rl:
                // show() already requires a listener, so this check matters only if
                // setListener(null) is called after the dialog is shown.
                if (null != listener) {
                    listener.onHelloSent(uids);
                }

                dialog.dismiss();
                break;
        }
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        if (listener == null) {
            // Without a listener, only a toast appears and the fragment is never added to the
            // manager.
            UiUtils.showToast(getContext(), "OnOnekeySayHelloListener must not be null");
        } else {
            super.show(manager, tag);
        }
    }

    public interface OnOneKeySayHelloListener {
        void onHelloSent(List<Integer> uids);
    }
}
