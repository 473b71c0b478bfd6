/*
 * Receives Firebase Cloud Messaging messages, posts an EventBus event chosen by the notification's
 * click action, and then shows a system notification. The action "update_point" posts an
 * UpdatePoint that carries the notification body. The action "get_special_privilege" posts a
 * HasSpecialPrivilege, and any other action posts nothing.
 */
package com.calsatia.hotpot.push_notification;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.media.RingtoneManager;
import android.support.v4.app.NotificationCompat;

import com.google.firebase.messaging.FirebaseMessagingService;
import com.google.firebase.messaging.RemoteMessage;
import com.calsatia.hotpot.Main;
import com.calsatia.hotpot.R;
import com.calsatia.hotpot.locationbase.LocationBaseAPI;
import com.calsatia.hotpot.util.Connector;

import java.util.Random;

import org.greenrobot.eventbus.EventBus;

public class MyFirebaseMessagingService extends FirebaseMessagingService {

    /**
     * Used as the notification tag, paired with a random id in sendNotification.
     */
    private static final String TAG = "MyFirebaseMsgService";

    @Override
    public void onMessageReceived(RemoteMessage remoteMessage) {
        try {
            // A data-only message has no notification part, or a notification may have no click
            // action; either case throws here, the catch below logs it, and no event is posted.
            String action = remoteMessage.getNotification().getClickAction();

            if (action.equals("update_point")) {
                UpdatePoint model = new UpdatePoint();
                model.message = remoteMessage.getNotification().getBody();
                EventBus.getDefault().post(model);
            } else if (action.equals("get_special_privilege")) {
                LocationBaseAPI.HasSpecialPrivilege model = new LocationBaseAPI.HasSpecialPrivilege();
                EventBus.getDefault().post(model);
            }
        } catch (Exception e) {
            e.printStackTrace();
        }

        // This call sits outside the try, so the notification is still attempted after a failure
        // above.
        sendNotification(remoteMessage);
    }


    private void sendNotification(RemoteMessage messageBody) {
        try {
            NotificationManager notificationManager = (NotificationManager) getSystemService(Context.NOTIFICATION_SERVICE);
            // The builder uses the context held by the Connector singleton rather than this
            // service.
            NotificationCompat.Builder builder = new NotificationCompat.Builder(Connector.getInstance().mContext);
            builder.setContentTitle(getString(R.string.app_name));
            builder.setContentText(messageBody.getNotification().getBody());
            builder.setSmallIcon(R.drawable.icon_notification);

            Bitmap icon = BitmapFactory.decodeResource(getResources(),
                    R.drawable.ic_launcher);
            builder.setLargeIcon(icon);
            builder.setAutoCancel(true);
            builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));

            Intent currentIntent = new Intent(this, Main.class);
            // Request code 0 and flags 0 mean every notification reuses the same PendingIntent,
            // which opens Main.
            PendingIntent pendingIntent = PendingIntent.getActivity(this, 0, currentIntent, 0);
            builder.setContentIntent(pendingIntent);
            Notification notification = builder.build();

            // A random id normally gives each message its own notification instead of replacing
            // the previous one.
            int id = new Random().nextInt(Integer.MAX_VALUE);
            notificationManager.notify(TAG, id, notification);
        } catch (Exception e) {
            // On any failure, for example a missing notification part, the stack trace is logged
            // and nothing is shown.
            e.printStackTrace();
        }
    }
}
