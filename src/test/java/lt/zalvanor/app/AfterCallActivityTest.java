/*
 * Opens the after-call screen with a number and caller name, clicks its buttons by their shown
 * text through Calls, and reads what it started from the shadow application's queue, where each
 * getNextStartedActivity takes one intent off. One test follows the call-back permission request
 * through a denial and then a grant; the other checks that both the close button and back finish
 * the screen and hand off to ExitActivity.
 */
package lt.zalvanor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/** The after-call screen's call back, message and close. */
@RunWith(RobolectricTestRunner.class)
public class AfterCallActivityTest {

    /**
     * setup runs create, start and resume, so the screen's views exist before any click.
     */
    private AfterCallActivity open() {
        Intent intent = new Intent(Calls.app(), AfterCallActivity.class)
                .putExtra("phoneNumber", "+37061234567").putExtra("callerName", "Ona");
        return Robolectric.buildActivity(AfterCallActivity.class, intent).setup().get();
    }

    @Test
    public void callBackAsksForPermissionAndCallsOnlyWhenGranted() {
        AfterCallActivity activity = open();
        Calls.click(activity, R.string.call_back);
        // Lacking CALL_PHONE, the click starts the system's permission request rather than a call.
        assertEquals(PackageManager.ACTION_REQUEST_PERMISSIONS, shadowOf(Calls.app()).getNextStartedActivity().getAction());
        assertEquals(Manifest.permission.CALL_PHONE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);

        activity.onRequestPermissionsResult(AfterCallActivity.REQUEST_setCallEnabled,
                new String[]{Manifest.permission.CALL_PHONE}, new int[]{PackageManager.PERMISSION_DENIED});
        assertEquals(activity.getString(R.string.perm_declined), ShadowToast.getTextOfLatestToast());
        // Nothing further was queued, so the denial started no call.
        assertNull(shadowOf(Calls.app()).getNextStartedActivity());

        // The shadow grant matches the granted result passed next, so a check of the permission at
        // that point also passes.
        shadowOf(Calls.app()).grantPermissions(Manifest.permission.CALL_PHONE);
        activity.onRequestPermissionsResult(AfterCallActivity.REQUEST_setCallEnabled,
                new String[]{Manifest.permission.CALL_PHONE}, new int[]{PackageManager.PERMISSION_GRANTED});
        assertEquals("tel:+37061234567", shadowOf(Calls.app()).getNextStartedActivity().getDataString());
    }

    @Test
    public void closeAndBackEndTheTaskThroughExitActivity() {
        AfterCallActivity activity = open();
        Calls.click(activity, R.string.close);
        assertTrue(activity.isFinishing());
        // Peeked, not taken, so startedActivity below can take this same intent and run
        // ExitActivity.
        Intent exit = shadowOf(Calls.app()).peekNextStartedActivity();
        assertTrue((exit.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
        // ExitActivity finishes within its own onCreate.
        assertTrue(Calls.startedActivity(ExitActivity.class).get().isFinishing());

        activity = open();
        activity.onBackPressed();
        assertTrue(activity.isFinishing());
        assertEquals(ExitActivity.class.getName(), shadowOf(Calls.app()).getNextStartedActivity().getComponent().getClassName());
    }
}
