/*
 * Lets the user edit their profile signature and send it back to the screen that opened it.
 * initViews fills the editor from the "signature" extra and keeps a remaining-characters counter
 * in step with each edit. The right button posts the text to the server, and onSubmitResponse then
 * refreshes and saves the stored user on UiUtils.executor before finishing. finishWithResult is
 * the single exit point: cancelling (left button or back) returns code 32 with an empty signature,
 * and a successful save returns code 33 with the edited text.
 */
package com.cydero.seeklove2;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import com.cj.lib.app.net.NetworkClient;
import com.cydero.seeklove2.application.LokApp;
import com.cydero.seeklove2.util.AppHelper;
import com.cydero.seeklove2.util.UiUtils;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 编辑个人信息中的签名
 */
public class SignatureActivity extends BaseActivity implements View.OnClickListener {
    private TextView leftButton;
    private TextView rightButton;
    private EditText contentEdit;
    private ImageView clearButton;

    private TextView countView;
    /**
     * The limit is only used to compute the counter shown in countView; nothing in this class cuts
     * the text to this length.
     */
    private final int maxLength = 150;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_signature);
        pageName = "签名页";

        initViews();
    }

    /**
     * When the activity is started without extras, the editor starts empty and the counter shows
     * the full 150.
     */
    private void initViews() {
        Bundle extras = getIntent().getExtras();
        String signature = "";

        if (extras != null) {
            signature = extras.getString("signature");
        }
        leftButton = (TextView) findViewById(R.id.tv_top_left);
        rightButton = (TextView) findViewById(R.id.tv_top_right);

        contentEdit = (EditText) findViewById(R.id.editTxt_sign_content);
        countView = (TextView) findViewById(R.id.tv_sign_content_num);
        clearButton = (ImageView) findViewById(R.id.img_sign_content_del);

        contentEdit.setText(signature);
        contentEdit.requestFocus();
        // Shows how many characters are left, for example a 20-character signature shows 130.
        countView.setText(String.valueOf(maxLength-signature.length()));
        clearButton.setOnClickListener(this);

        leftButton.setOnClickListener(this);
        rightButton.setOnClickListener(this);

        contentEdit.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            // Only this callback does work, so each edit recomputes the counter from the whole
            // text. Clearing through the delete icon also passes through here and resets it to
            // 150.
            @Override
            public void afterTextChanged(Editable s) {
                countView.setText(String.valueOf(maxLength-s.length()));
            }
        });
    }

    /**
     * The signature goes under the same "signature" key that initViews reads. The activity is
     * closed through LokApp rather than finish().
     */
    private void finishWithResult(String signature, int resultCode) {
        Intent data = new Intent();
        Bundle bundle = new Bundle();
        bundle.putString("signature", signature);
        data.putExtras(bundle);
        setResult(resultCode, data);
        LokApp.getInstance().finishActivity(this);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.tv_top_left:
                // Cancelling sends an empty signature, so the caller cannot mistake it for a real
                // edit.
                finishWithResult("", 32);
                break;
            case R.id.tv_top_right:
                submitSignature();
                break;
            case R.id.img_sign_content_del:
                contentEdit.setText("");
                break;
            default:
                break;
        }
    }

    /**
     * The loading dialog shown here is dismissed at the start of onSubmitResponse, on every path
     * through it.
     */
    private void submitSignature() {
        UiUtils.createLoadingDialog(this).show();
        NetworkClient.RequestParams params = new NetworkClient.RequestParams();
        params.putString("uid", String.valueOf(UserSessionManager.getInstance().getUser().getId()));
        params.putString("signature", contentEdit.getText().toString());
        AppHelper.postApi("/app/user/edit_info.php", params, new NetworkClient.ResultCallback<JSONObject>() {
            @Override
            public void onResult(boolean isSuccess, final JSONObject response) {
                onSubmitResponse(isSuccess, response);
            }
        });
    }

    /**
     * A transport failure and a non-200 "code" both show the same toast and keep the screen open,
     * so the user can edit and submit again.
     */
    private void onSubmitResponse(boolean isSuccess, final JSONObject response) {
        UiUtils.dismissLoadingDialog();
        if (!isSuccess) {
            UiUtils.showToast(this, "网络异常");
            return;
        }
        int code = response.optInt("code");
        if (code != 200) {
            UiUtils.showToast(this, "网络异常");
            return;
        }
        try {
            final JSONObject data = response.getJSONObject("data");
            // Updating and saving the session runs off the calling thread. The result is delivered
            // only after the save call returns, and it reads the text from the editor at that
            // moment.
            UiUtils.executor.execute(new Runnable() {
                @Override
                public void run() {
                    UserSessionManager.getInstance().updateUserFromJson(data);
                    UserSessionManager.getInstance().saveUser();
                    finishWithResult(contentEdit.getText().toString(), 33);
                }
            });
        } catch (JSONException e) {
            // A response without a "data" object lands here: the dialog is already gone, no toast
            // appears and the activity stays open.
            e.printStackTrace();
        }
    }

    /**
     * Back behaves exactly like the left button.
     */
    @Override
    public void onBackPressed() {
        finishWithResult("", 32);
    }
}
