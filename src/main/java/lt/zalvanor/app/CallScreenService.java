/*
 * Shows a themed full-screen overlay for an incoming or outgoing call and drives answering,
 * rejecting, silencing the ringer and replying by SMS from it. onCreate inflates the layout picked
 * by a stored theme id, wires the buttons, attaches the view through WindowManager and registers a
 * phone-state receiver. onStartCommand then fills in the caller details from the starting intent
 * and registers a receiver for a missed-call stop action. Click handlers, both receivers and
 * delayed Handler runnables share the view, answered, clickedMute, phoneNumber, name and
 * chronometerStartTime fields. When the call goes off-hook, or shortly after an outgoing call
 * starts, CallScreenActivity is launched with the chronometer base and the overlay is hidden;
 * onDestroy detaches the view, unregisters the receivers, cancels the dots animation and restores
 * the ringer.
 */
package lt.zalvanor.app;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.media.AudioManager;
import android.media.session.MediaController;
import android.media.session.MediaSessionManager;
import android.net.Uri;
import android.os.Build;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.IBinder;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.support.annotation.Nullable;
import android.support.v4.app.ActivityCompat;
import android.support.v4.app.NotificationCompat;
import android.telecom.TelecomManager;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.crashlytics.android.Crashlytics;
import com.google.firebase.analytics.FirebaseAnalytics;

import io.fabric.sdk.android.Fabric;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;

import net.grandcentrix.tray.AppPreferences;

/**
 * Started, never bound, service: onCreate builds and attaches the view once, and each later start
 * only applies caller details, so the layout always exists before setupCallerInfo touches it.
 */
public class CallScreenService extends Service {
    private String TAG = "CallScreenService";
    /**
     * Inflated call screen shared by every handler; it is null when inflation failed or after
     * onDestroy, and several methods call stopSelf when they find it null.
     */
    private View view;
    /**
     * Phone-state receiver registered in initRegisterBroadcastReceiver and unregistered in
     * onDestroy; it stays null if the view or the contacts permission was missing.
     */
    private BroadcastReceiver receiver;
    /**
     * Receiver for the missed-call stop action, registered by setupFinishReceiver on each
     * onStartCommand.
     */
    BroadcastReceiver broadcastReceiver;
    private String phoneNumber;
    private String name = "";
    /**
     * Set before acceptCall runs so a double tap sends one answer; acceptCall sets it back to
     * false when its method of answering fails, so a later tap can try again.
     */
    private boolean answered = false;
    /**
     * Defaults to incoming; replaced by the "is_incoming" extra and passed on to
     * CallScreenActivity.
     */
    private boolean isIncoming = true;
    /**
     * Cleared for 1000 ms after each speaker toggle so rapid taps within that second are ignored.
     */
    private boolean canToggleSpeaker = true;
    /**
     * Same one-second tap guard as canToggleSpeaker, for the microphone toggle.
     */
    private boolean canToggleMic = true;
    /**
     * Timer driving the incoming-call dots; stays null on the outgoing path, and stopDotsAnimation
     * and onDestroy check for that.
     */
    private CountDownTimer animationTimer;
    /**
     * elapsedRealtime value used as the chronometer base; it stays 0 until startChronometer runs
     * and is handed to CallScreenActivity either way.
     */
    private long chronometerStartTime = 0;
    /**
     * Ringer mode read in onCreate, before any mute, so unMute can put back exactly what the user
     * had.
     */
    private int ringerModeOnStart = 0;
    private AudioManager audioManager;
    /**
     * Becomes true only after setRingerMode to silent succeeds; unMute does nothing while it is
     * false, and the mute button ignores taps once it is true.
     */
    private boolean clickedMute = false;
    /**
     * Read in setCallScreen; picks both the layout resource and the reject button styling in
     * setupCustomThemeParameters.
     */
    private int selectedThemeID;
    private static final String MANUFACTURER_HTC = "HTC";

    @Override
    public void onCreate() {
        Log.v(TAG, "Service started");
        super.onCreate();
        Fabric.with(this, new Crashlytics());

        // From Android 8.0 a notification needs a channel, so the channel is created first and its
        // id is used for the foreground notification.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            String CHANNEL_ID = "my_channel_01";
            NotificationChannel channel = new NotificationChannel(CHANNEL_ID,
                    "Call Screen",
                    NotificationManager.IMPORTANCE_HIGH);

            NotificationManager nm = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            if (nm != null) {
                nm.createNotificationChannel(channel);
            }

            Notification notification = new NotificationCompat.Builder(this, CHANNEL_ID)
                    .setContentTitle("")
                    .setContentText("").build();

            // Notification id 1 is used because startForeground does not accept an id of 0.
            startForeground(1, notification);
        }

        // The ringer mode is captured here, before the mute button can change it; a null
        // AudioManager leaves ringerModeOnStart at 0.
        audioManager = (AudioManager) getSystemService(Context.AUDIO_SERVICE);
        if (audioManager != null) {
            ringerModeOnStart = audioManager.getRingerMode();
        }

        //Set call screen
        setCallScreen();

        //set click listeners
        initView();

        //add view to screen
        initWindowManager();

        //monitor when call is answered
        initRegisterBroadcastReceiver();
    }

    /**
     * Set call screen view;
     */
    private void setCallScreen() {
        LayoutInflater inflater = (LayoutInflater) getSystemService(LAYOUT_INFLATER_SERVICE);

        AppPreferences appPreferences = new AppPreferences(this);
        // Used when no theme has been stored yet.
        int defaultThemeID = 10;
        selectedThemeID = appPreferences.getInt("selected_theme_id", defaultThemeID);

        // A stored id of zero or below falls back to layout 1 and skips the name lookup.
        if (selectedThemeID <= 0) {
            //set default theme if there is no theme selected
            if (inflater != null) {
                view = inflater.inflate(R.layout.activity_call_screen_1, null, false);
            }
            return;
        }

        // The layout is resolved by name, so theme 7 looks up "activity_call_screen_7" in this
        // package's layout resources.
        String layoutName = "activity_call_screen_" + selectedThemeID;
        int id = getResources().getIdentifier(layoutName, "layout", getPackageName());

        // A null inflater leaves view null; initView and the later steps then find no view and ask
        // the service to stop.
        if (inflater != null) {
            view = inflater.inflate(id, null, false);
        }
    }

    /**
     * Initialize views, set listeners on click
     */
    private void initView() {
        // Without an inflated layout no listeners can be attached, so the service asks to stop.
        if (view == null) {
            stopSelf();
            return;
        }

        //accept call
        LinearLayout acceptLayout = view.findViewById(R.id.acceptLayout);
        acceptLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.v(TAG, "Call answered");
                // The flag is set before acceptCall so a repeated tap during the answer attempt is
                // dropped.
                if (!answered) {
                    //prevent from sending more events
                    answered = true;
                    acceptCall();
                }
            }
        });

        //reject call
        LinearLayout rejectLayout = view.findViewById(R.id.rejectLayout);
        // For incoming calls the service stops 2000 ms after the reject; the overlay stays
        // attached until onDestroy removes it.
        rejectLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Log.v(TAG, "Call rejected");
                rejectCall();
                new Handler().postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        stopSelf();
                    }
                }, 2000);
            }
        });

        //mute button pressed
        LinearLayout muteButtonLayout = view.findViewById(R.id.muteButtonLayout);
        muteButtonLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Only taps made before a successful mute reach mute() and log the analytics
                // event.
                if (!clickedMute) {
                    mute();
                    FirebaseAnalytics.getInstance(getApplicationContext()).logEvent("incoming_call_mute_clicked", null);
                }
            }
        });

        //send message button pressed
        LinearLayout sendSmsLayout = view.findViewById(R.id.messageButtonLayout);
        // Opens the message screen first and then ends the call through rejectCall.
        sendSmsLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                sendSMS();
                FirebaseAnalytics.getInstance(getApplicationContext()).logEvent("incoming_call_send_sms_clicked", null);
            }
        });
    }

    /**
     * Runs on every start after onCreate, so the view is already inflated and attached when caller
     * details are applied.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        //set caller info
        setupCallerInfo(intent);

        //listen to stop service action
        setupFinishReceiver();

        // With START_NOT_STICKY the system does not recreate the service with a null intent after
        // killing it.
        return START_NOT_STICKY;
    }

    /**
     * Set caller contact information (name, phone number, photo)
     * @param intent passed intent from broadcast receiver to start service
     */
    private void setupCallerInfo(Intent intent) {
        // onCreate may have failed to inflate a layout; nothing can be filled in then.
        if (view == null){
            stopSelf();
            return;
        }

        // The contact name and photo lookups below need READ_CONTACTS; without it the screen is
        // hidden and the service stops, with the app name inserted into the toast text.
        if (!hasPermissions(this, Manifest.permission.READ_CONTACTS)) {
            Toast.makeText(this, getString(R.string.please_accept_all_perms, getString(R.string.app_name)), Toast.LENGTH_LONG).show();
            if (view != null) {
                view.setVisibility(View.GONE);
            }
            stopSelf(); //no read contacts permission
            return;
        }

        // A null intent leaves the inflated layout untouched, with no caller details and no timers
        // started.
        if (intent == null) {
            return;
        }

        TextView nameTextView = view.findViewById(R.id.nameTextView);
        TextView phoneNumberTextView = view.findViewById(R.id.phoneNumberTextView);

        // Both extras come from the component that started the service; is_incoming defaults to
        // true when missing.
        phoneNumber = intent.getStringExtra("phoneNumber");
        isIncoming = intent.getBooleanExtra("is_incoming", true);

        // Without a number the screen is hidden and the service stops; the rest of this method,
        // which would look it up and open the call screen for it, is skipped.
        if (phoneNumber == null || phoneNumber.isEmpty()) {
            if (view != null) {
                view.setVisibility(View.GONE);
            }
            stopSelf();
            return;
        } else {
            // When no contact matches, the raw number goes into the name field and the unknown
            // label into the number field; a saved contact shows its name above the number.
            name = getContactNameFromPhoneContacts(this, phoneNumber);
            if (name == null || name.isEmpty()) {
                phoneNumberTextView.setText(R.string.unknown);
                nameTextView.setText(phoneNumber);
            } else {
                phoneNumberTextView.setText(phoneNumber);
                nameTextView.setText(name);
            }
        }

        TextView callTypeLabelTextView = view.findViewById(R.id.callTypeLabelTextView);

        // Outgoing calls have nothing to accept, so accept, mute and message are hidden, the
        // chronometer starts at once and the reject button becomes an end-call button.
        if (!isIncoming) {
            //outgoing call
            callTypeLabelTextView.setText(getString(R.string.outgoing_label));
            // startChronometer also calls stopDotsAnimation, which copes with animationTimer still
            // being null here.
            startChronometer();
            view.findViewById(R.id.acceptLayout).setVisibility(View.GONE);
            view.findViewById(R.id.muteButtonLayout).setVisibility(View.INVISIBLE);
            view.findViewById(R.id.messageButtonLayout).setVisibility(View.INVISIBLE);
            LinearLayout rejectLayout = view.findViewById(R.id.rejectLayout);
            // Applies the theme-specific size, background and label to the reject button.
            setupCustomThemeParameters();
            view.findViewById(R.id.toggleSpeakerMicLayout).setVisibility(View.VISIBLE);
            LinearLayout toggleSpeakerButtonLayout = view.findViewById(R.id.toggleSpeakerButtonLayout);
            toggleSpeakerButtonLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    toggleSpeaker();
                }
            });
            LinearLayout toggleMicrophoneButtonLayout = view.findViewById(R.id.toggleMicrophoneButtonLayout);
            toggleMicrophoneButtonLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    toggleMicrophone();
                }
            });

            // setOnClickListener replaces the reject listener from initView; this one stops the
            // service after 1000 ms instead of 2000 ms.
            rejectLayout.setVisibility(View.VISIBLE);
            rejectLayout.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.v(TAG, "Call rejected");
                    rejectCall();
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            stopSelf();
                        }
                    }, 1000);
                }
            });

            //start call progress activity
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    Intent intent = new Intent(CallScreenService.this, CallScreenActivity.class);
                    intent.putExtra("phoneNumber", phoneNumber);
                    intent.putExtra("name", name);
                    intent.putExtra("is_incoming", isIncoming);
                    intent.putExtra("chronometer_start_time", chronometerStartTime);
                    intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                    System.out.println("startActivityy 1");
                    startActivity(intent);
                }
            }, 200);


            // The overlay is hidden 2000 ms after the activity launch at 200 ms; it remains
            // attached to the window until onDestroy.
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    if (view != null) {
                        view.setVisibility(View.GONE);
                    }
                }
            }, 2200);
        } else {
            // Incoming calls show the incoming label and the pulsing dots until the call is
            // answered or ends.
            callTypeLabelTextView.setText(getString(R.string.incoming_label));
            setupAnimationTimer();
        }

        ImageView contactPicImageView = view.findViewById(R.id.contactPicImageView);

        // retrieveContactPhoto always returns a bitmap, using the default picture when the contact
        // or its photo is missing, and getCroppedBitmap masks it to a circle.
        contactPicImageView.setImageBitmap(getCroppedBitmap(retrieveContactPhoto(this, phoneNumber)));

        // With the debug extra, the demo name, number display and picture overwrite whatever the
        // contact lookup set above.
        if (intent.getBooleanExtra("debug", false)) {
            name = getString(R.string.debug_caller_name);
            phoneNumberTextView.setText(phoneNumber);
            nameTextView.setText(name);
            Bitmap icon = BitmapFactory.decodeResource(getResources(), R.drawable.debug_contact_pic);
            contactPicImageView.setImageBitmap(getCroppedBitmap(icon));
        }
    }

    /**
     * Sets Reject button parameters with selected themes
     */
    private void setupCustomThemeParameters() {
        // Called from the outgoing path and from the off-hook receiver; without a view it only
        // asks the service to stop.
        if (view == null) {
            stopSelf();
            return;
        }

        // Themes 1, 2, 4, 5, 7, 9 and 10 get a full-width reject bar at the bottom, themes 3, 6
        // and 8 get a centred rounded button with their own background, and any other id keeps the
        // layout's own reject button and label.
        switch (selectedThemeID) {
            case 1:
            case 2:
            case 4:
            case 5:
            case 7:
            case 9:
            case 10:
                LinearLayout rejectLayout = view.findViewById(R.id.rejectLayout);
                RelativeLayout.LayoutParams rejectLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                rejectLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                // The 30 dp margin is converted for the screen, so on a 480 dpi display it becomes
                // 90 px.
                rejectLayoutParams.bottomMargin = (int) convertDpToPixel(30, this);
                rejectLayout.setLayoutParams(rejectLayoutParams);
                ((TextView) view.findViewById(R.id.rejectTextView)).setText(R.string.end_call);
                break;
            case 3:
                rejectLayout = view.findViewById(R.id.rejectLayout);
                rejectLayout.setBackgroundResource(R.drawable.button_reject_bg_full_round);
                rejectLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                rejectLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                rejectLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
                rejectLayoutParams.bottomMargin = (int) convertDpToPixel(30, this);
                rejectLayout.setLayoutParams(rejectLayoutParams);
                // Padding is 45 dp across and 20 dp down, which is 90 px and 40 px on a 320 dpi
                // display.
                int px45 = (int) convertDpToPixel(45, this);
                int px20 = (int) convertDpToPixel(20, this);
                rejectLayout.setPadding(px45, px20, px45, px20);
                ((TextView) view.findViewById(R.id.rejectTextView)).setText(R.string.end_call);
                break;
            case 6:
                rejectLayout = view.findViewById(R.id.rejectLayout);
                rejectLayout.setBackgroundResource(R.drawable.button_reject_bg_full_round_2);
                rejectLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                rejectLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                rejectLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
                rejectLayoutParams.bottomMargin = (int) convertDpToPixel(30, this);
                rejectLayout.setLayoutParams(rejectLayoutParams);
                px45 = (int) convertDpToPixel(45, this);
                px20 = (int) convertDpToPixel(20, this);
                rejectLayout.setPadding(px45, px20, px45, px20);
                ((TextView) view.findViewById(R.id.rejectTextView)).setText(R.string.end_call);
                break;
            case 8:
                rejectLayout = view.findViewById(R.id.rejectLayout);
                rejectLayout.setBackgroundResource(R.drawable.button_reject_bg_full_round_3);
                rejectLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                rejectLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                rejectLayoutParams.addRule(RelativeLayout.CENTER_HORIZONTAL, RelativeLayout.TRUE);
                rejectLayoutParams.bottomMargin = (int) convertDpToPixel(30, this);
                rejectLayout.setLayoutParams(rejectLayoutParams);
                px45 = (int) convertDpToPixel(45, this);
                px20 = (int) convertDpToPixel(20, this);
                rejectLayout.setPadding(px45, px20, px45, px20);
                ((TextView) view.findViewById(R.id.rejectTextView)).setText(R.string.end_call);
                break;
        }

    }

    /**
     * Add View to top of the screen
     */
    private void initWindowManager() {
        // The three-argument LayoutParams constructor sizes the window to match the parent in both
        // directions, so the overlay covers the whole screen.
        WindowManager windowManager = (WindowManager) getSystemService(WINDOW_SERVICE);
        WindowManager.LayoutParams layoutParams;
        // From Android 8.0 apps must use TYPE_APPLICATION_OVERLAY for such windows; older versions
        // use TYPE_SYSTEM_ERROR, and only those also get FLAG_DISMISS_KEYGUARD, while both sets
        // show over the lock screen and turn and keep the screen on.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            layoutParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY,
                    WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                            | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                            | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                            | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON,
                    PixelFormat.TRANSLUCENT);
        } else {
            layoutParams = new WindowManager.LayoutParams(WindowManager.LayoutParams.TYPE_SYSTEM_ERROR,
                    WindowManager.LayoutParams.FLAG_LAYOUT_IN_SCREEN
                            | WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED
                            | WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON
                            | WindowManager.LayoutParams.FLAG_TURN_SCREEN_ON
                            | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD,
                    PixelFormat.TRANSLUCENT);
        }

        try {
            if (windowManager != null) {
                // addView throws BadTokenException when the overlay permission is not granted; the
                // exception is caught and only printed, so the service keeps running without a
                // visible screen.
                windowManager.addView(view, layoutParams);
            }
        } catch (IllegalArgumentException | WindowManager.BadTokenException e) {
            e.printStackTrace();
        }
    }

    /**
     * Only started, never bound, so no binder is returned.
     */
    @Nullable
    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }

    @Override
    public void onDestroy() {
        Log.v(TAG, "onDestroy");
        super.onDestroy();
        // The overlay must be removed here; a window left attached after the service is gone stays
        // on screen. A view that addView refused was never attached, and removing it throws.
        if (view != null) {
            WindowManager wm = (WindowManager) getSystemService(WINDOW_SERVICE);
            if (wm != null) {
                try {
                    wm.removeView(view);
                } catch (IllegalArgumentException e) {
                    e.printStackTrace();
                }
            }

            // Clearing the field makes the delayed hide runnables and later handlers find no view
            // and do nothing.
            view = null;
        }

        // unregisterReceiver throws IllegalArgumentException for a receiver that was never
        // registered, which is caught for both receivers.
        if (receiver != null) {
            try {
                unregisterReceiver(receiver);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
        }

        if (broadcastReceiver != null) {
            try {
                unregisterReceiver(broadcastReceiver);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
        }

        // A CountDownTimer keeps posting ticks until cancelled, even after its view is gone.
        if (animationTimer != null) {
            animationTimer.cancel();
        }

        // Restores the ringer only when the mute button had silenced it.
        unMute();
    }

    /**
     * Get contact name by phone number from phone contacts
     *
     * @param context     phone context
     * @param phoneNumber phone number of who is calling
     * @return caller name
     */
    private static String getContactNameFromPhoneContacts(Context context, String phoneNumber) {
        // PhoneLookup matches the encoded number against saved contacts; only the first row's
        // display name is used, and a null cursor or no match yields an empty string.
        ContentResolver cr = context.getContentResolver();
        Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phoneNumber));
        Cursor cursor = cr.query(uri, new String[]{ContactsContract.PhoneLookup.DISPLAY_NAME}, null, null, null);
        if (cursor == null) {
            return "";
        }

        String contactName = "";
        if (cursor.moveToFirst()) {
            contactName = cursor.getString(cursor.getColumnIndex(ContactsContract.PhoneLookup.DISPLAY_NAME));
        }

        if (!cursor.isClosed()) {
            cursor.close();
        }

        return contactName;
    }

    /**
     * Disconnect ongoing phone call through the hidden ITelephony endCall method
     */
    private void rejectCall() {
        // Any exception from the reflective lookups or calls, such as a missing method, a null
        // service object or a denied permission, ends up in the catch block, which restores the
        // ringer and stops the service.
        try {

            TelephonyManager telephonyManager =
                    (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

            if (telephonyManager != null) {
                Method m;
                // The runtime class of the TelephonyManager is resolved, and getDeclaredMethod
                // only finds methods declared directly on that class.
                m = Class.forName(telephonyManager.getClass().getName()).getDeclaredMethod("getITelephony");
                m.setAccessible(true);
                // setAccessible lets a non-public getITelephony be called; the returned object's
                // own endCall is then looked up the same way.
                Object telephonyService = m.invoke(telephonyManager); // Get the internal ITelephony object
                m = Class.forName(telephonyService.getClass().getName()).getDeclaredMethod("endCall"); // Get the "endCall()" method
                m.invoke(telephonyService); // Invoke endCall()
            }
        } catch (Exception e) {
            unMute();
            e.printStackTrace();
            stopSelf();
        }

        // Runs after both the success and failure paths, so the ringer is restored whenever the
        // mute button had been used.
        unMute();
    }

    /**
     * Accept incoming call.
     * Android 8.0+ - use TelecomManager
     * Lollipop to Android 7.x - use Media session
     * SDK < 21 - Use media keycode HEADSETHOOK to answer the call
     */
    private void acceptCall() {
        // Android 8.0 and up answer through TelecomManager, which requires ANSWER_PHONE_CALLS; a
        // missing permission hides the screen and stops the service.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.O) {
            TelecomManager telecomManager = (TelecomManager) getSystemService(Context.TELECOM_SERVICE);

            //check for permissions
            if (!hasPermissions(this, Manifest.permission.ANSWER_PHONE_CALLS)) {
                Toast.makeText(this, getString(R.string.please_accept_all_perms), Toast.LENGTH_LONG).show();
                if (view != null) {
                    view.setVisibility(View.GONE);
                }
                stopSelf(); //no answer phone calls permission
                return;
            }

            if (telecomManager != null) {
                telecomManager.acceptRingingCall();
            }
        } else if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            //below Android 8.0
            MediaSessionManager mediaSessionManager = (MediaSessionManager) getSystemService(Context.MEDIA_SESSION_SERVICE);
            if (mediaSessionManager != null) {
                try {
                    // When no session belongs to the telecom package nothing is sent and answered
                    // stays true.
                    for (MediaController controller : mediaSessionManager.getActiveSessions(new ComponentName(CallScreenService.this, NotificationReceiverService.class))) {
                        if ("com.android.server.telecom".equals(controller.getPackageName())) {
                            controller.dispatchMediaButtonEvent(new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_HEADSETHOOK));
                            Log.v(TAG, "HEADSETHOOK sent to telecom server");
                            break;
                        }
                    }
                } catch (SecurityException e) {
                    Toast.makeText(this, getString(R.string.please_accept_all_perms), Toast.LENGTH_SHORT).show();
                    Log.v(TAG, "Permission error. Access to notification not granted to the app");
                    // Resetting the flag lets a later tap retry once access has been granted.
                    answered = false; //if failed to accept and stopped service
                }
            }
        } else {
            //below lollipop
            boolean TroubleShoot = (MANUFACTURER_HTC.equalsIgnoreCase(android.os.Build.MANUFACTURER) && !audioManager.isWiredHeadsetOn());
            if (TroubleShoot) {
                broadcastHeadsetConnected();
            }
            try {
                Log.v(TAG, "execute input keycode headset hook");
                // The shell command is "input keyevent" followed by the HEADSETHOOK key code; if
                // starting the process throws IOException, key down and key up media button
                // broadcasts are sent instead, each needing CALL_PRIVILEGED from its receivers.
                Runtime.getRuntime().exec("input keyevent " + Integer.toString(KeyEvent.KEYCODE_HEADSETHOOK));
            } catch (IOException e) {
                Log.v(TAG, "send keycode headset hook intents");
                Intent buttonDown = new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT,
                        new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_HEADSETHOOK));
                Intent buttonUp = new Intent(Intent.ACTION_MEDIA_BUTTON).putExtra(Intent.EXTRA_KEY_EVENT,
                        new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_HEADSETHOOK));
                sendOrderedBroadcast(buttonDown, "android.permission.CALL_PRIVILEGED");
                sendOrderedBroadcast(buttonUp, "android.permission.CALL_PRIVILEGED");

                //allow another attempt to answer
                answered = false;
            } finally {
                // finally runs after both the shell command and the broadcast fallback.
                if (TroubleShoot) {
                    broadcastHeadsetConnected();
                }
            }
        }

        // The chronometer starts only if no branch failed to answer and set the flag back; unmute
        // runs after every branch, but not after the missing permission return.
        if (answered) {
            startChronometer();
        }
        unMute();
    }

    /**
     * Sends ACTION_HEADSET_PLUG with a state extra of 0, delivered only to dynamically registered
     * receivers; a failure to send stops the service.
     */
    private void broadcastHeadsetConnected() {
        Intent headSetUnPluggedintent = new Intent(Intent.ACTION_HEADSET_PLUG);
        headSetUnPluggedintent.addFlags(Intent.FLAG_RECEIVER_REGISTERED_ONLY);
        headSetUnPluggedintent.putExtra("state", 0);
        headSetUnPluggedintent.putExtra("checkBox", "mysms");

        try {
            sendOrderedBroadcast(headSetUnPluggedintent, null);
        } catch (Exception e) {
            e.printStackTrace();
            stopSelf();
        }
    }

    /**
     * Hide call screen if call is answered
     */
    private void initRegisterBroadcastReceiver() {
        // Called from onCreate after the view is attached; it stops the service under the same
        // null-view and contacts-permission conditions as setupCallerInfo.
        if (view == null){
            stopSelf();
            return;
        }

        if (!hasPermissions(this, Manifest.permission.READ_CONTACTS)) {
            Toast.makeText(this, getString(R.string.please_accept_all_perms), Toast.LENGTH_LONG).show();
            if (view != null) {
                view.setVisibility(View.GONE);
            }
            stopSelf(); //no read contacts permission
            return;
        }

        // Reacts to the phone going off-hook, whether answered from this overlay, from the system
        // UI or by dialling out, by switching to the in-call layout and launching
        // CallScreenActivity.
        receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(final Context context, Intent intent) {
                String action = intent.getAction();

                if (action == null) {
                    return;
                }

                if (action.equals("android.intent.action.PHONE_STATE")) {
                    // The PHONE_STATE broadcast carries its state under the "state" extra key,
                    // compared against the off-hook constant.
                    String phoneState = intent.getStringExtra("state");
                    if (phoneState.equals(TelephonyManager.EXTRA_STATE_OFFHOOK)) {

                        view.findViewById(R.id.acceptLayout).setVisibility(View.GONE);
                        view.findViewById(R.id.muteButtonLayout).setVisibility(View.INVISIBLE);
                        view.findViewById(R.id.messageButtonLayout).setVisibility(View.INVISIBLE);
                        LinearLayout rejectLayout = view.findViewById(R.id.rejectLayout);
                        // The reject bar is first reset to full width at the bottom;
                        // setupCustomThemeParameters then restyles it for themes 3, 6 and 8.
                        RelativeLayout.LayoutParams rejectLayoutParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.MATCH_PARENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
                        rejectLayoutParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                        rejectLayoutParams.bottomMargin = (int) convertDpToPixel(30, CallScreenService.this);
                        rejectLayout.setLayoutParams(rejectLayoutParams);
                        setupCustomThemeParameters();
                        view.findViewById(R.id.toggleSpeakerMicLayout).setVisibility(View.VISIBLE);


                        //disable reject button clicks
                        rejectLayout.setEnabled(false);

                        //start call progress activity
                        name = getContactNameFromPhoneContacts(CallScreenService.this, phoneNumber);
                        // chronometerStartTime is still 0 here when the call was answered outside
                        // this overlay, because only acceptCall and the outgoing path start the
                        // chronometer.
                        Intent activityIntent = new Intent(context, CallScreenActivity.class);
                        activityIntent.putExtra("phoneNumber", phoneNumber);
                        activityIntent.putExtra("name", name);
                        activityIntent.putExtra("is_incoming", isIncoming);
                        activityIntent.putExtra("chronometer_start_time", chronometerStartTime);
                        activityIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_NO_ANIMATION | Intent.FLAG_ACTIVITY_CLEAR_TASK);
                        System.out.println("startActivityy 2");
                        startActivity(activityIntent);


                        // As on the outgoing path, the overlay is hidden 2200 ms later but stays
                        // attached until onDestroy.
                        new Handler().postDelayed(new Runnable() {
                            @Override
                            public void run() {
                                if (view != null) {
                                    view.setVisibility(View.GONE);
                                }
                            }
                        }, 2200);
                    }
                }
            }
        };

        // Only the PHONE_STATE action is delivered to this receiver.
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.intent.action.PHONE_STATE");
        registerReceiver(receiver, filter);
    }

    /**
     * Start tracking answered call by Chronometer
     */
    public void startChronometer() {
        // The base is the current elapsedRealtime, so the chronometer counts from now; with a base
        // of 50000 ms and elapsedRealtime at 65000 ms it shows 00:15.
        if (view != null) {
            Chronometer chronometer = view.findViewById(R.id.chronometer);
            chronometer.setVisibility(View.VISIBLE);
            chronometerStartTime = SystemClock.elapsedRealtime();
            chronometer.setBase(chronometerStartTime);
            chronometer.start();

            // Once the call is live the incoming dots are stopped and hidden.
            stopDotsAnimation();
        }
    }

    /**
     * Switch the ringer to silent mode
     */
    public void mute() {
        // Setting silent mode can throw SecurityException on Android 7.0 and up without Do Not
        // Disturb access; clickedMute is then left false, so unMute changes nothing later.
        try {
            audioManager.setRingerMode(AudioManager.RINGER_MODE_SILENT);
            clickedMute = true;
        } catch (SecurityException e) {
            e.printStackTrace();
        }
    }

    /**
     * Restore volume after mute, if muted by the mute button
     */
    public void unMute() {
        // Does nothing unless mute() succeeded, so the ringer the user chose is not overwritten.
        if (!clickedMute) {
            return;
        }

        try {
            if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M) {
                audioManager.getStreamVolume(AudioManager.STREAM_RING);
                // Android 6.0 and up unmute the ring stream with ADJUST_UNMUTE; older versions use
                // setStreamMute, and the ringer mode captured in onCreate is then restored.
                audioManager.adjustStreamVolume(AudioManager.STREAM_RING, AudioManager.ADJUST_UNMUTE, 0);
            } else {
                audioManager.setStreamMute(AudioManager.STREAM_RING, false);
            }

            audioManager.setRingerMode(ringerModeOnStart);
        } catch (SecurityException e) {
            e.printStackTrace();
        }
    }

    /**
     * Show popup to write SMS
     */
    public void sendSMS() {
        // The number is passed to MessageActivity, started as a new task because a service has no
        // activity task of its own; the call is rejected only after that activity has been
        // started.
        Intent intent = new Intent(this, MessageActivity.class);
        intent.putExtra("phoneNumber", phoneNumber);
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        startActivity(intent);

        rejectCall();
    }


    /**
     * Transforms dp value to pixels
     *
     * @param dp      dp value
     * @param context phone context
     * @return pixel value
     */
    public static float convertDpToPixel(float dp, Context context) {
        // Scales by densityDpi over the 160 dpi baseline, using float division: 30 dp at 480 dpi
        // gives 30 × 3 = 90.
        return dp * ((float) context.getResources().getDisplayMetrics().densityDpi / DisplayMetrics.DENSITY_DEFAULT);
    }

    /**
     * Get callers contact photo
     *
     * @param context     phone context
     * @param phoneNumber caller phone number
     * @return caller contact photo
     */
    public Bitmap retrieveContactPhoto(Context context, String phoneNumber) {
        // First finds the contact id for the number, then opens that contact's display photo; the
        // default picture is kept at each step that fails.
        ContentResolver contentResolver = context.getContentResolver();
        Uri uri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(phoneNumber));
        String[] PROJECTION = new String[]{ContactsContract.PhoneLookup.DISPLAY_NAME, ContactsContract.PhoneLookup._ID};
        String contactId = null;
        try {
            Cursor cursor = contentResolver.query(uri, PROJECTION, null, null, null);
            if (cursor != null) {
                // When several contacts match, the loop keeps the id from the last row.
                while (cursor.moveToNext()) {
                    contactId = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.Contacts._ID));
                }
                cursor.close();
            }
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
        Bitmap photo = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_contact_picture_180_holo_light);

        ContentResolver cr = context.getContentResolver();
        InputStream inputStream = null;

        try {
            // A null contactId makes Long.valueOf throw NumberFormatException, and a contact
            // without a display photo makes the open throw FileNotFoundException, an IOException;
            // both leave the default picture.
            AssetFileDescriptor fd = cr.openAssetFileDescriptor(Uri.withAppendedPath(ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, Long.valueOf(contactId)), ContactsContract.Contacts.Photo.DISPLAY_PHOTO), "r");
            if (fd != null) {
                inputStream = fd.createInputStream();
            }
            if (inputStream != null) {
                photo = BitmapFactory.decodeStream(inputStream);
                inputStream.close();
            }
        } catch (IOException | NumberFormatException e) {
            e.printStackTrace();
        }

        // decodeStream returns null for data it cannot decode, so the default picture is loaded
        // again.
        if (photo == null) {
            photo = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_contact_picture_180_holo_light);
        }

        return photo;
    }

    /**
     * Transforms rectangular photo into circle
     *
     * @param bitmap rectangular photo
     * @return circle photo
     */
    public Bitmap getCroppedBitmap(Bitmap bitmap) {
        // Draws an opaque circle and then the photo with SRC_IN, which keeps photo pixels only
        // where the circle is; a 180 × 180 photo becomes a radius 90 disc centred at (90, 90) with
        // transparent corners.
        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(),
                Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        Paint paint = new Paint();
        Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());

        paint.setAntiAlias(true);
        // Clears the new bitmap to fully transparent so everything outside the circle stays
        // see-through.
        canvas.drawARGB(0, 0, 0, 0);
        // Under SRC_IN only the circle's alpha matters, so this colour never shows in the result.
        paint.setColor(0xff424242);
        canvas.drawCircle(bitmap.getWidth() / 2, bitmap.getHeight() / 2, bitmap.getWidth() / 2, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);

        return output;
    }

    /**
     * Start listening to finish service actions from Missed call
     */
    private void setupFinishReceiver() {
        // On the missed-call stop action the buttons are greyed out and disabled, and the service
        // stops 2000 ms later so the ended state stays visible until then.
        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                String action = intent.getAction();

                if (action == null) {
                    return;
                }

                if (action.equals("missed_call_stop_service")) {
                    disableButtons();
                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            stopSelf();
                        }
                    }, 2000);
                }
            }
        };
        // Only the custom missed-call action reaches this receiver.
        IntentFilter filter = new IntentFilter("missed_call_stop_service");
        registerReceiver(broadcastReceiver, filter);
    }

    /**
     * Disable action buttons when call has been finished
     */
    private void disableButtons() {
        ((TextView)view.findViewById(R.id.callTypeLabelTextView)).setText(getString(R.string.call_ended_label));

        // A half-transparent black tint, alpha 150 of 255, is laid over each button image to grey
        // it out.
        int colorGray = Color.argb(150, 0, 0, 0);
        ((ImageView) view.findViewById(R.id.acceptCallImageButton)).setColorFilter(colorGray);
        ((ImageView) view.findViewById(R.id.rejectCallImageButton)).setColorFilter(colorGray);
        ((ImageView) view.findViewById(R.id.muteButton)).setColorFilter(colorGray);
        ((ImageView) view.findViewById(R.id.messageButton)).setColorFilter(colorGray);

        // Disabled layouts no longer fire their click listeners, so no answer, reject, mute or SMS
        // action runs after the call has ended.
        view.findViewById(R.id.acceptLayout).setEnabled(false);
        view.findViewById(R.id.rejectLayout).setEnabled(false);
        view.findViewById(R.id.muteButtonLayout).setEnabled(false);
        view.findViewById(R.id.messageButtonLayout).setEnabled(false);

        stopDotsAnimation();
    }

    /**
     * Run dots animation for incoming call
     */
    private void setupAnimationTimer() {
        // All seven dot views must exist in the inflated layout; the animation shows them outward
        // from the middle dot.
        final ImageView dot1ImageView = view.findViewById(R.id.dot1ImageView);
        final ImageView dot2ImageView = view.findViewById(R.id.dot2ImageView);
        final ImageView dot3ImageView = view.findViewById(R.id.dot3ImageView);
        final ImageView dot4ImageView = view.findViewById(R.id.dot4ImageView);
        final ImageView dot5ImageView = view.findViewById(R.id.dot5ImageView);
        final ImageView dot6ImageView = view.findViewById(R.id.dot6ImageView);
        final ImageView dot7ImageView = view.findViewById(R.id.dot7ImageView);

        // A duration of 99999999 ms, about 27.8 hours, with 300 ms ticks makes the countdown act
        // as a repeating timer until it is cancelled.
        animationTimer = new CountDownTimer(99999999, 300) {
            int frame = 1;
            @Override
            public void onTick(long millisUntilFinished) {

                // frame lives in the anonymous timer and cycles 1 to 5: dot 4, then dots 3 and 5,
                // then 2 and 6, then 1 and 7, then all hidden, so one cycle takes 5 ticks, 1500
                // ms.
                switch (frame) {
                    case 1:
                        dot4ImageView.setVisibility(View.VISIBLE);
                        frame++;
                        break;
                    case 2:
                        dot3ImageView.setVisibility(View.VISIBLE);
                        dot5ImageView.setVisibility(View.VISIBLE);
                        frame++;
                        break;
                    case 3:
                        dot2ImageView.setVisibility(View.VISIBLE);
                        dot6ImageView.setVisibility(View.VISIBLE);
                        frame++;
                        break;
                    case 4:
                        dot1ImageView.setVisibility(View.VISIBLE);
                        dot7ImageView.setVisibility(View.VISIBLE);
                        frame++;
                        break;
                    case 5:
                        frame = 1;
                        dot1ImageView.setVisibility(View.INVISIBLE);
                        dot2ImageView.setVisibility(View.INVISIBLE);
                        dot3ImageView.setVisibility(View.INVISIBLE);
                        dot4ImageView.setVisibility(View.INVISIBLE);
                        dot5ImageView.setVisibility(View.INVISIBLE);
                        dot6ImageView.setVisibility(View.INVISIBLE);
                        dot7ImageView.setVisibility(View.INVISIBLE);
                        break;
                }
            }

            @Override
            public void onFinish() {

            }
        };
        animationTimer.start();

    }

    /**
     * Stop dots animation when answered
     */
    private void stopDotsAnimation() {
        // Cancelling stops further ticks; all dots are then hidden, because a cancelled timer
        // would otherwise leave whichever frame was last shown.
        if (animationTimer != null) {
            animationTimer.cancel();
        }

        final ImageView dot1ImageView = view.findViewById(R.id.dot1ImageView);
        final ImageView dot2ImageView = view.findViewById(R.id.dot2ImageView);
        final ImageView dot3ImageView = view.findViewById(R.id.dot3ImageView);
        final ImageView dot4ImageView = view.findViewById(R.id.dot4ImageView);
        final ImageView dot5ImageView = view.findViewById(R.id.dot5ImageView);
        final ImageView dot6ImageView = view.findViewById(R.id.dot6ImageView);
        final ImageView dot7ImageView = view.findViewById(R.id.dot7ImageView);

        dot1ImageView.setVisibility(View.INVISIBLE);
        dot2ImageView.setVisibility(View.INVISIBLE);
        dot3ImageView.setVisibility(View.INVISIBLE);
        dot4ImageView.setVisibility(View.INVISIBLE);
        dot5ImageView.setVisibility(View.INVISIBLE);
        dot6ImageView.setVisibility(View.INVISIBLE);
        dot7ImageView.setVisibility(View.INVISIBLE);
    }


    /**
     * Enable disable speaker button
     */
    private void toggleSpeaker() {
        // The guard drops taps for one second after a toggle, and the re-enable runs on the main
        // thread through a Handler.
        if (!canToggleSpeaker) {
            return;
        }

        canToggleSpeaker = false;
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                canToggleSpeaker = true;
            }
        }, 1000);

        if (view != null) {
            ImageView speakerButton = view.findViewById(R.id.toggleSpeakerButton);

            // The current state is read from AudioManager instead of a field, so each toggle flips
            // the actual speakerphone setting and tints the icon while it is on.
            if (!audioManager.isSpeakerphoneOn()) {
                audioManager.setSpeakerphoneOn(true);
                speakerButton.setColorFilter(Color.argb(255, 105, 240, 174));
            } else {
                audioManager.setSpeakerphoneOn(false);
                speakerButton.clearColorFilter();
            }
        }
    }

    /**
     * Enable disable microphone button
     */
    private void toggleMicrophone() {
        // Same one-second tap guard as toggleSpeaker.
        if (!canToggleMic) {
            return;
        }
        canToggleMic = false;
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                canToggleMic = true;
            }
        }, 1000);

        if (view != null) {
            ImageView microphoneButton = view.findViewById(R.id.toggleMicrophoneButton);

            // Flips the system microphone mute and tints the icon while muted, clearing the tint
            // when unmuted.
            if (!audioManager.isMicrophoneMute()) {
                audioManager.setMicrophoneMute(true);
                microphoneButton.setColorFilter(Color.argb(255, 105, 240, 174));
            } else {
                audioManager.setMicrophoneMute(false);
                microphoneButton.clearColorFilter();
            }
        }
    }

    /**
     * Check if permissions granted
     * @param context where to check
     * @param permissions permission to check
     * @return if all permissions granted
     */
    private boolean hasPermissions(Context context, String... permissions) {
        // Before Android 6.0 permissions are granted at install, so it returns true; it also
        // returns true for a null context, null array or no permissions, and false as soon as one
        // permission is denied.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.M && context != null && permissions != null) {
            for (String permission : permissions) {
                if (ActivityCompat.checkSelfPermission(context, permission) != PackageManager.PERMISSION_GRANTED) {
                    return false;
                }
            }
        }
        return true;
    }
}
