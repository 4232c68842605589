/*
 * Gathers six profile fields through picker dialogs and then submits them as one request. Each
 * picker writes its choice into the tapped TextView, and submit later reads that text back, so the
 * labels are the only state the steps share. The displayed text is converted back into request
 * values through the app's message filter. The reply is checked on the callback. The session
 * update runs on UiUtils.executor, and runOnUiThread then hands control back for the activity
 * switch.
 */
package com.cydero.seeklove2;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.TextView;

import com.cj.lib.app.net.NetworkClient;
import com.cydero.seeklove2.application.LokApp;
import com.cydero.seeklove2.util.AppHelper;
import com.cydero.seeklove2.util.UiUtils;
import com.cydero.seeklove2.widget.AreaPickerDialog;
import com.cydero.seeklove2.widget.PickerDialog;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 完善资料: after registering (or a login answered with result 4) the user fills in the details
 * the profile needs (place, height, income, marriage, education, job). They are saved through
 * /app/user/edit_info.php; on success the user is stored, marked logged in, and enters MainActivity.
 */
public class RegisterPerfectInformationActivity extends BaseActivity implements View.OnClickListener {

    /**
     * The pickers write into these labels and submit parses their text, so the place text must
     * stay in the form "province" or "province|city".
     */
    private TextView placeText, heightText, incomeText, marriedText, educationText, jobText;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout has to be set before the findViewById calls below, or they would return null.
        setContentView(R.layout.activity_perfect_information);
        pageName = "完善资料页";
        ((TextView) findViewById(R.id.header_tv_title)).setText("完善资料");
        placeText = (TextView) findViewById(R.id.tv_info_living_place);
        heightText = (TextView) findViewById(R.id.tv_info_height);
        incomeText = (TextView) findViewById(R.id.tv_info_income);
        marriedText = (TextView) findViewById(R.id.tv_info_married);
        educationText = (TextView) findViewById(R.id.tv_details_education);
        jobText = (TextView) findViewById(R.id.tv_details_profession);
        // This activity is the one listener for every clickable view, and onClick tells them apart
        // by view id.
        findViewById(R.id.header_img_btn_back).setOnClickListener(this);
        findViewById(R.id.footer_btn_confirm).setOnClickListener(this);
        placeText.setOnClickListener(this);
        heightText.setOnClickListener(this);
        incomeText.setOnClickListener(this);
        marriedText.setOnClickListener(this);
        educationText.setOnClickListener(this);
        jobText.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.header_img_btn_back:
                finish();
                break;
            case R.id.footer_btn_confirm:
                submit();
                break;
            case R.id.tv_info_living_place:
                // A picked province "广东" with city "广州" shows "广东|广州". City "不限" shows "广东" alone.
                // Province "不限" clears the label, so submit then stops at its empty check.
                AreaPickerDialog dialog = new AreaPickerDialog(this);
                dialog.setLabel(placeText);
                dialog.setListener(new AreaPickerDialog.OnSelectListener() {
                    @Override
                    public void onResult(boolean success, String province, String city) {
                        // "不限" is no place; a city of "不限" keeps the province alone.
                        if (success) {
                            placeText.setText("不限".equals(province) ? "" : "不限".equals(city) ? province : province + "|" + city);
                        }
                    }
                });
                dialog.show();
                break;
            case R.id.tv_info_height:
                // Height options come from getRangeOptions and are later sent through stripUnit.
                // The other four show option keys, which getConfigValue maps back.
                showPicker(heightText, LokApp.getInstance().getMessageFilter().getRangeOptions("height"), R.string.height_picker_dialog_title);
                break;
            case R.id.tv_info_income:
                showPicker(incomeText, LokApp.getInstance().getMessageFilter().getOptionKeys("income"), R.string.earning_picker_dialog_title);
                break;
            case R.id.tv_info_married:
                showPicker(marriedText, LokApp.getInstance().getMessageFilter().getOptionKeys("marry"), R.string.married_picker_dialog_title);
                break;
            case R.id.tv_details_education:
                showPicker(educationText, LokApp.getInstance().getMessageFilter().getOptionKeys("education"), R.string.degree_picker_dialog_title);
                break;
            case R.id.tv_details_profession:
                showPicker(jobText, LokApp.getInstance().getMessageFilter().getOptionKeys("job"), R.string.career_picker_dialog_title);
                break;
        }
    }

    /**
     * The dialog fills label itself through setTargetLabel; this method sets no text.
     */
    private void showPicker(TextView label, String[] options, int titleRes) {
        PickerDialog dialog = new PickerDialog(this);
        dialog.setTargetLabel(label);
        dialog.setTitleText(getString(titleRes));
        dialog.setOptions(options);
        dialog.show();
    }

    private void submit() {
        TextView[] labels = { placeText, heightText, incomeText, marriedText, educationText, jobText };
        // The first empty label shows one toast and returns before any request is built.
        for (TextView label : labels) {
            if (TextUtils.isEmpty(label.getText())) {
                UiUtils.showToast(this, "请完善所有资料");
                return;
            }
        }
        // split takes a regex, so the pipe is escaped. "广东" gives one element, and the city is
        // sent as "", while "广东|广州" gives both.
        String[] places = placeText.getText().toString().split("\\|");
        NetworkClient.RequestParams params = new NetworkClient.RequestParams();
        // Needs a user in the session, since getId is called on it directly.
        params.putString("uid", String.valueOf(UserSessionManager.getInstance().getUser().getId()));
        params.putString("province", places[0]);
        params.putString("city", places.length > 1 ? places[1] : "");
        params.putString("height", LokApp.getInstance().getMessageFilter().stripUnit("height", heightText.getText().toString()));
        params.putString("income", LokApp.getInstance().getMessageFilter().getConfigValue("income", incomeText.getText().toString()));
        params.putString("marry", LokApp.getInstance().getMessageFilter().getConfigValue("marry", marriedText.getText().toString()));
        params.putString("education", LokApp.getInstance().getMessageFilter().getConfigValue("education", educationText.getText().toString()));
        params.putString("job", LokApp.getInstance().getMessageFilter().getConfigValue("job", jobText.getText().toString()));
        UiUtils.createLoadingDialog(this).show();
        AppHelper.postApi("/app/user/edit_info.php", params, new NetworkClient.ResultCallback<JSONObject>() {
            @Override
            public void onResult(boolean success, JSONObject result) {
                // The loading dialog shown before the post is dismissed on every outcome before
                // the reply is handled.
                UiUtils.dismissLoadingDialog();
                onSaved(success, result);
            }
        });
    }

    private void onSaved(boolean success, JSONObject result) {
        // A failed call gets the network toast. A reply whose code is not 200 gets its desc, or
        // the fallback text.
        if (!success) {
            UiUtils.showToast(this, "网络连接不可用");
            return;
        }
        if (result.optInt("code") != 200) {
            UiUtils.showToast(this, result.optString("desc", "服务器君开小差啦"));
            return;
        }
        try {
            // A missing or non-object data throws JSONException. The catch only prints it, so the
            // page stays open with no message.
            final JSONObject data = result.getJSONObject("data");
            UiUtils.executor.execute(new Runnable() {
                @Override
                public void run() {
                    // The user is updated and saved before being marked logged in.
                    UserSessionManager.getInstance().updateUserFromJson(data);
                    UserSessionManager.getInstance().saveUser();
                    UserSessionManager.getInstance().setLoggedIn(true);
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // The activity calls run back on the UI thread. MainActivity is
                            // started only after finishAllActivities has run.
                            LokApp.getInstance().finishAllActivities();
                            UiUtils.startActivity(RegisterPerfectInformationActivity.this, MainActivity.class, null);
                        }
                    });
                }
            });
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }
}
