package lt.zalvanor.app;

import android.app.Activity;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;

/**
 * Opened in a new, cleared task kept out of recents, it finishes at once and so ends the app's
 * task.
 */
public class ExitActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // finishAndRemoveTask exists from API 21; before it, finish leaves the task to the
        // excludeFromRecents flag.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            // Removes the task from recents as it finishes.
            finishAndRemoveTask();
        } else {
            finish();
        }
    }

    /**
     * Starts this activity with flags that clear the app's current task and keep the new one out
     * of recents. Since this activity finishes at once, nothing of the app remains, and no
     * animation shows.
     */
    public static void exitApplicationAnRemoveFromRecent(Activity activity) {
        Intent intent = new Intent(activity, ExitActivity.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK
                | Intent.FLAG_ACTIVITY_CLEAR_TASK
                | Intent.FLAG_ACTIVITY_EXCLUDE_FROM_RECENTS
                | Intent.FLAG_ACTIVITY_NO_ANIMATION);
        activity.startActivity(intent);
    }
}
