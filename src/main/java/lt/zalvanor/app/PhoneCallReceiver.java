package lt.zalvanor.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.crashlytics.android.Crashlytics;

import io.fabric.sdk.android.Fabric;

import java.util.Date;

/**
 * Here we check what happens with call:
 *   - Incoming;
 *   - Outgoing;
 *   - Call Ended;
 *   - Missed Call.
 */
public abstract class PhoneCallReceiver extends BroadcastReceiver {
    /**
     * All call state is static, so it survives between broadcasts, because each broadcast gets a
     * new receiver instance.
     */
    private static boolean isIncoming;

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.v("PhoneCallReceiver", "onReceive");
        // Crashlytics is started on every broadcast, since a receiver can run without any activity
        // having started first.
        Fabric.with(context, new Crashlytics());
        //We listen to two intents. The new outgoing call only tells us of an outgoing call. We use it to get the number.
        if (intent != null && intent.getExtras() != null) {
            // getAction() is not checked for null, so an intent with extras but no action throws
            // here. The outgoing-call broadcast only stores the dialled number; the offhook state
            // change that follows reports the call.
            if (intent.getAction().equals("android.intent.action.NEW_OUTGOING_CALL")) {
                savedNumber = intent.getExtras().getString("android.intent.extra.PHONE_NUMBER");
            } else {
                String stateStr = intent.getExtras().getString(TelephonyManager.EXTRA_STATE);
                String number = intent.getExtras().getString(TelephonyManager.EXTRA_INCOMING_NUMBER);
                // A missing or unknown state string is treated as CALL_STATE_IDLE.
                int state = TelephonyManager.CALL_STATE_IDLE;
                if (stateStr != null && stateStr.equals(TelephonyManager.EXTRA_STATE_IDLE)) {
                    state = TelephonyManager.CALL_STATE_IDLE;
                } else if (stateStr != null && stateStr.equals(TelephonyManager.EXTRA_STATE_OFFHOOK)) {
                    state = TelephonyManager.CALL_STATE_OFFHOOK;
                } else if (stateStr != null && stateStr.equals(TelephonyManager.EXTRA_STATE_RINGING)) {
                    state = TelephonyManager.CALL_STATE_RINGING;
                }

                // The incoming number may be null on offhook and idle broadcasts, so later events
                // use savedNumber instead.
                onCallStateChanged(intent, context, state, number);
            }
        }
    }

    //Derived classes should override these to respond to specific events of interest
    protected abstract void onIncomingCallReceived(Intent intent, Context ctx, String number, Date start);

    protected abstract void onIncomingCallAnswered(Intent intent, Context ctx, String number, Date start);

    protected abstract void onIncomingCallEnded(Intent intent, Context ctx, String number, Date start, Date end);

    protected abstract void onOutgoingCallStarted(Intent intent, Context ctx, String number, Date start);

    protected abstract void onOutgoingCallEnded(Intent intent, Context ctx, String number, Date start, Date end);

    protected abstract void onMissedCall(Intent intent, Context ctx, String number, Date start);

    //Deals with actual events
    public void onCallStateChanged(Intent intent, Context context, int state, String number) {
        // The same state can be broadcast more than once, for example once without the number and
        // once with it. Only the first broadcast of each state is acted on.
        if (lastState == state) {
            //No change, debounce extras
            return;
        }
        switch (state) {
            case TelephonyManager.CALL_STATE_RINGING:
                isIncoming = true;
                callStartTime = new Date();
                savedNumber = number;
                onIncomingCallReceived(intent, context, number, callStartTime);
                break;
            case TelephonyManager.CALL_STATE_OFFHOOK:
                //Transition of ringing->offhook are pickups of incoming calls
                if (lastState != TelephonyManager.CALL_STATE_RINGING) {
                    isIncoming = false;
                    callStartTime = new Date();
                    onOutgoingCallStarted(intent, context, savedNumber, callStartTime);
                } else {
                    isIncoming = true;
                    callStartTime = new Date();
                    onIncomingCallAnswered(intent, context, savedNumber, callStartTime);
                }

                break;
            case TelephonyManager.CALL_STATE_IDLE:
                //Went to idle-  this is the end of a call.  What type depends on previous state(s)
                if (lastState == TelephonyManager.CALL_STATE_RINGING) {
                    //Ring but no pickup-  a miss
                    onMissedCall(intent, context, savedNumber, callStartTime);
                } else if (isIncoming) {
                    onIncomingCallEnded(intent, context, savedNumber, callStartTime, new Date());
                } else {
                    onOutgoingCallEnded(intent, context, savedNumber, callStartTime, new Date());
                }
                break;
            default:
                break;
        }
        // The state is saved only after the callbacks, so they still see the previous lastState.
        lastState = state;
    }

    /**
     * This starts as idle, so the first ringing or offhook broadcast is always treated as a
     * change.
     */
    private static int lastState = TelephonyManager.CALL_STATE_IDLE;
    private static Date callStartTime;
    private static String savedNumber;  //because the passed incoming is only valid in ringing
}
