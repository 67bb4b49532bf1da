/*
 * Sends call-state and outgoing-call broadcasts through Calls, then checks whether
 * CallScreenService was asked to start and what its overlay window shows. Calls.callState idles
 * the main looper after broadcasting, so the receiver has run before any assert; startedService
 * builds the service from the queued intent, and overlay reads the last view the window manager
 * was given. Each test starts with all requested permissions and overlay drawing granted and ends
 * with an IDLE broadcast, so each test ends its call.
 */
package lt.zalvanor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.preference.PreferenceManager;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import java.time.Duration;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/** A call's start reaches the call screen service through CallReceiver, as the manifest joins them. */
@RunWith(RobolectricTestRunner.class)
public class CallReceiverTest {

    /** The phone's window manager once the overlay permission is withdrawn: it refuses the window. */
    @Implements(className = "android.view.WindowManagerImpl", isInAndroidSdk = false)
    public static class RefusingWindowManager extends ShadowWindowManagerImpl {
        @Override
        @Implementation
        public void addView(View view, ViewGroup.LayoutParams params) {
            // Fails the way a refused overlay window does, so the test reaches the service's
            // teardown after addView threw.
            throw new WindowManager.BadTokenException("permission denied for window type");
        }
    }

    @Before
    public void setUp() throws Exception {
        Calls.grantAllPermissions();
    }

    @After
    public void hangUp() {
        Calls.callState(TelephonyManager.EXTRA_STATE_IDLE, null);
    }

    @Test
    public void ringingShowsNumberWithUnknownAndIncomingLabels() {
        Calls.callState(TelephonyManager.EXTRA_STATE_RINGING, "+37061234567");
        Calls.startedService();

        View overlay = Calls.overlay();
        assertEquals("+37061234567", Calls.text(overlay, R.id.nameTextView));
        // With no contacts provider set up, the number moves to the name line and the number line
        // reads Unknown.
        assertEquals("Unknown", Calls.text(overlay, R.id.phoneNumberTextView));
        assertEquals("Incoming call", Calls.text(overlay, R.id.callTypeLabelTextView));
    }

    @Test
    public void ringingFromContactShowsNameAndNumber() {
        // Registers the one-contact provider from Calls under the contacts authority, so the
        // lookup for this number finds a name.
        Robolectric.setupContentProvider(Calls.Contacts.class, ContactsContract.AUTHORITY);
        Calls.callState(TelephonyManager.EXTRA_STATE_RINGING, Calls.CONTACT_NUMBER);
        Calls.startedService();

        assertEquals(Calls.CONTACT_NAME, Calls.text(Calls.overlay(), R.id.nameTextView));
        assertEquals(Calls.CONTACT_NUMBER, Calls.text(Calls.overlay(), R.id.phoneNumberTextView));
    }

    @Test
    public void outgoingCallShowsOutgoingScreenAndOpensCallScreen() {
        Calls.dial("+37069876543");
        ServiceController<CallScreenService> service = Calls.startedService();

        // The default given here is true, so reading false shows the intent carried an explicit
        // outgoing flag.
        assertFalse(service.getIntent().getBooleanExtra("is_incoming", true));
        View overlay = Calls.overlay();
        assertEquals("Outgoing call", Calls.text(overlay, R.id.callTypeLabelTextView));
        assertEquals(View.GONE, overlay.findViewById(R.id.acceptLayout).getVisibility());
        // Advances the main looper 200 ms so delayed work runs before the started activity is
        // read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
        assertEquals("+37069876543", Calls.startedActivity(CallScreenActivity.class).get().getIntent().getStringExtra("phoneNumber"));
    }

    @Test
    public void switchedOffOrWithoutOverlayPermissionNoServiceStarts() {
        // With both switches off, neither a ringing call nor a dial asks for the service.
        PreferenceManager.getDefaultSharedPreferences(Calls.app()).edit()
                .putBoolean("incoming", false).putBoolean("outgoing", false).commit();
        Calls.callState(TelephonyManager.EXTRA_STATE_RINGING, "+37061234567");
        assertNull(shadowOf(Calls.app()).getNextStartedService());
        Calls.callState(TelephonyManager.EXTRA_STATE_IDLE, null);
        Calls.dial("+37061234567");
        assertNull(shadowOf(Calls.app()).getNextStartedService());
        Calls.callState(TelephonyManager.EXTRA_STATE_IDLE, null);

        // Clearing restores the switches to their defaults, leaving the withdrawn overlay
        // permission as the case under test.
        PreferenceManager.getDefaultSharedPreferences(Calls.app()).edit().clear().commit();
        ShadowSettings.setCanDrawOverlays(false);
        Calls.callState(TelephonyManager.EXTRA_STATE_RINGING, "+37061234567");
        assertNull(shadowOf(Calls.app()).getNextStartedService());
    }

    @Test
    @Config(shadows = RefusingWindowManager.class)
    public void overlayRefusedServiceStillEnds() {
        Calls.callState(TelephonyManager.EXTRA_STATE_RINGING, "+37061234567");
        // Passes if creating, starting and destroying the service throw nothing despite the
        // refused window.
        Calls.startedService().destroy();
    }
}
