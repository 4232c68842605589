/*
 * Dismisses and clears a shared progress dialog; does nothing when none is held.
 */
package com.cj.xinhai.show.pay.common;

import android.app.ProgressDialog;

public class LoadingDialogHelper {

    private static ProgressDialog progressDialog;

    public static void dismissProgressDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }
}
