/*
 * Tests reader mode, where a code is typed into the input field the way a keyboard-wedge scanner
 * types it, then looked up at the test server. One test follows a lookup until the alert hides and
 * checks that the field is empty and visible again. The other checks that two characters bring no
 * alert, and that text typed after the server closes brings none either.
 */
package com.brivirel.barcode;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.EditText;

import org.junit.Test;

public class ReaderLookupTest extends KioskTestBase
{
    @Test
    public void aTypedCodeShowsTheServersAnswerThenTheFieldIsReadyAgain() throws Exception
    {
        BarcodeActivity activity = start(MODE_READER, startServer());
        Host.type(activity.findViewById(R.id.input), "5901234123457");

        assertTrue(alertShows(3000));
        assertEquals("Product 5901234123457\r\nPrice 1.00", alertText());
        View alert = activity.findViewById(R.id.alert);
        EditText input = activity.findViewById(R.id.input);
        assertTrue(Host.idleUntil(() -> alert.getVisibility() != View.VISIBLE, 7000));
        // After the alert the field is cleared, so the next code starts from an empty field.
        assertEquals("", input.getText().toString());
        assertEquals(View.VISIBLE, input.getVisibility());
    }

    @Test
    public void shortTextAndAnUnreachableServerShowNoAlert() throws Exception
    {
        BarcodeActivity activity = start(MODE_READER, startServer());
        Host.type(activity.findViewById(R.id.input), "12");
        assertFalse(alertShows(1500));

        // Once the server is closed, the lookup for the next text finds no server, and no alert
        // appears.
        server.close();
        Host.type(activity.findViewById(R.id.input), "345");
        assertFalse(alertShows(1500));
    }
}
