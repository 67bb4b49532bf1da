/*
 * Shows an in-call screen over the lock screen for a call in progress, picking one of several
 * themed layouts by a stored theme id. onCreate sets the layout first, then fills in caller name,
 * number and contact photo from the launching intent's extras. It also starts the call timer from
 * a passed start time, registers a receiver for the finish_activity broadcast and starts loading
 * an interstitial ad. The end-call button hangs up through reflection on the telephony service,
 * while the speaker and mute buttons flip AudioManager state and tint their icons to match. When
 * the broadcast arrives, or a back press or resume finds the audio mode is no longer MODE_IN_CALL,
 * openAfterCallActivity shows the ad if it is ready, opens AfterCallActivity and finishes this
 * screen.
 */
package lt.zalvanor.app;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.res.AssetFileDescriptor;
import android.content.res.Resources;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.media.AudioManager;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.os.SystemClock;
import android.provider.ContactsContract;
import android.telephony.TelephonyManager;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Chronometer;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.google.android.gms.ads.AdListener;
import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;
import com.google.firebase.analytics.FirebaseAnalytics;

import io.fabric.sdk.android.Fabric;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;

import net.grandcentrix.tray.AppPreferences;

public class CallScreenActivity extends Activity {

    /**
     * Runs the outgoing-call dots animation; it stays null for incoming calls, so every use checks
     * for null before cancelling.
     */
    private CountDownTimer animationTimer;
    /**
     * Set from preferences in setCallScreen and read again by setupCustomThemeParameters, so
     * setCallScreen must run first.
     */
    private int selectedThemeID;
    /**
     * Call start time on the SystemClock.elapsedRealtime clock, taken from the
     * chronometer_start_time extra; 0 means none was passed and the timer starts from now.
     */
    private long chronometerStartTime = 0;

    /**
     * Cleared for one second after each speaker tap, so further taps within that second are
     * ignored; canToggleMic does the same for the mute button.
     */
    private boolean canToggleSpeaker = true;
    private boolean canToggleMic = true;

    /**
     * Created and loaded in initAdMob; openAfterCallActivity shows it only if loading has
     * finished.
     */
    private InterstitialAd mInterstitialAd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        Log.v("CallScreenActivity", "Activity started");
        super.onCreate(savedInstanceState);
        // Starts Crashlytics crash reporting before any of the setup below runs.
        Fabric.with(this, new Crashlytics());

        // The layout must be in place before any findViewById in the calls below, and this call
        // also sets selectedThemeID for setupCallerInfo.
        setCallScreen();

        Window w = getWindow();
        // Lets the screen appear on top of the lock screen; before Android O the keyguard is also
        // dismissed, while from O on only the show-when-locked flag is added.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            w.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
        } else {
            w.addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED | WindowManager.LayoutParams.FLAG_DISMISS_KEYGUARD);
        }

        Bundle extras = this.getIntent().getExtras();
        if (extras != null) {
            // Must be on the elapsedRealtime clock, because startChronometer hands it straight to
            // Chronometer.setBase.
            chronometerStartTime = extras.getLong("chronometer_start_time", 0);
        }

        setupCallerInfo();
        // The receiver is registered before initAdMob creates mInterstitialAd, but broadcasts are
        // delivered on the main thread, so onReceive cannot run until onCreate has returned and
        // the ad object exists.
        setupFinishReceiver();
        startChronometer();
        initAdMob();
    }

    private void initAdMob() {
        // Starts loading one interstitial now so it may be ready when the call ends; loading is
        // asynchronous and isLoaded stays false until it completes.
        MobileAds.initialize(this, getString(R.string.app_id));
        mInterstitialAd = new InterstitialAd(this);
        mInterstitialAd.setAdUnitId(getString(R.string.ad_unit_id_after_call));

        // The request marks the device named by the test_device_S6 string as a test device.
        AdRequest adRequest = new AdRequest.Builder().addTestDevice(getString(R.string.test_device_S6)).build();
        mInterstitialAd.loadAd(adRequest);

        // This listener only logs; openAfterCallActivity replaces it when the ad is actually
        // shown.
        mInterstitialAd.setAdListener(new AdListener() {
            @Override
            public void onAdLoaded() {
                Log.i("Ads", "onAdLoaded");
            }

            @Override
            public void onAdFailedToLoad(int errorCode) {
                Log.i("Ads", "onAdFailedToLoad");
            }

            @Override
            public void onAdOpened() {
                Log.i("Ads", "onAdOpened");
            }

            @Override
            public void onAdLeftApplication() {
                Log.i("Ads", "onAdLeftApplication");
            }

            @Override
            public void onAdClosed() {
                Log.i("Ads", "onAdClosed");
            }
        });
    }

    /**
     * Ids of 0 or below fall back to layout 1; any other id becomes a layout name resolved by
     * getIdentifier at run time, so theme 7 loads activity_call_screen_7. Every positive id that
     * can be stored therefore needs a matching layout. With nothing stored the id defaults to 10.
     */
    private void setCallScreen() {
        final AppPreferences appPrefs = new AppPreferences(this);
        selectedThemeID = appPrefs.getInt("selected_theme_id", 10); // get selected theme id
        if (selectedThemeID <= 0) {
            setContentView(R.layout.activity_call_screen_1);
        } else {
            String layoutName = "activity_call_screen_" + selectedThemeID;
            setContentView(getResources().getIdentifier(layoutName, "layout", getPackageName()));
        }
    }

    /**
     * Hides the accept, mute and message groups of the shared layout, leaving end call plus the
     * speaker and microphone toggles, then fills in the caller fields.
     */
    private void setupCallerInfo() {

        findViewById(R.id.acceptLayout).setVisibility(View.INVISIBLE);
        findViewById(R.id.muteButtonLayout).setVisibility(View.INVISIBLE);
        findViewById(R.id.messageButtonLayout).setVisibility(View.INVISIBLE);

        final LinearLayout rejectLayout = findViewById(R.id.rejectLayout);
        // Default reject button placement: full width, pinned to the bottom with a 30 dp margin;
        // setupCustomThemeParameters may replace these params for some themes.
        RelativeLayout.LayoutParams rejectButtonParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        rejectButtonParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
        int marginBottom = (int) convertDpToPixel(30, this);
        rejectButtonParams.bottomMargin = marginBottom;
        rejectLayout.setLayoutParams(rejectButtonParams);

        setupCustomThemeParameters();

        rejectLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                rejectCall();
            }
        });
        rejectLayout.setEnabled(false);
        // adds delay before button will be able to be clicked
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                rejectLayout.setEnabled(true);
            }
        }, 1500);

        // Without extras the empty defaults fall into the no-number branch below and the screen
        // finishes; a missing is_incoming extra counts as incoming.
        Bundle extras = this.getIntent().getExtras();
        String callerName = "";
        String callerPhoneNumber = "";
        boolean callIncoming = true;
        if (extras != null) {
            callerName = extras.getString("name");
            callerPhoneNumber = extras.getString("phoneNumber");
            callIncoming = extras.getBoolean("is_incoming", true);
        }

        TextView nameTextView = findViewById(R.id.nameTextView);
        TextView phoneNumberTextView = findViewById(R.id.phoneNumberTextView);
        // With both name and number, the name is the headline; with only a number, the number
        // takes the headline and the second line shows the unknown label. finish() only schedules
        // the close, so the rest of this method still runs.
        if (callerPhoneNumber != null && !callerPhoneNumber.isEmpty()) {
            if (callerName != null && !callerName.isEmpty()) {
                phoneNumberTextView.setText(callerPhoneNumber);
                nameTextView.setText(callerName);
            } else {
                phoneNumberTextView.setText(R.string.unknown);
                nameTextView.setText(callerPhoneNumber);
            }
        } else {
            finish();
        }

        TextView callTypeLabelTextView = findViewById(R.id.callTypeLabelTextView);
        // Only outgoing calls run the dots animation, and it is stopped after 15 s (1000 * 15 ms)
        // even if the call is still ringing.
        if (callIncoming) {
            callTypeLabelTextView.setText(getString(R.string.incoming_label));
        } else {
            callTypeLabelTextView.setText(getString(R.string.outgoing_label));

            setupAnimationTimer();
            new Handler().postDelayed(new Runnable() {
                @Override
                public void run() {
                    stopDotsAnimation();
                }
            }, 1000 * 15); //seconds before animation stops
        }

        ImageView contactPicImageView = findViewById(R.id.contactPicImageView);
        // The contact's photo, or the default picture when none is found, is cut to a circle
        // before display.
        contactPicImageView.setImageBitmap(getCroppedBitmap(retrieveContactPhoto(this, callerPhoneNumber)));

        findViewById(R.id.toggleSpeakerMicLayout).setVisibility(View.VISIBLE);
        LinearLayout toggleSpeakerButtonLayout = findViewById(R.id.toggleSpeakerButtonLayout);
        // Each toggle tap is logged as an analytics event, even when the one-second guard in
        // toggleSpeaker or toggleMicrophone ignores the tap.
        toggleSpeakerButtonLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleSpeaker();
                FirebaseAnalytics.getInstance(getApplicationContext()).logEvent("toggle_speaker_clicked", null);
            }
        });

        LinearLayout toggleMicrophoneButtonLayout = findViewById(R.id.toggleMicrophoneButtonLayout);
        toggleMicrophoneButtonLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                toggleMicrophone();
                FirebaseAnalytics.getInstance(getApplicationContext()).logEvent("toggle_microphone_clicked", null);
            }
        });
    }

    /**
     * Themes 3, 6 and 8 get a centred wrap-content button with their own round background and 45
     * dp by 20 dp padding. Themes 1, 2, 4, 5, 7, 9 and 10 keep a full-width button. Any other id
     * keeps the params set in setupCallerInfo and the layout's own label.
     */
    private void setupCustomThemeParameters() {
        switch (selectedThemeID) {
            case 3: {
                LinearLayout rejectLayout = findViewById(R.id.rejectLayout);
                rejectLayout.setBackgroundResource(R.drawable.button_reject_bg_full_round);

                RelativeLayout.LayoutParams rejectButtonParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                rejectButtonParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                rejectButtonParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
                int marginBottom = (int) convertDpToPixel(30, this);
                rejectButtonParams.bottomMargin = marginBottom;
                rejectLayout.setLayoutParams(rejectButtonParams);

                int padding = (int) convertDpToPixel(45, this);
                int paddingVertical = (int) convertDpToPixel(20, this);
                rejectLayout.setPadding(padding, paddingVertical, padding, paddingVertical);

                TextView rejectTextView = findViewById(R.id.rejectTextView);
                rejectTextView.setText(R.string.end_call);
            }
            break;

            case 6: {
                LinearLayout rejectLayout = findViewById(R.id.rejectLayout);
                rejectLayout.setBackgroundResource(R.drawable.button_reject_bg_full_round_2);

                RelativeLayout.LayoutParams rejectButtonParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                rejectButtonParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                rejectButtonParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
                int marginBottom = (int) convertDpToPixel(30, this);
                rejectButtonParams.bottomMargin = marginBottom;
                rejectLayout.setLayoutParams(rejectButtonParams);

                int padding = (int) convertDpToPixel(45, this);
                int paddingVertical = (int) convertDpToPixel(20, this);
                rejectLayout.setPadding(padding, paddingVertical, padding, paddingVertical);

                TextView rejectTextView = findViewById(R.id.rejectTextView);
                rejectTextView.setText(R.string.end_call);
            }
            break;

            case 8: {
                LinearLayout rejectLayout = findViewById(R.id.rejectLayout);
                rejectLayout.setBackgroundResource(R.drawable.button_reject_bg_full_round_3);

                RelativeLayout.LayoutParams rejectButtonParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                rejectButtonParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                rejectButtonParams.addRule(RelativeLayout.CENTER_HORIZONTAL);
                int marginBottom = (int) convertDpToPixel(30, this);
                rejectButtonParams.bottomMargin = marginBottom;
                rejectLayout.setLayoutParams(rejectButtonParams);

                int padding = (int) convertDpToPixel(45, this);
                int paddingVertical = (int) convertDpToPixel(20, this);
                rejectLayout.setPadding(padding, paddingVertical, padding, paddingVertical);

                TextView rejectTextView = findViewById(R.id.rejectTextView);
                rejectTextView.setText(R.string.end_call);
            }
            break;

            case 10:
            case 9:
            case 7:
            case 5:
            case 4:
            case 2:
            case 1: {
                LinearLayout rejectLayout = findViewById(R.id.rejectLayout);

                RelativeLayout.LayoutParams rejectButtonParams = new RelativeLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
                rejectButtonParams.addRule(RelativeLayout.ALIGN_PARENT_BOTTOM);
                int marginBottom = (int) convertDpToPixel(30, this);
                rejectButtonParams.bottomMargin = marginBottom;
                rejectLayout.setLayoutParams(rejectButtonParams);

                TextView rejectTextView = findViewById(R.id.rejectTextView);
                rejectTextView.setText(R.string.end_call);
            }
            break;
        }
    }

    /**
     * Scales by densityDpi / 160 (DENSITY_DEFAULT); for example 30 dp on a 480 dpi screen gives 30
     * * 3 = 90 px. Callers cast the result to int, dropping any fraction.
     */
    public static float convertDpToPixel(float dp, Context context) {
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        return dp * (metrics.densityDpi / (float) DisplayMetrics.DENSITY_DEFAULT);
    }

    /**
     * Finds a contact by phone number and returns its full-size display photo. The default picture
     * is decoded first, so it is what comes back whenever a step fails or finds nothing.
     */
    public Bitmap retrieveContactPhoto(Context context, String number) {
        String contactId = null;
        ContentResolver contentResolver = context.getContentResolver();
        InputStream inputStream = null;

        Bitmap photo = BitmapFactory.decodeResource(context.getResources(), R.drawable.ic_contact_picture_180_holo_light);

        try {
            Uri phoneUri = null;
            try {
                // Uri.encode escapes characters such as + or spaces so the number stays one path
                // segment of the filter URI.
                phoneUri = Uri.withAppendedPath(ContactsContract.PhoneLookup.CONTENT_FILTER_URI, Uri.encode(number));
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }

            if (phoneUri != null) {
                String projection[] = {ContactsContract.Contacts.DISPLAY_NAME, ContactsContract.Contacts._ID};
                try {
                    Cursor cursor = contentResolver.query(phoneUri, projection, null, null, null);
                    if (cursor != null) {
                        // If several contacts match the number, contactId ends up as the last
                        // row's id.
                        while (cursor.moveToNext()) {
                            contactId = cursor.getString(cursor.getColumnIndexOrThrow(ContactsContract.Contacts._ID));
                        }
                        cursor.close();
                    }
                } catch (SQLiteException e) {
                    e.printStackTrace();
                }
            }

            // When no contact matched, contactId is still null and Long.valueOf throws
            // NumberFormatException, which the outer catch absorbs, leaving the default picture.
            Uri contactUri = ContentUris.withAppendedId(ContactsContract.Contacts.CONTENT_URI, Long.valueOf(contactId));
            Uri photoUri = Uri.withAppendedPath(contactUri, ContactsContract.Contacts.Photo.DISPLAY_PHOTO);

            // A contact without a display photo makes this throw FileNotFoundException, an
            // IOException, which is also caught below.
            AssetFileDescriptor fd = getContentResolver().openAssetFileDescriptor(photoUri, "r");
            if (fd != null) {
                inputStream = fd.createInputStream();
            }

            if (inputStream != null) {
                try {
                    photo = BitmapFactory.decodeStream(inputStream);
                } finally {
                    inputStream.close();
                }
            }
        } catch (IOException | NumberFormatException | OutOfMemoryError e) {
            // OutOfMemoryError is caught too, since a full-size photo decoded at full resolution
            // can be large; in each of these cases the default picture is returned.
            e.printStackTrace();
        }
        return photo;
    }

    /**
     * Draws an opaque circle of radius width/2 centred on a transparent ARGB_8888 canvas, then
     * SRC_IN draws the bitmap only where that circle's pixels are. For a 180 x 180 image the
     * circle sits at (90, 90) with radius 90. The gray paint colour only supplies opacity, since
     * SRC_IN keeps the source colour.
     */
    public Bitmap getCroppedBitmap(Bitmap bitmap) {
        Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        Paint paint = new Paint();
        Rect rect = new Rect(0, 0, bitmap.getWidth(), bitmap.getHeight());

        paint.setAntiAlias(true);
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(0xff424242);
        canvas.drawCircle(bitmap.getWidth() / 2, bitmap.getHeight() / 2, bitmap.getWidth() / 2, paint);
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(bitmap, rect, rect, paint);

        return output;
    }

    /**
     * Null until setupFinishReceiver runs; onDestroy unregisters it only when set.
     */
    BroadcastReceiver broadcastReceiver;

    // Leaves the call screen when a "finish_activity" broadcast arrives
    private void setupFinishReceiver() {
        broadcastReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // The filter below admits only this action, so the check is a second guard.
                if (intent.getAction().equals("finish_activity")) {
                    Log.d("TAG", "finish_activity broadcastReceiver.");
                    openAfterCallActivity();
                }
            }
        };

        IntentFilter filter = new IntentFilter("finish_activity");
        registerReceiver(broadcastReceiver, filter);
    }

    /**
     * Shared exit path. If the interstitial has loaded, it is shown and AfterCallActivity is
     * opened from the ad callbacks; otherwise it is opened at once.
     */
    private void openAfterCallActivity() {
        if (mInterstitialAd.isLoaded()) {
            mInterstitialAd.show();
            // This listener replaces the one set in initAdMob, so only these two events lead on to
            // AfterCallActivity. Leaving the app through the ad clears it, so the ad's later close
            // does not open the screen a second time.
            mInterstitialAd.setAdListener(new AdListener() {
                @Override
                public void onAdLeftApplication() {
                    Log.i("Ads", "onAdLeftApplication");
                    mInterstitialAd.setAdListener(new AdListener() {});
                    startAfterCallActivity();
                }

                @Override
                public void onAdClosed() {
                    Log.i("Ads", "onAdClosed");
                    startAfterCallActivity();
                }
            });
        } else {
            startAfterCallActivity();
        }
        // Runs right after show() without waiting for the ad; the listener above opens
        // AfterCallActivity when the ad closes or sends the user out of the app.
        finish();
    }

    /**
     * Hands on the call's own number and name, the extras this screen was opened with, rather
     * than the text views, which for an unknown caller hold the number and the unknown label.
     */
    private void startAfterCallActivity() {
        Intent afterCallIntent = new Intent(this, AfterCallActivity.class);
        afterCallIntent.putExtra("phoneNumber", getIntent().getStringExtra("phoneNumber"));
        afterCallIntent.putExtra("callerName", getIntent().getStringExtra("name"));
        startActivity(afterCallIntent);
    }

    /**
     * Chronometer counts from its base on the elapsedRealtime clock. With no passed start time it
     * shows 00:00 now; otherwise it shows time since the call began, so a base 65000 ms before now
     * shows 01:05.
     */
    private void startChronometer() {
        Chronometer chronometer = findViewById(R.id.chronometer);

        chronometer.setVisibility(View.VISIBLE);
        if (chronometerStartTime == 0) {
            chronometer.setBase(SystemClock.elapsedRealtime());
        } else {
            chronometer.setBase(chronometerStartTime);
        }
        chronometer.start();
    }

    @Override
    public void onDestroy() {
        // Unregistering throws IllegalArgumentException if the receiver is not registered, which
        // is caught here; the dots timer is cancelled so it stops changing this screen's views.
        if (broadcastReceiver != null) {
            try {
                unregisterReceiver(broadcastReceiver);
            } catch (IllegalArgumentException e) {
                e.printStackTrace();
            }
        }
        if (animationTimer != null) {
            animationTimer.cancel();
        }
        super.onDestroy();
    }

    /**
     * Puts the screen into its ended state first, then hangs up through the telephony service's
     * non-public getITelephony and endCall methods found by reflection. On success the screen
     * stays open until the broadcast, a back press or onResume leads to the exit path; only a
     * failure finishes it here.
     */
    private void rejectCall() {
        disableButtons();

        try {
            // Get the boring old TelephonyManager
            TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);

            // Get the getITelephony() method
            Class<?> classTelephony = Class.forName(telephonyManager.getClass().getName());
            // getDeclaredMethod searches only the class's own methods, so getITelephony must be
            // declared on the runtime TelephonyManager class itself.
            Method methodGetITelephony = classTelephony.getDeclaredMethod("getITelephony");

            // Disable access check
            methodGetITelephony.setAccessible(true);

            // Invoke getITelephony() to get the ITelephony interface
            Object telephonyInterface = methodGetITelephony.invoke(telephonyManager);

            // Get the endCall method from ITelephony
            Class<?> telephonyInterfaceClass =
                    Class.forName(telephonyInterface.getClass().getName());
            Method methodEndCall = telephonyInterfaceClass.getDeclaredMethod("endCall");

            // Invoke endCall()
            methodEndCall.invoke(telephonyInterface);

        } catch (Exception ex) { // Many things can go wrong with reflection calls
            ex.printStackTrace();
            finish();
        }
    }

    @Override
    public void onBackPressed() {
        // During a call, back sends the task to the background instead of closing, so the user can
        // return to this screen; once the audio mode has left MODE_IN_CALL, back takes the exit
        // path.
        final AudioManager audioManager = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);
        if (audioManager.getMode() != AudioManager.MODE_IN_CALL) openAfterCallActivity();
        else moveTaskToBack(true);
    }

    /**
     * Chooses the new speaker state from AudioManager's current state, not a stored flag, so the
     * button follows changes made elsewhere; the green tint (105, 240, 174) means speaker on.
     */
    private void toggleSpeaker() {
        if (!canToggleSpeaker) return;
        canToggleSpeaker = false;
        // The Handler is created on the main thread, so the re-enable after 1000 ms runs there
        // too.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                canToggleSpeaker = true;
            }
        }, 1000);

        final AudioManager audioManager = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);
        final ImageView speakerImageView = findViewById(R.id.toggleSpeakerButton);
        if (!audioManager.isSpeakerphoneOn()) {
            audioManager.setSpeakerphoneOn(true);
            speakerImageView.setColorFilter(Color.argb(0xff, 105, 240, 174));
        } else {
            audioManager.setSpeakerphoneOn(false);
            speakerImageView.clearColorFilter();
        }
    }

    /**
     * Same one-second guard and tint as toggleSpeaker; here the tint means the microphone is
     * muted.
     */
    private void toggleMicrophone() {
        if (!canToggleMic) return;
        canToggleMic = false;
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                canToggleMic = true;
            }
        }, 1000);

        final AudioManager audioManager = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);
        final ImageView microphoneImageView = findViewById(R.id.toggleMicrophoneButton);
        if (!audioManager.isMicrophoneMute()) {
            audioManager.setMicrophoneMute(true);
            microphoneImageView.setColorFilter(Color.argb(0xff, 105, 240, 174));
        } else {
            audioManager.setMicrophoneMute(false);
            microphoneImageView.clearColorFilter();
        }
    }

    /**
     * Reapplies both tints from AudioManager, since speaker or mute may have changed while the
     * screen was in the background.
     */
    private void refreshSpeakerMic() {
        final AudioManager audioManager = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);
        final ImageView speakerImageView = findViewById(R.id.toggleSpeakerButton);
        if (audioManager.isSpeakerphoneOn()) {
            speakerImageView.setColorFilter(Color.argb(0xff, 105, 240, 174));
        } else {
            speakerImageView.clearColorFilter();
        }

        final ImageView microphoneImageView = findViewById(R.id.toggleMicrophoneButton);
        if (audioManager.isMicrophoneMute()) {
            microphoneImageView.setColorFilter(Color.argb(0xff, 105, 240, 174));
        } else {
            microphoneImageView.clearColorFilter();
        }
    }

    /**
     * Sets the label to call ended, freezes the timer, tints and disables every button and clears
     * the dots. The tint is black at alpha 0x96, 150 of 255, about 59 % opaque, laid over each
     * icon.
     */
    private void disableButtons() {
        TextView callTypeLabelTextView = findViewById(R.id.callTypeLabelTextView);
        callTypeLabelTextView.setText(getString(R.string.call_ended_label));

        Chronometer chronometer = findViewById(R.id.chronometer);
        chronometer.stop();

        int disabledColor = Color.argb(0x96, 0x00, 0x00, 0x00);

        ImageView acceptCallImageButton = findViewById(R.id.acceptCallImageButton);
        acceptCallImageButton.setColorFilter(disabledColor);
        ImageView rejectCallImageButton = findViewById(R.id.rejectCallImageButton);
        rejectCallImageButton.setColorFilter(disabledColor);
        ImageView muteButton = findViewById(R.id.muteButton);
        muteButton.setColorFilter(disabledColor);
        ImageView messageButton = findViewById(R.id.messageButton);
        messageButton.setColorFilter(disabledColor);

        LinearLayout acceptLayout = findViewById(R.id.acceptLayout);
        // The accept, mute and message groups were hidden in setupCallerInfo but are disabled here
        // too.
        acceptLayout.setEnabled(false);
        LinearLayout rejectLayout = findViewById(R.id.rejectLayout);
        rejectLayout.setEnabled(false);
        LinearLayout muteButtonLayout = findViewById(R.id.muteButtonLayout);
        muteButtonLayout.setEnabled(false);
        LinearLayout messageButtonLayout = findViewById(R.id.messageButtonLayout);
        messageButtonLayout.setEnabled(false);

        ImageView toggleMicrophoneButton = findViewById(R.id.toggleMicrophoneButton);
        toggleMicrophoneButton.setColorFilter(disabledColor);
        ImageView toggleSpeakerButton = findViewById(R.id.toggleSpeakerButton);
        toggleSpeakerButton.setColorFilter(disabledColor);
        LinearLayout toggleSpeakerButtonLayout = findViewById(R.id.toggleSpeakerButtonLayout);
        toggleSpeakerButtonLayout.setEnabled(false);
        LinearLayout toggleMicLayout = findViewById(R.id.toggleMicrophoneButtonLayout);
        toggleMicLayout.setEnabled(false);

        stopDotsAnimation();
    }

    /**
     * A 99999999 ms timer, just under 28 hours, ticking every 300 ms; in practice it runs until
     * stopDotsAnimation or onDestroy cancels it.
     */
    private void setupAnimationTimer() {
        final ImageView dot1ImageView = findViewById(R.id.dot1ImageView);
        final ImageView dot2ImageView = findViewById(R.id.dot2ImageView);
        final ImageView dot3ImageView = findViewById(R.id.dot3ImageView);

        final ImageView dot4ImageView = findViewById(R.id.dot4ImageView);
        final ImageView dot5ImageView = findViewById(R.id.dot5ImageView);
        final ImageView dot6ImageView = findViewById(R.id.dot6ImageView);
        final ImageView dot7ImageView = findViewById(R.id.dot7ImageView);

        animationTimer = new CountDownTimer(99999999, 300) {
            // Frame counter held by the timer object, so each new timer starts again at frame 1.
            int frame = 1;

            @Override
            public void onTick(long l) {
                // Dots spread from the centre: frame 1 shows dot 4, and frames 2 to 4 add the
                // pairs 3 and 5, then 2 and 6, then 1 and 7. Frame 5 hides all seven and resets,
                // so one cycle takes five ticks, 1.5 s.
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

                    default:
                        break;
                }
            }

            @Override
            public void onFinish() {

            }
        }.start();
    }

    /**
     * Hides all seven dots after cancelling, so the row is blank even when stopped mid-cycle; it
     * also works for incoming calls, where no timer exists.
     */
    private void stopDotsAnimation() {
        if (animationTimer != null) animationTimer.cancel();
        ImageView dot1ImageView = findViewById(R.id.dot1ImageView);
        ImageView dot2ImageView = findViewById(R.id.dot2ImageView);
        ImageView dot3ImageView = findViewById(R.id.dot3ImageView);
        ImageView dot4ImageView = findViewById(R.id.dot4ImageView);
        ImageView dot5ImageView = findViewById(R.id.dot5ImageView);
        ImageView dot6ImageView = findViewById(R.id.dot6ImageView);
        ImageView dot7ImageView = findViewById(R.id.dot7ImageView);
        dot1ImageView.setVisibility(View.INVISIBLE);
        dot2ImageView.setVisibility(View.INVISIBLE);
        dot3ImageView.setVisibility(View.INVISIBLE);
        dot4ImageView.setVisibility(View.INVISIBLE);
        dot5ImageView.setVisibility(View.INVISIBLE);
        dot6ImageView.setVisibility(View.INVISIBLE);
        dot7ImageView.setVisibility(View.INVISIBLE);
    }

    @Override
    protected void onResume() {
        // Each return to the foreground, including the first after onCreate, checks the audio
        // mode. If it is no longer MODE_IN_CALL, the call is treated as over and the exit path
        // runs; otherwise the toggle tints are refreshed.
        super.onResume();
        final AudioManager audioManager = (AudioManager) this.getSystemService(Context.AUDIO_SERVICE);
        if (audioManager.getMode() != AudioManager.MODE_IN_CALL) openAfterCallActivity();
        else refreshSpeakerMic();
    }
}
