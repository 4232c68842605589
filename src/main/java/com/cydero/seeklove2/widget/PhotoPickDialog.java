/*
 * A two-option chooser with a title (defaults: take photo and album). The labels come from
 * chainable setters and are read once in onCreate. Tapping either option dismisses the dialog and
 * reports 0 for the take-photo view or 1 for the pick-photo view.
 */
package com.cydero.seeklove2.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.cydero.seeklove2.R;

public class PhotoPickDialog extends Dialog {

    private TextView titleView, takePhotoView, pickPhotoView;

    private String titleText = "选择图片";
    /**
     * options[0] labels tv_take_photo and options[1] labels tv_pick_photo, so the array needs at
     * least two entries and must be set before the first show.
     */
    private String[] options = {"拍照", "相册"};

    private OnPhotoPickListener listener;

    public PhotoPickDialog(Context context) {
        super(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_photo);

        initViews();
        adjustWindowWidth();
    }

    private void initViews() {
        // Being cancelable lets back or outside taps close the dialog without any listener call.
        setCancelable(true);

        titleView = (TextView) findViewById(R.id.tv_dialog_title);
        takePhotoView = (TextView) findViewById(R.id.tv_take_photo);
        pickPhotoView = (TextView) findViewById(R.id.tv_pick_photo);

        titleView.setText(titleText);
        takePhotoView.setText(options[0]);
        pickPhotoView.setText(options[1]);

        takePhotoView.setOnClickListener(clickListener);
        pickPhotoView.setOnClickListener(clickListener);
    }

    private void adjustWindowWidth() {
        Window window = getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        // Width is 80% of the screen width, truncated to int.
        lp.width = (int) (getContext().getResources().getDisplayMetrics().widthPixels * .8);
        window.setAttributes(lp);
    }

    public PhotoPickDialog setTitleText(String titleText) {
        this.titleText = titleText;

        return this;
    }

    public PhotoPickDialog setOptions(String[] options) {
        this.options = options;

        return this;
    }

    public PhotoPickDialog setListener(OnPhotoPickListener listener) {
        this.listener = listener;

        return this;
    }

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            int option = 0;
            // The dialog is dismissed before the callback. The listener is called without a null
            // check, so setListener must come before show.
            PhotoPickDialog.this.dismiss();
            switch (v.getId()) {
                case R.id.tv_take_photo:
                    option = 0;
                    listener.onOptionSelected(option);
                    break;
                case R.id.tv_pick_photo:
                    option = 1;
                    listener.onOptionSelected(option);
                    break;
            }
        }
    };

    public interface OnPhotoPickListener {
        void onOptionSelected(int option);
    }
}
