/*
 * Sets up ContactDialog's contact and status labels, with the visibility code held as an Integer
 * tag on the status label. The test then edits the field and the radio buttons and confirms,
 * checking the text and code written back to the labels.
 */
package com.cydero.seeklove2.widget;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.widget.EditText;
import android.widget.RadioButton;
import android.widget.TextView;

import com.cydero.seeklove2.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** The contact dialog starts on the visibility code in the status label's tag and writes back text and code. */
@RunWith(RobolectricTestRunner.class)
public class ContactDialogTest {

    @Test
    public void visibilityCodeInAndOut() {
        Activity screen = DialogTestSupport.screen();
        TextView contact = DialogTestSupport.label(screen, "2718281828");
        TextView status = DialogTestSupport.label(screen, "保密");
        // Tag 2 is the code that leaves the secret button checked when the dialog shows.
        status.setTag(2);
        ContactDialog dialog = new ContactDialog(screen);
        dialog.setContactLabel(contact);
        dialog.setStatusLabel(status);
        dialog.setDialogTitle("QQ");
        dialog.setContact(contact.getText().toString());
        dialog.show();
        assertTrue(((RadioButton) dialog.findViewById(R.id.rdo_contact_secret)).isChecked());

        ((EditText) dialog.findViewById(R.id.edt_contact)).setText(" 31415926 ");
        ((RadioButton) dialog.findViewById(R.id.rdo_contact_public)).setChecked(true);
        // The entered number has spaces around it and is written back trimmed. Choosing public
        // changes the status text and sets the tag to 0.
        dialog.findViewById(R.id.dialog_confirm).performClick();
        assertEquals("31415926", contact.getText().toString());
        assertEquals("公开", status.getText().toString());
        assertEquals(0, status.getTag());
    }
}
