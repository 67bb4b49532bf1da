/*
 * Walks one incoming call through ringing, answer and hang-up, building each screen the app asks
 * for and printing its visible text. Each stage sets the audio mode first and then broadcasts the
 * matching call state through Calls, so audio and phone state agree when the app looks. The
 * answered and after-call screens are whatever activity the app queued at that point, built by
 * class name.
 */
package lt.zalvanor.app;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.telephony.TelephonyManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;

/**
 * The start: plays the phone's part in one incoming call from the number given as -Dnumber and
 * prints what the app's screens show. It is outside the default test run; the README has the
 * command.
 */
@RunWith(RobolectricTestRunner.class)
public class Phone {

    private final Application app = RuntimeEnvironment.getApplication();
    private final AudioManager audioManager = (AudioManager) app.getSystemService(Context.AUDIO_SERVICE);

    @Test
    public void call() throws Exception {
        // Falls back to a fixed number when the number property is not set.
        String number = System.getProperty("number", "+37060000000");

        Calls.grantAllPermissions();

        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        Activity launcher = start(launch);
        System.out.println("Launcher: " + launcher.getTitle());

        audioManager.setMode(AudioManager.MODE_RINGTONE);
        Calls.callState(TelephonyManager.EXTRA_STATE_RINGING, number);
        ServiceController<CallScreenService> service = Calls.startedService();
        print("Ringing, over other windows", Calls.overlay());

        audioManager.setMode(AudioManager.MODE_IN_CALL);
        Calls.callState(TelephonyManager.EXTRA_STATE_OFFHOOK, null);
        // The activity queued after OFFHOOK is built as the answered screen.
        print("Answered", start(shadowOf(app).getNextStartedActivity()).getWindow().getDecorView());

        audioManager.setMode(AudioManager.MODE_NORMAL);
        Calls.callState(TelephonyManager.EXTRA_STATE_IDLE, null);
        // Destroyed only after it stopped itself, as the system would do.
        if (shadowOf(app).getNextStoppedService() != null) {
            service.destroy();
        }
        print("After the call", start(shadowOf(app).getNextStartedActivity()).getWindow().getDecorView());
    }

    private static Activity start(Intent intent) throws ClassNotFoundException {
        // asSubclass throws ClassCastException if the named class is not an Activity.
        return Robolectric.buildActivity(Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent)
                .setup().get();
    }

    private static void print(String screen, View root) {
        System.out.println(screen + ":");
        show(root);
    }

    private static void show(View view) {
        // Hidden views and their whole subtree are skipped.
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        // Text views with empty text print nothing.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            System.out.println("  " + ((TextView) view).getText());
        }
        if (view instanceof ViewGroup) {
            // Children are visited depth first in layout order.
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                show(((ViewGroup) view).getChildAt(i));
            }
        }
    }
}
