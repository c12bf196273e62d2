/*
 * Shows one in-app notification at a time per instance as an AlertDialog on the app's current
 * activity. The setters only fill fields; show() copies them, marks the instance in use and builds
 * the dialog on the UI thread. Dismissal, by a button, back or a tap outside, frees the instance,
 * reports to the listeners and lets PushController show the next queued push. Listener lists are
 * guarded by the instance lock and copied before each round of callbacks.
 */
package net.caldetra.mea.controll;

import android.app.AlertDialog;
import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;

import java.util.ArrayList;
import java.util.List;

import net.caldetra.mea.constants.NotificationConst;
import net.caldetra.mea.interfaces.INotification;
import net.caldetra.mea.util.L;
import net.caldetra.mea.util.Log;
import net.caldetra.mea.util.Utils;
import net.caldetra.mea.view.activities.BasicActivity;

/**
 * In-app notification view (a dialog). The normal instance shows pushes with an OK button; the big
 * mode instance shows system notices with a positive and a negative button, reported to the button
 * listeners. One notification is open per instance; the view listeners hear when it opens and closes.
 * Usage: setType(..).setTitle(..).setMessage(..)[.setPositiveButtonText(..)]; show().
 */
public class NotificationController {
    private static final String TAG = NotificationController.class.getSimpleName();
    private static NotificationController sInstance;
    private static NotificationController sBigModeInstance;

    private final boolean mBigMode;
    private final List<INotification.INotificationButton> mButtonListeners = new ArrayList<>();
    private final List<INotification.INotificationView> mViewListeners = new ArrayList<>();
    private NotificationConst.eNotificationType mType;
    private String mTitle;
    private String mMessage;
    private String mPositiveButtonText;
    private String mLink;
    private AlertDialog mDialog;
    /**
     * Volatile because show() sets it on the calling thread while the dismiss listener clears it
     * on the UI thread.
     */
    private volatile boolean mInUse;

    public static synchronized NotificationController getInstance() {
        if (sInstance == null) {
            sInstance = new NotificationController(false);
        }
        return sInstance;
    }

    public static synchronized NotificationController getBigModeInstance() {
        if (sBigModeInstance == null) {
            sBigModeInstance = new NotificationController(true);
        }
        return sBigModeInstance;
    }

    private NotificationController(boolean bigMode) {
        mBigMode = bigMode;
    }

    /** Starts a new notification of that type. */
    public NotificationController setType(NotificationConst.eNotificationType type) {
        // Clears the other fields so a title, button text or link of the previous notification
        // does not carry over into this one.
        mType = type;
        mTitle = null;
        mMessage = null;
        mPositiveButtonText = null;
        mLink = null;
        return this;
    }

    public NotificationController setTitle(String title) {
        mTitle = title;
        return this;
    }

    public NotificationController setMessage(String message) {
        mMessage = message;
        return this;
    }

    public NotificationController setPositiveButtonText(String text) {
        mPositiveButtonText = text;
        return this;
    }

    /** A link the positive button opens: an app deep link or a web address. */
    public NotificationController setLink(String link) {
        mLink = link;
        return this;
    }

    public boolean isInUse() {
        return mInUse;
    }

    public void show() {
        final BasicActivity activity = Controller.getInstance().getCurrentActivity();
        // Without a live activity the notification is dropped: nothing is marked in use and no
        // listener hears of it.
        if (activity == null || activity.isFinishing()) {
            return;
        }
        // A second show() while a dialog is open does not queue; it only tells the view listeners
        // and returns.
        if (mInUse) {
            for (INotification.INotificationView listener : viewListeners()) {
                listener.onNotificationViewAlreadyInUse(NotificationConst.NotificationViewType.dialog);
            }
            return;
        }
        // Marked before the dialog is posted, so a show() arriving before the runnable runs is
        // already refused.
        mInUse = true;
        // The values are copied now because the setters may start the next notification before the
        // posted runnable builds this dialog.
        final NotificationConst.eNotificationType type = mType;
        final String title = mTitle;
        final String message = mMessage;
        final String positiveText = mPositiveButtonText != null ? mPositiveButtonText : L.get("generalui//button//btn_ok");
        final String link = mLink;
        Utils.runInUiThread(new Runnable() {
            @Override
            public void run() {
                mDialog = createDialog(activity, type, title, message, positiveText, link);
                mDialog.show();
            }
        });
    }

    private AlertDialog createDialog(final BasicActivity activity, NotificationConst.eNotificationType type, String title,
                                     String message, String positiveText, final String link) {
        // A one-element array so the click listener can set it and the dismiss listener, which
        // runs after the click because AlertDialog buttons dismiss the dialog, can read it.
        final boolean[] positivePressed = {false};
        AlertDialog.Builder builder = new AlertDialog.Builder(activity)
                .setIcon(type == NotificationConst.eNotificationType.SYSTEM ? android.R.drawable.ic_dialog_alert : android.R.drawable.ic_dialog_info)
                .setTitle(title)
                .setMessage(message)
                .setPositiveButton(positiveText, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        positivePressed[0] = true;
                        if (Utils.hasContent(link)) {
                            openLink(activity, link);
                        }
                        for (INotification.INotificationButton listener : buttonListeners()) {
                            listener.onPositiveButtonPressed();
                        }
                    }
                });
        if (mBigMode) {
            // The negative button has no listener of its own; it just dismisses, and the dismiss
            // listener reports it.
            builder.setNegativeButton(L.get("generalui//button//btn_cancel"), null);
        }
        AlertDialog dialog = builder.create();
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface d) {
                for (INotification.INotificationView listener : viewListeners()) {
                    listener.onNotificationOpened(NotificationConst.NotificationViewType.dialog);
                }
            }
        });
        dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
            @Override
            public void onDismiss(DialogInterface d) {
                mInUse = false;
                mDialog = null;
                // In big mode any close without the positive button, e.g. back or a tap outside,
                // counts as negative; in normal mode only the positive press is ever reported.
                if (!positivePressed[0] && mBigMode) {
                    for (INotification.INotificationButton listener : buttonListeners()) {
                        listener.onNegativeButtonPressed();
                    }
                }
                for (INotification.INotificationView listener : viewListeners()) {
                    listener.onNotificationClosed(NotificationConst.NotificationViewType.dialog);
                }
                // Runs after mInUse is cleared, so the next notification is not turned away as
                // already in use.
                PushController.showNext();
            }
        });
        return dialog;
    }

    private static void openLink(BasicActivity activity, String link) {
        // App links go to in-app navigation; any other link goes to whatever activity handles
        // ACTION_VIEW, and when none does it is only logged.
        if (link.startsWith(ViewController.DEEP_LINK_SCHEME + "://")) {
            ViewController.getInstance().deepLinkNavigation(link);
            return;
        }
        try {
            activity.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(link)));
        } catch (ActivityNotFoundException e) {
            Log.w(TAG, "no app for " + link);
        }
    }

    /** Frees both views when the screen that showed them is gone, so queued notifications go on. */
    public void unblockAllNotifications() {
        // Works on both singletons whichever instance it is called on; a dialog still showing
        // keeps its instance in use.
        for (NotificationController controller : new NotificationController[]{getInstance(), getBigModeInstance()}) {
            if (controller.mDialog == null || !controller.mDialog.isShowing()) {
                controller.mDialog = null;
                controller.mInUse = false;
            }
        }
        // Called even when nothing was freed, so a queued push can still be tried.
        PushController.showNext();
    }

    public synchronized void addNotificationButtonListener(INotification.INotificationButton listener) {
        // Null and duplicate listeners are ignored, so each listener is called at most once per
        // event.
        if (listener != null && !mButtonListeners.contains(listener)) {
            mButtonListeners.add(listener);
        }
    }

    public synchronized void removeNotificationButtonListener(INotification.INotificationButton listener) {
        mButtonListeners.remove(listener);
    }

    public synchronized void addNotificationViewListener(INotification.INotificationView listener) {
        if (listener != null && !mViewListeners.contains(listener)) {
            mViewListeners.add(listener);
        }
    }

    public synchronized void removeNotificationViewListener(INotification.INotificationView listener) {
        mViewListeners.remove(listener);
    }

    /**
     * A copy so callbacks run outside the lock and a listener may remove itself while being
     * notified.
     */
    private synchronized List<INotification.INotificationButton> buttonListeners() {
        return new ArrayList<>(mButtonListeners);
    }

    private synchronized List<INotification.INotificationView> viewListeners() {
        return new ArrayList<>(mViewListeners);
    }
}
