// Stand-in for the TalkingData game analytics SDK's account (not served by any registry):
// only the calls the app makes; it sends and records nothing.
package com.tendcloud.tenddata;

public class TDGAAccount {

    public enum Gender {
        MALE, FEMALE
    }

    public static TDGAAccount setAccount(String accountId) {
        return new TDGAAccount();
    }

    public void setAccountName(String accountName) {
    }

    public void setGender(Gender gender) {
    }
}
