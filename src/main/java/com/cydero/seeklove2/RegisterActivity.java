/*
 * Collects a nickname, age and gender, sends them to the register endpoint and, on success, stores
 * the returned account in the user session and opens the profile completion screen. onClick routes
 * the back, age and confirm buttons. submitRegister validates the input and posts it,
 * handleRegisterResponse checks the reply, and saveAccount writes the session on a background
 * executor. The gender chosen at submit time is kept in a field because saveAccount reads it
 * later.
 */
package com.cydero.seeklove2;

import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.cj.lib.app.net.NetworkClient.RequestParams;
import com.cj.lib.app.net.NetworkClient.ResultCallback;
import com.cj.lib.app.util.Logger;
import com.cydero.seeklove2.application.LokApp;
import com.cydero.seeklove2.util.AppHelper;
import com.cydero.seeklove2.util.UiUtils;
import com.cydero.seeklove2.widget.PickerDialog;

import java.util.List;

import org.json.JSONObject;

public class RegisterActivity extends BaseActivity implements View.OnClickListener{

    private EditText                  nickEdit;

    private TextView                  ageText;

    private RadioGroup                genderGroup;

    private PickerDialog            agePickerDialog;

    private ImageButton               backButton;
    private Button                    confirmButton;

    /**
     * 1 for male, 2 otherwise; set in submitRegister and later stored by saveAccount.
     */
    private int gender;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_register);
        pageName = "注册页";
        bindViews();
    }

    private void bindViews() {
        ageText = (TextView) findViewById(R.id.tv_age_picker);
        nickEdit = (EditText) findViewById(R.id.edt_txt_nick);
        genderGroup = (RadioGroup) findViewById(R.id.rdo_group_gender);
        backButton = (ImageButton) findViewById(R.id.header_img_btn_back);
        confirmButton = (Button) findViewById(R.id.footer_btn_confirm);
        ageText.setOnClickListener(this);
        backButton.setOnClickListener(this);
        confirmButton.setOnClickListener(this);
    }


    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.header_img_btn_back:
                LokApp.getInstance().finishActivity(this);
                break;
            case R.id.tv_age_picker:
                // The picker is built on the first tap and reused afterwards.
                if (agePickerDialog == null) {
                    agePickerDialog = createAgePicker();
                }
                agePickerDialog.show();
                break;
            case R.id.footer_btn_confirm:
                submitRegister();
                break;
            default:break;
        }
    }

    /**
     * Options come from the app's range options for age; ageText is the picker's target label, and
     * submitRegister reads the age back from it.
     */
    private PickerDialog createAgePicker() {
        PickerDialog pickerDialog = new PickerDialog(this);
        pickerDialog.setTargetLabel(ageText);
        String[] ageList = LokApp.getInstance().getMessageFilter()
            .getRangeOptions("age");
        pickerDialog.setOptions(ageList);
        pickerDialog.setTitleText(getResources().getString(R.string.age_picker_dialog_title));
        return pickerDialog;
    }

    /**
     * Requires a non-empty nickname and an age other than the prompt text; a missing gender
     * selection is only logged, and nothing is sent.
     */
    private void submitRegister() {
        String nick = nickEdit.getText() == null ? "" : nickEdit.getText().toString();
        String age = ageText.getText() == null ? getResources().getString(R.string.msg_input_age) : ageText.getText().toString();
        if (TextUtils.isEmpty(nick)) {
            UiUtils.showToast(this, "昵称不能为空");
        } else if (age.equals(getResources().getString(R.string.msg_input_age))) {
            UiUtils.showToast(this, getResources().getString(R.string.msg_input_age));
        } else {
            int checkId = genderGroup.getCheckedRadioButtonId();
            if (checkId == -1) {
                Logger.debug("***", "性别没有默认选择值");
            } else {
                // Any checked button other than male counts as 2.
                gender = checkId == R.id.rdo_btn_male ? 1 : 2;
                RequestParams params = new RequestParams();
                params.putString("nickname", nick);
                // Strips the 岁 suffix, so "25岁" is sent as "25".
                params.putString("age", age.replace("岁", "").trim());
                params.putString("sex", "" + gender);
                Logger.debug("doRegister.params", params.toString());
                // The loading dialog stays up until the reply arrives, where dismissLoadingDialog
                // closes it before handling.
                UiUtils.createLoadingDialog(this).show();
                AppHelper.postApi("/app/user/register.php", params, new ResultCallback<JSONObject>() {
                    @Override
                    public void onResult(boolean success, JSONObject result) {
                        Logger.info("****", "doRegister.onHttpListener: " + result.toString());
                        UiUtils.dismissLoadingDialog();
                        handleRegisterResponse(success, result);
                    }
                });
            }
        }
    }

    /**
     * A failed request or a code other than 200 shows a toast and keeps the screen open. Otherwise
     * data.msg must exist, and the account is saved only when data.result is 1. The activity is
     * finished whenever parsing succeeds, saved or not; any exception is printed and the screen
     * stays.
     */
    private void handleRegisterResponse(boolean success, JSONObject result) {
        if (!success) {
            UiUtils.showToast(this, "网络连接不可用");
            return;
        }
        if (result.optInt("code") != 200) {
            UiUtils.showToast(this, result.optString("desc", "服务器君开小差啦"));
            return;
        }
        final JSONObject data;
        try {
            data = result.getJSONObject("data");
            final JSONObject account = data.getJSONObject("msg");
            int resultCode = data.optInt("result");
            if (resultCode == 1) {
                saveAccount(account);
            }else {
                Logger.debug("****", "handleRegisterResponse.result" + resultCode);
            }
            LokApp.getInstance().finishActivity(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Runs on UiUtils.executor: copies the id, password and session id from the account, plus the
     * chosen gender, into the session user, persists it, then opens
     * RegisterPerfectInformationActivity. A missing key is printed and stops everything before
     * saving.
     */
    private void saveAccount(final JSONObject account) {
        UiUtils.executor.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    int id = account.getInt("id");
                    String pwd = account.getString("password");
                    String sessionId = account.getString("session_id");
                    UserSessionManager.getInstance().getUser().setId(id);
                    UserSessionManager.getInstance().getUser().setSessionId(sessionId);
                    UserSessionManager.getInstance().getUser().setPassword(pwd);
                    UserSessionManager.getInstance().getUser().setSex(gender);
                    UserSessionManager.getInstance().saveUser();
                    UiUtils.startActivity(RegisterActivity.this, RegisterPerfectInformationActivity.class, null);
                } catch (Exception e) {
                    e.printStackTrace();
                }
            }
        });

    }
}
