package net.caldetra.mea;

import android.app.AlertDialog;
import android.widget.TextView;

import net.caldetra.mea.controll.DatabaseController;
import net.caldetra.mea.controll.ViewController;
import net.caldetra.mea.model.greenDao.DashboardItemsDao;
import net.caldetra.mea.model.greenDao.EventDao;
import net.caldetra.mea.settings.GlobalPreferences;
import net.caldetra.mea.stub.BackendStandIn;
import net.caldetra.mea.view.fragments.ConventionOverviewFragment;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;

/**
 * The error rules under entering and using a convention: a convention the server no longer has (403) is
 * deleted with its data; a failed request while entering (-1, e.g. offline) leaves the convention.
 */
public class ConventionRulesTest extends ConventionTestBase {

    @Test
    public void aConventionTheServerAnswers403ForIsDeletedWithItsData() {
        loginAndEnter();
        DashboardTest.completeConventionSetup();
        BackendStandIn.state().removeConvention(CONVENTION);

        // the start entry of the menu opens the dashboard again, which asks for the members of 101
        DashboardTest.menuRow("start").performClick();
        waitFor("the convention list after the 403", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Both conditions are needed: the list alone could appear before the current
                // convention is cleared to the empty string.
                return ViewController.getCurrentFragment() instanceof ConventionOverviewFragment
                        && GlobalPreferences.getInstance().getCurrentConventionString().isEmpty();
            }
        });
        assertEquals(RuntimeEnvironment.getApplication().getString(R.string.errorConvention), ShadowToast.getTextOfLatestToast());
        assertNull(DatabaseController.getDaoSession().getConventionDao().load(Long.parseLong(CONVENTION)));
        assertEquals(0, DatabaseController.getDaoSession().getEventDao().queryBuilder().where(EventDao.Properties.Convention_id.eq(101L)).count());
        assertEquals(0, DatabaseController.getDaoSession().getDashboardItemsDao().queryBuilder().where(DashboardItemsDao.Properties.Convention_id.eq(101L)).count());
        // Along with the data, the convention's sync flag is cleared.
        assertFalse(GlobalPreferences.getInstance().isConventionSync(CONVENTION));
    }

    @Test
    public void enteringAConventionOfflineReturnsToTheListWithAnError() {
        login();
        // Stopped after login but before the tap, so the requests made while entering fail.
        BackendStandIn.stop();
        ConventionTest.tap(ConventionTest.conventionList(), Long.parseLong(CONVENTION));
        waitFor("the error alert", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ShadowAlertDialog.getLatestAlertDialog() != null && ShadowAlertDialog.getLatestAlertDialog().isShowing();
            }
        });
        AlertDialog alert = ShadowAlertDialog.getLatestAlertDialog();
        TextView message = (TextView) alert.findViewById(android.R.id.message);
        assertNotNull(message);
        assertEquals("The convention could not be loaded. Please check your connection and try again.", message.getText().toString());
        // The alert is not dismissed; half a second later the app is expected back on the list
        // with no convention current.
        run(500);
        assertEquals("", GlobalPreferences.getInstance().getCurrentConventionString());
        assertFalse(GlobalPreferences.getInstance().isConventionConfigSync(CONVENTION));
        assertEquals(ConventionOverviewFragment.class, ViewController.getCurrentFragment().getClass());
    }
}
