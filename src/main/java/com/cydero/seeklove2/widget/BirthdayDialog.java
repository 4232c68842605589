/*
 * onCreate reads the label and the title, so setLabel and setDialogTitle must be called before the
 * dialog is first shown. The label is the only state shared between opening and confirming:
 * onCreate parses it into the picker, and confirm formats the picker's date back into it.
 */
package com.cydero.seeklove2.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.TextView;

import com.cydero.seeklove2.R;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

/**
 * Date picker that writes the chosen day into the label as yyyy-MM-dd. It starts on the label's
 * date, or on 1990-01-01 when the label holds none.
 */
public class BirthdayDialog extends Dialog implements View.OnClickListener {

    private final SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd", Locale.CHINA);
    private TextView label;
    private String dialogTitle;
    private DatePicker datePicker;

    public BirthdayDialog(Context context) {
        super(context);
    }

    public void setLabel(TextView label) {
        this.label = label;
    }

    public void setDialogTitle(String dialogTitle) {
        this.dialogTitle = dialogTitle;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_birthday);
        Window window = getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        lp.width = (int) (getContext().getResources().getDisplayMetrics().widthPixels * .8);
        window.setAttributes(lp);

        ((TextView) findViewById(R.id.dialog_title)).setText(dialogTitle);
        ((Button) findViewById(R.id.dialog_confirm)).setOnClickListener(this);
        ((Button) findViewById(R.id.dialog_cancel)).setOnClickListener(this);
        datePicker = (DatePicker) findViewById(R.id.date_picker);

        Calendar calendar = Calendar.getInstance();
        // No date later than the moment the dialog is created can be picked.
        datePicker.setMaxDate(calendar.getTimeInMillis());
        // Only the year, month and day change here; the time of day stays, and updateDate ignores
        // it anyway.
        calendar.set(1990, Calendar.JANUARY, 1);
        try {
            // A successful parse replaces the 1990 default; on failure the default is kept.
            calendar.setTime(format.parse(label.getText().toString()));
        } catch (ParseException e) {
            // No date in the label yet: keep the default.
        }
        datePicker.updateDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.dialog_confirm:
                Calendar calendar = Calendar.getInstance();
                // DatePicker months are zero-based, like Calendar's, so picking 3 May 2000 gives
                // month 4 and formats as "2000-05-03".
                calendar.set(datePicker.getYear(), datePicker.getMonth(), datePicker.getDayOfMonth());
                label.setText(format.format(calendar.getTime()));
            // Confirm falls through to here, so both buttons close the dialog; cancel leaves the
            // label unchanged.
            case R.id.dialog_cancel:
                dismiss();
                break;
        }
    }
}
