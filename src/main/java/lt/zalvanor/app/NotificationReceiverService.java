/*
 * Receives posted and removed status-bar notifications without acting on them. Each callback only
 * forwards to the base class, catching and printing any AbstractMethodError from that call so it
 * does not end the service.
 */
package lt.zalvanor.app;

import android.os.Build;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.support.annotation.RequiresApi;

@RequiresApi(api = Build.VERSION_CODES.JELLY_BEAN_MR2)
public class NotificationReceiverService extends NotificationListenerService {

    @Override
    public void onNotificationPosted(StatusBarNotification sbn) {
        try {
            super.onNotificationPosted(sbn);
        } catch (AbstractMethodError e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onNotificationRemoved(StatusBarNotification sbn) {
        try {
            super.onNotificationRemoved(sbn);
        } catch (AbstractMethodError e) {
            e.printStackTrace();
        }
    }
}
