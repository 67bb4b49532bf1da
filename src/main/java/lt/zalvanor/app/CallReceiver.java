/*
 * Reacts to call events reported by the PhoneCallReceiver base class. When a call starts and the
 * matching "incoming" or "outgoing" preference is on (it defaults to true), it starts
 * CallScreenService with the number and call direction, stopping any instance that is already
 * running first. When an incoming or outgoing call ends, it stops the service and broadcasts
 * "finish_activity". A missed call only broadcasts "missed_call_stop_service". On Android M and
 * later the service is started only if overlay permission is granted; without it a toast is shown
 * and nothing starts.
 */
package lt.zalvanor.app;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;
import android.widget.Toast;

import java.util.Date;

import net.grandcentrix.tray.AppPreferences;

public class CallReceiver extends PhoneCallReceiver {

    private String TAG = "CallReceiver";
    /**
     * Reassigned on every start and read only inside startCallScreenService.
     */
    Intent serviceIntent;

    @Override
    protected void onIncomingCallReceived(Intent intent, Context context, String number, Date start) {

        AppPreferences appPreferences = new AppPreferences(context);
        // Preferences come from the Tray library, and the default of true means a key that was
        // never set counts as enabled.
        boolean incomingOn = appPreferences.getBoolean("incoming", true);

        System.out.println("incomingOn " + incomingOn);

        if (!incomingOn) {
            return;
        }

        // A null number skips the screen entirely, so no service is started for that call.
        if (number != null) {
            onCallStarted(context, number, true);
        }
    }

    /**
     * Answering changes nothing; the service keeps running until the call-ended callback stops it.
     */
    @Override
    protected void onIncomingCallAnswered(Intent intent, Context context, String number, Date start) {


    }

    @Override
    protected void onIncomingCallEnded(Intent intent, Context context, String number, Date start, Date end) {

        Log.v(TAG, "CALL - Incoming Call Ended " + number);

        context.stopService(new Intent(context, CallScreenService.class));
        context.sendBroadcast(new Intent("finish_activity"));

    }

    @Override
    protected void onOutgoingCallStarted(Intent intent, Context context, String number, Date start) {

        Log.v(TAG, "CALL - Outgoing Call Started " + number);

        AppPreferences appPreferences = new AppPreferences(context);
        boolean outgoingOn = appPreferences.getBoolean("outgoing", true);

        System.out.println("outgoingOn " + outgoingOn);

        if (!outgoingOn) {
            return;
        }

        if (number != null) {
            onCallStarted(context, number, false);
        }
    }


    @Override
    protected void onOutgoingCallEnded(Intent intent, Context context, String number, Date start, Date end) {

        context.stopService(new Intent(context, CallScreenService.class));
        context.sendBroadcast(new Intent("finish_activity"));

    }

    @Override
    protected void onMissedCall(Intent intent, Context context, String number, Date start) {


        // The service is not stopped directly here; only the broadcast is sent.
        context.sendBroadcast(new Intent("missed_call_stop_service"));

    }

    private boolean isCallScreenServiceRunning(Context context, Class<?> serviceClass) {
        ActivityManager manager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE puts no cap on the list, and services are matched by fully qualified
        // class name.
        for (ActivityManager.RunningServiceInfo service : manager.getRunningServices(Integer.MAX_VALUE)) {
            if (serviceClass.getName().equals(service.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    private void startCallScreenService(Context context, String number, boolean incoming) {

        serviceIntent = new Intent(context,
                CallScreenService.class);

        serviceIntent.putExtra("phoneNumber", number);
        serviceIntent.putExtra("is_incoming", incoming);

        // From Android O, a service started from the background must go through
        // startForegroundService, which requires the service to call startForeground shortly
        // afterwards.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            context.startForegroundService(serviceIntent);
        } else {
            context.startService(serviceIntent);
        }

    }

    private void onCallStarted(Context context, String number, boolean incoming) {


        // canDrawOverlays exists only from API 23; below that, the check is skipped and the
        // service starts.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {

            if (!Settings.canDrawOverlays(context)) {

                Toast.makeText(context, context.getString(R.string.please_accept_all_perms), Toast.LENGTH_LONG).show();

                return;

            }

        }

        // A running instance is stopped so that each call starts the service fresh with its own
        // number and direction extras.
        if (isCallScreenServiceRunning(context, CallScreenService.class)) {

            context.stopService(new Intent(context, CallScreenService.class));

        }

        startCallScreenService(context, number, incoming);


    }


}
