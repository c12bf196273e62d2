/*
 * Groups the callbacks of in-app notifications: button presses on one side, and on the other the
 * open, close and busy events of a view, each told which view type fired it.
 */
package net.caldetra.mea.interfaces;

import net.caldetra.mea.constants.NotificationConst;

public interface INotification {
    /** Buttons of an in-app notification. */
    interface INotificationButton {
        void onPositiveButtonPressed();

        void onNegativeButtonPressed();
    }

    /** State of an in-app notification view. */
    interface INotificationView {
        void onNotificationOpened(NotificationConst.NotificationViewType viewType);

        void onNotificationClosed(NotificationConst.NotificationViewType viewType);

        void onNotificationViewAlreadyInUse(NotificationConst.NotificationViewType viewType);
    }
}
