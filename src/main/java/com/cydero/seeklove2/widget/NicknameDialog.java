/*
 * Edits a nickname and writes the result into a caller-supplied TextView. show() refuses to open,
 * logging an error instead, unless the target label, a non-empty nickname and a title have all
 * been set. onCreate then fills in the title and the edit field. Confirming with empty text shows
 * a toast and leaves the dialog open; otherwise the label is updated and the dialog is dismissed.
 */
package com.cydero.seeklove2.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.cydero.seeklove2.R;
import com.cydero.seeklove2.util.UiUtils;

public class NicknameDialog extends Dialog implements View.OnClickListener {

    private EditText nickEdit;
    private Button confirmButton, cancelButton;
    private TextView targetLabel;
    private String titleText, nickname;

    public NicknameDialog(Context context) {
        super(context);
    }

    public void setTargetLabel(TextView targetLabel) {
        this.targetLabel = targetLabel;
    }

    public void setTitleText(String titleText) {
        this.titleText = titleText;
    }

    public void setNickname(String nickname) {
        this.nickname = nickname;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_nick);

        initViews();
        adjustWindowWidth();
    }

    private void adjustWindowWidth() {
        Window window = getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        // Width is 80% of the screen width, truncated; for example, 720 px gives 576 px.
        lp.width = (int) (getContext().getResources().getDisplayMetrics().widthPixels * .8);
        window.setAttributes(lp);
    }

    private void initViews() {
        confirmButton = (Button) findViewById(R.id.dialog_confirm);
        cancelButton = (Button) findViewById(R.id.dialog_cancel);
        nickEdit = (EditText) findViewById(R.id.edt_nick);

        confirmButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);

        ((TextView) findViewById(R.id.dialog_title)).setText(titleText);

        nickEdit.setText(nickname);
        // Focus is requested after the current nickname is placed in the field.
        nickEdit.requestFocus();
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.dialog_confirm:
                if (TextUtils.isEmpty(nickEdit.getText().toString())) {
                    UiUtils.showToast(getContext(), "昵称不能为空");
                    return;
                }
                // There is no break here: confirm falls through to the cancel case, so both paths
                // share the single dismiss() call.
                targetLabel.setText(nickEdit.getText().toString());
            case R.id.dialog_cancel:
                dismiss();
                break;
        }
    }

    @Override
    public void show() {
        // Each check returns without calling super.show(), so the dialog stays hidden and only a
        // log entry records why.
        if (targetLabel == null) {
            Log.e(getClass().getSimpleName(), "need to set target label");
            return;
        }
        // This check accepts the same strings as TextUtils.isEmpty; an empty nickname is rejected
        // rather than shown as a blank field.
        if (nickname == null || "".equals(nickname)) {
            Log.e(getClass().getSimpleName(), "the value of nickname must not be empty or null");
            return;
        }
        if (TextUtils.isEmpty(titleText)) {
            Log.e(getClass().getSimpleName(), "title of dialog must not be empty");
            return;
        }

        super.show();
    }
}
