/*
 * Reads the destination number from the launching intent, and on a send click takes the typed text
 * and sends it as one SMS through the default SmsManager before finishing the popup. The
 * permission callback reuses the same send method, so the number set in onCreate serves both
 * paths.
 */
package lt.zalvanor.app;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.ActivityCompat;
import android.telephony.SmsManager;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

/**
 * Popup to write a text message to the number of the "phoneNumber" extra.
 */
public class MessageActivity extends Activity {

    String phoneNumber;

    static String PERMISSION_SMS = Manifest.permission.SEND_SMS;

    static final int REQUEST_setSmsEnabled = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_message);

        phoneNumber = getIntent().getStringExtra("phoneNumber");
    }

    public void sendMessage(View view) {

        // Read at call time, so the retry after a grant sends whatever the field then holds.
        String message = ((EditText) findViewById(R.id.messageEditText)).getText().toString();

        // An empty message is not sent.
        if (message.isEmpty()) {
            return;
        }

        // Without SEND_SMS the message is not sent now. It is sent from
        // onRequestPermissionsResult only if the user grants it.
        if (ActivityCompat.checkSelfPermission(this, PERMISSION_SMS) != PackageManager.PERMISSION_GRANTED) {
            ActivityCompat.requestPermissions(this, new String[]{PERMISSION_SMS}, REQUEST_setSmsEnabled);
        } else {
            // No sent or delivery intents are given, so the popup finishes without learning the
            // outcome.
            SmsManager.getDefault().sendTextMessage(phoneNumber, null, message, null, null);
            finish();
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {

        if (requestCode == REQUEST_setSmsEnabled) {
            // An empty result array, as when the request is cancelled, counts as declined.
            if (grantResults.length > 0
                    && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // The view argument is unused, so null serves; the same checks run again.
                sendMessage(null);
            } else {
                Toast.makeText(this, getString(R.string.perm_declined), Toast.LENGTH_LONG).show();
            }
        }
    }
}
