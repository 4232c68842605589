/*
 * A two-button confirmation dialog. Its message and button labels live in fields that have
 * defaults and can be replaced through chainable setters, and onCreate copies them into the layout
 * once. Clicking either button dismisses the dialog and then reports 1 for confirm or 0 for cancel
 * to the OnConfirmListener.
 */
package com.cydero.seeklove2.widget;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import com.cydero.seeklove2.R;

public class ConfirmDialog extends Dialog {

    private TextView msgView, cancelView, confirmView;

    /**
     * Message and labels are read only once, in initViews during onCreate, so setMsg and
     * setOptions must be called before the first show to have any visible effect.
     */
    private String msg = "确定从相册中删除该照片吗?";
    /**
     * options[0] labels the cancel view and options[1] labels the confirm view, so a replacement
     * array needs at least two entries.
     */
    private String[] options = {"取消", "确定"};

    private OnConfirmListener listener;

    public ConfirmDialog(Context context) {
        super(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_theme);

        initViews();
        adjustWindowWidth();
    }

    private void initViews() {
        setCancelable(true);

        // An empty BitmapDrawable replaces the window's default background, so only the layout's
        // own drawing is visible.
        getWindow().setBackgroundDrawable(new BitmapDrawable());

        cancelView = (TextView) findViewById(R.id.tv_dialog_cancel);
        confirmView = (TextView) findViewById(R.id.tv_dialog_confirm);
        msgView = (TextView) findViewById(R.id.tv_single_msg_bottom);

        msgView.setGravity(Gravity.LEFT);
        msgView.setText(msg);
        cancelView.setText(options[0]);
        confirmView.setText(options[1]);

        cancelView.setOnClickListener(clickListener);
        confirmView.setOnClickListener(clickListener);
    }

    private void adjustWindowWidth() {
        Window window = getWindow();
        WindowManager.LayoutParams lp = window.getAttributes();
        // Window width is 80% of the screen width, truncated to int; for example, 1080 px gives
        // 864 px.
        lp.width = (int) (getContext().getResources().getDisplayMetrics().widthPixels * .8);
        window.setAttributes(lp);
    }

    public ConfirmDialog setMsg(String msg) {
        this.msg = msg;

        return this;
    }

    public ConfirmDialog setOptions(String[] options) {
        this.options = options;

        return this;
    }

    public ConfirmDialog setListener(OnConfirmListener listener) {
        this.listener = listener;

        return this;
    }

    private View.OnClickListener clickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            // The dialog is dismissed before the callback runs, and the listener is called without
            // a null check, so setListener is a precondition for any click.
            dismiss();

            int option = 0;
            switch (v.getId()) {
                case R.id.tv_dialog_confirm:
                    option = 1;
                    listener.onOptionSelected(option);
                    break;
                case R.id.tv_dialog_cancel:
                    option = 0;
                    listener.onOptionSelected(option);
                    break;
            }
        }
    };

    public interface OnConfirmListener {
        void onOptionSelected(int option);
    }
}
