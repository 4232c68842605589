/*
 * Shows the current user's published date and lets them cancel it. On create it asks the my
 * endpoint for the date, fills the title, date, place and content views, keeps the date id and
 * reveals the tips block. Cancelling goes through a confirm dialog, a cancel request using that id
 * with a loading dialog, and a success dialog whose button ends the screen with result code 38.
 * Failures only show toasts and leave the screen open.
 */
package com.cydero.seeklove2;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.cj.lib.app.net.NetworkClient;
import com.cj.xinhai.show.pay.common.PayEventReporter;
import com.cydero.seeklove2.application.LokApp;
import com.cydero.seeklove2.bean.DatingUser;
import com.cydero.seeklove2.util.AppHelper;
import com.cydero.seeklove2.util.UiUtils;
import com.cydero.seeklove2.widget.ConfirmDialog;
import com.cydero.seeklove2.widget.SingleActionDialog;

import org.json.JSONException;
import org.json.JSONObject;

public class MinePublishActivity extends BaseActivity implements View.OnClickListener {

    private TextView backView;
    private TextView cancelView;
    private LinearLayout tipsLayout;

    private TextView titleView;
    private TextView dateView;
    private TextView placeView;
    private TextView contentView;

    /**
     * Holds "-1" until the info response supplies a real did, and that is the value sent if cancel
     * is confirmed before the load succeeds.
     */
    private String dateId = "-1";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mine_publish);
        bindViews();
        loadPublishInfo();
    }

    private void bindViews() {
        backView = (TextView) findViewById(R.id.tv_back);
        cancelView = (TextView) findViewById(R.id.tv_cancel);
        tipsLayout = (LinearLayout) findViewById(R.id.ll_tips);
        titleView = (TextView) findViewById(R.id.tv_title);
        dateView = (TextView) findViewById(R.id.tv_date);
        placeView = (TextView) findViewById(R.id.tv_place);
        contentView = (TextView) findViewById(R.id.tv_content);
        backView.setOnClickListener(this);
        cancelView.setOnClickListener(this);
    }

    private void loadPublishInfo() {
        NetworkClient.RequestParams params = new NetworkClient.RequestParams();
        params.putString("uid", String.valueOf(UserSessionManager.getInstance().getUser().getId()));
        AppHelper.postApi("/app/date/my.php", params, new NetworkClient.ResultCallback<JSONObject>() {
            @Override
            public void onResult(boolean isOk, JSONObject response) {
                handleInfoResponse(isOk, response);
            }
        });
    }

    private void handleInfoResponse(boolean isOk, JSONObject response) {
        if (!isOk) {
            // A network failure leaves the fields blank and the tips block hidden.
            UiUtils.showToast(this, "网络不太给力！");
        } else {
            if (response.optInt("code", -1) == 200) {
                try {
                    JSONObject data = response.getJSONObject("data");
                    if (data != null) {
                        JSONObject item = data.getJSONObject("msg");
                        if (item != null) {
                            // The did is stored before the other fields are read, so if a later
                            // field is missing it is already kept even though the views stay
                            // empty.
                            dateId = item.getString("did");
                            String title = item.getString("title");
                            String date = item.getString("date");
                            String place = item.getString("place");
                            String content = item.getString("content");
                            titleView.setText(title);
                            dateView.setText(date);
                            placeView.setText(place);
                            contentView.setText(content);
                            // The tips block appears only once every field has been read and
                            // shown.
                            tipsLayout.setVisibility(View.VISIBLE);
                        }
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    UiUtils.showToast(this, response.optString("desc", "操作异常"));
                }
            } else {
                UiUtils.showToast(this, response.optString("desc", "网络异常"));
            }
        }
    }

    private void cancelDate() {
        NetworkClient.RequestParams params = new NetworkClient.RequestParams();
        params.putString("uid", String.valueOf(UserSessionManager.getInstance().getUser().getId()));
        params.putString("did", dateId);
        // The loading dialog is shown before the request and dismissed first thing in
        // handleCancelResponse, whether the call succeeded or not.
        UiUtils.createLoadingDialog(this).show();
        AppHelper.postApi("/app/date/cancel.php", params, new NetworkClient.ResultCallback<JSONObject>() {
            @Override
            public void onResult(boolean isOk, JSONObject response) {
                handleCancelResponse(isOk, response);
            }
        });
    }

    private void handleCancelResponse(boolean isOk, JSONObject response) {
        UiUtils.dismissLoadingDialog();
        if (!isOk) {
            UiUtils.showToast(this, "网络不太给力！");
        } else {
            if (response.optInt("code", -1) == 200) {
                try {
                    JSONObject data = response.getJSONObject("data");
                    // Only result 1 counts as cancelled; any other result closes the loading
                    // dialog and shows nothing else.
                    if (data != null && data.getInt("result") == 1) {
                        showCancelSuccess();
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    UiUtils.showToast(this, response.optString("desc", "操作异常"));
                }
            } else {
                UiUtils.showToast(this, response.optString("desc", "网络异常"));
            }
        }
    }

    private void showCancelSuccess() {
        SingleActionDialog dialog = new SingleActionDialog(this);
        dialog.setMsg("您本次的约会已成功取消！");
        dialog.setListener(new SingleActionDialog.OnSingleActionListener() {
            @Override
            public void onViewClicked(View view) {
                // Only the dialog's action finishes the screen, so the result is delivered after
                // the user acknowledges the cancellation.
                finishWithResult(true);
            }
        });
        dialog.show();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_back:
                LokApp.getInstance().finishActivity(this);
                break;
            case R.id.tv_cancel:
                confirmCancel();
                break;
            default:
                break;
        }
    }

    private void confirmCancel() {
        new ConfirmDialog(this)
                .setMsg("取消约会后，所有的用户将不能应邀您的约会?")
                .setOptions(new String[]{"坚决取消", "考虑下"})
                .setListener(new ConfirmDialog.OnConfirmListener() {
                    @Override
                    public void onOptionSelected(int index) {
                        // Option 0 is the first entry in the options array, the confirm choice;
                        // any other index, including the second option, only closes the dialog.
                        if (index == 0) {
                            cancelDate();
                            PayEventReporter.logEvent(LokApp.getInstance(),
                                    "MinePublishActivity_cancel", "取消发布约会");
                        }
                    }
                }).show();
    }

    private void finishWithResult(boolean status) {
        Intent intent = new Intent();
        DatingUser data = new DatingUser();
        // The returned DatingUser carries only the current user's id, which tells the caller whose
        // date was cancelled.
        data.setId(String.valueOf(UserSessionManager.getInstance().getUser().getId()));
        intent.putExtra("DATE_STATUS", status);
        intent.putExtra("DATE_DATA", data);
        // Result code 38 together with the DATE_STATUS and DATE_DATA extras is what the caller
        // receives in onActivityResult.
        setResult(38, intent);
        LokApp.getInstance().finishActivity(this);
    }

}
