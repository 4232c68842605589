/*
 * A non-cancelable loading indicator. It swaps the ProgressDialog content for its own layout on an
 * empty BitmapDrawable background, and starts the dialog_loading animation on the layout's loading
 * view as soon as the dialog is created.
 */
package com.cydero.seeklove2.widget;

import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;

import com.cydero.seeklove2.R;

public class LoadingDialog extends ProgressDialog {

    public LoadingDialog(Context context) {
        super(context, R.style.DialogTheme);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.dialog_loading);
        getWindow().setBackgroundDrawable(new BitmapDrawable());

        Animation animation = AnimationUtils.loadAnimation(getContext(), R.anim.dialog_loading);
        findViewById(R.id.dialog_loading).startAnimation(animation);

        // Back presses cannot close the dialog, so the caller must dismiss it explicitly.
        setCancelable(false);
    }
}
