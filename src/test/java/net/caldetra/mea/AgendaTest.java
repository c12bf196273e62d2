package net.caldetra.mea;

import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.TextView;

import net.caldetra.mea.controll.DatabaseController;
import net.caldetra.mea.controll.ViewController;
import net.caldetra.mea.model.greenDao.Block;
import net.caldetra.mea.util.UserDataHelper;
import net.caldetra.mea.view.fragments.MyScheduleFragment;
import net.caldetra.mea.view.fragments.ScheduleFragment;

import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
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
        assertNotNull("no mail was handed on", chooser);
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        return String.valueOf(mail.getCharSequenceExtra(Intent.EXTRA_TEXT));
    }

    /** The session titles the agenda's list shows. */
    private static List<String> rows(ScheduleFragment agenda) {
        RecyclerView list = (RecyclerView) agenda.getView().findViewById(R.id.eventList);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView title = (TextView) list.getChildAt(i).findViewById(R.id.eventTitle);
            if (title != null) {
                names.add(title.getText().toString());
            }
        }
        return names;
    }

    @Test
    public void agendaShowsTheDaySearchesAndExportsByMail() {
        loginAndEnter();
        final ScheduleFragment agenda = new ScheduleFragment();
        open(agenda);
        // the first day in the day bar
        ((ViewGroup) agenda.getView().findViewById(R.id.dayContainer)).getChildAt(0).performClick();
        run(300);
        // the keynote, then the storage session with its sub-session (the lunch break is a separator)
        assertEquals(Arrays.asList("Opening keynote", "Storage at grid scale", "Storage at grid scale"), rows(agenda));

        // what the search field hands on as the user types
        agenda.onQueryTextChange("financing");
        waitFor("the search result", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !rows(agenda).contains("Opening keynote");
            }
        });
        run(300);
        assertEquals(Arrays.asList("Panel: financing the transition"), rows(agenda));
        agenda.onQueryTextChange("");
        run(300);

        agenda.getView().getRootView().findViewById(R.id.titleBarExportButton).performClick();
        String mail = sentMail();
        assertTrue(mail, mail.contains("Opening keynote") && mail.contains("Closing remarks") && mail.contains("Hall A"));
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
