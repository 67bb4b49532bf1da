/*
 * Builds MoreThemesActivity from the package's launch intent and checks its information menu item
 * and its first download button. The download button is pressed twice: first with activity checks
 * off, so whatever intent it starts is recorded and the store URI shows; then with a browser
 * registered only for the web URI and checkActivities on, where the screen is expected to open the
 * web page instead.
 */
package lt.zalvanor.app;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ResolveInfo;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The launcher screen that advertises the other theme apps. */
@RunWith(RobolectricTestRunner.class)
public class MoreThemesActivityTest {

    private MoreThemesActivity open() {
        // Built from the launch intent, as the launcher opens it.
        Intent launch = Calls.app().getPackageManager().getLaunchIntentForPackage(Calls.app().getPackageName());
        return Robolectric.buildActivity(MoreThemesActivity.class, launch).setup().get();
    }

    @Test
    public void informationMenuOpensInfoWithVersion() {
        shadowOf(open()).clickMenuItem(R.id.action_information);

        InfoActivity info = Calls.startedActivity(InfoActivity.class).get();
        // Compared by suffix because the text starts with the app name.
        assertTrue(Calls.text(info.getWindow().getDecorView(), R.id.infoTextView).endsWith(BuildConfig.VERSION_NAME));
    }

    @Test
    public void downloadOpensStorePageOrWebPageWithoutStore() {
        MoreThemesActivity activity = open();
        assertEquals("Call Screen Elite", Calls.text(activity.getWindow().getDecorView(), R.id.selectedThemeLabelTextView1));
        activity.findViewById(R.id.downloadButton1).performClick();
        assertEquals("market://details?id=lt.zalvanor.callscreenelite", shadowOf(Calls.app()).getNextStartedActivity().getDataString());

        // No store app: only a browser opens the link.
        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=lt.zalvanor.callscreenelite"));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new ActivityInfo();
        browser.activityInfo.packageName = "browser";
        browser.activityInfo.name = "Browser";
        shadowOf(Calls.app().getPackageManager()).addResolveInfoForIntent(web, browser);
        // With checks on, starting an intent that no activity resolves throws
        // ActivityNotFoundException, as on a phone without the store app.
        shadowOf(Calls.app()).checkActivities(true);
        activity.findViewById(R.id.downloadButton1).performClick();
        assertEquals(web.getDataString(), shadowOf(Calls.app()).getNextStartedActivity().getDataString());
    }
}
