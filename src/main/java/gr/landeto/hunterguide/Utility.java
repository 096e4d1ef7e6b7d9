/*
 * Static helpers for network state, a device identifier and a single status-bar notification.
 */
package gr.landeto.hunterguide;

import android.Manifest;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.pm.PackageManager;
import android.media.RingtoneManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.support.v4.content.ContextCompat;
import android.support.v4.app.NotificationCompat;
import android.telephony.TelephonyManager;

import java.util.UUID;

public class Utility {

    /**
     * True only when there is an active network and it reports itself connected; no active network
     * gives false.
     */
    public static boolean isNetAvailable(Context context) {
        ConnectivityManager conManager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
        NetworkInfo netInfo = conManager.getActiveNetworkInfo();
        return netInfo != null && netInfo.isConnected();

    }

    /**
     * Returns the telephony device id when the phone-state permission is granted and the manager
     * exists. Otherwise it returns a new random UUID, which differs on every call.
     */
    public static String getIMEI(Context context) {
        TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        int permissionCheck = ContextCompat.checkSelfPermission(context, Manifest.permission.READ_PHONE_STATE);

        return telephonyManager != null && permissionCheck == PackageManager.PERMISSION_GRANTED ?
                telephonyManager.getDeviceId() : UUID.randomUUID().toString();
    }


    public static void createNotification(String title, String message) {
        // Uses the application singleton's context, so this can run without an activity.
        Context context = SafeHunterApp.getInstance().getApplicationContext();

        NotificationCompat.Builder notBuilder = new NotificationCompat.Builder(context);
        notBuilder.setSmallIcon(R.mipmap.ic_launcher);
        notBuilder.setContentTitle(title);
        notBuilder.setContentText(message);
        Uri soundUri = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);
        notBuilder.setSound(soundUri);

        Notification notification = notBuilder.build();
        NotificationManager notManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // The fixed id 0 makes each call replace the notification shown by the previous call.
        notManager.notify(0, notification);
    }
}
