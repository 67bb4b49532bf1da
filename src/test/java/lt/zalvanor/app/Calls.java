package lt.zalvanor.app;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Looper;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;
import android.view.View;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowWindowManagerImpl;

/**
 * Plays the phone's part for the tests and the start: grants what the user grants in the phone's
 * settings, broadcasts call states, and starts what the app asked to start.
 */
final class Calls {

    static final String CONTACT_NUMBER = "+37060000001";
    static final String CONTACT_NAME = "Ona Petraitė";

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /**
     * Grants every permission the manifest requests, then allows drawing over other apps.
     */
    static void grantAllPermissions() throws PackageManager.NameNotFoundException {
        shadowOf(app()).grantPermissions(app().getPackageManager()
                .getPackageInfo(app().getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
        ShadowSettings.setCanDrawOverlays(true);
    }

    static void callState(String state, String number) {
        Intent intent = new Intent(TelephonyManager.ACTION_PHONE_STATE_CHANGED);
        intent.putExtra(TelephonyManager.EXTRA_STATE, state);
        intent.putExtra(TelephonyManager.EXTRA_INCOMING_NUMBER, number);
        app().sendBroadcast(intent);
        // Runs the receiver, and anything it posted to the main looper, before returning.
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void dial(String number) {
        // After the outgoing-call broadcast, the line goes off hook, as it does when a phone
        // dials.
        app().sendBroadcast(new Intent(Intent.ACTION_NEW_OUTGOING_CALL).putExtra(Intent.EXTRA_PHONE_NUMBER, number));
        shadowOf(Looper.getMainLooper()).idle();
        callState(TelephonyManager.EXTRA_STATE_OFFHOOK, null);
    }

    /** Creates the service that the app last asked to start, as the system does. */
    static ServiceController<CallScreenService> startedService() {
        // Takes the intent off the started-service queue. If nothing was started, this is null and
        // the next line throws.
        Intent intent = shadowOf(app()).getNextStartedService();
        assertEquals(CallScreenService.class.getName(), intent.getComponent().getClassName());
        // Flags 0 and start id 1, as for a service's first start.
        return Robolectric.buildService(CallScreenService.class, intent).create().startCommand(0, 1);
    }

    /** Creates the activity that the app last asked to start, as the system does. */
    static <T extends Activity> ActivityController<T> startedActivity(Class<T> type) {
        // Takes the intent, so each started activity can be taken only once.
        Intent intent = shadowOf(app()).getNextStartedActivity();
        assertEquals(type.getName(), intent.getComponent().getClassName());
        // setup runs the activity through create, start and resume.
        return Robolectric.buildActivity(type, intent).setup();
    }

    /** The window the call screen service last put over the others. */
    static View overlay() {
        List<View> views = ((ShadowWindowManagerImpl) Shadow.extract(app().getSystemService(Context.WINDOW_SERVICE))).getViews();
        // The most recently added window. This throws if no window was added.
        return views.get(views.size() - 1);
    }

    static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    /** Clicks the view showing the given string, as a finger on the screen does. */
    static void click(Activity activity, int stringId) {
        ArrayList<View> found = new ArrayList<>();
        activity.getWindow().getDecorView().findViewsWithText(found, activity.getString(stringId), View.FIND_VIEWS_WITH_TEXT);
        // Clicks the first view with the text. This throws if none shows it.
        found.get(0).performClick();
    }

    /** The phone's contacts: one person, found by the phone lookup the app makes. */
    public static class Contacts extends ContentProvider {

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
            MatrixCursor cursor = new MatrixCursor(new String[]{ContactsContract.PhoneLookup.DISPLAY_NAME, ContactsContract.PhoneLookup._ID});
            // A phone lookup carries the number as the last path segment. Only an exact match
            // returns a row, and otherwise the cursor is empty.
            if (CONTACT_NUMBER.equals(uri.getLastPathSegment())) {
                cursor.addRow(new Object[]{CONTACT_NAME, 7});
            }
            return cursor;
        }

        @Override
        public boolean onCreate() {
            // Returning true reports the provider as loaded.
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] selectionArgs) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
            return 0;
        }
    }
}
