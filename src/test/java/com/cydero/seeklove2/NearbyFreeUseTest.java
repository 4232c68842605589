/*
 * Taps the greet-all button under different logins and counts the dialogs shown, since the VIP
 * offer is the only dialog expected.
 */
package com.cydero.seeklove2;

import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.view.View;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.util.concurrent.Callable;

/** Greeting everyone on the eyes-on screen: one free use a day for a user without VIP, none needed with it. */
public class NearbyFreeUseTest extends AppTestCase {

    @Test
    public void theFreeUseIsKeptPerUserAcrossVisits() {
        loginAs(10001, "123456");
        click(openEyesOn(), R.id.btn_one_key_say_hi);
        assertEquals(0, ShadowDialog.getShownDialogs().size());

        click(openEyesOn(), R.id.btn_one_key_say_hi);
        // The second tap by the same user comes after the free use is spent.
        assertEquals(1, ShadowDialog.getShownDialogs().size()); // the VIP offer

        loginAs(10003, "111111");
        click(openEyesOn(), R.id.btn_one_key_say_hi);
        // The shown-dialog count builds up within the test, so staying at 1 means user 10003 got a
        // free use of its own and no offer.
        assertEquals(1, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void aVipUserIsNeverAsked() {
        loginAs(10002, "654321");
        EyesOnActivity eyesOn = openEyesOn();
        click(eyesOn, R.id.btn_one_key_say_hi);
        click(eyesOn, R.id.btn_one_key_say_hi);
        assertEquals(0, ShadowDialog.getShownDialogs().size());
    }

    /**
     * Each call opens a new screen and waits until the greet button is visible before any tap is
     * made.
     */
    private EyesOnActivity openEyesOn() {
        final EyesOnActivity eyesOn = open(EyesOnActivity.class, new Intent(RuntimeEnvironment.getApplication(), EyesOnActivity.class));
        await(new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return eyesOn.findViewById(R.id.btn_one_key_say_hi).getVisibility() == View.VISIBLE;
            }
        });
        return eyesOn;
    }
}
