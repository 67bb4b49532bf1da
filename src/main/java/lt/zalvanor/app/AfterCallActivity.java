/*
 * Shows a transparent after-call screen with the caller's name and number, read from the
 * "phoneNumber" and "callerName" extras of the launching intent. From it the user can open
 * MessageActivity for the same number, call the number back, or close. Calling back needs
 * CALL_PHONE: if it is missing, startCall requests it, and onRequestPermissionsResult calls
 * startCall again once it is granted or shows a toast if it is denied. The message and call
 * actions each log a Firebase Analytics event before acting.
 */
package lt.zalvanor.app;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.google.firebase.analytics.FirebaseAnalytics;

public class AfterCallActivity extends Activity {

    String phoneNumber;
    String callerName;

    static String PERMISSION_CALL = Manifest.permission.CALL_PHONE;


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_after_call);
        // Touches outside the window do not dismiss this screen, so it closes only through the
        // close button, the back key, or one of the actions.
        setFinishOnTouchOutside(false);

        this.getWindow().setBackgroundDrawable(new ColorDrawable(android.graphics.Color.TRANSPARENT));

        Intent intent = getIntent();

        // Either extra can be missing, in which case the field stays null and is shown and passed
        // on as null.
        phoneNumber = intent.getStringExtra("phoneNumber");
        callerName = intent.getStringExtra("callerName");

        initView();


    }

    private void initView() {

        TextView callerNameTextView = findViewById(R.id.callerNameTextView);
        TextView callerNumberTextView = findViewById(R.id.callerNumberTextView);

        callerNameTextView.setText(callerName);
        callerNumberTextView.setText(phoneNumber);

    }

    /**
     * The View parameter is unused; it exists only to fit the click-handler signature.
     */
    public void openMessageActivity(View view) {

        FirebaseAnalytics.getInstance(getApplicationContext()).logEvent("after_call_send_message_clicked", null);

        Intent messageIntent = new Intent(AfterCallActivity.this, MessageActivity.class);
        messageIntent.putExtra("phoneNumber", phoneNumber);
        startActivity(messageIntent);

        // Finishing here means this screen is not left behind the message screen when the user
        // returns.
        finish();
    }


    /**
     * Request code passed to requestPermissions and matched again in onRequestPermissionsResult.
     */
    static final int REQUEST_setCallEnabled = 0;

    /**
     * The view is never read, which is why onRequestPermissionsResult can pass null.
     */
    public void startCall(View view) {

        FirebaseAnalytics.getInstance(getApplicationContext()).logEvent("after_call_start_call_clicked", null);


        // The intent is built before the permission check but is started only when CALL_PHONE is
        // already granted.
        Intent callIntent = new Intent(Intent.ACTION_CALL, Uri.parse("tel:" + phoneNumber));

        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.CALL_PHONE) != PackageManager.PERMISSION_GRANTED) {

            // The call is retried from onRequestPermissionsResult once granted
            ActivityCompat.requestPermissions(this,new String[]{PERMISSION_CALL},REQUEST_setCallEnabled);


        } else {
            startActivity(callIntent);

        }





    }


    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {

        // Results for any other request code are ignored.
        switch (requestCode) {

            case REQUEST_setCallEnabled:

                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                    // permission was granted, place the call
                    startCall(null);


                } else {


                    Toast.makeText(this, getString(R.string.perm_declined), Toast.LENGTH_LONG).show();

                }
                return;
        }

    }

    public void close(View view) {
        finish();
        // Both close and the back key finish this activity first and then hand it to the
        // ExitActivity helper.
        ExitActivity.exitApplicationAnRemoveFromRecent(AfterCallActivity.this);

    }

    @Override
    public void onBackPressed() {
        // super.onBackPressed is not called, so the exit path is the same as the close button.
        finish();
        ExitActivity.exitApplicationAnRemoveFromRecent(AfterCallActivity.this);


    }

}
