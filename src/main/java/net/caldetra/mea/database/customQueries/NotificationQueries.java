/*
 * Keeps notifications in the local database: a received push is stored at once as a row, and rows
 * flagged for sync are read back so they can be sent to the server. Both use the greenDAO session
 * set up by BaseQueries.
 */
package net.caldetra.mea.database.customQueries;

import java.util.List;

import net.caldetra.mea.model.dataStructures.PushData;
import net.caldetra.mea.model.greenDao.Notifications;
import net.caldetra.mea.model.greenDao.NotificationsDao;

public class NotificationQueries extends BaseQueries {

    private static NotificationQueries sInstance;

    /**
     * Creates the shared instance on first use and returns it afterwards.
     */
    public static NotificationQueries getInstance() {
        if (sInstance == null) {
            sInstance = new NotificationQueries();
        }
        return sInstance;
    }

    private NotificationQueries() {
        super();
    }

    /**
     * Stores a received push as an unread notification, until the notification list of the
     * server replaces it.
     */
    public void insertTempNotification(PushData pPushData) {
        Notifications notification = new Notifications();
        notification.setNotification_id(pPushData.mNotificationId);
        notification.setReference_id(pPushData.mReferenceId);
        notification.setConvention_id(pPushData.mConventionId);
        notification.setTitle(pPushData.mTitle);
        notification.setMessage(pPushData.mMessage);
        notification.setJson(pPushData.mExtraPushDataJson);
        notification.setType(pPushData.mType.name());
        notification.setDeleted(false);
        notification.setIsRead(false);
        // False so that a row made from a push is not returned by getNeedSyncNotifications and
        // sent back.
        notification.setNeedSync(false);
        // Seconds since the epoch, e.g. 1234567 ms gives 1234.
        notification.setUnix_ts(System.currentTimeMillis() / 1000L);
        mDaoSession.getNotificationsDao().insert(notification);
    }

    /** Notifications read or deleted here that the server does not know yet. */
    public List<Notifications> getNeedSyncNotifications() {
        // Not filtered by convention, so flagged rows of every convention are returned.
        return mDaoSession.getNotificationsDao().queryBuilder()
                .where(NotificationsDao.Properties.NeedSync.eq(true))
                .list();
    }
}
