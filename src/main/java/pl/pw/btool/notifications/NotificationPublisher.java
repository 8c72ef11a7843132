/*
 * Posts and cancels notifications, one per channel. The constructor registers a system channel for
 * every enum constant, keyed by the constant's name. sendNotification later passes that name to
 * the builder, so the channel exists before the first post on API 26 and above. Each post uses the
 * channel's numeric id, so a new post on a channel replaces the previous one, and
 * cancelNotification removes it. Errors are logged instead of thrown.
 */
package pl.pw.btool.notifications;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import org.apache.log4j.Logger;

import pl.pw.btool.ActivityDashboard;
import pl.pw.btool.logging.Log4jHelper;

public class NotificationPublisher {
    /**
     * Logs under the dashboard's logger name, not this class's.
     */
    private static final Logger log = Log4jHelper.getLogger("ActivityDashboard");

    private Context ctx;

    public NotificationPublisher(Context ctx) {
        this.ctx = ctx;
        // Errors are caught per channel, so one failure does not stop the remaining channels from
        // being created.
        for(NotificationChannelId ch : NotificationChannelId.values()) {
            try {
                createNotificationChannel(ch.name(), ch.getTitle(), ctx);
            } catch (Exception e) {
                log.error("Cannot create notification channel " + ch, e);
            }
        }
    }

    private void createNotificationChannel(String channelId, CharSequence name, Context context) {
        // create the notification channel, but only on API 26+ because
        // the NotificationChannel class is new and not in the support library
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Importance is fixed when a channel is first created; because existing channels are
            // skipped, a change here affects only channels not yet created on the device.
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
            //check if notification channel exists and if not create the notification channel
            if (notificationManager.getNotificationChannel(channelId) == null) {
                NotificationChannel channel = new NotificationChannel(channelId, name, importance);
                notificationManager.createNotificationChannel(channel);
            }
        }
    }

    public void sendNotification(NotificationChannelId channelId, CharSequence contentText) {
        sendNotification(channelId, contentText, ActivityDashboard.class, false);
    }

    public void sendNotification(NotificationChannelId channelId, CharSequence contentText, Class notificationActivity, boolean isImportant) {
        // On older versions the pending intent is one-shot, so it fires at most once.
        int immutableFlag = Build.VERSION.SDK_INT >= Build.VERSION_CODES.S ? 33554432 : PendingIntent.FLAG_ONE_SHOT;

        Intent intent = new Intent(ctx, notificationActivity);
        // CLEAR_TOP with SINGLE_TOP brings an existing instance of the target activity to the
        // front and delivers the intent to it, instead of stacking a new one.
        intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP
                | Intent.FLAG_ACTIVITY_SINGLE_TOP);
        // Every notification uses request code 0, so the system can match and reuse pending
        // intents for the same activity.
        PendingIntent pi = PendingIntent.getActivity(ctx, 0, intent, immutableFlag);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(ctx, channelId.name())
                .setSmallIcon(channelId.getIcon())
                .setContentTitle(channelId.getTitle())
                .setContentText(contentText)
                .setContentIntent(pi);


        // Branches on API 26: newer versions post through NotificationManagerCompat, older ones
        // through the platform manager, where only important posts get the default sound.
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
                if (!isImportant) {
                    builder.setSound(null, AudioManager.STREAM_NOTIFICATION);
                }
                NotificationManagerCompat notificationManager = NotificationManagerCompat.from(ctx);
                notificationManager.notify(channelId.getChannelId(), builder.build());
            } else {
                if (isImportant) {
                    builder.setSound(RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
                }
                NotificationManager notificationManager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
                notificationManager.notify(channelId.getChannelId(), builder.build());
            }
        } catch (Exception e) {
            log.error("Cannot publish notification", e);
        }
    }

    /**
     * Cancels by the same numeric id used when posting.
     */
    public void cancelNotification(NotificationChannelId channelId) {
        try {
            NotificationManager notificationManager = (NotificationManager) ctx.getSystemService(Context.NOTIFICATION_SERVICE);
            notificationManager.cancel(channelId.getChannelId());
        } catch (Exception e) {
            log.error("Cannot cancel notification", e);
        }
    }
}
