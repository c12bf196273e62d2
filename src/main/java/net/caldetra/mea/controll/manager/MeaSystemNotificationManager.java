/*
 * Builds one system notification per push, whose tap sends a deep link to CustomSchemeHandler. The
 * three public methods differ only in the id, screen path, title and texts they hand to display.
 * The id is the hash of a type prefix plus the push's own id, so the same push shown again
 * replaces its earlier notification, and the same id is the PendingIntent request code.
 */
package net.caldetra.mea.controll.manager;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Build;
import android.support.v4.app.NotificationCompat;

import net.caldetra.mea.R;
import net.caldetra.mea.controll.ViewController;
import net.caldetra.mea.util.L;
import net.caldetra.mea.util.MeaColor;
import net.caldetra.mea.view.activities.CustomSchemeHandler;

/**
 * System notifications for pushes that arrive while the app is in the background or the screen is
 * locked. A tap opens the app through its deep link: [conventionId/]news/referenceId,
 * [conventionId/]chat or [conventionId/]notifications.
 */
public class MeaSystemNotificationManager {
    private static final String CHANNEL_ID = "mea_push";

    /**
     * Public and mutable: a new value applies to every notification built afterwards.
     */
    public static Uri sAlarmSound = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION);

    public static void displayNewsNotification(String referenceId, Long conventionId, String title, Context context) {
        // For referenceId "12" the id is "news12".hashCode() and the link ends in news/12; the
        // title serves as both the short and the expanded text.
        display(("news" + referenceId).hashCode(), conventionId, "news/" + referenceId,
                L.get("features//news//navigation//nav_item_title"), title, title, context);
    }

    public static void displayChatNotification(Long notificationId, Long conventionId, String message, String originMessage,
                                               String extraPushData, Context context) {
        display(("chat" + notificationId).hashCode(), conventionId, "chat",
                L.get("features//chat//navigation//nav_item_title"), message, originMessage, context);
    }

    public static void displayNotification(String referenceId, Long conventionId, String message, Context context) {
        // The app name is the title, and the message fills both texts.
        display(("push" + referenceId).hashCode(), conventionId, "notifications",
                context.getString(R.string.app_name), message, message, context);
    }

    private static void display(int id, Long conventionId, String screen, String title, String text, String bigText, Context context) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID, context.getString(R.string.app_name),
                    NotificationManager.IMPORTANCE_DEFAULT));
        }
        String link = ViewController.DEEP_LINK_SCHEME + "://" + (conventionId != null ? conventionId + "/" : "") + screen;
        Intent intent = new Intent(context, CustomSchemeHandler.class);
        intent.setAction(Intent.ACTION_VIEW);
        intent.setData(Uri.parse(link));
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        // The request code keeps the intents of different notifications apart even when their
        // links are equal, as with two chat pushes of one convention. FLAG_IMMUTABLE is only
        // available from API 23, hence the version check.
        int flags = PendingIntent.FLAG_UPDATE_CURRENT | (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? PendingIntent.FLAG_IMMUTABLE : 0);
        PendingIntent contentIntent = PendingIntent.getActivity(context, id, intent, flags);

        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_star_circle_white_24dp)
                .setColor(MeaColor.getInstance().getCorporateLinkColor())
                .setContentTitle(title)
                .setContentText(text)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(bigText))
                .setSound(sAlarmSound)
                .setAutoCancel(true)
                .setContentIntent(contentIntent);
        // Posting under an id that is still shown replaces that notification.
        manager.notify(id, builder.build());
    }
}
