/*
 * Exercises the exhibitors screen of convention 101: the list of two exhibitors, the details of
 * Weber Logistics (1011), and marking a favourite from the details or from a list row. Each
 * favourite is checked both on the server's user data and in the local database or the view.
 * Navigation goes on from the details to the map through a contact row, and to the agenda through
 * the exhibitor's link. openMenuEntry and waitForScreen are shared helpers; DocumentsTest uses
 * this waitForScreen as well.
 */
package net.caldetra.mea;

import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import net.caldetra.mea.controll.DatabaseController;
import net.caldetra.mea.controll.ViewController;
import net.caldetra.mea.model.greenDao.Exhibitor;
import net.caldetra.mea.model.greenDao.MenuEntry;
import net.caldetra.mea.util.L;
import net.caldetra.mea.view.fragments.ExhibitorDetailsFragment;
import net.caldetra.mea.view.fragments.ExhibitorsFragment;
import net.caldetra.mea.view.fragments.MainMenuFragment;
import net.caldetra.mea.view.fragments.MapFragment;
import net.caldetra.mea.view.fragments.ScheduleFragment;

import org.junit.Test;

import java.util.Collections;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The exhibitor list, an exhibitor's details, its favourite mark, its place on the map and its link. */
public class ExhibitorsTest extends ConventionTestBase {

    @Test
    public void exhibitorListDetailsFavouriteAndMap() throws Exception {
        loginAndEnter();
        openMenuEntry("exhibitors");
        ExhibitorsFragment list = currentFragment(ExhibitorsFragment.class);
        ListView listView = (ListView) list.getView().findViewById(R.id.exhibitorsList);
        // Two exhibitors in alphabetical order, so position 1 below is Weber Logistics.
        assertEquals(2, listView.getAdapter().getCount());
        assertEquals("Nordlicht Energy", ((Exhibitor) listView.getAdapter().getItem(0)).getName());
        assertEquals("Weber Logistics", ((Exhibitor) listView.getAdapter().getItem(1)).getName());

        // A row view built by the adapter, with no recycled view, stands in for the tapped row, so
        // the list's item listener gets position 1 and its id.
        listView.performItemClick(listView.getAdapter().getView(1, null, listView), 1, listView.getAdapter().getItemId(1));
        waitForScreen(ExhibitorDetailsFragment.class);
        final ExhibitorDetailsFragment details = currentFragment(ExhibitorDetailsFragment.class);
        assertEquals("Weber Logistics", ((TextView) details.getView().findViewById(R.id.exhibitorName)).getText().toString());

        details.getView().findViewById(R.id.favButton).performClick();
        waitFor("the favourite reaches the server", new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                // Matches only when the list holds exactly "1011", which catches both a missing
                // favourite and a duplicate entry.
                return StandInCalls.userDataList(CONVENTION, "exhibitor_favorites").equals(Collections.singletonList("1011"));
            }
        });
        // The local database row for the same exhibitor is marked too.
        Exhibitor stored = DatabaseController.getDaoSession().getExhibitorDao().load(1011L);
        assertTrue(stored.getFavorite());
        // After marking, the button offers removal, using the localized text from L.
        assertEquals(L.get("features//persons//persondetail//button//btn_rmv_fav"), ((TextView) details.getView().findViewById(R.id.favText)).getText().toString());

        ViewGroup contacts = (ViewGroup) details.getView().findViewById(R.id.exhibitorContactContainer);
        // The first contact row is the one that leads to the map.
        contacts.getChildAt(0).performClick();
        waitForScreen(MapFragment.class);
        MapFragment map = currentFragment(MapFragment.class);
        assertEquals("Weber Logistics", ((TextView) map.getView().findViewById(R.id.mapPlaceName)).getText().toString());
        // The position is printed as latitude and longitude with six decimals each.
        assertEquals("53.551102, 9.993700", ((TextView) map.getView().findViewById(R.id.mapPosition)).getText().toString());

        // the exhibitor's link opens the agenda
        mController.get().onBackPressed();
        waitForScreen(ExhibitorDetailsFragment.class);
        currentFragment(ExhibitorDetailsFragment.class).getView().findViewById(R.id.exhibitorDeeplinkLayout).performClick();
        waitForScreen(ScheduleFragment.class);
    }

    /** The star of a row marks the exhibitor; the title bar's star then lists the favourites only. */
    @Test
    public void starInTheListMarksAFavouriteAndTheFilterShowsOnlyFavourites() throws Exception {
        loginAndEnter();
        openMenuEntry("exhibitors");
        ListView listView = (ListView) currentFragment(ExhibitorsFragment.class).getView().findViewById(R.id.exhibitorsList);
        // Row 0 is Nordlicht Energy (1012), so its id is the one expected on the server.
        listView.getAdapter().getView(0, null, listView).findViewById(R.id.exhibitorRowFav).performClick();
        waitFor("the favourite reaches the server", new Callable<Boolean>() {
            @Override
            public Boolean call() throws Exception {
                return StandInCalls.userDataList(CONVENTION, "exhibitor_favorites").equals(Collections.singletonList("1012"));
            }
        });

        // The first tap on the title bar's right text turns the favourites filter on, and the
        // second tap turns it off again.
        mController.get().findViewById(R.id.titleBarRightText).performClick();
        run(300);
        // The same ListView is read again, so the filter changes what its adapter holds.
        assertEquals(1, listView.getAdapter().getCount());
        assertEquals("Nordlicht Energy", ((Exhibitor) listView.getAdapter().getItem(0)).getName());
        mController.get().findViewById(R.id.titleBarRightText).performClick();
        run(300);
        assertEquals(2, listView.getAdapter().getCount());
    }

    /** A tap on the side menu's entry of that type. */
    static void openMenuEntry(final String type) {
        // A one-element array lets the polling callable hand the found row back out of the
        // anonymous class.
        final View[] row = new View[1];
        // Polls instead of searching once, so rows that are not in the menu yet do not fail the
        // test; it fails only when waitFor gives up.
        waitFor("the menu entry " + type, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                ViewGroup entries = (ViewGroup) MainMenuFragment.getInstance().getView().findViewById(R.id.menuEntryContainer);
                for (int i = 0; i < entries.getChildCount(); i++) {
                    // Each menu row carries its MenuEntry as its tag, and the match is on the
                    // entry's type.
                    if (type.equals(((MenuEntry) entries.getChildAt(i).getTag()).getType())) {
                        row[0] = entries.getChildAt(i);
                        return true;
                    }
                }
                return false;
            }
        });
        row[0].performClick();
        run(300);
    }

    /**
     * Unlike DashboardTest.waitForScreen, this also waits for the fragment's view, so callers can
     * read getView() right away.
     */
    static void waitForScreen(final Class<?> type) {
        waitFor(type.getSimpleName() + " shown", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return type.isInstance(ViewController.getCurrentFragment()) && ViewController.getCurrentFragment().getView() != null;
            }
        });
    }
}
