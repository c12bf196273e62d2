package net.caldetra.mea.constants;

public class NotificationConst {
    /** Kind of a notification; the name is stored in the Notifications table and read from the push "type". */
    public enum eNotificationType {
        NEWS,
        CHAT,
        PUSH,
        SYSTEM
    }

    /** The view that shows in-app notifications (NotificationController's dialog). */
    public enum NotificationViewType {
        dialog
    }
}
