/*
 * A single-column picker that writes the chosen string into a caller-supplied TextView. The caller
 * sets the label, the options and the title, plus an initial index if wanted; show() logs and
 * stays closed if any of these is missing or empty. onCreate then configures a QNumberPicker over
 * indices 0 to length - 1 that displays the options. Confirm copies the selected option into the
 * label.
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
import android.widget.TextView;

import com.cydero.seeklove2.R;

public class PickerDialog extends Dialog implements View.OnClickListener {

    private QNumberPicker picker;
    private Button confirmButton, cancelButton;
    private TextView targetLabel;
    private String[] options;
    private String titleText;
    /**
     * Read only once, in initViews, so changing it after the first show does not move the picker.
     * It is meant to lie within 0 to options.length - 1.
     */
    private int selectedIndex;

    public PickerDialog(Context context) {
        super(context);
        selectedIndex = 0;
    }

    public void setTargetLabel(TextView targetLabel) {
        this.targetLabel = targetLabel;
    }

    public void setOptions(String[] options) {
        this.options = options;
    }

    public void setTitleText(String titleText) {
        this.titleText = titleText;
    }

    public void setSelectedIndex(int selectedIndex) {
        this.selectedIndex = selectedIndex;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_picker);

        initViews();
        adjustWindowWidth();
    }

    private void adjustWindowWidth() {
        Window window = getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        // Width is 80% of the screen width, truncated to int.
        lp.width = (int) (getContext().getResources().getDisplayMetrics().widthPixels * .8);
        window.setAttributes(lp);
    }

    private void initViews() {
        picker = (QNumberPicker) findViewById(R.id.numberPicker);
        confirmButton = (Button) findViewById(R.id.dialog_confirm);
        cancelButton = (Button) findViewById(R.id.dialog_cancel);

        confirmButton.setOnClickListener(this);
        cancelButton.setOnClickListener(this);

        picker.setMinValue(0);
        // show() guarantees at least one option, so the maximum is never below 0; for example,
        // options {"a","b","c"} give a range of 0..2.
        picker.setMaxValue(options.length - 1);
        picker.setValue(selectedIndex);
        // Displayed values are set after the range, so the three-entry array matches the three
        // positions 0..2.
        picker.setDisplayedValues(options);
        picker.setWrapSelectorWheel(false);
        // QNumberPicker's divider method takes the picker to style as its argument, here the
        // picker itself.
        picker.setNumberPickerDividerColor(picker);
        picker.setDescendantFocusability(QNumberPicker.FOCUS_BLOCK_DESCENDANTS);
        ((TextView) findViewById(R.id.dialog_title)).setText(titleText);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.dialog_confirm:
                targetLabel.setText(options[picker.getValue()]);
                dismiss();
                break;
            case R.id.dialog_cancel:
                // Cancel dismisses the dialog only while the picker is visible, and it never
                // touches the label.
                if(picker.getVisibility() == View.VISIBLE){
                    dismiss();
                }
                break;
        }
    }

    @Override
    public void show() {
        if (targetLabel == null) {
            Log.e(getClass().getSimpleName(), "need to set target label");
            return;
        }
        // This check is what keeps options.length - 1 non-negative in initViews.
        if (options == null || options.length == 0) {
            Log.e(getClass().getSimpleName(), "the length of data must > 0");
            return;
        }
        if (TextUtils.isEmpty(titleText)) {
            Log.e(getClass().getSimpleName(), "title of dialog must not be empty");
            return;
        }

        super.show();
    }
}
