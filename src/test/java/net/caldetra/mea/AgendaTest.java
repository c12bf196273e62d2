/*
 * Drives the agenda (ScheduleFragment), the planner (MyScheduleFragment) and the appointment form
 * (CustomScheduleFragment) through their views. It then checks the rows they list, the mail they
 * hand to a chooser, and what the database and the server's user data hold afterwards. The private
 * helpers share one flow: open or wait for a fragment through ViewController, read the row titles
 * with rows, and inspect the results with sentMail, appointments and serverAppointments. Each test
 * calls loginAndEnter before it touches a screen. The appointment tests start from
 * plannerOnTomorrow, so the form opens on a day an appointment can still be made for.
 */
package net.caldetra.mea;

import android.app.AlertDialog;
import android.app.TimePickerDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.RecyclerView;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import net.caldetra.mea.controll.DatabaseController;
import net.caldetra.mea.controll.ViewController;
import net.caldetra.mea.controll.SessionController;
import net.caldetra.mea.controll.manager.MeaUpdateManager;
import net.caldetra.mea.model.greenDao.Block;
import net.caldetra.mea.model.greenDao.BlockDao;
import net.caldetra.mea.model.greenDao.CustomEvent;
import net.caldetra.mea.model.greenDao.CustomEventDao;
import net.caldetra.mea.util.ScheduleHelper;
import net.caldetra.mea.util.UserDataHelper;
import net.caldetra.mea.view.fragments.AgendaFilterFragment;
import net.caldetra.mea.view.fragments.CustomScheduleFragment;
import net.caldetra.mea.view.fragments.MyScheduleFragment;
import net.caldetra.mea.view.fragments.ScheduleFragment;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** The agenda of a day, its search, filter and e-mail export; the planner's export and own appointments. */
public class AgendaTest extends ConventionTestBase {

    /**
     * Switches fragments through ViewController, then waits until this fragment is current and has
     * a view. The tests look views up through getView(), which would throw on null before that.
     */
    private void open(final android.support.v4.app.Fragment fragment) {
        ViewController.getInstance().changeFragment(fragment, true, false);
        waitFor(fragment.getClass().getSimpleName() + " shown", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // An identity comparison: another instance of the same class being current does
                // not count.
                return ViewController.getCurrentFragment() == fragment && fragment.getView() != null;
            }
        });
        run(500);
    }

    /** The text of the mail the last chooser hands on. */
    private String sentMail() {
        // Robolectric removes each started activity from the queue as it returns it, so a second
        // call sees the next one. The SEND intent is read from the chooser's EXTRA_INTENT.
        Intent chooser = shadowOf(mController.get()).getNextStartedActivity();
        assertNotNull("no mail was handed on", chooser);
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        // String.valueOf turns a missing text extra into "null" instead of throwing, so the
        // caller's contains checks fail with that text as their message.
        return String.valueOf(mail.getCharSequenceExtra(Intent.EXTRA_TEXT));
    }

    /** The session titles the agenda's list shows. */
    private static List<String> rows(Fragment agenda) {
        // Only children the RecyclerView has laid out are read. A child without an eventTitle view
        // is skipped, so separator rows such as the lunch break add no entry.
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
        // The list is read only once the keynote has dropped out, which shows that the search
        // result has replaced the day's rows.
        waitFor("the search result", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return !rows(agenda).contains("Opening keynote");
            }
        });
        run(300);
        assertEquals(Arrays.asList("Panel: financing the transition"), rows(agenda));
        // Clearing the query brings back the whole day before the export. The mail check below
        // also expects Closing remarks, a title that is not among the rows asserted above.
        agenda.onQueryTextChange("");
        run(300);

        // The export button sits in the activity's title bar, outside the fragment's own view, so
        // it is found from the root view.
        agenda.getView().getRootView().findViewById(R.id.titleBarExportButton).performClick();
        String mail = sentMail();
        assertTrue(mail, mail.contains("Opening keynote") && mail.contains("Closing remarks") && mail.contains("Hall A"));
    }

    @Test
    public void plannerSendButtonMailsThePlannedSessions() {
        loginAndEnter();
        // Row 10101 is the keynote. Planning it alone lets the mail check show that a session left
        // out of the planner, the storage session, stays out of the mail.
        Block keynote = DatabaseController.getDaoSession().getBlockDao().load(10101L);
        UserDataHelper.addToSchedule(keynote);
        open(new MyScheduleFragment());
        // Like the export button, the send button lives in the title bar, so it is reached from
        // the root view.
        ViewController.getCurrentFragment().getView().getRootView().findViewById(R.id.titleBarRightText).performClick();
        String mail = sentMail();
        assertTrue(mail, mail.contains("Opening keynote"));
        assertFalse(mail, mail.contains("Storage at grid scale"));
    }

    @Test
    public void aDefaultBlockOfTheProfileNotYetStoredIsAddedToThePlanner() {
        loginAndEnter();
        // Anna's profile in 101 gives the keynote's block as a default; here it is not stored yet
        DatabaseController.getDaoSession().getBlockDao().deleteByKey(10101L);
        // The count of exactly one below shows both that the row was written with InPlaner set and
        // that no second copy was written.
        ScheduleHelper.addDefaultToMyPlanner(SessionController.getInstance().getLoginData());
        // the row in the database, in the planner
        assertEquals(1, DatabaseController.getDaoSession().getBlockDao().queryBuilder()
                .where(BlockDao.Properties.Id.eq(10101L), BlockDao.Properties.InPlaner.eq(true)).count());
    }

    @Test
    public void filterByCategoryShowsOnlyItsSessions() {
        loginAndEnter();
        final ScheduleFragment agenda = new ScheduleFragment();
        open(agenda);
        // today: the workshop, the lounge and the panel
        ((ViewGroup) agenda.getView().findViewById(R.id.dayContainer)).getChildAt(1).performClick();
        run(300);
        // Three rows before filtering, so the single row expected afterwards shows the filter
        // removed the other two.
        assertEquals(3, rows(agenda).size());

        agenda.getView().findViewById(R.id.filterButton).performClick();
        // An array of one lets the anonymous Callable, which may only capture effectively final
        // locals, hand the found fragment back to the test.
        final AgendaFilterFragment[] filter = new AgendaFilterFragment[1];
        waitFor("the filter shown", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The filter is looked up in the activity's support fragment manager by its class
                // name as tag, not through ViewController.
                filter[0] = (AgendaFilterFragment) mController.get().getSupportFragmentManager().findFragmentByTag(AgendaFilterFragment.class.getName());
                return filter[0] != null && filter[0].getView() != null;
            }
        });
        run(300);
        ViewGroup categories = (ViewGroup) filter[0].getView().findViewById(R.id.categoryContainer);
        assertEquals(3, categories.getChildCount());
        View workshop = null;
        // The loop keeps the last child whose filterName reads Workshop. The assertNotNull below
        // fails the test when there is none.
        for (int i = 0; i < categories.getChildCount(); i++) {
            TextView name = (TextView) categories.getChildAt(i).findViewById(R.id.filterName);
            if (name.getText().toString().equals("Workshop")) {
                workshop = categories.getChildAt(i);
            }
        }
        assertNotNull("no Workshop category in the filter", workshop);
        workshop.performClick();
        filter[0].getView().findViewById(R.id.acceptFilterButton).performClick();
        // The wait ends on a single row. The exact title is then compared, so a wrong category
        // left alone would still fail.
        waitFor("the filtered agenda", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return rows(agenda).size() == 1;
            }
        });
        assertEquals(Arrays.asList("Workshop: logistics without emissions"), rows(agenda));
    }

    @Test
    public void searchInACategorysAgendaKeepsToItAndFindsASpeakerByFirstName() {
        loginAndEnter();
        // the agenda a session's category opens (the Workshop category)
        final ScheduleFragment agenda = new ScheduleFragment();
        Bundle args = new Bundle();
        args.putBoolean(ScheduleFragment.ARGS, true);
        // Arguments and config are set before open. Android rejects setArguments once a fragment
        // is added, and the fragment needs both when its view is built.
        agenda.setArguments(args);
        agenda.setScheduleConfig(new ScheduleFragment.ScheduleConfig(true, true, true, false, null, Arrays.asList(2L)));
        open(agenda);
        // "es" is also in sessions of other categories
        searchFor(agenda, "es", Arrays.asList("Workshop: logistics without emissions"));
        // Jonas Weber speaks in the workshop
        searchFor(agenda, "Jonas", Arrays.asList("Workshop: logistics without emissions"));
    }

    /** Types a term that matches nothing, then the given one, into the agenda's search and checks the rows it shows. */
    private static void searchFor(final ScheduleFragment agenda, String term, List<String> expected) {
        // A search for a term that matches nothing, waited on until the list is empty, makes sure
        // the rows read later come from the new term and not from the previous result or the
        // unfiltered day.
        agenda.onQueryTextChange("xyz");
        waitFor("the empty search result", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return rows(agenda).isEmpty();
            }
        });
        agenda.onQueryTextChange(term);
        waitFor("the search result for " + term, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // This wait ends on the first non-empty list. The further run before the
                // comparison lets a result that would grow to include other categories show up and
                // fail the equality.
                return !rows(agenda).isEmpty();
            }
        });
        run(300);
        assertEquals(expected, rows(agenda));
    }

    /** Sets a time the way the picker hands it on: tap the field, set the picker, tap OK. */
    private void pickTime(CustomScheduleFragment form, int layout, int hour, int minute) {
        // The tap opens a TimePickerDialog, taken as the latest dialog. updateTime followed by the
        // positive button hands the time to the form through the picker's own callback.
        form.getView().findViewById(layout).performClick();
        run(200);
        TimePickerDialog picker = (TimePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateTime(hour, minute);
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        run(200);
    }

    private CustomScheduleFragment form() {
        // Waits until the current fragment is a CustomScheduleFragment with a view. The cast in
        // the return relies on this.
        waitFor("the appointment form", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ViewController.getCurrentFragment() instanceof CustomScheduleFragment
                        && ViewController.getCurrentFragment().getView() != null;
            }
        });
        run(300);
        return (CustomScheduleFragment) ViewController.getCurrentFragment();
    }

    private MyScheduleFragment planner() {
        // Same wait as in form, for the planner after the form has closed.
        waitFor("the planner again", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ViewController.getCurrentFragment() instanceof MyScheduleFragment
                        && ViewController.getCurrentFragment().getView() != null;
            }
        });
        // the planner checks the versions when it shows, which may start a sync
        waitForQueuedRequests();
        return (MyScheduleFragment) ViewController.getCurrentFragment();
    }

    /** Waits until the condition holds without running the main looper, so no screen changes meanwhile. */
    private static void waitWithTheScreenHeld(String what, Callable<Boolean> condition) throws Exception {
        // 180000 ms is a three-minute limit. Once it passes, the assertion fails the test with the
        // label. The loop checks the condition every 20 ms, and an exception thrown by the
        // condition fails the test at once.
        long end = System.currentTimeMillis() + 180000;
        while (!Boolean.TRUE.equals(condition.call())) {
            assertTrue("timed out waiting: " + what, System.currentTimeMillis() < end);
            Thread.sleep(20);
        }
    }

    /** The appointments the stand-in holds for Anna in 101. */
    private static JSONArray serverAppointments() throws Exception {
        String sid = SessionController.getInstance().getLoginData().getIdentifier();
        // Builds the user-data path from CONVENTION and the logged-in identifier, then takes
        // data.appointments. org.json throws JSONException when either key is absent.
        return new JSONObject(StandInCalls.get("/conference/api/user-data/" + CONVENTION + "/" + sid)).getJSONObject("data").getJSONArray("appointments");
    }

    private static List<CustomEvent> appointments() {
        // Rows flagged Deleted are left out, so a deleted appointment stops counting here even
        // while its row remains.
        return DatabaseController.getDaoSession().getCustomEventDao().queryBuilder()
                .where(CustomEventDao.Properties.Deleted.eq(false)).list();
    }

    /** Taps the planner row with this title. */
    private static void tapRow(MyScheduleFragment planner, String title) {
        RecyclerView list = (RecyclerView) planner.getView().findViewById(R.id.eventList);
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView t = (TextView) list.getChildAt(i).findViewById(R.id.eventTitle);
            if (t != null && t.getText().toString().equals(title)) {
                // The click goes to eventListEntryLayout within the row, not to the title text.
                list.getChildAt(i).findViewById(R.id.eventListEntryLayout).performClick();
                return;
            }
        }
        // The error lists the titles shown, to tell a missing row from a wrong title.
        throw new AssertionError("no row " + title + " in " + rows(planner));
    }

    /** Logs in, enters 101 and opens the planner on tomorrow, a day an appointment can still be made for. */
    private MyScheduleFragment plannerOnTomorrow() {
        loginAndEnter();
        MyScheduleFragment planner = new MyScheduleFragment();
        open(planner);
        ((ViewGroup) planner.getView().findViewById(R.id.dayContainer)).getChildAt(2).performClick();
        run(300);
        return planner;
    }

    /** Opens a new appointment's form from tomorrow's planner and leaves it unsaved (back, OK); returns that planner. */
    private MyScheduleFragment leaveANewAppointmentUnsaved() {
        MyScheduleFragment planner = plannerOnTomorrow();
        // Opens an empty form. Back then raises a confirmation dialog, and its positive button
        // leaves without saving.
        planner.getView().findViewById(R.id.addEventButton).performClick();
        form();
        mController.get().onBackPressed();
        run(200);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        return planner;
    }

    @Test
    public void leavingANewAppointmentUnsavedReturnsToThePlanner() {
        MyScheduleFragment planner = leaveANewAppointmentUnsaved();
        // assertSame shows that the very planner instance left earlier comes back, not a new one.
        assertSame(planner, planner());
        // Nothing was stored for the abandoned form.
        assertTrue(appointments().isEmpty());
    }

    @Test
    public void thePlannerBackFromTheFormShowsWhatAnUpdateBrings() {
        leaveANewAppointmentUnsaved();
        MyScheduleFragment planner = planner();
        // an appointment another device made for tomorrow, merged; then a version check
        CustomEvent other = new CustomEvent();
        other.setTitle("Dinner with Ben");
        other.setDescription("");
        // Day 1013 is tomorrow, the day the planner shows, and the date is copied from that day's
        // row so both fields agree.
        other.setDayId(1013L);
        other.setDate(DatabaseController.getDaoSession().getDayDao().load(1013L).getDay_date());
        other.setStart("19:00");
        other.setConvention_id(101L);
        other.setDeleted(false);
        // NeedSync and IsTemp false make the row look like an appointment already merged from the
        // server.
        other.setNeedSync(false);
        other.setIsTemp(false);
        DatabaseController.getDaoSession().getCustomEventDao().insert(other);
        // Only the version check follows the insert, so the assertion shows that the planner picks
        // up rows it did not create itself.
        MeaUpdateManager.getInstance().checkVersions();
        run(300);
        assertTrue(rows(planner).toString(), rows(planner).contains("Dinner with Ben"));
    }

    @Test
    public void aNewAppointmentIsStoredOnTheDayPickedInTheDateDialog() {
        MyScheduleFragment planner = plannerOnTomorrow();
        planner.getView().findViewById(R.id.addEventButton).performClick();
        CustomScheduleFragment form = form();
        ((EditText) form.getView().findViewById(R.id.editTitle)).setText("Call the venue");
        // the dialog offers today and tomorrow; the form starts on tomorrow, the user picks today
        form.getView().findViewById(R.id.editDayLayout).performClick();
        run(200);
        AlertDialog days = (AlertDialog) ShadowDialog.getLatestDialog();
        // Item 0 is today (day 1012), while the form started on tomorrow. Both the day id and the
        // date are asserted, so a form that changed only one of them fails.
        shadowOf(days).clickOnItem(0);
        run(200);
        form.getView().findViewById(R.id.addEventButton).performClick();
        run(300);
        assertEquals(1, appointments().size());
        assertEquals(1012L, (long) appointments().get(0).getDayId());
        assertEquals(DatabaseController.getDaoSession().getDayDao().load(1012L).getDay_date(), appointments().get(0).getDate());
    }

    @Test
    public void ownAppointmentIsCreatedEditedAndDeleted() throws Exception {
        MyScheduleFragment planner = plannerOnTomorrow();
        planner.getView().findViewById(R.id.addEventButton).performClick();
        CustomScheduleFragment form = form();
        ((EditText) form.getView().findViewById(R.id.editTitle)).setText("Meet the supplier");
        // The start and end times are set through the picker dialogs, as a user would set them.
        pickTime(form, R.id.editStartLayout, 14, 30);
        pickTime(form, R.id.editEndLayout, 15, 0);
        form.getView().findViewById(R.id.addEventButton).performClick();
        // the sync collects the changes on its own thread; the planner the form returns to lists the
        // appointments stored when it shows, so the server's copy is merged before it shows
        waitWithTheScreenHeld("the appointment on the server", new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                // The local row's IsTemp turning false shows that the server's copy was merged
                // back into the database.
                return serverAppointments().length() == 1 && !appointments().get(0).getIsTemp();
            }
        });
        CustomEvent created = appointments().get(0);
        assertEquals("Meet the supplier", created.getTitle());
        assertEquals(1013L, (long) created.getDayId());
        // startsWith leaves room for further characters after hours and minutes in the stored
        // time.
        assertTrue(created.getStart(), created.getStart().startsWith("14:30"));
        assertTrue(created.getEnd(), created.getEnd().startsWith("15:00"));
        JSONObject sent = serverAppointments().getJSONObject(0);
        assertEquals("Meet the supplier", sent.getString("title"));
        // the sync's reply keeps the keynote that Anna's profile puts in her planner
        assertTrue(DatabaseController.getDaoSession().getBlockDao().load(10101L).getInPlaner());

        // edit: tap the row in the planner, change the title, save
        planner = planner();
        // The planner shown after the form already lists the new appointment.
        assertTrue(rows(planner).toString(), rows(planner).contains("Meet the supplier"));
        tapRow(planner, "Meet the supplier");
        form = form();
        ((EditText) form.getView().findViewById(R.id.editTitle)).setText("Meet the new supplier");
        // An existing appointment is saved with saveButton. A new one uses addEventButton.
        form.getView().findViewById(R.id.saveButton).performClick();
        waitFor("the edit on the server and back in the database", new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                // NeedSync false means the local edit is no longer waiting to be sent.
                return serverAppointments().getJSONObject(0).getString("title").equals("Meet the new supplier")
                        && !appointments().isEmpty() && !appointments().get(0).getNeedSync();
            }
        });
        // Still one row: the edit updated the appointment instead of adding another.
        assertEquals(1, appointments().size());
        assertEquals("Meet the new supplier", appointments().get(0).getTitle());
        // a title change keeps the day and the times
        assertEquals(1013L, (long) appointments().get(0).getDayId());
        assertTrue(appointments().get(0).getStart(), appointments().get(0).getStart().startsWith("14:30"));
        assertTrue(String.valueOf(appointments().get(0).getEnd()), String.valueOf(appointments().get(0).getEnd()).startsWith("15:00"));

        // delete: open it again, delete, confirm
        planner = planner();
        tapRow(planner, "Meet the new supplier");
        form = form();
        form.getView().findViewById(R.id.deleteButton).performClick();
        run(200);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        waitFor("the deletion on the server and in the database", new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                // The server's list and the local non-deleted rows must both be empty.
                return serverAppointments().length() == 0 && appointments().isEmpty();
            }
        });
        // planner() waits for the planner again before its rows are read.
        assertFalse(rows(planner()).contains("Meet the new supplier"));
    }
}
