/*
 * Drives the participation features through the UI and checks what arrived on the server, either
 * through BackendStandIn's state or through StandInCalls. The tests cover a survey opened from a
 * dashboard tile, a quiz opened from the menu list, a quiz request's timeout callback, a session's
 * wall of ideas (post, like, sort) and a session with two votings. The helpers at the end find
 * views by type and text with a depth-first search, read the wall's rows through its adapter, wait
 * for modal fragments and send a tap as raw touch events. The ids, texts and counts the tests
 * assert must match the convention data served for CONVENTION.
 */
package net.caldetra.mea;

import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import net.caldetra.mea.controll.DatabaseController;
import net.caldetra.mea.controll.ViewController;
import net.caldetra.mea.model.greenDao.EventsHaveVotings;
import net.caldetra.mea.network.request.BaseRequest;
import net.caldetra.mea.network.request.QuizRequest;
import net.caldetra.mea.stub.BackendStandIn;
import net.caldetra.mea.view.fragments.DashboardFragment;
import net.caldetra.mea.view.fragments.EventDetailsFragment;
import net.caldetra.mea.view.fragments.QuizFragment;
import net.caldetra.mea.view.fragments.QuizListFragment;
import net.caldetra.mea.view.fragments.QuizResultsFragment;
import net.caldetra.mea.view.fragments.SurveyFragment;
import net.caldetra.mea.view.fragments.WOIFragment;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** Voting, quiz (list, answers, results) and the wall of ideas (feed, post, like, sort). */
public class ParticipationTest extends ConventionTestBase {

    @Test
    public void votingTileSendsTheAnswersAndTheStandInCountsThem() {
        loginAndEnter();
        DashboardTest.completeConventionSetup();
        DashboardTest.clickable(DashboardTest.withText(currentFragment(DashboardFragment.class).getView().findViewById(R.id.tilesContainer), "Vote now")).performClick();
        DashboardTest.waitForScreen(SurveyFragment.class);
        // Lets the survey's questions render before their options are searched.
        run(300);
        View survey = ViewController.getCurrentFragment().getView();
        ViewGroup questions = (ViewGroup) survey.findViewById(R.id.surveyQuestionContainer);
        ((CompoundButton) button(questions, "Somewhat useful")).setChecked(true);
        ((CompoundButton) button(questions, "Hydrogen")).setChecked(true);
        ((CompoundButton) button(questions, "Financing")).setChecked(true);
        // Takes the first EditText in depth-first order among the questions, which is the
        // free-text answer here.
        first(questions, EditText.class).setText("More panels");
        survey.findViewById(R.id.surveySendButton).performClick();
        waitFor("the survey sent and closed", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The survey counts as sent once it is no longer the current fragment.
                return !(ViewController.getCurrentFragment() instanceof SurveyFragment);
            }
        });
        // votes maps an answer id to its count. Here the first question has exactly one vote, for
        // answer 10110102.
        assertEquals(Collections.singletonMap("10110102", 1), BackendStandIn.state().votes(CONVENTION, "1011", "101101"));
        // Both checked options of the second question were recorded. Comparing the key set as a
        // list also checks the order in which the map gives the keys.
        assertEquals(Arrays.asList("10110201", "10110203"), new ArrayList<>(BackendStandIn.state().votes(CONVENTION, "1011", "101102").keySet()));
        // A free-text answer is keyed as "answerId:text" with a count of 1.
        assertEquals(Collections.singletonMap("10110301:More panels", 1), BackendStandIn.state().votes(CONVENTION, "1011", "101103"));
    }

    @Test
    public void quizFromTheMenuListIsAnsweredAndScored() {
        loginAndEnter();
        DashboardTest.completeConventionSetup();
        mController.get().findViewById(R.id.titleBarMenuButton).performClick();
        run(300);
        DashboardTest.menuRow("quiz").performClick();
        DashboardTest.waitForScreen(QuizListFragment.class);
        run(500);
        // The quiz list fragment's root view is the ListView itself.
        ListView list = (ListView) ViewController.getCurrentFragment().getView();
        // Row 0 is built straight from the adapter with no view to reuse, so the check does not
        // depend on the list having been laid out.
        View card = list.getAdapter().getView(0, null, list);
        assertEquals("Energy quiz", ((TextView) card.findViewById(R.id.quizHeadline)).getText().toString());
        card.findViewById(R.id.quizCardView).performClick();

        // right, wrong, right
        for (String option : new String[]{"Wind", "Water", "kWh"}) {
            // The active QuizFragment is looked up anew on each pass instead of keeping the
            // instance from the first question.
            final QuizFragment quiz = waitForModal(QuizFragment.class);
            run(300);
            button((ViewGroup) quiz.getView().findViewById(R.id.quizOptionContainer), option).performClick();
            waitFor("the answer checked", new Callable<Boolean>() {
                @Override
                public Boolean call() {
                    // The next button becomes visible only once the tapped answer has been
                    // checked, so tapping it earlier is not possible.
                    return quiz.getView().findViewById(R.id.quizNextButton).getVisibility() == View.VISIBLE;
                }
            });
            quiz.getView().findViewById(R.id.quizNextButton).performClick();
            run(300);
        }
        QuizResultsFragment results = waitForModal(QuizResultsFragment.class);
        // Two right answers out of three give "2 / 3".
        assertEquals("2 / 3", ((TextView) results.getView().findViewById(R.id.quizResultsSummary)).getText().toString());
    }

    /** The quiz screens show a notice when a quiz request runs over its time limit: it comes once. */
    @Test
    public void quizRequestOverItsTimeLimitReportsTheTimeoutOnce() {
        loginWithCurrentConvention();
        final AtomicInteger timeouts = new AtomicInteger();
        QuizRequest request = new QuizRequest(BaseRequest.eIndicator.full, "", true) {
            @Override
            protected void interrupted() {
            }
        };
        request.setTimeoutCallback(new BaseRequest.TimeoutCallback() {
            @Override
            public void onTimeout() {
                timeouts.incrementAndGet();
            }
        });
        // A limit of 1 makes the request run over its limit, which triggers the timeout callback.
        request.setTimeoutLimit(1);
        request.execute(1L);
        waitFor("the timeout", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return timeouts.get() > 0;
            }
        });
        // Waiting a further second after the first timeout would let a second report arrive, and
        // the next assertion would then see it.
        run(1000);
        assertEquals(1, timeouts.get());
    }

    @Test
    public void wallOfIdeasFromASessionPostsLikesAndSorts() throws Exception {
        loginAndEnter();
        DashboardTest.completeConventionSetup();
        // the panel (event 101006, block 10106) as the agenda opens it, then its wall button
        ViewController.getInstance().changeFragment(new EventDetailsFragment(101006L, 10106L), true, true);
        DashboardTest.waitForScreen(EventDetailsFragment.class);
        run(500);
        // tap is used instead of performClick because this button reacts to touch events.
        tap(ViewController.getCurrentFragment().getView().findViewById(R.id.woiButton));
        DashboardTest.waitForScreen(WOIFragment.class);
        final WOIFragment wall = (WOIFragment) ViewController.getCurrentFragment();
        final ListView feed = (ListView) wall.getView().findViewById(R.id.woiList);
        waitFor("the feed", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The wall starts with two posts from the served data.
                return feed.getAdapter().getCount() == 2;
            }
        });

        ((EditText) wall.getView().findViewById(R.id.woiPostText)).setText("Community batteries");
        wall.getView().findViewById(R.id.woiPostButton).performClick();
        waitFor("the feed with the new post", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The count of 3 shows that the new post was added to the feed.
                return feed.getAdapter().getCount() == 3;
            }
        });
        // newest first
        assertEquals("Community batteries", posts(feed).get(0));

        // like the anonymous idea
        View crowd = row(feed, "Crowdfunding for community solar.");
        crowd.findViewById(R.id.likeContent).performClick();
        waitFor("the like on the server", new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                // Reads the served wall 1401 for "device-x". It returns false while the post is
                // missing or its likes are not yet 1, so waitFor keeps polling.
                JSONArray served = new JSONObject(StandInCalls.get("/conference/api/wall-of-ideas/" + CONVENTION + "/device-x/1401")).getJSONArray("posts");
                for (int i = 0; i < served.length(); i++) {
                    // Only the first post whose text starts with "Crowdfunding" is checked.
                    if (served.getJSONObject(i).getString("text").startsWith("Crowdfunding")) {
                        return served.getJSONObject(i).getInt("likes") == 1;
                    }
                }
                return false;
            }
        });

        wall.getView().findViewById(R.id.woiSortLikesButton).performClick();
        run(300);
        // This is the order expected after sorting by likes, with the new post, which has no like,
        // last.
        assertEquals(Arrays.asList("A regional fund for storage pilots.", "Crowdfunding for community solar.", "Community batteries"), posts(feed));
    }

    @Test
    public void severalVotingsOfASessionSlideItsButtonsAwayForTheirList() {
        loginAndEnter();
        DashboardTest.completeConventionSetup();
        // a second voting on the keynote (it has no wall and no quiz, so the ask and voting buttons show)
        DatabaseController.getDaoSession().getEventsHaveVotingsDao().insert(new EventsHaveVotings(1302L, 101001L, 1011L, "Rate the speaker", 1, 101L));
        ViewController.getInstance().changeFragment(new EventDetailsFragment(101001L, 10101L), true, true);
        DashboardTest.waitForScreen(EventDetailsFragment.class);
        run(500);
        View details = ViewController.getCurrentFragment().getView();
        // As with the wall button, this button takes a touch tap rather than performClick.
        tap(details.findViewById(R.id.votingButton));
        run(1000);
        // With more than one voting, the detail panel shows and the button bar is made INVISIBLE
        // rather than GONE.
        assertEquals(View.VISIBLE, details.findViewById(R.id.interactionDetail).getVisibility());
        assertEquals(View.INVISIBLE, details.findViewById(R.id.interactionBar).getVisibility());
    }

    // ------------------------------------------------------------------ helpers

    /** A tap as the session's buttons recognise it (their touch listener with a gesture detector). */
    private static void tap(View view) {
        // Both events share one down time. The up event comes 50 ms later at the same point (5, 5)
        // inside the view, which is read as a short single tap.
        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, 5, 5, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(down, down + 50, MotionEvent.ACTION_UP, 5, 5, 0));
        // Leaves time for handling that runs after the touch, such as a gesture detector
        // confirming a single tap.
        run(300);
    }

    @SuppressWarnings("unchecked")
    private static <T extends Fragment> T waitForModal(final Class<T> type) {
        waitFor(type.getSimpleName() + " shown", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Fragment f = ViewController.getActiveFragmentInstance(type);
                return f != null && f.getView() != null;
            }
        });
        return (T) ViewController.getActiveFragmentInstance(type);
    }

    /** The post texts of the wall in the order shown. */
    private static List<String> posts(ListView feed) {
        List<String> texts = new ArrayList<>();
        for (int i = 0; i < feed.getAdapter().getCount(); i++) {
            // Each row is built fresh from the adapter with a null view to reuse, so every
            // position is read even if it is not on screen.
            texts.add(((TextView) feed.getAdapter().getView(i, null, feed).findViewById(R.id.postTextView)).getText().toString());
        }
        return texts;
    }

    /**
     * Returns the first row whose post text equals the given text exactly, and fails with that
     * text if there is none.
     */
    private static View row(ListView feed, String text) {
        for (int i = 0; i < feed.getAdapter().getCount(); i++) {
            View row = feed.getAdapter().getView(i, null, feed);
            if (text.equals(((TextView) row.findViewById(R.id.postTextView)).getText().toString())) {
                return row;
            }
        }
        throw new AssertionError("no post " + text);
    }

    /**
     * Survey options such as radio buttons and check boxes extend Button through CompoundButton,
     * so this finds them too and the caller can cast the result.
     */
    private static Button button(View root, String text) {
        Button found = find(root, Button.class, text);
        if (found == null) {
            throw new AssertionError("no button " + text);
        }
        return found;
    }

    private static <T extends View> T first(View root, Class<T> type) {
        T found = find(root, type, null);
        if (found == null) {
            throw new AssertionError("no " + type.getSimpleName());
        }
        return found;
    }

    /**
     * Searches depth first, checking a parent before its children, and returns the first match in
     * child order. A null text accepts any view of the type. With a text given, the type must be a
     * TextView or a subclass of it, because the view is cast to read its text.
     */
    private static <T extends View> T find(View view, Class<T> type, String text) {
        if (type.isInstance(view) && (text == null || text.equals(((TextView) view).getText().toString()))) {
            return type.cast(view);
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                T found = find(((ViewGroup) view).getChildAt(i), type, text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
