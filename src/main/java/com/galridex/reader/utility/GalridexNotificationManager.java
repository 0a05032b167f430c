/*
 * Shows and updates one notification per download id on a low-importance "downloads" channel. A
 * builder is cached per id, so each update changes only the fields it sets and keeps the rest,
 * such as an earlier title. buildNotification starts a fresh builder, and error, success and clear
 * drop it so the id starts over. Every public method locks the instance, so the builder map is
 * changed by one call at a time.
 */
package com.galridex.reader.utility;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;

import androidx.core.app.NotificationCompat;

import com.galridex.learn.reader.R;

import java.util.HashMap;
import java.util.Map;

/** One notification per download id, showing the download's progress and outcome. */
public class GalridexNotificationManager {

    private static final String CHANNEL_ID = "downloads";
    private static GalridexNotificationManager sInstance;
    private final Context context;
    private final NotificationManager manager;
    /**
     * Builders by download id; an entry lives from the first call for an id until a new build,
     * error, success, clear, cancelAll or close.
     */
    private final Map<Integer, NotificationCompat.Builder> builders = new HashMap<>();

    private GalridexNotificationManager(Context context) {
        this.context = context;
        manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        // Channels exist only from Android O; on older versions the channel id is ignored.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    context.getString(R.string.download_channel_name), NotificationManager.IMPORTANCE_LOW));
        }
    }

    public static synchronized GalridexNotificationManager getInstance(Context context) {
        // A call with another application context replaces the instance, dropping its cached
        // builders.
        if (sInstance == null || sInstance.context != context.getApplicationContext()) {
            sInstance = new GalridexNotificationManager(context.getApplicationContext());
        }
        return sInstance;
    }

    private NotificationCompat.Builder builder(int id) {
        NotificationCompat.Builder builder = builders.get(id);
        if (builder == null) {
            // Only-alert-once keeps the many progress updates of one download from sounding again.
            builder = new NotificationCompat.Builder(context, CHANNEL_ID).setSmallIcon(R.drawable.ic_notify).setOnlyAlertOnce(true);
            builders.put(id, builder);
        }
        return builder;
    }

    private PendingIntent pending(Intent intent, int id) {
        // Using the id as request code keeps each download's PendingIntent apart, and
        // FLAG_UPDATE_CURRENT replaces the extras of an existing one.
        return PendingIntent.getActivity(context, id, intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    private void show(int id, NotificationCompat.Builder builder) {
        manager.notify(id, builder.build());
    }

    /** A new notification for the download; tapping it opens intent. */
    public synchronized void buildNotification(Intent intent, String message, String title, int id) {
        // Removing first means a restarted download does not inherit a paused builder's settings.
        builders.remove(id);
        show(id, builder(id).setContentTitle(title).setContentText(message).setContentIntent(pending(intent, id))
                .setProgress(0, 0, true).setOngoing(true));
    }

    public synchronized void updateNotificationProgress(String title, String text, int max, int progress, int id) {
        show(id, builder(id).setContentTitle(title).setContentText(text).setProgress(max, progress, false).setOngoing(true));
    }

    public synchronized void updateNotificationOnProcess(String title, int id) {
        show(id, builder(id).setContentTitle(title).setContentText(context.getString(R.string.download_processing))
                .setProgress(0, 0, true).setOngoing(true));
    }

    public synchronized void updateNotificationOnPause(int id) {
        // The title stays whatever an earlier call set, and progress 0 of 0 removes the bar.
        show(id, builder(id).setContentText(context.getString(R.string.download_paused)).setProgress(0, 0, false).setOngoing(false));
    }

    public synchronized void updateNotificationOnError(String title, int id) {
        show(id, builder(id).setContentTitle(title).setContentText(context.getString(R.string.download_failed))
                .setProgress(0, 0, false).setOngoing(false).setAutoCancel(true));
        // Dropped after showing, so a retry under the same id starts from a new builder.
        builders.remove(id);
    }

    public synchronized void updateNotificationOnSuccess(String title, int id, Intent intent) {
        success(title, id, pending(intent, id));
    }

    public synchronized void updateNotificationOnSuccess(String title, int id) {
        // Passing null clears any tap intent that buildNotification set on the cached builder.
        success(title, id, null);
    }

    private void success(String title, int id, PendingIntent tapTarget) {
        show(id, builder(id).setContentTitle(title).setContentText(context.getString(R.string.download_complete))
                .setContentIntent(tapTarget).setProgress(0, 0, false).setOngoing(false).setAutoCancel(true));
        builders.remove(id);
    }

    public synchronized void clearNotificationById(int id) {
        builders.remove(id);
        manager.cancel(id);
    }

    public synchronized void cancelAllNotifications() {
        builders.clear();
        manager.cancelAll();
    }

    /** Lets go of this manager; the notifications shown stay. */
    public synchronized void close() {
        builders.clear();
        // Takes the class lock that the synchronized getInstance uses, so unsetting cannot
        // interleave with a replacement; a newer instance made by getInstance is left in place.
        synchronized (GalridexNotificationManager.class) {
            if (sInstance == this) {
                sInstance = null;
            }
        }
    }
}
