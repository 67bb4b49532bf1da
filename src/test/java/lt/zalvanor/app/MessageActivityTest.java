/*
 * Opens MessageActivity with a number, presses send through Calls, and reads the last message from
 * the shadow of the default SmsManager. One test grants SEND_SMS and checks that an empty text
 * sends nothing and leaves the popup open, while a typed text goes to the number and finishes it;
 * the other withholds the permission and checks that send only requests it.
 */
package lt.zalvanor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.telephony.SmsManager;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowSmsManager;

/** The popup that texts a message to the caller. */
@RunWith(RobolectricTestRunner.class)
public class MessageActivityTest {

    private MessageActivity open() {
        // The shadow keeps the last message sent, so clearing it first stops an earlier test's
        // send from failing the null checks.
        sms().clearLastSentTextMessageParams();
        Intent intent = new Intent(Calls.app(), MessageActivity.class).putExtra("phoneNumber", "+37061234567");
        return Robolectric.buildActivity(MessageActivity.class, intent).setup().get();
    }

    private ShadowSmsManager sms() {
        return shadowOf(SmsManager.getDefault());
    }

    @Test
    public void sendTextsMessageToNumberButNotAnEmptyOne() {
        shadowOf(Calls.app()).grantPermissions(Manifest.permission.SEND_SMS);
        MessageActivity activity = open();
        Calls.click(activity, R.string.send);
        assertNull(sms().getLastSentTextMessageParams());
        assertFalse(activity.isFinishing());

        ((EditText) activity.findViewById(R.id.messageEditText)).setText("Call you later");
        Calls.click(activity, R.string.send);
        assertEquals("+37061234567", sms().getLastSentTextMessageParams().getDestinationAddress());
        assertEquals("Call you later", sms().getLastSentTextMessageParams().getText());
        assertTrue(activity.isFinishing());
    }

    @Test
    public void sendAsksForSmsPermissionFirst() {
        // No grant is given here, so the click requests SEND_SMS and nothing is sent.
        MessageActivity activity = open();
        ((EditText) activity.findViewById(R.id.messageEditText)).setText("Call you later");
        Calls.click(activity, R.string.send);

        assertEquals(Manifest.permission.SEND_SMS, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        assertNull(sms().getLastSentTextMessageParams());
    }
}
