/*
 * Drives push handling end to end under Robolectric. deliver builds GCMIntentService around an
 * intent and runs handleIntent directly; push builds a GCM message intent whose data extra is a
 * JSON string; shownMessage reads the text of the latest visible alert dialog. The first test
 * registers a token, then shows one push as an in-app dialog while the screen is unlocked and
 * another as a system notification once the keyguard is locked. The second test pulls in-app
 * notifications through NotificationRequest, sends a read state back and pulls again. The static
 * helpers are shared with PushRulesTest.
 */
package net.caldetra.mea;

import android.app.AlertDialog;
import android.app.KeyguardManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.widget.TextView;

import com.google.android.gcm.GCMBaseIntentService;
import com.google.android.gcm.GCMRegistrar;

import net.caldetra.mea.controll.DatabaseController;
import net.caldetra.mea.controll.PushController;
import net.caldetra.mea.google.GCMIntentService;
import net.caldetra.mea.model.greenDao.Notifications;
import net.caldetra.mea.model.greenDao.NotificationsDao;
import net.caldetra.mea.network.request.BaseRequest;
import net.caldetra.mea.network.request.NotificationRequest;
import net.caldetra.mea.stub.BackendStandIn;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Push registration, a received push (in the app and on the locked screen), the in-app notification list. */
public class PushTest extends ConventionTestBase {

    /** What GCM delivers to the app's GCMIntentService. */
    static void deliver(Intent intent) {
        // Runs the service's intent handling on the calling thread, so its synchronous work is
        // done when deliver returns; anything it posts to the looper still needs a wait.
        Robolectric.buildIntentService(GCMIntentService.class, intent).create().handleIntent();
    }

    static Intent push(String type, String messageId, String referenceId, String message) {
        Intent intent = new Intent(GCMBaseIntentService.INTENT_FROM_GCM_MESSAGE);
        intent.putExtra(GCMIntentService.PUSH_EXTRAS_MESSAGE, message);
        // The JSON uses the message id for both message_id and notification_id and carries a fixed
        // convention_id of 101. Values are joined without escaping, so arguments must not contain
        // quotes.
        intent.putExtra(GCMIntentService.PUSH_EXTRAS_DATA, "{\"type\":\"" + type + "\",\"message_id\":\"" + messageId
                + "\",\"convention_id\":\"101\",\"reference_id\":\"" + referenceId + "\",\"notification_id\":\"" + messageId + "\"}");
        return intent;
    }

    static String shownMessage() {
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // Null when no dialog was created or the latest one was dismissed; otherwise the text of
        // its standard message view, for example the coffee break text delivered below.
        return dialog == null || !dialog.isShowing() ? null : ((TextView) dialog.findViewById(android.R.id.message)).getText().toString();
    }

    @Test
    public void registrationIsSentAndAReceivedPushIsShownInTheAppOrAsNotification() {
        loginWithCurrentConvention();
        final Context app = RuntimeEnvironment.getApplication();

        Intent registration = new Intent(GCMBaseIntentService.INTENT_FROM_GCM_REGISTRATION_CALLBACK);
        registration.putExtra(GCMBaseIntentService.EXTRA_REGISTRATION_ID, "token-anna-1");
        // A registration callback carrying a new id, which the app is expected to send to the
        // server and then mark as registered there.
        deliver(registration);
        waitFor("the registration stored on the server", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return GCMRegistrar.isRegisteredOnServer(app);
            }
        });
        // The server stores the token with the two values p-101 and 101; the second matches the
        // convention_id that push sends.
        assertArrayEquals(new String[]{"p-101", "101"}, BackendStandIn.state().pushRegistrations().get("token-anna-1"));
        assertEquals("token-anna-1", PushController.mCurrentRegistrationId);

        // app in front: the push becomes an in-app notification
        deliver(push("general", "9001", "r-9001", "The coffee break is extended"));
        // A dialog rather than a system notification, because the keyguard has not been locked yet
        // at this point.
        waitFor("the push shown in the app", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "The coffee break is extended".equals(shownMessage());
            }
        });
        // The push arrived with the type general, yet exactly one row exists for its reference id,
        // and it is typed PUSH.
        List<Notifications> stored = DatabaseController.getDaoSession().getNotificationsDao().queryBuilder()
                .where(NotificationsDao.Properties.Reference_id.eq("r-9001")).list();
        assertEquals(1, stored.size());
        assertEquals("PUSH", stored.get(0).getType());

        // screen locked: a system notification
        shadowOf((KeyguardManager) app.getSystemService(Context.KEYGUARD_SERVICE)).setKeyguardLocked(true);
        // With the keyguard locked, this push must reach NotificationManager as a posted
        // notification instead of a dialog.
        deliver(push("push", "9002", "r-9002", "Hall B is open"));
        final NotificationManager manager = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
        waitFor("the push as system notification", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Checks the EXTRA_TEXT of every notification posted so far; notifications without
                // text are skipped.
                for (Notification n : shadowOf(manager).getAllNotifications()) {
                    CharSequence text = n.extras.getCharSequence(Notification.EXTRA_TEXT);
                    if (text != null && text.toString().equals("Hall B is open")) {
                        return true;
                    }
                }
                return false;
            }
        });
    }

    @Test
    public void inAppNotificationsAreLoadedAndTheirReadStateSent() {
        login();
        NotificationsDao dao = DatabaseController.getDaoSession().getNotificationsDao();
        // call sends the request with the get action and returns the status it received; 200 means
        // the notifications were pulled into the table.
        assertEquals(200, call(new NotificationRequest(BaseRequest.eIndicator.notification, "", false) {
            @Override
            protected void interrupted() {
            }
        }, new NotificationRequest.eActionType[]{NotificationRequest.eActionType.get}));
        // Notification 1901 arrives unread in the pulled data.
        Notifications notice = dao.queryBuilder().where(NotificationsDao.Properties.Notification_id.eq(1901L)).unique();
        assertEquals("New events", notice.getTitle());
        assertFalse(notice.getIsRead());

        // read here, then sent
        notice.setIsRead(true);
        // The post action is expected to pick up rows flagged needSync, send their read state and
        // clear the flag.
        notice.setNeedSync(true);
        dao.update(notice);
        assertEquals(200, call(new NotificationRequest(BaseRequest.eIndicator.notification, "", false) {
            @Override
            protected void interrupted() {
            }
        }, new NotificationRequest.eActionType[]{NotificationRequest.eActionType.post}));
        // Clearing the greenDao session's identity cache makes load read the row from the
        // database, so the flag checked is the one the post wrote, not the cached object changed
        // above.
        DatabaseController.getDaoSession().clear();
        assertFalse(dao.load(notice.getId()).getNeedSync());

        // a new pull keeps it read: the server has the state
        dao.deleteAll();
        call(new NotificationRequest(BaseRequest.eIndicator.notification, "", false) {
            @Override
            protected void interrupted() {
            }
        }, new NotificationRequest.eActionType[]{NotificationRequest.eActionType.get});
        assertTrue(dao.queryBuilder().where(NotificationsDao.Properties.Notification_id.eq(1901L)).unique().getIsRead());
    }
}
