// Stand-in for the zwxpay H5 SDK's WebViewManager (obfuscated as b.c; not served by any
// registry): a(url) = showWeiXinView(prepayUrl). It hands the prepay page to whatever app views
// the URL; nothing is paid here.
package com.zwxpay.android.h5_library.b;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

public class c {
    private final Activity activity;

    public c(Activity activity) {
        this.activity = activity;
    }

    public void a(String url) {
        activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(url)));
    }
}
