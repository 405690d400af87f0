/*
 * Writes a registered cache map to its file as a foreground service and reports the result as a
 * local broadcast. The service enters the foreground once when it is created, before any request.
 * Requests then run one at a time on the IntentService worker. Each request looks up the map by
 * file name, saves it, and replies whatever happens. enterForeground builds the notification
 * channel on demand, so the service does not depend on anything else having created it.
 */
package com.elrebex.online13;

import android.app.IntentService;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * A foreground service that writes the AudioCacheMap registered under a file name (see
 * AudioCacheService.registerCache) to that file. It answers with
 * ...AudioCacheSaver.broadcast.SAVED, CANCELLED (no map is registered under the name) or ERROR,
 * each carrying the FILENAME.
 */
public class AudioCacheSaver extends IntentService {

    private static final String BROADCAST = "com.elrebex.online13.AudioCacheSaver.broadcast.";
    private static final String EXTRA_FILENAME = "com.elrebex.online13.extra.FILENAME";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs before the first intent is handled. This satisfies the platform rule that
        // a service started with startForegroundService must soon call startForeground.
        enterForeground(this);
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        // A null intent gets no reply at all.
        if (intent == null) return;
        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        Intent reply = new Intent();
        reply.addCategory(Intent.CATEGORY_DEFAULT);
        reply.putExtra(EXTRA_FILENAME, fileName);
        AudioCacheMap map = AudioCacheService.getCache(fileName);
        // Without a registered map nothing is written, and any existing file is left untouched.
        if (map == null) {
            reply.setAction(BROADCAST + "CANCELLED");
        }
        else {
            try {
                map.save(this, fileName);
                reply.setAction(BROADCAST + "SAVED");
            }
            catch (IOException e) {
                reply.setAction(BROADCAST + "ERROR");
                // The message is the exception's toString, naming its class as well as its text.
                reply.putExtra("com.elrebex.online13.extra.ERROR_MESSAGE", e.toString());
            }
        }
        LocalBroadcastManager.getInstance(this).sendBroadcast(reply);
    }

    /**
     * Puts a cache service (this one or the updater) in the foreground with a quiet "saving"
     * notification on the audio cache channel, as a service started with
     * startForegroundService must.
     */
    static void enterForeground(Service service) {
        String channelId = "audio_cache";
        // Notification channels exist only from API 26 (O). Below that, the channel id passed to
        // the builder is not used.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            NotificationManager manager =
                    (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
            // The channel is created only once; later calls reuse the existing one.
            if (manager.getNotificationChannel(channelId) == null) {
                NotificationChannel channel = new NotificationChannel(channelId,
                        service.getString(R.string.audio_manager_notification_channel),
                        NotificationManager.IMPORTANCE_LOW);
                channel.setShowBadge(false);
                manager.createNotificationChannel(channel);
            }
        }
        Notification notification = new NotificationCompat.Builder(service, channelId)
                .setContentTitle(service.getString(R.string.status_saving_audio_cache))
                .setCategory(Notification.CATEGORY_SERVICE)
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setOnlyAlertOnce(true)
                .setShowWhen(false)
                .build();
        // A fixed notification id, so repeated calls replace one notification instead of adding
        // more.
        service.startForeground(R.id.audio_cache_notification, notification);
    }
}
