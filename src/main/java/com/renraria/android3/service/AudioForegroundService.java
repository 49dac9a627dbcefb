/*
 * Runs a started, unbound service that plays one audio stream through an ExoPlayer instance and
 * keeps itself in the foreground through the player's media notification. onCreate builds the
 * player and the notification manager. Each start intent may carry a "uri" and an "audioTime"
 * position, which replace the current item and seek to that position. Posting the notification
 * promotes the service to the foreground, and cancelling it stops the service. onDestroy then
 * releases the player and detaches it from the notification.
 */
package com.renraria.android3.service;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.IBinder;

import androidx.annotation.Nullable;

import com.google.android.exoplayer2.MediaItem;
import com.google.android.exoplayer2.Player;
import com.google.android.exoplayer2.SimpleExoPlayer;
import com.google.android.exoplayer2.ui.PlayerNotificationManager;
import com.renraria.android3.R;
import com.renraria.android3.survey.screens.SurveyActivity;

public class AudioForegroundService extends Service {

    /**
     * Used as the notification id; the same value comes back in onNotificationPosted and becomes
     * the foreground notification id.
     */
    public static final int PLAYBACK_NOTIFICATION_ID = 42;
    /**
     * Notification channel the manager builder creates, named and described by the two string
     * resources set below.
     */
    private static final String PLAYBACK_CHANNEL_ID = "MWAUDIO";
    private SimpleExoPlayer player;
    PlayerNotificationManager playerNotificationManager;

    @Override
    public IBinder onBind(Intent intent) {
        // Returning null refuses binding, so the service is driven only by start intents.
        return null;
    }

    @Override
    public void onCreate() {
        super.onCreate();

        player = new SimpleExoPlayer.Builder(this).build();
        player.prepare();
        // No separate play call is made, so playback of each item set in onStartCommand relies on
        // this flag.
        player.setPlayWhenReady(true);

        AudioForegroundService context = this;
        PlayerNotificationManager.MediaDescriptionAdapter descriptionMediaAdapter = new PlayerNotificationManager.MediaDescriptionAdapter() {
            @Override
            public CharSequence getCurrentContentTitle(Player player) {
                return null;
            }

            @Nullable
            @Override
            public PendingIntent createCurrentContentIntent(Player player) {
                Intent intent = new Intent(context, SurveyActivity.class);
                // Tapping the notification opens the survey screen. FLAG_IMMUTABLE is required for
                // pending intents on recent Android versions. FLAG_UPDATE_CURRENT updates any
                // existing pending intent for request code 0 instead of creating another.
                return PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | PendingIntent.FLAG_IMMUTABLE);
            }

            @Nullable
            @Override
            public CharSequence getCurrentContentText(Player player) {
                return null;
            }

            @Nullable
            @Override
            public Bitmap getCurrentLargeIcon(Player player, PlayerNotificationManager.BitmapCallback callback) {
                return null;
            }
        };

        PlayerNotificationManager.Builder playerNotificationManagerBuilder =
                new PlayerNotificationManager.Builder(this, PLAYBACK_NOTIFICATION_ID, PLAYBACK_CHANNEL_ID);

        playerNotificationManagerBuilder.setMediaDescriptionAdapter(descriptionMediaAdapter);
        playerNotificationManagerBuilder.setNotificationListener(new PlayerNotificationManager.NotificationListener() {
            @Override
            public void onNotificationPosted(int notificationId, Notification notification, boolean ongoing) {
                // keep the service in the foreground while the notification is shown
                startForeground(notificationId, notification);
            }

            @Override
            public void onNotificationCancelled(int notificationId, boolean dismissedByUser) {
                // Once the notification goes away, whether the user dismissed it or not, the
                // service stops itself, which leads to onDestroy.
                stopSelf();
            }
        });
        playerNotificationManagerBuilder.setChannelNameResourceId(R.string.audio_channel_title);
        playerNotificationManagerBuilder.setChannelDescriptionResourceId(R.string.audio_channel_description);
        playerNotificationManager = playerNotificationManagerBuilder.build();
        playerNotificationManager.setPlayer(player);
    }

    @Override
    public void onDestroy() {
        if(player != null) {
            player.release();
            // Nulled so a repeated onDestroy skips the release.
            player = null;
        }
        if(playerNotificationManager != null) {
            playerNotificationManager.setPlayer(null);
        }
        super.onDestroy();
    }

    public void setUri(String uri) {
        MediaItem mediaItem = MediaItem.fromUri(Uri.parse(uri));
        // Replaces whatever item was loaded. The player must exist, so this works only between
        // onCreate and onDestroy.
        player.setMediaItem(mediaItem);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // With START_STICKY, the system can restart the service after killing it and pass a null
        // intent, which is skipped here.
        if(intent != null) {
            String uri = intent.getStringExtra("uri");
            long position = intent.getLongExtra("audioTime", 0);
            // An empty or absent uri leaves the current item as it is. A missing audioTime seeks
            // to 0 ms, while audioTime 30000 starts playback 30 seconds in.
            if (uri != null && uri.length() > 0) {
                this.setUri(uri);
                player.seekTo(position);
            }
        }
        return START_STICKY;
    }
}
