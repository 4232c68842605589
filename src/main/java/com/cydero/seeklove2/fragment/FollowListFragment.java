/*
 * Shared base for the two follow lists. onCreateView inflates the pull-to-refresh list, the VIP
 * button, an error view with a reload button and an empty view. Subclasses then put an adapter
 * over follows and call loadPage from their refresh listener. handleResponse replaces the contents
 * of follows with the parsed users, picks the error or empty view, shows or hides the VIP button
 * and ends the refresh animation. openUserDetails starts the details screen with request code 36,
 * which the subclasses handle in onActivityResult.
 */
package com.cydero.seeklove2.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.cj.lib.app.net.NetworkClient;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.handmark.pulltorefresh.library.ILoadingLayout;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.cydero.seeklove2.MembershipActivity;
import com.cydero.seeklove2.R;
import com.cydero.seeklove2.UserDetailsActivity;
import com.cydero.seeklove2.UserSessionManager;
import com.cydero.seeklove2.adapter.FollowAdapter;
import com.cydero.seeklove2.bean.FollowUser;
import com.cydero.seeklove2.util.AppHelper;
import com.cydero.seeklove2.util.UiUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 关注页 我关注谁和谁关注我 父类
 */

public class FollowListFragment extends BaseFragment {

    protected PullToRefreshListView listView;
    protected Button vipButton;
    protected View errorView;
    protected View emptyView;
    protected FollowAdapter adapter;
    /**
     * The one list that every subclass adapter reads. It is cleared and refilled in place, so the
     * adapter keeps the same object.
     */
    protected List<FollowUser> follows = new ArrayList<>();

    public FollowListFragment() {

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_follow, container, false);
        listView = (PullToRefreshListView) rootView.findViewById(R.id.pull_refresh_list);
        vipButton = (Button) rootView.findViewById(R.id.btn_open_vip);

        errorView = inflater.inflate(R.layout.partial_common_error, container, false);
        emptyView = inflater.inflate(R.layout.partial_common_no_data, container, false);
        TextView followTip = (TextView) emptyView.findViewById(R.id.tv_follow_tip);
        // Only IdolsFragment returns true here, so only its empty view gets this tip.
        if (shouldShowFollowTip()) {
            followTip.setText("快去关注你心仪的对象吧！");
        }
        errorView.findViewById(R.id.btn_reload).setOnClickListener(retryListener);

        setupPullLabels();
        return rootView;
    }

    protected boolean shouldShowFollowTip() {
        return false;
    }

    private void setupPullLabels() {
        // (true, false) changes the labels of the pull-from-start end only.
        ILoadingLayout startLabels = listView.getLoadingLayoutProxy(true, false);
        startLabels.setPullLabel("下拉锁定你的Ta");
        startLabels.setRefreshingLabel("正在锁定你的Ta");
        startLabels.setReleaseLabel("松开锁定你的Ta");
    }

    /**
     * Sends the logged-in user's id, the page and the action as strings. The reply is handled in
     * the callback, and handleResponse notifies the adapter, so a subclass must set the adapter
     * before the first refresh.
     */
    protected void loadPage(int page, String action) {
        NetworkClient.RequestParams params = new NetworkClient.RequestParams();
        params.putString("uid", String.valueOf(UserSessionManager.getInstance().getUser().getId()));
        params.putString("page", String.valueOf(page));
        params.putString("action", action);
        NetworkClient.ResultCallback<JSONObject> callback = new NetworkClient.ResultCallback<JSONObject>() {
            @Override
            public void onResult(boolean success, JSONObject result) {
                handleResponse(success, result);
            }
        };
        AppHelper.postApi("/app/user/followlist.php", params, callback);
    }

    private void handleResponse(boolean success, JSONObject result) {
        // The list is cleared first, so a failed or malformed reply leaves it empty rather than
        // showing stale users.
        follows.clear();
        if (!success) {
            adapter.notifyDataSetChanged();
            listView.setEmptyView(errorView);
            setVipButtonVisibility(View.GONE);
            listView.onRefreshComplete();
        } else {
            try {
                // A non-zero concern_time in data is stored in the session; a zero or missing
                // value leaves the stored one.
                int concern_time = result.getJSONObject("data").optInt("concern_time", 0);
                if (concern_time != 0) {
                    UserSessionManager.getInstance().setConcernTime(concern_time);
                }
                JSONArray arrayResult = result.getJSONObject("data").getJSONArray("msg");
                if (arrayResult == null || arrayResult.length() == 0) {
                    errorView.setVisibility(View.GONE);
                    listView.setEmptyView(emptyView);
                    setVipButtonVisibility(View.VISIBLE);
                } else {
                    Gson gson = new Gson();
                    // Gson maps each JSON object to a FollowUser. The results are copied into
                    // follows one by one, so the adapter's list reference stays the same.
                    List<FollowUser> tmpList = gson.fromJson(arrayResult.toString(), new TypeToken<List<FollowUser>>() {
                    }.getType());
                    int tmpSize = tmpList.size();
                    for (int i = 0; i < tmpSize; ++i) {
                        follows.add(tmpList.get(i));
                    }

                    setVipButtonVisibility(View.VISIBLE);
                }
            } catch (JSONException e) {
                e.printStackTrace();
            } finally {
                adapter.notifyDataSetChanged();
                listView.onRefreshComplete();
            }
        }
    }

    /**
     * Changes visibility only for non-VIP users (vipType 0), so for VIP users the button keeps its
     * current state. The listener is set again on each call. With a null button, as in
     * IdolsFragment, nothing happens.
     */
    protected void setVipButtonVisibility(int visibility) {
        if (vipButton != null) {
            if (UserSessionManager.getInstance().getUser().getVipType() == 0) {
                vipButton.setVisibility(visibility);
            }
            vipButton.setOnClickListener(retryListener);
        }

    }

    /**
     * Request code 36 is the one both subclasses check in onActivityResult.
     */
    protected void openUserDetails(String userId) {
        Intent intent = new Intent(getContext(), UserDetailsActivity.class);
        intent.putExtra("USER_ID", userId);
        startActivityForResult(intent, 36);
    }

    /**
     * One listener serves both buttons, told apart by id. Reload hides the error view and starts a
     * refresh, which reaches the subclass's loadPage through its refresh listener. Open-VIP starts
     * the membership screen with orderFromType 7.
     */
    protected View.OnClickListener retryListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {
            switch (v.getId()) {
                case R.id.btn_reload:
                    errorView.setVisibility(View.GONE);
                    listView.autoRefresh();
                    break;
                case R.id.btn_open_vip:
                    Bundle args = new Bundle();
                    args.putInt("orderFromType", 7);
                    UiUtils.startActivity(getContext(), MembershipActivity.class, args);
                    break;
            }

        }
    };
}
