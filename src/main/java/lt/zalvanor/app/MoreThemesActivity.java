/*
 * Shows a screen that promotes three other apps. onCreate inflates the layout, and setMoreApps
 * fills three rows (three images, a label and a download button each) with content chosen by
 * BuildConfig.FLAVOR. It then enables the up arrow and starts loading an interstitial ad. Each
 * download button passes a package name to openGooglePlay, which tries a market: link and falls
 * back to the web store page. Both the up arrow and the back key go through onBackPressed, which
 * shows the interstitial only if it has already loaded and then leaves the screen as usual.
 */
package lt.zalvanor.app;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;

public class MoreThemesActivity extends AppCompatActivity {

    /**
     * Created in initAdMob during onCreate and read in onBackPressed, so a back press always finds
     * it non-null once onCreate has finished.
     */
    private InterstitialAd mInterstitialAd;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // setMoreApps looks its views up by id, so the layout must be inflated first or every
        // findViewById below returns null.
        setContentView(R.layout.activity_more_themes);

        setMoreApps();
        // getSupportActionBar returns null when the theme has no action bar, hence the check; when
        // present, the up arrow it enables leads to onSupportNavigateUp.
        final ActionBar ab = getSupportActionBar();
        if (ab != null) {
            ab.setDisplayHomeAsUpEnabled(true);
            ab.setDisplayShowHomeEnabled(true);
        }

        // Loading starts as the screen opens, which gives the ad the whole visit to arrive before
        // onBackPressed checks isLoaded.
        initAdMob();
    }

    /**
     * Set images, names and download links of the other theme apps,
     * depending on which app this build is.
     */
    private void setMoreApps() {
        // All fifteen views (nine images, three labels, three buttons) must exist in
        // activity_more_themes; a missing id yields null and a NullPointerException in the switch
        // below.
        ImageView app1Image1 = findViewById(R.id.app1Image1);
        ImageView app1Image2 = findViewById(R.id.app1Image2);
        ImageView app1Image3 = findViewById(R.id.app1Image3);
        ImageView app2Image1 = findViewById(R.id.app2Image1);
        ImageView app2Image2 = findViewById(R.id.app2Image2);
        ImageView app2Image3 = findViewById(R.id.app2Image3);
        ImageView app3Image1 = findViewById(R.id.app3Image1);
        ImageView app3Image2 = findViewById(R.id.app3Image2);
        ImageView app3Image3 = findViewById(R.id.app3Image3);
        TextView selectedThemeLabel1 = findViewById(R.id.selectedThemeLabelTextView1);
        TextView selectedThemeLabel2 = findViewById(R.id.selectedThemeLabelTextView2);
        TextView selectedThemeLabel3 = findViewById(R.id.selectedThemeLabelTextView3);

        Button downloadButton1 = findViewById(R.id.downloadButton1);
        Button downloadButton2 = findViewById(R.id.downloadButton2);
        Button downloadButton3 = findViewById(R.id.downloadButton3);

        // This build's flavor is one of the Call Screen Changer HD themes, which no case names, so
        // it takes the default, the "callScreenChangerHDThemes" case.
        switch (BuildConfig.FLAVOR) {
            // Each branch shows three of four package names and leaves one out; the default label
            // shares this body, so any flavor string not named by a case gets exactly these rows.
            case "callScreenChangerHDThemes":
            default: {
                //1 App icons
                app1Image1.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.more_call_screen_elite_3));
                app1Image2.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.more_call_screen_elite_2));
                app1Image3.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.more_call_screen_elite_1));
                selectedThemeLabel1.setText(R.string.more_call_screen_elite);

                //2 Apps icons
                app2Image1.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.more_caller_screen_themes_1));
                app2Image2.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.more_caller_screen_themes_2));
                app2Image3.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.more_caller_screen_themes_3));
                selectedThemeLabel2.setText(R.string.more_caller_screen_themes);

                //3 Apps icons
                app3Image1.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.more_i_call_screen_free_changer_3));
                app3Image2.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.more_i_call_screen_free_changer_2));
                app3Image3.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.more_i_call_screen_free_changer_1));
                selectedThemeLabel3.setText(R.string.more_i_call_screen_free_changer);

                //Onclick listeners to open Google play
                downloadButton1.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        openGooglePlay("lt.zalvanor.callscreenelite");
                    }
                });
                downloadButton2.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        openGooglePlay("lt.zalvanor.callerscreenthemes");
                    }
                });
                downloadButton3.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        openGooglePlay("lt.zalvanor.icallscreenchanger");
                    }
                });
                break;
            }
            // Rows 2 and 3 match the default branch; only row 1 differs, showing the changer_hd
            // images and opening lt.zalvanor.callscreenchanger.
            case "callScreenElite": {
                //1 App icons
                app1Image1.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.more_call_screen_changer_hd_3));
                app1Image2.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.more_call_screen_changer_hd_2));
                app1Image3.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.more_call_screen_changer_hd_1));
                selectedThemeLabel1.setText(R.string.more_call_screen_changer_hd);

                //2 Apps icons
                app2Image1.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.more_caller_screen_themes_1));
                app2Image2.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.more_caller_screen_themes_2));
                app2Image3.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.more_caller_screen_themes_3));
                selectedThemeLabel2.setText(R.string.more_caller_screen_themes);

                //3 Apps icons
                app3Image1.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.more_i_call_screen_free_changer_3));
                app3Image2.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.more_i_call_screen_free_changer_2));
                app3Image3.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.more_i_call_screen_free_changer_1));
                selectedThemeLabel3.setText(R.string.more_i_call_screen_free_changer);

                //Onclick listeners to open Google play
                downloadButton1.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        openGooglePlay("lt.zalvanor.callscreenchanger");
                    }
                });
                downloadButton2.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        openGooglePlay("lt.zalvanor.callerscreenthemes");
                    }
                });
                downloadButton3.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        openGooglePlay("lt.zalvanor.icallscreenchanger");
                    }
                });
                break;
            }
            // Rows 1 and 3 match the callScreenElite case; row 2 swaps in the elite images, label
            // and package.
            case "callerScreenThemes": {
                //1 App icons
                app1Image1.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.more_call_screen_changer_hd_3));
                app1Image2.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.more_call_screen_changer_hd_2));
                app1Image3.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.more_call_screen_changer_hd_1));
                selectedThemeLabel1.setText(R.string.more_call_screen_changer_hd);

                //2 Apps icons
                app2Image1.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.more_call_screen_elite_3));
                app2Image2.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.more_call_screen_elite_2));
                app2Image3.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.more_call_screen_elite_1));
                selectedThemeLabel2.setText(R.string.more_call_screen_elite);

                //3 Apps icons
                app3Image1.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.more_i_call_screen_free_changer_3));
                app3Image2.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.more_i_call_screen_free_changer_2));
                app3Image3.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.more_i_call_screen_free_changer_1));
                selectedThemeLabel3.setText(R.string.more_i_call_screen_free_changer);

                //Onclick listeners to open Google play
                downloadButton1.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        openGooglePlay("lt.zalvanor.callscreenchanger");
                    }
                });
                downloadButton2.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        openGooglePlay("lt.zalvanor.callscreenelite");
                    }
                });
                downloadButton3.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        openGooglePlay("lt.zalvanor.icallscreenchanger");
                    }
                });
                break;
            }
            // Rows 1 and 2 match the callScreenElite case; row 3 swaps in the elite images, label
            // and package.
            case "iCallScreenFreeChanger": {
                //1 App icons
                app1Image1.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.more_call_screen_changer_hd_3));
                app1Image2.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.more_call_screen_changer_hd_2));
                app1Image3.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.more_call_screen_changer_hd_1));
                selectedThemeLabel1.setText(R.string.more_call_screen_changer_hd);

                //2 Apps icons
                app2Image1.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.more_caller_screen_themes_1));
                app2Image2.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.more_caller_screen_themes_2));
                app2Image3.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.more_caller_screen_themes_3));
                selectedThemeLabel2.setText(R.string.more_caller_screen_themes);

                //3 Apps icons
                app3Image1.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.more_call_screen_elite_3));
                app3Image2.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.more_call_screen_elite_2));
                app3Image3.setImageDrawable(ContextCompat.getDrawable(this, R.drawable.more_call_screen_elite_1));
                selectedThemeLabel3.setText(R.string.more_call_screen_elite);

                //Onclick listeners to open Google play
                downloadButton1.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        openGooglePlay("lt.zalvanor.callscreenchanger");
                    }
                });
                downloadButton2.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        openGooglePlay("lt.zalvanor.callerscreenthemes");
                    }
                });
                downloadButton3.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        openGooglePlay("lt.zalvanor.callscreenelite");
                    }
                });
                break;
            }
        }
    }

    /**
     * Open the Google Play page of the given app, in the browser if the Play Store app is missing.
     * @param packageName package of the app to show
     */
    void openGooglePlay(String packageName)
    {
        try {
            startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("market://details?id=" + packageName)));
        } catch (ActivityNotFoundException anfe) {

            // The https form of the same details page opens in a browser, with the package name
            // appended the same way as in the market: link.
            startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/details?id=" + packageName)));
        }
    }

    @Override
    public boolean onSupportNavigateUp() {
        // Sending the up arrow through onBackPressed gives it the same interstitial check as the
        // back key; returning true marks the navigation as handled.
        onBackPressed();
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.menu_choose_theme, menu);
        // Returning true makes the inflated menu visible.
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Only action_information is handled here; any other item, including the up arrow's home
        // item, falls through to the superclass.
        if (id == R.id.action_information) {
            Intent intent = new Intent(this, InfoActivity.class);
            startActivity(intent);
            return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Load the AdMob interstitial that is shown on back press.
     */
    private void initAdMob() {
        // The SDK is initialized with the app id before the interstitial is created and loaded.
        MobileAds.initialize(this, getString(R.string.app_id));

        mInterstitialAd = new InterstitialAd(this);

        // The ad unit id has to be set before loadAd, since the request is made for that unit.
        mInterstitialAd.setAdUnitId(getString(R.string.ad_unit_id_more_themes_interstitial));

        // addTestDevice marks requests from the device whose id is in the string resource, so that
        // device receives test ads instead of live ones.
        AdRequest adRequest = new AdRequest.Builder()
                .addTestDevice(getString(R.string.test_device_S6))
                .build();

        // loadAd returns at once and loads in the background; isLoaded stays false until the ad
        // arrives.
        mInterstitialAd.loadAd(adRequest);
    }

    @Override
    public void onBackPressed() {
        // An ad that has not finished loading is skipped, with no retry and no new request; the
        // back press goes on either way.
        if (mInterstitialAd.isLoaded()) {
            // The ad opens over the screen, while super.onBackPressed below still runs and
            // finishes this activity.
            mInterstitialAd.show();
        } else {
            Log.d("TAG", "The interstitial wasn't loaded yet.");
        }

        try {
            // super.onBackPressed can throw IllegalStateException when called after the activity's
            // state has been saved; catching it keeps that back press from crashing the app.
            super.onBackPressed();
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }
}
