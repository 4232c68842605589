/*
 * A dialog that edits one contact value and its visibility, then writes the results back into two
 * TextViews supplied by the caller rather than returning them. All setters must run before the
 * dialog is first shown, because onCreate reads the title, the contact and the status label's tag
 * to fill the form. Confirm copies the trimmed text into the contact label and the checked
 * button's position into the status label, while cancel only closes.
 */
package com.cydero.seeklove2.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.cydero.seeklove2.R;

/**
 * Edits one contact (QQ, 微信 or 手机) and who may see it. Confirm writes the contact into the
 * contact label, and the visibility into the status label: its text (公开/VIP/保密) and its tag as
 * the Integer code 0/1/2 that the profile editor sends.
 */
public class ContactDialog extends Dialog implements View.OnClickListener {

    /**
     * STATUS_NAMES and STATUS_BUTTONS are parallel: position i gives both the label text and the
     * radio button, and i itself is the code stored in the tag.
     */
    private static final String[] STATUS_NAMES = { "公开", "VIP", "保密" };
    private static final int[] STATUS_BUTTONS = { R.id.rdo_contact_public, R.id.rdo_contact_vip, R.id.rdo_contact_secret };

    private TextView contactLabel, statusLabel;
    private String dialogTitle, contact;
    private EditText contactEdit;
    private RadioGroup statusGroup;

    public ContactDialog(Context context) {
        super(context);
    }

    public void setContactLabel(TextView contactLabel) {
        this.contactLabel = contactLabel;
    }

    public void setStatusLabel(TextView statusLabel) {
        this.statusLabel = statusLabel;
    }

    public void setDialogTitle(String dialogTitle) {
        this.dialogTitle = dialogTitle;
    }

    public void setContact(String contact) {
        this.contact = contact;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_contact);
        Window window = getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        // The dialog takes 80% of the screen width, e.g. 864 px on a 1080 px wide display.
        lp.width = (int) (getContext().getResources().getDisplayMetrics().widthPixels * .8);
        window.setAttributes(lp);

        ((TextView) findViewById(R.id.dialog_title)).setText(dialogTitle);
        ((Button) findViewById(R.id.dialog_confirm)).setOnClickListener(this);
        ((Button) findViewById(R.id.dialog_cancel)).setOnClickListener(this);
        contactEdit = (EditText) findViewById(R.id.edt_contact);
        statusGroup = (RadioGroup) findViewById(R.id.rg_contact_status);
        contactEdit.setText(contact);
        // The status label's tag holds the current code; without one the contact starts public.
        Object status = statusLabel.getTag();
        // An Integer tag must be 0, 1 or 2, since it indexes STATUS_BUTTONS directly.
        statusGroup.check(STATUS_BUTTONS[status instanceof Integer ? (Integer) status : 0]);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.dialog_confirm:
                contactLabel.setText(contactEdit.getText().toString().trim());
                // Finds the position of the checked button; if none is checked, the status label
                // keeps its old text and tag.
                for (int i = 0; i < STATUS_BUTTONS.length; i++) {
                    if (statusGroup.getCheckedRadioButtonId() == STATUS_BUTTONS[i]) {
                        statusLabel.setText(STATUS_NAMES[i]);
                        statusLabel.setTag(i);
                    }
                }
            // Confirm has no break, so after saving it falls through to dismiss, just as cancel
            // does.
            case R.id.dialog_cancel:
                dismiss();
                break;
        }
    }
}
