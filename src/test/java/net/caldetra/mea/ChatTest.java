package net.caldetra.mea;

import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import net.caldetra.mea.controll.SessionController;
import net.caldetra.mea.controll.ViewController;
import net.caldetra.mea.view.fragments.ChatDetailFragment;
import net.caldetra.mea.view.fragments.ChatOverviewFragment;
import net.caldetra.mea.view.fragments.PersonsDetailsFragment;

import org.json.JSONArray;
import org.junit.Test;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The chat list from the side menu and the push link, the thread with a sent message, the chat from person details. */
public class ChatTest extends ConventionTestBase {

    @Test
    public void menuListThreadSendAndPersonDetails() throws Exception {
        loginAndEnter();
        ExhibitorsTest.openMenuEntry("chat");
        ExhibitorsTest.waitForScreen(ChatOverviewFragment.class);
        ListView list = listOf(R.id.chatOverviewListView);
        // The adapter builds the row with no recycled view, and that same view is then clicked, so
        // the texts checked belong to the row that is tapped.
        View row = list.getAdapter().getView(0, null, list);
        assertEquals("Dr. Clara Hoffmann", ((TextView) row.findViewById(android.R.id.text1)).getText().toString());
        assertEquals("Gladly, at the lounge.", ((TextView) row.findViewById(android.R.id.text2)).getText().toString());

        list.performItemClick(row, 0, 0);
        ExhibitorsTest.waitForScreen(ChatDetailFragment.class);
        final ListView thread = listOf(R.id.chatDetailListView);
        waitForMessages(thread, 2);
        assertTrue("opening the thread marks Clara's message read", serverThread().getJSONObject(0).getBoolean("read"));

        View screen = currentFragment(ChatDetailFragment.class).getView();
        ((EditText) screen.findViewById(R.id.chatInput)).setText("See you at three");
        screen.findViewById(R.id.chatSendButton).performClick();
        assertEquals("shown at once", 3, thread.getAdapter().getCount());
        waitFor("the stand-in has the message", new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                // Index 2 is the newest message, since the thread is kept oldest first.
                return serverThread().length() == 3 && serverThread().getJSONObject(2).getString("text").equals("See you at three");
            }
        });

        ScreensTest.openLink("net.caldetra.mea.euronics://" + CONVENTION + "/chat");
        ExhibitorsTest.waitForScreen(ChatOverviewFragment.class);

        // Clara's details, as her talk's speaker row opens them
        ViewController.getInstance().changeFragment(new PersonsDetailsFragment("p-201"), true, true);
        ExhibitorsTest.waitForScreen(PersonsDetailsFragment.class);
        currentFragment(PersonsDetailsFragment.class).getView().findViewById(R.id.personChatButton).performClick();
        ExhibitorsTest.waitForScreen(ChatDetailFragment.class);
        // Three messages, so the thread opened from the person's details is the same one the
        // message was sent into.
        waitForMessages(listOf(R.id.chatDetailListView), 3);
    }

    private ListView listOf(int id) {
        return (ListView) ViewController.getCurrentFragment().getView().findViewById(id);
    }

    private static void waitForMessages(final ListView thread, final int count) {
        waitFor(count + " messages in the thread", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Equality rather than at least, so a thread with extra messages also times out.
                return thread.getAdapter().getCount() == count;
            }
        });
    }

    /** Anna's thread with Clara as the stand-in keeps it, oldest first. */
    private static JSONArray serverThread() throws Exception {
        String sid = SessionController.getInstance().getLoginData().getIdentifier();
        return new JSONArray(StandInCalls.get("/conference/api/me/messages/" + sid + "/" + CONVENTION + "/p-201"));
    }
}
