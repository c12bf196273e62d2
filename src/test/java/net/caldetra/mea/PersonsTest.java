/*
 * Opens the one person of an exhibitor's details screen and checks the fields it shows. It then
 * toggles the favourite button and waits until the server's "person_favorites" list and the local
 * Person row "p-202" agree. A third test points the server address at an unreachable port and
 * checks the error code that a PersonRequest hands to its error callback. Both favourite tests
 * share openPersonOfWeberLogistics and waitForServerFavourites, so both depend on that exhibitor
 * having exactly this one person.
 */
package net.caldetra.mea;

import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import net.caldetra.mea.controll.DatabaseController;
import net.caldetra.mea.controll.ViewController;
import net.caldetra.mea.model.greenDao.Person;
import net.caldetra.mea.network.ServerUrl;
import net.caldetra.mea.network.request.BaseRequest;
import net.caldetra.mea.network.request.PersonRequest;
import net.caldetra.mea.util.L;
import net.caldetra.mea.view.fragments.ExhibitorDetailsFragment;
import net.caldetra.mea.view.fragments.PersonsDetailsFragment;

import org.junit.Test;

import java.util.Collections;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/** A person's details and the favourite mark, as UserDataHelper sends it to the server. */
public class PersonsTest extends ConventionTestBase {

    @Test
    public void personOfAnExhibitorShowsDetailsAndBecomesAFavouriteOnTheServer() throws Exception {
        PersonsDetailsFragment person = openPersonOfWeberLogistics();
        assertEquals("Jonas Weber", text(person, R.id.personName));
        assertEquals("CEO, Weber Logistics", text(person, R.id.personPosition));
        assertEquals("jonas.weber@weberlog.example", text(person, R.id.personEmail));

        Button fav = (Button) person.getView().findViewById(R.id.personFavButton);
        fav.performClick();
        // The list ["p-202"] is compared by equals with the list the server reports.
        waitForServerFavourites(Collections.singletonList("p-202"));
        Person stored = DatabaseController.getDaoSession().getPersonDao().load("p-202");
        // The local row is marked as a favourite as well, not only the server's list.
        assertTrue(stored.getFavorite());
        // The label is fetched with L.get so the check follows the current language. endsWith
        // allows text in front of the label.
        assertTrue(fav.getText().toString().endsWith(L.get("features//persons//persondetail//button//btn_rmv_fav")));
    }

    /** The second tap takes the mark back: UserDataHelper sends it as a removal, and the server drops it. */
    @Test
    public void removingTheFavouriteSendsTheRemoval() throws Exception {
        PersonsDetailsFragment person = openPersonOfWeberLogistics();
        Button fav = (Button) person.getView().findViewById(R.id.personFavButton);
        fav.performClick();
        waitForServerFavourites(Collections.singletonList("p-202"));

        fav.performClick();
        // An empty list means the server has dropped the mark.
        waitForServerFavourites(Collections.<String>emptyList());
        Person stored = DatabaseController.getDaoSession().getPersonDao().load("p-202");
        assertFalse(stored.getFavorite());
        assertTrue(fav.getText().toString().endsWith(L.get("features//persons//persondetail//button//btn_add_fav")));
    }

    /** The person request of the details screen, with the server out of reach: its error callback learns of it. */
    @Test
    public void personRequestReportsAnUnreachableServerToItsErrorCallback() {
        loginWithCurrentConvention();
        // Port 1 on the local host, where no server is expected to answer.
        System.setProperty(ServerUrl.PROPERTY, "https://127.0.0.1:1");
        final AtomicInteger error = new AtomicInteger();
        final AtomicBoolean done = new AtomicBoolean();
        PersonRequest request = new PersonRequest(CONVENTION) {
            @Override
            protected void interrupted() {
            }
        };
        request.setErrorCallback(new BaseRequest.ErrorCallback() {
            @Override
            public void onError(int errorCode, String e) {
                error.set(errorCode);
            }
        });
        // The test waits on this completion callback and then reads the code. So the error
        // callback must have run before completion for the check to see it.
        request.setCallback(new BaseRequest.Callback() {
            @Override
            public void callback() {
                done.set(true);
            }
        });
        request.execute();
        waitFor("the person request", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return done.get();
            }
        });
        // The test expects -1 as the code when the server cannot be reached.
        assertEquals(-1, error.get());
    }

    /** Logged in, in convention 101: the details of Weber Logistics, then a tap on its person. */
    private PersonsDetailsFragment openPersonOfWeberLogistics() {
        loginAndEnter();
        ViewController.getInstance().changeFragment(new ExhibitorDetailsFragment(1011L), true, true);
        ExhibitorsTest.waitForScreen(ExhibitorDetailsFragment.class);
        ExhibitorDetailsFragment exhibitor = currentFragment(ExhibitorDetailsFragment.class);
        ViewGroup persons = (ViewGroup) exhibitor.getView().findViewById(R.id.exhibitorPersonsContainer);
        // Exactly one person is expected, so the tap on child 0 reaches the person the tests
        // check.
        assertEquals(1, persons.getChildCount());
        persons.getChildAt(0).performClick();
        ExhibitorsTest.waitForScreen(PersonsDetailsFragment.class);
        return currentFragment(PersonsDetailsFragment.class);
    }

    /** Until the server holds these favourites and the app has taken its answer (nothing left to send). */
    private static void waitForServerFavourites(final Object expected) {
        waitFor("the server's person favourites " + expected, new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return StandInCalls.userDataList(CONVENTION, "person_favorites").equals(expected)
                        && Boolean.FALSE.equals(DatabaseController.getDaoSession().getPersonDao().load("p-202").getNeedSync());
            }
        });
    }

    private static String text(PersonsDetailsFragment fragment, int id) {
        return ((TextView) fragment.getView().findViewById(id)).getText().toString();
    }
}
