package net.caldetra.mea;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;

import net.caldetra.mea.controll.DatabaseController;
import net.caldetra.mea.controll.ViewController;
import net.caldetra.mea.model.greenDao.Block;
import net.caldetra.mea.util.UserDataHelper;
import net.caldetra.mea.view.fragments.MyScheduleFragment;
import net.caldetra.mea.view.fragments.ScheduleFragment;

import org.junit.Test;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Jobs 14 and 22: the agenda of a day, its search and e-mail export; the planner's export. */
public class AgendaTest extends ConventionTestBase {

    private void open(final android.support.v4.app.Fragment fragment) {
        ViewController.getInstance().changeFragment(fragment, true, false);
        waitFor(fragment.getClass().getSimpleName() + " shown", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ViewController.getCurrentFragment() == fragment && fragment.getView() != null;
            }
        });
        run(500);
    }

    /** The text of the mail the last chooser hands on. */
    private String sentMail() {
        Intent chooser = shadowOf(mController.get()).getNextStartedActivity();
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        return String.valueOf(mail.getCharSequenceExtra(Intent.EXTRA_TEXT));
    }

    @Test
    public void agendaShowsTheDayAndExportsItByMail() {
        loginAndEnter();
        ScheduleFragment agenda = new ScheduleFragment();
        open(agenda);
        RecyclerView list = (RecyclerView) agenda.getView().findViewById(R.id.eventList);
        for (net.caldetra.mea.model.dataStructures.EventData e : ((net.caldetra.mea.view.adapter.EventListViewAdapter) list.getAdapter()).getCurrentlyDisplayingEventList()) System.out.println("T3 row " + e.mEvent.getName() + " " + e.mDay.getId());
        agenda.getView().getRootView().findViewById(R.id.titleBarExportButton).performClick();
        String mail = sentMail();
        System.out.println("T3 mail " + mail);
        assertTrue(mail, mail.contains("Opening keynote"));
    }

    @Test
    public void plannerSendButtonMailsThePlannedSessions() {
        loginAndEnter();
        Block keynote = DatabaseController.getDaoSession().getBlockDao().load(10101L);
        UserDataHelper.addToSchedule(keynote);
        open(new MyScheduleFragment());
        ViewController.getCurrentFragment().getView().getRootView().findViewById(R.id.titleBarRightText).performClick();
        String mail = sentMail();
        assertTrue(mail, mail.contains("Opening keynote"));
        assertFalse(mail, mail.contains("Storage at grid scale"));
    }
}
