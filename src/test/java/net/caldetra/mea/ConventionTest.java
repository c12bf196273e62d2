/*
 * Exercises the convention overview screen and provides helpers other tests use to reach and
 * operate its list. conventionList waits for conventionTab, which picks the overview's
 * ConventionFragment child that is not in community mode. shownIds reads the ids behind the rows
 * from the adapter by reflection. tap and pullToRefresh imitate the gestures by clicking a row's
 * view or calling the refresh listener directly. The tests cover the guest list and its refresh,
 * entering 101 after login, an empty community list, recreation, a reload on user change and
 * tablet scroll listeners.
 */
package net.caldetra.mea;

import android.support.v4.app.Fragment;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.View;
import android.widget.EditText;
import android.widget.ListAdapter;
import android.widget.ListView;

import net.caldetra.mea.controll.DatabaseController;
import net.caldetra.mea.controll.SessionController;
import net.caldetra.mea.controll.ViewController;
import net.caldetra.mea.controll.manager.MeaUserManager;
import net.caldetra.mea.model.greenDao.Convention;
import net.caldetra.mea.model.greenDao.ConventionProfileDao;
import net.caldetra.mea.model.greenDao.DashboardItemsDao;
import net.caldetra.mea.model.greenDao.DayDao;
import net.caldetra.mea.model.greenDao.EventDao;
import net.caldetra.mea.model.greenDao.MenuEntryDao;
import net.caldetra.mea.settings.GlobalPreferences;
import net.caldetra.mea.stub.BackendStandIn;
import net.caldetra.mea.view.fragments.ConventionFragment;
import net.caldetra.mea.view.fragments.ConventionOverviewFragment;
import net.caldetra.mea.view.fragments.DashboardFragment;
import net.caldetra.mea.view.fragments.LoginFragment;
import net.caldetra.mea.view.fragments.SyncConventionDataFragment;

import org.junit.Test;
import org.robolectric.annotation.Config;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The convention list with pull to refresh, and entering a convention through it. */
public class ConventionTest extends AppTestBase {

    @Test
    public void guestSeesTheConventionsAndPullToRefreshDropsOneTheServerNoLongerHas() {
        startApp();
        // Continues without login, as a guest.
        currentFragment(LoginFragment.class).getView().findViewById(R.id.loginNoLoginButton).performClick();
        final ListView list = conventionList();
        assertEquals(ids(101L, 102L), shownIds(list));

        BackendStandIn.state().removeConvention("102");
        pullToRefresh();
        waitFor("the list without convention 102", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return shownIds(list).equals(ids(101L));
            }
        });
    }

    @Test
    public void enteringConvention101FromTheListImportsItsDataAndOpensTheDashboard() {
        startApp();
        LoginFragment login = currentFragment(LoginFragment.class);
        ((EditText) login.getView().findViewById(R.id.loginEmail)).setText(ANNA);
        ((EditText) login.getView().findViewById(R.id.loginPassword)).setText(ANNA_PASSWORD);
        login.getView().findViewById(R.id.loginButton).performClick();
        ListView list = conventionList();
        assertTrue(SessionController.getInstance().isLoggedIn());

        tap(list, 101L);
        // the dashboard with its import screen closed (Anna's profile setup for the convention may open on top)
        waitFor("the dashboard of 101 with its data imported", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The current fragment is not checked, since a profile setup may lie over the
                // dashboard. The import screen being gone and the sync flag being set mark the
                // import as done.
                return ViewController.getActiveFragmentInstance(DashboardFragment.class) != null
                        && ViewController.getActiveFragmentInstance(SyncConventionDataFragment.class) == null
                        && GlobalPreferences.getInstance().isConventionSync("101");
            }
        });
        GlobalPreferences prefs = GlobalPreferences.getInstance();
        assertEquals("101", prefs.getCurrentConventionString());
        // the version numbers of the server (seed: config 4, offline 5)
        assertEquals(4, prefs.getVersionConfig());
        assertEquals(5, prefs.getVersionOffline());
        // configuration: days, menu, dashboard tiles; offline data: events; persons with their profiles
        assertEquals(3, DatabaseController.getDaoSession().getDayDao().queryBuilder().where(DayDao.Properties.Convention_id.eq(101L)).count());
        assertTrue(DatabaseController.getDaoSession().getMenuEntryDao().queryBuilder().where(MenuEntryDao.Properties.Convention_id.eq(101L)).count() > 5);
        assertTrue(DatabaseController.getDaoSession().getDashboardItemsDao().queryBuilder().where(DashboardItemsDao.Properties.Convention_id.eq(101L)).count() > 3);
        assertEquals(7, DatabaseController.getDaoSession().getEventDao().queryBuilder().where(EventDao.Properties.Convention_id.eq(101L)).count());
        assertTrue(DatabaseController.getDaoSession().getConventionProfileDao().queryBuilder().where(ConventionProfileDao.Properties.Convention_id.eq(101L)).count() > 0);
    }

    @Test
    public void theOverviewInTheCommunityWithNoConventionsLeftShowsTheEmptyList() {
        startApp();
        currentFragment(LoginFragment.class).getView().findViewById(R.id.loginNoLoginButton).performClick();
        conventionList();
        // the community 100 is current (entered before), and the list's conventions are gone
        GlobalPreferences.getInstance().setCurrentConvention("100");
        for (Convention convention : DatabaseController.getDaoSession().getConventionDao().loadAll()) {
            // Boolean.TRUE.equals keeps only the rows flagged as community; a null flag counts as
            // not community, so that row is deleted.
            if (!Boolean.TRUE.equals(convention.getCommunity())) {
                DatabaseController.getDaoSession().getConventionDao().delete(convention);
            }
        }
        // The old fragment is kept so the wait accepts only a new overview instance with a view,
        // not the one already shown.
        final Fragment before = ViewController.getCurrentFragment();
        ViewController.getInstance().changeFragment(new ConventionOverviewFragment(), false, false);
        waitFor("a new overview", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Fragment current = ViewController.getCurrentFragment();
                return current instanceof ConventionOverviewFragment && current != before && current.getView() != null;
            }
        });
        ListView list = conventionList();
        // ids() with no arguments is the empty list.
        assertEquals(ids(), shownIds(list));
        assertEquals(View.VISIBLE, conventionTab().getView().findViewById(R.id.noConvention).getVisibility());
    }

    @Test
    public void theConventionTabKeepsItsModeWhenTheSystemRecreatesTheScreen() {
        startApp();
        currentFragment(LoginFragment.class).getView().findViewById(R.id.loginNoLoginButton).performClick();
        conventionList();
        // what a restore after the process was ended does: the fragments come back from the saved state
        mController.recreate();
        run(500);
        // conventionList is looked up again, since the recreated screen has new fragment
        // instances.
        assertEquals(ids(101L, 102L), shownIds(conventionList()));
    }

    @Test
    public void theConventionListBackFromTheImprintReloadsOnAUserChange() {
        startApp();
        currentFragment(LoginFragment.class).getView().findViewById(R.id.loginNoLoginButton).performClick();
        conventionList();
        run(300);
        // the imprint, over the overview
        mController.get().findViewById(R.id.titleBarRightImage).performClick();
        run(500);
        mController.get().onBackPressed();
        // The list is looked up again after back rather than reusing an earlier reference.
        final ListView list = conventionList();
        run(500);
        assertEquals(ids(101L, 102L), shownIds(list));
        // 102 gone from the database, then a login makes Anna the user
        DatabaseController.getDaoSession().getConventionDao().deleteByKey(102L);
        MeaUserManager.getInstance().checkAndSetUser("p-101");
        run(300);
        assertEquals(ids(101L), shownIds(conventionList()));
    }

    /**
     * The tablet qualifiers select the wide layout that has the grid view used below.
     */
    @Test
    @Config(qualifiers = "sw720dp-w720dp-h1024dp-xhdpi")
    @SuppressWarnings("unchecked")
    public void onATabletLayoutPassesAddNoFurtherScrollListeners() throws Exception {
        startApp();
        currentFragment(LoginFragment.class).getView().findViewById(R.id.loginNoLoginButton).performClick();
        conventionList();
        run(500);
        // A static list of ConventionFragment, read by reflection; its size after the first layout
        // is the reference.
        Field field = ConventionFragment.class.getDeclaredField("sScrollViewContainer");
        field.setAccessible(true);
        int stored = ((List<Object>) field.get(null)).size();
        View grid = conventionTab().getView().findViewById(R.id.conventionScrollGridView);
        // Five further layout passes, each followed by 100 ms of running; the size must not grow
        // with them.
        for (int i = 0; i < 5; i++) {
            grid.requestLayout();
            run(100);
        }
        assertEquals(stored, ((List<Object>) field.get(null)).size());
    }

    // ------------------------------------------------------------------ helpers

    /** Waits for the convention tab's list of the overview and returns it. */
    static ListView conventionList() {
        waitFor("the convention list", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Polls until the tab exists and has its view; conventionTab returns null while
                // another screen is current.
                return conventionTab() != null && conventionTab().getView() != null;
            }
        });
        return (ListView) conventionTab().getView().findViewById(R.id.conventionListView);
    }

    /** The ConventionFragment of the convention tab (the one that is no community list). */
    static ConventionFragment conventionTab() {
        Fragment current = ViewController.getCurrentFragment();
        if (!(current instanceof ConventionOverviewFragment)) {
            return null;
        }
        // Returns the first child that is a ConventionFragment outside community mode, because the
        // community list uses the same class.
        for (Fragment child : current.getChildFragmentManager().getFragments()) {
            if (child instanceof ConventionFragment && !communityMode((ConventionFragment) child)) {
                return (ConventionFragment) child;
            }
        }
        return null;
    }

    private static boolean communityMode(ConventionFragment fragment) {
        try {
            Field field = ConventionFragment.class.getDeclaredField("mIsCommunity");
            field.setAccessible(true);
            // mIsCommunity is private; a missing field becomes an AssertionError, so the test
            // fails at once.
            return field.getBoolean(fragment);
        } catch (Exception e) {
            throw new AssertionError(e);
        }
    }

    /** The ids of the rows the list shows (the adapter binds its rows from mConventionList by position). */
    @SuppressWarnings("unchecked")
    static List<Long> shownIds(ListView list) {
        List<Long> ids = new ArrayList<>();
        ListAdapter adapter = list.getAdapter();
        if (adapter == null) {
            // No adapter yet gives an empty list, so polling callers see no rows instead of
            // failing.
            return ids;
        }
        try {
            Field field = adapter.getClass().getDeclaredField("mConventionList");
            field.setAccessible(true);
            List<Convention> rows = (List<Convention>) field.get(adapter);
            // Only the first getCount rows are taken, the ones the list shows.
            for (int i = 0; i < adapter.getCount(); i++) {
                ids.add(rows.get(i).getId());
            }
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
        return ids;
    }

    static List<Long> ids(Long... ids) {
        List<Long> list = new ArrayList<>();
        for (Long id : ids) {
            list.add(id);
        }
        return list;
    }

    /** A tap on the row of the convention: the row view the adapter binds, clicked. */
    static void tap(ListView list, long conventionId) {
        // indexOf takes an Object, so the long is boxed to a Long and matches by equals. A result
        // of -1 means the convention is not listed.
        int position = shownIds(list).indexOf(conventionId);
        assertTrue("convention " + conventionId + " in the list", position >= 0);
        // A new row view for that position, not one laid out on screen. The click goes to its
        // conventionListEntry view, so the listener the adapter set on that view runs.
        list.getAdapter().getView(position, null, list).findViewById(R.id.conventionListEntry).performClick();
    }

    /** What the pull gesture ends in: the refresh listener of the convention tab's SwipeRefreshLayout. */
    static void pullToRefresh() {
        SwipeRefreshLayout layout = (SwipeRefreshLayout) conventionTab().getView().findViewById(R.id.conventionSwipeRefresh);
        try {
            Field field = SwipeRefreshLayout.class.getDeclaredField("mListener");
            field.setAccessible(true);
            // Refreshing is switched on first, as a pull would do it, and then the private
            // listener is called the way the gesture's end calls it.
            layout.setRefreshing(true);
            ((SwipeRefreshLayout.OnRefreshListener) field.get(layout)).onRefresh();
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }
}
