/*
 * Exercises the session screens of the entered convention: current sessions and their periodic
 * refresh, and session details with planner, rating, calendar export, speakers, sub-sessions and
 * files. It also covers notes, questions, activity recreation and a tablet layout. Most tests
 * reach a session through openFromAgenda, which opens the agenda from the dashboard tile unless it
 * is already shown, then taps the row with the matching title. Each change made in the app is
 * checked in the greenDao tables at once and on the server through userData or StandInCalls. The
 * server waits also wait for queued requests, so one change's answer is merged before the next
 * change.
 */
package net.caldetra.mea;

import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.os.Message;
import android.os.MessageQueue;
import android.os.SystemClock;
import android.provider.CalendarContract;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.widget.EditText;
import android.widget.RatingBar;
import android.widget.TextView;

import net.caldetra.mea.controll.DatabaseController;
import net.caldetra.mea.controll.ViewController;
import net.caldetra.mea.model.greenDao.Event;
import net.caldetra.mea.model.greenDao.EventRating;
import net.caldetra.mea.model.greenDao.EventsHaveSpeakers;
import net.caldetra.mea.model.greenDao.EventsHaveSpeakersDao;
import net.caldetra.mea.model.greenDao.Note;
import net.caldetra.mea.stub.BackendStandIn;
import net.caldetra.mea.util.Utils;
import net.caldetra.mea.view.fragments.AskQuestionFragment;
import net.caldetra.mea.view.fragments.CurrentEventsFragment;
import net.caldetra.mea.view.fragments.DashboardFragment;
import net.caldetra.mea.view.fragments.EventDetailsFragment;
import net.caldetra.mea.view.fragments.NoteFragment;
import net.caldetra.mea.view.fragments.ScheduleFragment;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/** Current sessions, session details, notes on a session, a question about a session. */
public class SessionDetailsTest extends ConventionTestBase {

    @Test
    public void currentSessionsListsWhatRunsNowToday() throws Exception {
        loginAndEnter();
        DashboardTest.completeConventionSetup();
        // The menu opens from the title bar; the short run lets it draw before a row is taken from
        // it.
        mController.get().findViewById(R.id.titleBarMenuButton).performClick();
        run(300);
        DashboardTest.menuRow("currentevents").performClick();
        DashboardTest.waitForScreen(CurrentEventsFragment.class);
        run(500);
        View screen = ViewController.getCurrentFragment().getView();
        // titles reads only the rows the RecyclerView has laid out.
        List<String> rows = titles((RecyclerView) screen.findViewById(R.id.currentEventsList));
        // the lounge runs all of today (00:00 to 23:59); yesterday's keynote and tomorrow's closing do not run
        assertTrue(rows.toString(), rows.contains("Networking lounge"));
        assertFalse(rows.toString(), rows.contains("Opening keynote") || rows.contains("Closing remarks"));
        // The empty-list text stays hidden because at least one session runs now.
        assertEquals(View.GONE, screen.findViewById(R.id.noCurrentEventsTextView).getVisibility());

        // leaving the screen ends its minute-by-minute refresh
        mController.get().findViewById(R.id.titleBarMenuButton).performClick();
        run(300);
        // Going to the dashboard through the menu must also drop every runnable
        // CurrentEventsFragment posted to the main queue.
        DashboardTest.menuRow("start").performClick();
        DashboardTest.waitForScreen(DashboardFragment.class);
        run(500);
        assertFalse("a refresh of the left screen is still queued", refreshQueued());
    }

    /** Whether the main thread's queue holds a runnable of CurrentEventsFragment. */
    private static boolean refreshQueued() throws Exception {
        // MessageQueue keeps pending messages as a linked list that starts at its hidden field
        // mMessages and is chained through Message.next. Both are read by reflection because no
        // public API lists queued messages.
        Field head = MessageQueue.class.getDeclaredField("mMessages");
        head.setAccessible(true);
        Field next = Message.class.getDeclaredField("next");
        next.setAccessible(true);
        for (Message m = (Message) head.get(Looper.getMainLooper().getQueue()); m != null; m = (Message) next.get(m)) {
            // Matches runnables whose class is declared inside CurrentEventsFragment, such as
            // anonymous or nested classes.
            if (m.getCallback() != null && m.getCallback().getClass().getEnclosingClass() == CurrentEventsFragment.class) {
                return true;
            }
        }
        return false;
    }

    @Test
    public void sessionDetailsPlannerRatingExportSpeakersSubSessionsCategoriesFiles() throws Exception {
        loginAndEnter();
        EventDetailsFragment keynote = openFromAgenda("Opening keynote", 0);
        View v = keynote.getView();
        // The first category chip reads Keynote, exactly one speaker is listed, and the first file
        // is the slides.
        assertEquals("Keynote", ((TextView) ((ViewGroup) v.findViewById(R.id.categoryContainer)).getChildAt(0).findViewById(R.id.categoryName)).getText().toString());
        assertTrue(texts(v.findViewById(R.id.speakerLayout), R.id.name).toString(), texts(v.findViewById(R.id.speakerLayout), R.id.name).size() == 1);
        assertEquals("Keynote slides", texts(v.findViewById(R.id.filesContainer), R.id.fileName).get(0));

        // My Planner: each tap turns the block's planner state over; the server keeps the user's planner
        boolean planned = DatabaseController.getDaoSession().getBlockDao().load(10101L).getInPlaner();
        v.findViewById(R.id.myPlanerLayout).performClick();
        // The tap changes the local row at once; the server list follows asynchronously.
        assertEquals(!planned, DatabaseController.getDaoSession().getBlockDao().load(10101L).getInPlaner());
        // Waits for the server's list and for queued requests, so the second tap cannot race the
        // first tap's answer.
        waitForServerList("blocks", "10101", !planned);
        v.findViewById(R.id.myPlanerLayout).performClick();
        assertEquals(planned, DatabaseController.getDaoSession().getBlockDao().load(10101L).getInPlaner());
        waitForServerList("blocks", "10101", planned);

        // rating: four stars stored for the user and posted to the server
        ((RatingBar) v.findViewById(R.id.eventRatingBar)).setRating(4f);
        // unique fails if more than one rating row exists, so setting the rating must create
        // exactly one.
        EventRating rating = DatabaseController.getDaoSession().getEventRatingDao().queryBuilder().unique();
        assertEquals(4, (int) rating.getRate());
        waitFor("the rating on the server", new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                JSONArray ratings = userData().getJSONArray("ratings");
                // The server must hold exactly one rating, for event 101001, with er_rating 4.
                return ratings.length() == 1 && ratings.getJSONObject(0).getLong("event_id") == 101001L
                        && ratings.getJSONObject(0).getInt("er_rating") == 4;
            }
        });

        // export to the calendar: the insert intent with the block's title, room and times
        mController.get().findViewById(R.id.titleBarExportButton).performClick();
        // The export starts a chooser; the insert intent itself travels inside it as EXTRA_INTENT.
        Intent chooser = shadowOf(mController.get()).getNextStartedActivity();
        Intent insert = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_INSERT, insert.getAction());
        assertEquals("Opening keynote", insert.getStringExtra(CalendarContract.Events.TITLE));
        assertEquals("Hall A", insert.getStringExtra(CalendarContract.Events.EVENT_LOCATION));
        long begin = insert.getLongExtra(CalendarContract.EXTRA_EVENT_BEGIN_TIME, 0);
        // Only the duration is compared: end minus begin must be 45 minutes, 2,700,000 ms, so the
        // check does not depend on clock or time zone.
        assertEquals(45 * 60 * 1000L, insert.getLongExtra(CalendarContract.EXTRA_EVENT_END_TIME, 0) - begin);

        // the storage session lists its sub-session and two speakers
        mController.get().onBackPressed();
        DashboardTest.waitForScreen(ScheduleFragment.class);
        EventDetailsFragment storage = openFromAgenda("Storage at grid scale", 0);
        assertEquals(1, texts(storage.getView().findViewById(R.id.subsessionLayout), R.id.eventTitle).size());
        assertEquals(2, texts(storage.getView().findViewById(R.id.speakerLayout), R.id.name).size());
    }

    @Test
    public void aSpeakerWithoutPositionIsListedAfterTheOneWithOne() {
        loginAndEnter();
        // the storage session's two speakers: the first without a position, the second with one
        List<EventsHaveSpeakers> links = DatabaseController.getDaoSession().getEventsHaveSpeakersDao().queryBuilder()
                .where(EventsHaveSpeakersDao.Properties.Event_id.eq(101002L)).list();
        // The speaker links of event 101002 are rewritten so the first has no position and the
        // second has position 1, then saved in one transaction.
        links.get(0).setPosition(null);
        links.get(1).setPosition(1);
        DatabaseController.getDaoSession().getEventsHaveSpeakersDao().updateInTx(links);
        EventDetailsFragment storage = openFromAgenda("Storage at grid scale", 0);
        List<String> names = texts(storage.getView().findViewById(R.id.speakerLayout), R.id.name);
        assertEquals(2, names.size());
        // The second name shown must belong to the first link's person, which places the speaker
        // without a position last.
        assertTrue(names.toString(), names.get(1).contains(links.get(0).getPerson().getLastname()));
    }

    @Test
    public void noteAddEditShareDelete() throws Exception {
        loginAndEnter();
        EventDetailsFragment details = openFromAgenda("Opening keynote", 0);

        writeNote(details, "Ask about storage costs");
        // The note is stored under the keynote's event id 101001, so the edit below replaces this
        // same row.
        Note note = DatabaseController.getDaoSession().getNoteDao().load(101001L);
        assertEquals("Ask about storage costs", note.getText());
        waitForServerNote("Ask about storage costs");

        // edit through the notes tab
        details.getView().findViewById(R.id.editNote).performClick();
        // writeNote taps the note layout only when no NoteFragment is active yet, so the dialog
        // opened by the edit button is reused.
        writeNote(details, "Ask about grid costs");
        assertEquals("Ask about grid costs", DatabaseController.getDaoSession().getNoteDao().load(101001L).getText());
        waitForServerNote("Ask about grid costs");

        details.getView().findViewById(R.id.shareNote).performClick();
        // Sharing also goes through a chooser. The shared text must start with the session title
        // and end with the note after a blank line.
        Intent chooser = shadowOf(mController.get()).getNextStartedActivity();
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT), share.getStringExtra(Intent.EXTRA_TEXT).startsWith("Opening keynote\n")
                && share.getStringExtra(Intent.EXTRA_TEXT).endsWith("\n\nAsk about grid costs"));

        details.getView().findViewById(R.id.deleteNote).performClick();
        ((android.app.AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        run(300);
        // Locally the row is only flagged deleted and stays in the table, while the server's note
        // list becomes empty.
        assertTrue(DatabaseController.getDaoSession().getNoteDao().load(101001L).getDeleted());
        waitFor("the note gone from the server", new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return userData().getJSONArray("notes").length() == 0;
            }
        });
    }

    @Test
    public void askAQuestionReachesTheServer() {
        loginAndEnter();
        EventDetailsFragment details = openFromAgenda("Opening keynote", 0);
        tap(details.getView().findViewById(R.id.askQuestionButton));
        final AskQuestionFragment ask = waitForDialog(AskQuestionFragment.class);
        ((EditText) ask.getView().findViewById(R.id.questionEditText)).setText("How fast can storage grow?");
        dialogView(ask, R.id.titleBarRightText).performClick();
        waitFor("the question on the server", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                for (String q : BackendStandIn.state().questionsAsked()) {
                    // The server records a question as fields joined by pipes, starting with
                    // convention 101 and event 101001 and ending with the question in lower case;
                    // the fields in between are not checked.
                    if (q.startsWith("101|101001|") && q.endsWith("|how fast can storage grow?")) {
                        return true;
                    }
                }
                return false;
            }
        });
    }

    @Test
    public void sessionDetailsComeBackAfterTheActivityWasRecreated() {
        loginAndEnter();
        openFromAgenda("Opening keynote", 0);
        // After recreation the details fragment must come back with its event loaded, not just as
        // the right screen type.
        mController.recreate();
        DashboardTest.waitForScreen(EventDetailsFragment.class);
        run(500);
        assertEquals("Opening keynote", ((TextView) ViewController.getCurrentFragment().getView().findViewById(R.id.eventTitle)).getText().toString());
    }

    @Test
    public void categoryOfASessionOpenedFromAnExhibitorOpensTheAgendaOfThatCategory() {
        loginAndEnter();
        DashboardTest.completeConventionSetup();
        // the keynote as an exhibitor's page or a sub-session row opens it (without the agenda's settings)
        ViewController.getInstance().changeFragment(new EventDetailsFragment(101001L, 10101L), true, true);
        DashboardTest.waitForScreen(EventDetailsFragment.class);
        run(500);
        ((ViewGroup) ViewController.getCurrentFragment().getView().findViewById(R.id.categoryContainer)).getChildAt(0).performClick();
        DashboardTest.waitForScreen(ScheduleFragment.class);
    }

    @Test
    public void tabletDetailsOfASessionWithoutNotesSettle() {
        loginAndEnter();
        Event keynote = DatabaseController.getDaoSession().getEventDao().load(101001L);
        // Notes are switched off for the keynote before the tablet layout is built.
        keynote.setNotes(false);
        DatabaseController.getDaoSession().getEventDao().update(keynote);
        DashboardTest.completeConventionSetup();
        // the same app on a tablet, the session as the agenda opens it
        RuntimeEnvironment.setQualifiers("+sw720dp-w720dp-h1024dp");
        mController.recreate();
        run(500);
        assertTrue(Utils.isTablet(mController.get()));
        ViewController.getInstance().changeFragment(new EventDetailsFragment(101001L, 10101L), true, true);
        DashboardTest.waitForScreen(EventDetailsFragment.class);
        run(500);
        EventDetailsFragment details = (EventDetailsFragment) ViewController.getCurrentFragment();
        // A one-element array, because the anonymous listener can only change a final variable's
        // contents.
        final int[] layouts = {0};
        details.getView().getViewTreeObserver().addOnGlobalLayoutListener(new ViewTreeObserver.OnGlobalLayoutListener() {
            @Override
            public void onGlobalLayout() {
                layouts[0]++;
            }
        });
        run(500);
        int settled = layouts[0];
        run(500);
        // Equal counts half a second apart mean the layout has settled rather than layout passes
        // triggering one another.
        assertEquals(settled, layouts[0]);
    }

    // ------------------------------------------------------------------ helpers

    /** Opens the agenda from the dashboard tile, taps the day and the session's row. */
    private EventDetailsFragment openFromAgenda(String title, int day) {
        // Reuses an agenda that is already open; otherwise completes the convention setup and taps
        // the Agenda tile.
        if (!(ViewController.getCurrentFragment() instanceof ScheduleFragment)) {
            DashboardTest.completeConventionSetup();
            DashboardTest.clickable(DashboardTest.withText(ViewController.getCurrentFragment().getView().findViewById(R.id.tilesContainer), "Agenda")).performClick();
            DashboardTest.waitForScreen(ScheduleFragment.class);
            run(500);
        }
        View agenda = ViewController.getCurrentFragment().getView();
        ((ViewGroup) agenda.findViewById(R.id.dayContainer)).getChildAt(day).performClick();
        run(300);
        RecyclerView list = (RecyclerView) agenda.findViewById(R.id.eventList);
        View row = null;
        // Only rows already laid out are searched, so the session must be visible on that day
        // without scrolling; the first row with a matching title is used.
        for (int i = 0; i < list.getChildCount() && row == null; i++) {
            TextView name = (TextView) list.getChildAt(i).findViewById(R.id.eventTitle);
            if (name != null && title.equals(name.getText().toString())) {
                row = list.getChildAt(i).findViewById(R.id.eventListEntryLayout);
            }
        }
        assertNotNull("no agenda row " + title, row);
        row.performClick();
        DashboardTest.waitForScreen(EventDetailsFragment.class);
        run(500);
        return (EventDetailsFragment) ViewController.getCurrentFragment();
    }

    /** Taps the note button (or uses the open note dialog), types the text and saves. */
    private void writeNote(EventDetailsFragment details, String text) {
        if (ViewController.getActiveFragmentInstance(NoteFragment.class) == null) {
            details.getView().findViewById(R.id.noticeLayout).performClick();
        }
        NoteFragment note = waitForDialog(NoteFragment.class);
        ((EditText) note.getView().findViewById(R.id.noteText)).setText(text);
        dialogView(note, R.id.titleBarRightText).performClick();
        // Saving closes the dialog; waiting for that keeps the next step from finding the old
        // dialog.
        waitFor("the note dialog closed", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ViewController.getActiveFragmentInstance(NoteFragment.class) == null;
            }
        });
        // Gives the save's follow-up work on the looper time to run before the caller checks the
        // database.
        run(300);
    }

    /**
     * Waits until a fragment of the type is active and has a view, then returns it after a short
     * run. The cast is unchecked because the lookup's result is not typed as T.
     */
    @SuppressWarnings("unchecked")
    static <T extends Fragment> T waitForDialog(final Class<T> type) {
        waitFor(type.getSimpleName() + " shown", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Fragment f = ViewController.getActiveFragmentInstance(type);
                return f != null && f.getView() != null;
            }
        });
        run(300);
        return (T) ViewController.getActiveFragmentInstance(type);
    }

    /** A view of the dialog's own title bar. */
    static View dialogView(DialogFragment fragment, int id) {
        Dialog dialog = fragment.getDialog();
        // Searches the dialog's window first; when there is no dialog or the id is not in it,
        // falls back to the hosting activity's views.
        View view = dialog != null ? dialog.findViewById(id) : null;
        return view != null ? view : fragment.getActivity().findViewById(id);
    }

    /** A tap as the finger gives it (the interaction buttons react to touches only). */
    private static void tap(View view) {
        long now = SystemClock.uptimeMillis();
        // DOWN and UP at the same point 5,5 inside the view, 50 ms apart, form a short tap rather
        // than a long press.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 5, 5, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 5, 5, 0));
        run(300);
    }

    /**
     * Collects the titles of laid-out rows that have an eventTitle view; other rows are skipped.
     */
    private static List<String> titles(RecyclerView list) {
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            TextView title = (TextView) list.getChildAt(i).findViewById(R.id.eventTitle);
            if (title != null) {
                names.add(title.getText().toString());
            }
        }
        return names;
    }

    private static List<String> texts(View container, int id) {
        List<String> result = new ArrayList<>();
        // The container must be a ViewGroup; each direct child is searched for the id, and matches
        // that are not text views are skipped.
        ViewGroup group = (ViewGroup) container;
        for (int i = 0; i < group.getChildCount(); i++) {
            View text = group.getChildAt(i).findViewById(id);
            if (text instanceof TextView) {
                result.add(((TextView) text).getText().toString());
            }
        }
        return result;
    }

    private static JSONObject userData() throws Exception {
        String sid = net.caldetra.mea.controll.SessionController.getInstance().getLoginData().getIdentifier();
        // Requests the server's user data for this convention and session identifier and returns
        // its data object, which holds lists such as notes and ratings.
        return new JSONObject(StandInCalls.get("/conference/api/user-data/" + CONVENTION + "/" + sid)).getJSONObject("data");
    }

    private static void waitForServerList(final String key, final String id, final boolean present) {
        waitFor(key + (present ? " holds " : " lacks ") + id + " on the server", new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                // True once the id's membership in the server list equals present, so the same
                // helper waits for either an addition or a removal.
                return StandInCalls.userDataList(CONVENTION, key).contains(id) == present;
            }
        });
        // its answer merged before the next change
        waitForQueuedRequests();
    }

    private static void waitForServerNote(final String text) {
        waitFor("the note on the server: " + text, new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                JSONArray notes = userData().getJSONArray("notes");
                // The server must hold exactly one note, on event 101001, with the expected text.
                return notes.length() == 1 && notes.getJSONObject(0).getLong("event_id") == 101001L
                        && text.equals(notes.getJSONObject(0).getString("text"));
            }
        });
        // its answer merged before the next change
        waitForQueuedRequests();
    }
}
