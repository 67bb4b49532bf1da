/*
 * Brings a ringing call up to an open CallScreenActivity and checks the caller details, the
 * speaker and microphone toggles, the end-call button, and the screens that follow the hang-up.
 * answer grants all permissions, rings, creates the service, switches the audio mode to in-call
 * and broadcasts OFFHOOK, then builds the activity the app queued; every test ends with an IDLE
 * broadcast.
 */
package lt.zalvanor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;
import android.view.View;

import java.time.Duration;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The in-call screen that the call screen service opens when a ringing call is answered. */
@RunWith(RobolectricTestRunner.class)
public class CallScreenActivityTest {

    /**
     * The tests set the audio mode here and read the speaker and mute states back from it after
     * clicks.
     */
    private final AudioManager audioManager = (AudioManager) Calls.app().getSystemService(Context.AUDIO_SERVICE);

    private CallScreenActivity answer(String number) throws Exception {
        Calls.grantAllPermissions();
        Calls.callState(TelephonyManager.EXTRA_STATE_RINGING, number);
        Calls.startedService();
        // Set before OFFHOOK, so the audio is already in call when the off-hook state arrives.
        audioManager.setMode(AudioManager.MODE_IN_CALL);
        Calls.callState(TelephonyManager.EXTRA_STATE_OFFHOOK, null);
        return Calls.startedActivity(CallScreenActivity.class).get();
    }

    @After
    public void hangUp() {
        Calls.callState(TelephonyManager.EXTRA_STATE_IDLE, null);
    }

    @Test
    public void showsCallerAndTogglesSpeakerAndMic() throws Exception {
        Robolectric.setupContentProvider(Calls.Contacts.class, ContactsContract.AUTHORITY);
        CallScreenActivity activity = answer(Calls.CONTACT_NUMBER);
        View screen = activity.getWindow().getDecorView();
        assertEquals(Calls.CONTACT_NAME, Calls.text(screen, R.id.nameTextView));
        assertEquals(Calls.CONTACT_NUMBER, Calls.text(screen, R.id.phoneNumberTextView));
        // A call answered from ringing keeps the incoming label on this screen.
        assertEquals("Incoming call", Calls.text(screen, R.id.callTypeLabelTextView));

        screen.findViewById(R.id.toggleSpeakerButtonLayout).performClick();
        screen.findViewById(R.id.toggleMicrophoneButtonLayout).performClick();
        // One click on each layout turns the speaker on and the microphone mute on.
        assertTrue(audioManager.isSpeakerphoneOn());
        assertTrue(audioManager.isMicrophoneMute());
        // One second of looper time passes before the second round of clicks, which turns both
        // back off.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        screen.findViewById(R.id.toggleSpeakerButtonLayout).performClick();
        screen.findViewById(R.id.toggleMicrophoneButtonLayout).performClick();
        assertFalse(audioManager.isSpeakerphoneOn());
        assertFalse(audioManager.isMicrophoneMute());
    }

    @Test
    public void endCallClosesScreen() throws Exception {
        CallScreenActivity activity = answer("+37061234567");
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1500));
        activity.findViewById(R.id.rejectLayout).performClick();

        assertEquals("Call ended", Calls.text(activity.getWindow().getDecorView(), R.id.callTypeLabelTextView));
        assertTrue(activity.isFinishing());
    }

    @Test
    public void callOverOpensAfterCallScreenForTheCallersNumber() throws Exception {
        CallScreenActivity activity = answer("+37061234567");
        // Audio returns to normal before IDLE, as after a real hang-up.
        audioManager.setMode(AudioManager.MODE_NORMAL);
        Calls.callState(TelephonyManager.EXTRA_STATE_IDLE, null);
        assertTrue(activity.isFinishing());

        AfterCallActivity afterCall = Calls.startedActivity(AfterCallActivity.class).get();
        assertEquals("+37061234567", Calls.text(afterCall.getWindow().getDecorView(), R.id.callerNumberTextView));
        // No contacts provider here, so the name line is empty.
        assertEquals("", Calls.text(afterCall.getWindow().getDecorView(), R.id.callerNameTextView));
        // Permissions are granted by answer, so call back queues ACTION_CALL for the number and no
        // permission request.
        Calls.click(afterCall, R.string.call_back);
        Intent call = shadowOf(Calls.app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_CALL, call.getAction());
        assertEquals("tel:+37061234567", call.getDataString());
        Calls.click(afterCall, R.string.message);
        assertEquals("+37061234567", Calls.startedActivity(MessageActivity.class).get().getIntent().getStringExtra("phoneNumber"));
    }
}
