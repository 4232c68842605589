// Stand-in for the zwxpay H5 SDK's CheckOderManager (obfuscated as b.a; not served by any
// registry): a(ctx, prepayId, listener) = checkState, a_2 = QueryPayListener, a_2.a = getPayState.
// It answers "NOTPAY" on the main thread; only a test's own call to setPayState changes that.
package com.zwxpay.android.h5_library.b;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

public class a {
    private static String payState = "NOTPAY";

    public interface a_2 {
        void a(String orderStatus);
    }

    public static void setPayState(String state) {
        payState = state;
    }

    public void a(Context context, String prepayId, final a_2 listener) {
        final String state = payState;
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                listener.a(state);
            }
        });
    }
}
