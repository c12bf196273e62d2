package net.caldetra.mea.controll;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Build;

import java.util.LinkedList;
import java.util.List;

import net.caldetra.mea.constants.IntentDefinitions;
import net.caldetra.mea.constants.NotificationConst;
import net.caldetra.mea.google.GCMIntentService;
import net.caldetra.mea.model.greenDao.Notifications;
import net.caldetra.mea.model.greenDao.NotificationsDao;
import net.caldetra.mea.util.Log;
import net.caldetra.mea.util.Utils;

/**
 * Shows notifications inside the app one after the other through NotificationController. The
 * queue waits while it is paused (e.g. while the data sync modal is open) and while a
 * notification is open. Pushes received while the app is in the foreground (the broadcast of
 * GCMIntentService) are shown from the notification GCMIntentService stored for them.
 */
public class PushController {
    private static final String TAG = PushController.class.getSimpleName();

    /** The push registration id last sent to the server. */
    public static volatile String mCurrentRegistrationId;

    private static final LinkedList<PendingNotification> sPendingQueue = new LinkedList<>();
    private static boolean sPaused;

    private static class PendingNotification {
        final Notifications mNotification;
        final boolean mBigMode;

        PendingNotification(Notifications notification, boolean bigMode) {
            mNotification = notification;
            mBigMode = bigMode;
        }
    }

    /** Listens for the in-app push broadcast; called once at the start. */
    public static void registerPushReceiver(Context context) {
        BroadcastReceiver receiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                showReceivedPush(intent.getStringExtra(GCMIntentService.TYPE), intent.getExtras().get("push_id"));
            }
        };
        IntentFilter filter = new IntentFilter(IntentDefinitions.Push.ACTION);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            context.registerReceiver(receiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            context.registerReceiver(receiver, filter);
        }
    }

    /** Queues the newest stored notification of the push (chat by notification id, others by reference id). */
    private static void showReceivedPush(String type, Object pushId) {
        NotificationsDao dao = DatabaseController.getDaoSession().getNotificationsDao();
        List<Notifications> stored = dao.queryBuilder()
                .where(NotificationConst.eNotificationType.CHAT.name().equals(type)
                                ? NotificationsDao.Properties.Notification_id.eq(pushId)
                                : NotificationsDao.Properties.Reference_id.eq(pushId),
                        NotificationsDao.Properties.Type.eq(type))
                .orderDesc(NotificationsDao.Properties.Id).limit(1).list();
        if (!stored.isEmpty()) {
            addToPending(stored.get(0), false, false);
        }
    }

    /**
     * Queues a notification for display.
     * @param bigMode show it in the big notification view (dialog with button) instead of the normal one
     * @param urgent put it at the head of the queue
     */
    public static void addToPending(Notifications notification, boolean bigMode, boolean urgent) {
        synchronized (sPendingQueue) {
            PendingNotification pending = new PendingNotification(notification, bigMode);
            if (urgent) {
                sPendingQueue.addFirst(pending);
            } else {
                sPendingQueue.addLast(pending);
            }
        }
        showNext();
    }

    public static void pausePendingQueue() {
        synchronized (sPendingQueue) {
            sPaused = true;
        }
    }

    public static void resumePendingQueue() {
        synchronized (sPendingQueue) {
            sPaused = false;
        }
        showNext();
    }

    /** Shows the head of the queue unless the queue is paused or a notification is open. */
    static void showNext() {
        final PendingNotification next;
        synchronized (sPendingQueue) {
            if (sPaused || sPendingQueue.isEmpty() || Controller.getInstance().getCurrentActivity() == null
                    || NotificationController.getInstance().isInUse() || NotificationController.getBigModeInstance().isInUse()) {
                return;
            }
            next = sPendingQueue.removeFirst();
        }
        Utils.runInUiThread(new Runnable() {
            @Override
            public void run() {
                Notifications notification = next.mNotification;
                Log.d(TAG, "show notification " + notification.getReference_id());
                NotificationController controller = next.mBigMode ? NotificationController.getBigModeInstance() : NotificationController.getInstance();
                NotificationConst.eNotificationType type = Utils.getEnumFromString(NotificationConst.eNotificationType.class, notification.getType());
                controller.setType(type != null ? type : NotificationConst.eNotificationType.PUSH)
                        .setTitle(notification.getTitle())
                        .setMessage(notification.getMessage())
                        .setLink(notification.getLink());
                controller.show();
            }
        });
    }
}
