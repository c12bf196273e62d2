/*
 * Checks two rules of push handling through PushController and GCMIntentService, using PushTest's
 * helpers to deliver intents and read the visible dialog. One test pauses the pending queue, adds
 * a plain and an urgent notice, and resumes the queue, expecting the urgent notice first and the
 * other only after that dialog is confirmed. The other test delivers pushes of an unknown type, a
 * general type and a repeat of the general one. It then counts the rows the notifications table
 * holds for each reference id.
 */
package net.caldetra.mea;

import android.app.AlertDialog;

import net.caldetra.mea.controll.DatabaseController;
import net.caldetra.mea.controll.PushController;
import net.caldetra.mea.model.greenDao.Notifications;
import net.caldetra.mea.model.greenDao.NotificationsDao;

import org.junit.Test;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

/** The rules of the push queue and of the push types. */
public class PushRulesTest extends AppTestBase {

    /**
     * Builds an unsaved notice of type PUSH with a fixed title, so notices differ only by message
     * and the tests tell them apart by message alone.
     */
    private static Notifications notice(String message) {
        Notifications notification = new Notifications();
        notification.setType("PUSH");
        notification.setTitle("Notice");
        notification.setMessage(message);
        return notification;
    }

    /**
     * Polls until the latest visible dialog shows exactly this message; PushTest.shownMessage
     * gives null while no dialog is showing, so the comparison stays false until one appears.
     */
    private static void waitForShown(final String message) {
        waitFor("shown: " + message, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return message.equals(PushTest.shownMessage());
            }
        });
    }

    @Test
    public void pausedQueueHoldsNotificationsAndShowsThemOneByOneUrgentFirstAfterResume() {
        startApp();
        PushController.pausePendingQueue();
        PushController.addToPending(notice("first queued"), false, false);
        // Added after the plain notice with its last flag set, yet expected to be shown before it
        // once the queue resumes.
        PushController.addToPending(notice("urgent"), false, true);
        // Gives the main looper half a second in which a notice could have been shown, so the null
        // check proves the pause held both.
        run(500);
        assertNull("nothing shown while paused", PushTest.shownMessage());

        PushController.resumePendingQueue();
        waitForShown("urgent");
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        // The queue shows one notice at a time, so the earlier notice is only expected after the
        // urgent dialog is confirmed here.
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitForShown("first queued");
    }

    @Test
    public void unknownPushTypeIsDroppedGeneralIsAPushAndARepeatWithinTheIntervalIsIgnored() {
        startApp();
        NotificationsDao dao = DatabaseController.getDaoSession().getNotificationsDao();
        PushTest.deliver(PushTest.push("survey", "9101", "r-9101", "unknown type"));
        PushTest.deliver(PushTest.push("general", "9102", "r-9102", "general push"));
        // Same type, message id and reference id as the line before, delivered right after it, so
        // it falls within the repeat interval and must not add a second row.
        PushTest.deliver(PushTest.push("general", "9102", "r-9102", "general push"));
        waitForShown("general push");
        // Lets delayed handling of the three deliveries finish before rows are counted.
        run(500);
        // The survey type is not handled, so nothing is stored under its reference id.
        assertEquals(0, dao.queryBuilder().where(NotificationsDao.Properties.Reference_id.eq("r-9101")).count());
        assertEquals(1, dao.queryBuilder().where(NotificationsDao.Properties.Reference_id.eq("r-9102")).count());
        // A push arriving with the type general is stored with the type PUSH.
        assertEquals("PUSH", dao.queryBuilder().where(NotificationsDao.Properties.Reference_id.eq("r-9102")).unique().getType());
    }
}
