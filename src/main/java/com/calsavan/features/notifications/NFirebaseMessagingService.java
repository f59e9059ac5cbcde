/*
 * Routes incoming Firebase push messages: those whose data map has origin "helpshift" go to the
 * Helpshift SDK, and all others go to sendNotification. sendNotification draws only on the data
 * map, reading its "title", "message" and "url" keys. It does nothing while
 * MainPlayerNativeActivity.isAppVisible is true. Both of its Android version branches post under
 * notification id 0, so each new notification replaces the one before it.
 */
package com.calsavan.features.notifications;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.helpshift.HelpshiftUnity;

import eu.jaltevia.common.MainPlayerNativeActivity;

import java.util.Map;

public class NFirebaseMessagingService extends FirebaseMessagingService {

    @Override
    public void onMessageReceived(RemoteMessage message) {
        Map<String, String> data = message.getData();
        String origin = data.get("origin");
        // A message with no "origin" key gets a null origin here, so it takes the else branch and
        // may become a system notification.
        if (origin != null && origin.equals("helpshift")) {
            HelpshiftUnity.handlePush(this, data);
        } else {
            RemoteMessage.Notification msg = message.getNotification();
            sendNotification(msg, data);
        }
        super.onMessageReceived(message);
    }


    private void sendNotification(RemoteMessage.Notification msg, Map<String, String> data) {
        // Only show a system notification while the app is in the background
        if (MainPlayerNativeActivity.isAppVisible) {
            return;
        }
        // The icon is found by name at runtime; getIdentifier returns 0 if no drawable of that
        // name exists in the package.
        int icon = getApplicationContext().getResources()
                .getIdentifier("ic_stat_notify_msg", "drawable", getApplicationContext().getPackageName());
        // A tap opens the app's launcher activity, and CLEAR_TOP removes any activities stacked
        // above an existing instance of it.
        Intent i = getPackageManager().getLaunchIntentForPackage(getApplicationContext().getPackageName());
        i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        String urlOnPush = data.get("url");
        // The url is attached as intent data only when it is present and non-empty, so the
        // launched activity can read it from getData.
        if (urlOnPush != null && !urlOnPush.isEmpty()) {
            i.setData(Uri.parse(urlOnPush));
        }
        // Request code 0 with FLAG_ONE_SHOT means the pending intent can be sent only once.
        PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, i, PendingIntent.FLAG_ONE_SHOT);
        NotificationManager notificationManager = (NotificationManager)
                getSystemService(Context.NOTIFICATION_SERVICE);
        // NotificationChannel and the channel-taking Notification.Builder constructor exist only
        // from API 26, hence the split.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            // Missing "title" or "message" keys become empty strings rather than null text.
            NotificationCompat.Builder noti = new NotificationCompat.Builder(this)
                    .setContentTitle(data.containsKey("title") ? data.get("title") : "")
                    .setContentText(data.containsKey("message") ? data.get("message") : "")
                    .setAutoCancel(true)
                    .setStyle(new NotificationCompat.BigTextStyle().bigText(data.containsKey("message") ? data.get("message") : ""))
                    .setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION))
                    .setContentIntent(pendingIntent)
                    .setContentInfo(data.containsKey("title") ? data.get("title") : "")
                    .setLargeIcon(BitmapFactory.decodeResource(getApplicationContext().getResources(), getApplicationContext().getApplicationInfo().icon))
                    .setShowWhen(true)
                    .setSmallIcon(icon);
            Notification notification = noti.build();

            notificationManager.notify(0, notification);
        } else {
            String CHANNEL_ID = "general_id";
            Notification.Builder mBuilder = new Notification.Builder(this, CHANNEL_ID)
                    .setSmallIcon(icon)
                    .setContentTitle(data.containsKey("title") ? data.get("title") : "")
                    .setStyle(new Notification.BigTextStyle().bigText(data.containsKey("message") ? data.get("message") : ""))
                    .setLargeIcon(BitmapFactory.decodeResource(this.getResources(), getApplicationInfo().icon))
                    .setContentText(data.containsKey("message") ? data.get("message") : "")
                    .setContentIntent(pendingIntent)
                    .setShowWhen(true)
                    .setAutoCancel(true);

            // Recreating the channel on every message is allowed: if a channel with this id
            // already exists, it keeps its current importance, light and vibration settings.
            NotificationChannel mChannel = new NotificationChannel(CHANNEL_ID, "General", NotificationManager.IMPORTANCE_HIGH);

            mChannel.setShowBadge(true);
            mChannel.canShowBadge();
            mChannel.enableLights(true);
            mChannel.setLightColor(Color.RED);
            mChannel.enableVibration(true);
            mChannel.setVibrationPattern(new long[]{100, 200, 300, 400, 500});

            notificationManager.createNotificationChannel(mChannel);
            notificationManager.notify(0, mBuilder.build());
        }
    }

}
