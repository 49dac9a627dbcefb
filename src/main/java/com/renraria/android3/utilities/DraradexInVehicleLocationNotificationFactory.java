/*
 * Builds the ongoing notification Draradex shows while it runs in the foreground, plus the channel
 * that notification needs on Android 8.0 and later. createForegroundNotification takes title, text
 * and ticker from string resources and adds a tap action that opens MainActivity. On O and later
 * it attaches the low-importance sensor channel from getNotificationChannel; on older versions it
 * sets minimum priority instead.
 */
package com.renraria.android3.utilities;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.res.Resources;
import android.os.Build;
import android.util.Log;

import com.renraria.android3.main.screens.MainActivity;
import com.draradex.android.sdk.location.DraradexNotificationFactory;

/**
 * Provides the notification Draradex shows while it tracks in the foreground during in-vehicle
 * updates.
 */
public class DraradexInVehicleLocationNotificationFactory extends DraradexNotificationFactory {

    /**
     * Fixed id returned by createForegroundNotificationId. A notification posted again under this
     * id replaces the earlier one.
     */
    public static final int NOTIFICATION_ID = 66;
    /**
     * Channel id and lookup key in getNotificationChannel. Changing it creates a new channel and
     * leaves the old one registered.
     */
    public static final String SENSOR_CHANNEL = "MW_Sensor_Channel";
    public static final String notificationChannelName = "RenraRia Sensors Notification";

    protected Notification createForegroundNotification(Context context) {

        Resources resources = context.getResources();

        // Request code 2020 with FLAG_UPDATE_CURRENT makes later calls reuse the same
        // PendingIntent and refresh its extras. FLAG_IMMUTABLE is needed when targeting Android 12
        // or later.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 2020, MainActivity.createIntent(context), PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);

        Notification.Builder notificationBuilder = new Notification.Builder(context)
                .setSmallIcon(com.renraria.android3.R.drawable.ic_notification_logo)
                .setTicker(resources.getString(com.renraria.android3.R.string.sensor_foreground_tickerText))
                .setWhen(System.currentTimeMillis())
                .setContentTitle(resources.getString(com.renraria.android3.R.string.sensor_foreground_contentTitle))
                .setContentText(resources.getString(com.renraria.android3.R.string.sensor_foreground_contentText))
                .setSmallIcon(com.renraria.android3.R.drawable.ic_notification_logo)
                .setContentIntent(pendingIntent);
        // NotificationChannel exists only from API 26, so the channel lookup must stay inside this
        // check. Older versions rank the notification by priority instead.
        if(Build.VERSION.SDK_INT>=Build.VERSION_CODES.O){
            String notificationId=getNotificationChannel(context).getId();
            Log.d("DRARADEX", "Channel NotificationId: "+notificationId);
            notificationBuilder.setChannelId(notificationId);
        }
        else {
            notificationBuilder.setPriority(Notification.PRIORITY_MIN);
        }
        return notificationBuilder.build();
    }

    public NotificationChannel getNotificationChannel(Context context) {
        NotificationManager mNotifyMgr =
                (NotificationManager) context.getSystemService(context.NOTIFICATION_SERVICE);
        // The channel is looked up first, so an existing one, including any settings the user
        // changed, is returned as is. It is created only once, with low importance and no launcher
        // badge.
        NotificationChannel mChannel = mNotifyMgr.getNotificationChannel(SENSOR_CHANNEL);
        if (mChannel == null) {
            mChannel = new NotificationChannel(SENSOR_CHANNEL,notificationChannelName,
                    NotificationManager.IMPORTANCE_LOW);
            mChannel.setShowBadge(false);
            mNotifyMgr.createNotificationChannel(mChannel);

        }
        return mChannel;
    }

    public int createForegroundNotificationId(Context context) { return NOTIFICATION_ID; }
}
