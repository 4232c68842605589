/*
 * Shows the current user's dates in a pull-to-refresh list that is filled page by page from the
 * my_date endpoint. Pulling down resets pageIndex to 1 and replaces the list, while pulling up
 * increments it and appends the next page. handleDatesResponse decides the list's refresh mode:
 * both directions once the first page has data, pull-down only after an error, and none when the
 * first page is empty. A fixed footer tip sits below the items, and the error view's reload button
 * restarts the automatic refresh.
 */
package com.cydero.seeklove2;

import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.cj.lib.app.net.NetworkClient;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.cydero.seeklove2.adapter.MineDateAdapter;
import com.cydero.seeklove2.application.LokApp;
import com.cydero.seeklove2.bean.MineDate;
import com.cydero.seeklove2.util.AppHelper;
import com.cydero.seeklove2.util.UiUtils;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MineDateActivity extends BaseActivity implements View.OnClickListener {

    private ImageView backButton;
    private TextView titleView;
    private PullToRefreshListView refreshList;
    private MineDateAdapter dateAdapter;

    /**
     * Shared with the adapter, which is created over this same list, so changes show only after
     * notifyDataSetChanged.
     */
    private List<MineDate> dateList = new ArrayList<>();
    /**
     * The page sent to the server; it starts at 0 and becomes 1 on the first pull-down, then 2, 3
     * and so on with each pull-up.
     */
    private int pageIndex = 0;

    private View errorView;
    private TextView emptyView, footerView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mine_date);
        initViews();
    }

    private void initViews() {
        backButton = (ImageView) findViewById(R.id.header_img_btn_back);
        titleView = (TextView) findViewById(R.id.header_tv_title);
        refreshList = (PullToRefreshListView) findViewById(R.id.pull_refresh_date);
        dateAdapter = new MineDateAdapter(this, dateList);
        refreshList.setAdapter(dateAdapter);

        titleView.setText("我的约会");
        backButton.setOnClickListener(this);
        addFooterTip();
        // The footer is added before any data arrives, so it stays at the end of the list on every
        // page.
        setupRefresh();
    }

    private void setupRefresh() {
        startAutoRefresh();
        refreshList.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

            @Override
            public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
                pageIndex = 1;
                requestDates(1);
            }

            @Override
            public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
                // The page is advanced before the request, so pulling up after the first page asks
                // for page 2; a failed request does not roll it back.
                pageIndex++;
                requestDates(2);
            }

        });
    }

    // loadType: 1 = pull down, 2 = pull up
    private void requestDates(final int loadType) {
        // A visible error view is hidden at the start of every request, so a retry does not keep
        // showing the previous failure.
        if (errorView != null && errorView.getVisibility() == View.VISIBLE) {
            errorView.setVisibility(View.GONE);
        }
        NetworkClient.RequestParams params = new NetworkClient.RequestParams();
        params.putString("uid", String.valueOf(UserSessionManager.getInstance().getUser().getId()));
        params.putString("page", String.valueOf(pageIndex));
        AppHelper.postApi("/app/date/my_date.php", params, new NetworkClient.ResultCallback<JSONObject>() {
            @Override
            public void onResult(boolean isOk, JSONObject response) {
                // loadType is captured in the callback because pageIndex may change again before
                // the response arrives.
                handleDatesResponse(isOk, response, loadType);
            }
        });
    }

    private void handleDatesResponse(boolean isOk, JSONObject response, final int loadType) {
        if (!isOk) {
            showErrorView();
        } else {
            // Only code 200 is parsed; any other code, like a network failure, clears the list and
            // shows the error view, here with the server's desc as a toast.
            if (response.optInt("code", -1) == 200) {
                try {
                    JSONObject json = response.getJSONObject("data");
                    if (json.optInt("result", -1) == 1) {
                        JSONArray jsonArray = json.getJSONObject("msg").getJSONArray("data");
                        if (jsonArray != null && jsonArray.length() > 0) {
                            List<MineDate> listItem = new Gson().fromJson(jsonArray.toString(), new TypeToken<List<MineDate>>() {
                            }.getType());
                            // Page 1 replaces the existing rows and later pages append; for
                            // example a pull-up to page 3 adds its items after those of pages 1
                            // and 2.
                            if (pageIndex == 1) {
                                dateList.clear();
                            }
                            dateList.addAll(listItem);
                            if (loadType == 1) {
                                refreshList.getRefreshableView().smoothScrollToPosition(0);
                                // Pull-up is enabled only after a pull-down returns data; before
                                // that the list stays pull-down only.
                                refreshList.setMode(PullToRefreshBase.Mode.BOTH);
                            }
                        } else {
                            // An empty first page shows the empty view and disables pulling, while
                            // an empty later page keeps the rows and shows a no-more-data toast
                            // after 1200 ms.
                            if (pageIndex == 1) {
                                showEmptyView();
                            } else {
                                refreshList.postDelayed(new Runnable() {
                                    @Override
                                    public void run() {
                                        UiUtils.showToast(MineDateActivity.this, "没有更多的信息了");
                                    }
                                }, 1200);
                            }
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                } finally {
                    // The finally block runs on success, on a parse error and when result is not
                    // 1, so the refresh indicator always ends and the adapter is refreshed.
                    int offset = 0;
                    if (loadType == 2) {
                        // On pull-up the list scrolls down by the footer's size over 650 ms,
                        // bringing the newly appended rows into view; on pull-down the offset
                        // stays 0.
                        offset = refreshList.getFooterSizeAgain();
                    }
                    final int finalOffset = offset;
                    refreshList.post(new Runnable() {
                        @Override
                        public void run() {
                            dateAdapter.notifyDataSetChanged();
                            refreshList.onRefreshComplete();
                            refreshList.getRefreshableView().smoothScrollBy(finalOffset, 650);
                        }
                    });
                }
            } else {
                showErrorView();
                UiUtils.showToast(this, response.optString("desc", "网络连接不可用，请重新操作"));
            }
        }
    }

    /**
     * Inflated once and reused; each call clears the rows so the error view, set as the list's
     * empty view, becomes visible.
     */
    private void showErrorView() {
        if (errorView == null) {
            errorView = getLayoutInflater().inflate(R.layout.partial_common_error, null);
            errorView.findViewById(R.id.btn_reload).setOnClickListener(this);
        }
        dateList.clear();
        refreshList.setEmptyView(errorView);
        dateAdapter.notifyDataSetChanged();
        // Only pull-down is left, so the user can retry but cannot load more pages.
        refreshList.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
        refreshList.onRefreshComplete();
    }

    /**
     * Built once on first use; setting the mode to DISABLED means only a new screen or the reload
     * path can fetch again.
     */
    private void showEmptyView() {
        if (emptyView == null) {
            emptyView = new TextView(this);
            emptyView.setText("等什么呢！妹子都浴火难耐了！还不去约会撩妹！！");
            emptyView.setTextColor(Color.parseColor("#e2e2e2"));
            emptyView.setTextSize(14);
            emptyView.setPadding(0, UiUtils.dpToPx(103), 0, 0);
            emptyView.setGravity(Gravity.BOTTOM);
            emptyView.setGravity(Gravity.CENTER_HORIZONTAL);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            lp.gravity = Gravity.CENTER_HORIZONTAL;
            emptyView.setLayoutParams(lp);
        }
        dateList.clear();
        refreshList.setEmptyView(emptyView);
        dateAdapter.notifyDataSetChanged();
        refreshList.setMode(PullToRefreshBase.Mode.DISABLED);
        refreshList.onRefreshComplete();
    }

    private void addFooterTip() {
        if (footerView == null) {
            footerView = new TextView(this);
            footerView.setText("送花可在女生应邀列表中优先显示");
            footerView.setTextColor(Color.parseColor("#e2e2e2"));
            footerView.setTextSize(14);
            footerView.setPadding(0, UiUtils.dpToPx(72), 0, UiUtils.dpToPx(36));
            footerView.setGravity(Gravity.CENTER_HORIZONTAL);
            AbsListView.LayoutParams lp = new AbsListView.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
            footerView.setLayoutParams(lp);
        }
        // Added as a non-selectable footer, so tapping the tip does nothing.
        refreshList.getRefreshableView().addFooterView(footerView, null, false);
    }


    /**
     * The mode is set after autoRefresh, so the list is pull-down only until a page with data
     * switches it to both directions.
     */
    protected void startAutoRefresh() {
        refreshList.autoRefresh();
        refreshList.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.header_img_btn_back:
                LokApp.getInstance().finishActivity(this);
                break;
            case R.id.btn_reload:
                startAutoRefresh();
                break;
            default:
                break;
        }
    }

}
