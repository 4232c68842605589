/*
 * A non-cancelable message dialog with a single confirm view. show() does not open it, logging at
 * debug level instead, when the message is empty. A click dismisses the dialog and then passes the
 * clicked view to the listener.
 */
package com.cydero.seeklove2.widget;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.widget.TextView;

import com.cydero.seeklove2.R;

public class SingleActionDialog extends Dialog implements View.OnClickListener {

    private TextView msgView, confirmView;

    /**
     * Read once in initViews, so setMsg after the first show does not change the text on screen.
     */
    private String msg;

    private OnSingleActionListener listener;

    public void setListener(OnSingleActionListener listener) {
        this.listener = listener;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public SingleActionDialog(Context context) {
        super(context);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        setContentView(R.layout.dialog_single_action);

        initViews();
    }

    private void initViews() {
        // Because the dialog is not cancelable, back presses do nothing and the confirm view is
        // the only way to close it.
        setCancelable(false);

        getWindow().setBackgroundDrawable(new BitmapDrawable());

        msgView = (TextView) findViewById(R.id.tv_msg);
        confirmView = (TextView) findViewById(R.id.tv_dialog_confirm);

        msgView.setText(msg);
        confirmView.setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        // The dialog is dismissed before the callback. The listener is called without a null
        // check, so it must be set before show.
        dismiss();
        listener.onViewClicked(v);
    }

    @Override
    public void show() {
        if (TextUtils.isEmpty(msg)) {
            Log.d(getClass().getSimpleName(), "the value of msg must not be empty or null");
            return;
        }

        super.show();
    }

    public interface OnSingleActionListener {
        void onViewClicked(View v);
    }
}
