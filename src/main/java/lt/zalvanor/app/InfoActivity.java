/*
 * Fills the info layout's text view with the app's name and the build's version name.
 */
package lt.zalvanor.app;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

/**
 * Shows the app's name and version.
 */
public class InfoActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_info);

        TextView infoTextView = findViewById(R.id.infoTextView);
        // A single space joins the two, so the text ends with the version name.
        infoTextView.setText(getString(R.string.app_name) + " " + BuildConfig.VERSION_NAME);
    }
}
