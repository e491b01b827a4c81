/*
 * A service the activity can bind to, where the binder hands back the service instance itself, and
 * that can also be started. Each start command puts it in the foreground with notification id 1,
 * showing the app name and the casting text. From API 26 the notification needs the low-importance
 * "casting" channel, which is created and passed to the builder first.
 */
package com.lantemex.smartcast.services;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.Service;
import android.content.Intent;
import android.os.Binder;
import android.os.Build;
import android.os.IBinder;

import com.lantemex.smartcast.R;

/** Runs in the foreground while the app casts in the background. */
public class RecordListenerService extends Service {
    private static final String CHANNEL_ID = "casting";
    private final IBinder mBinder = new LocalBinder();

    public class LocalBinder extends Binder {
        public RecordListenerService getService() {
            return RecordListenerService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        Notification.Builder builder = new Notification.Builder(this);
        // Below API 26 the builder without a channel is used as it is.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            getSystemService(NotificationManager.class).createNotificationChannel(new NotificationChannel(
                    CHANNEL_ID, getString(R.string.app_name), NotificationManager.IMPORTANCE_LOW));
            builder = new Notification.Builder(this, CHANNEL_ID);
        }
        startForeground(1, builder.setSmallIcon(R.drawable.ic_check_mark)
                .setContentTitle(getString(R.string.app_name))
                .setContentText(getString(R.string.casting_in_process))
                .build());
        // After the system kills the process, the service is not restarted on its own.
        return START_NOT_STICKY;
    }
}
