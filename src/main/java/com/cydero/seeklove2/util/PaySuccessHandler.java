/*
 * Saves the session's in-memory user to local storage after a payment has been verified.
 */
package com.cydero.seeklove2.util;

import android.content.Context;

import com.cydero.seeklove2.UserSessionManager;

/**
 * 支付校验成功后的处理
 */
public class PaySuccessHandler {

    /**
     * PayUtil 已在内存中改了 VIP 类型或鲜花数，这里保存到本地
     */
    public static void onPaySuccess(Context context) {
        UserSessionManager.getInstance().saveUser();
    }
}
