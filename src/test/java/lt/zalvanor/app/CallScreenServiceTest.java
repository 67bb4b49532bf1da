/*
 * Rings through Calls before each test, creates the CallScreenService that the receiver queued,
 * and clicks the controls on its overlay. The class-level Config puts AnsweringTelecomManager in
 * place of the telecom shadow, and its static flag records whether the ringing call was accepted.
 * Outcomes are read from the shadow application's started activities, the service's stopSelf
 * state, the flag and the shared AudioManager.
 */
package lt.zalvanor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.os.Looper;
import android.telecom.TelecomManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.Chronometer;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowTelecomManager;

/** The ringing call screen's controls, on the service that CallReceiver started. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = CallScreenServiceTest.AnsweringTelecomManager.class)
public class CallScreenServiceTest {

    private static final String NUMBER = "+37061234567";

    private final AudioManager audioManager = (AudioManager) Calls.app().getSystemService(Context.AUDIO_SERVICE);
    private ServiceController<CallScreenService> service;
    private View overlay;

    /** The phone's telecom service, which notes that the ringing call was answered. */
    @Implements(TelecomManager.class)
    public static class AnsweringTelecomManager extends ShadowTelecomManager {
        /**
         * Static because the shadow instance is created by Robolectric, not the test; ring resets
         * it so one test's answer does not leak into the next.
         */
        static boolean answered;

        @Implementation
        protected void acceptRingingCall() {
            answered = true;
        }
    }

    @Before
    public void ring() throws Exception {
        Calls.grantAllPermissions();
        AnsweringTelecomManager.answered = false;
        // A known normal ringer lets the mute test see silent and then normal again.
        audioManager.setRingerMode(AudioManager.RINGER_MODE_NORMAL);
        Calls.callState(TelephonyManager.EXTRA_STATE_RINGING, NUMBER);
        service = Calls.startedService();
        overlay = Calls.overlay();
    }

    @After
    public void hangUp() {
        Calls.callState(TelephonyManager.EXTRA_STATE_IDLE, null);
    }

    /**
     * True once the service has called stopSelf; destroying it from the test does not count.
     */
    private boolean stopped() {
        return shadowOf(service.get()).isStoppedBySelf();
    }

    @Test
    public void acceptAnswersAndStartsChronometer() {
        overlay.findViewById(R.id.acceptLayout).performClick();

        assertTrue(AnsweringTelecomManager.answered);
        assertEquals(View.VISIBLE, overlay.findViewById(R.id.chronometer).getVisibility());
        // Answering keeps the service running.
        assertFalse(stopped());
    }

    @Test
    public void acceptWithoutAnswerPermissionStopsService() {
        // Withdrawn after the service started, so only the click meets the missing permission.
        shadowOf(Calls.app()).denyPermissions(Manifest.permission.ANSWER_PHONE_CALLS);
        overlay.findViewById(R.id.acceptLayout).performClick();

        assertFalse(AnsweringTelecomManager.answered);
        assertTrue(stopped());
    }

    @Test
    public void endCallEndsService() {
        overlay.findViewById(R.id.rejectLayout).performClick();
        // Two seconds of looper time let any delayed stop run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));

        assertTrue(stopped());
    }

    @Test
    public void muteSilencesRingerUntilServiceEnds() {
        overlay.findViewById(R.id.muteButtonLayout).performClick();
        assertEquals(AudioManager.RINGER_MODE_SILENT, audioManager.getRingerMode());

        // Destroying the service puts back the ringer mode that held before mute.
        service.destroy();
        assertEquals(AudioManager.RINGER_MODE_NORMAL, audioManager.getRingerMode());
    }

    @Test
    public void messageOpensMessageScreenForNumber() {
        overlay.findViewById(R.id.messageButtonLayout).performClick();

        Intent intent = shadowOf(Calls.app()).getNextStartedActivity();
        assertEquals(MessageActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(NUMBER, intent.getStringExtra("phoneNumber"));
    }

    @Test
    public void missedCallShowsCallEndedAndStops() {
        // IDLE while still ringing, so the call ended unanswered.
        Calls.callState(TelephonyManager.EXTRA_STATE_IDLE, null);

        assertEquals("Call ended", Calls.text(overlay, R.id.callTypeLabelTextView));
        // Both buttons are disabled once the call has ended.
        assertFalse(overlay.findViewById(R.id.acceptLayout).isEnabled());
        assertFalse(overlay.findViewById(R.id.rejectLayout).isEnabled());
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(2));
        assertTrue(stopped());
    }

    @Test
    public void answeredCallOpensCallScreenWithItsTimer() {
        overlay.findViewById(R.id.acceptLayout).performClick();
        // OFFHOOK after accept makes the service queue CallScreenActivity.
        Calls.callState(TelephonyManager.EXTRA_STATE_OFFHOOK, null);

        Intent intent = shadowOf(Calls.app()).getNextStartedActivity();
        assertEquals(CallScreenActivity.class.getName(), intent.getComponent().getClassName());
        assertEquals(NUMBER, intent.getStringExtra("phoneNumber"));
        // No contacts provider, so the name extra is an empty string rather than null.
        assertEquals("", intent.getStringExtra("name"));
        // The activity receives the overlay chronometer's base, so the two timers share one start
        // time.
        assertEquals(((Chronometer) overlay.findViewById(R.id.chronometer)).getBase(), intent.getLongExtra("chronometer_start_time", 0));
    }
}
