// Stand-in for the TalkingData game analytics SDK's virtual-currency reports (not served by any registry):
// only the calls the app makes; it sends and records nothing.
package com.tendcloud.tenddata;

public class TDGAVirtualCurrency {

    public static void onChargeRequest(String orderId, String iapId, double currencyAmount,
                                       String currencyType, double virtualCurrencyAmount, String paymentType) {
    }

    public static void onChargeSuccess(String orderId) {
    }
}
