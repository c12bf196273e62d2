/*
 * Checks navigation that is not started from a menu: the error screen and where it leads, the
 * imprint reached from the convention list, and deep links handed to CustomSchemeHandler.
 * waitForScreen polls ViewController's current fragment; openLink creates the handler activity
 * with a VIEW intent and then gives the looper half a second. Most tests log in and enter the
 * convention first, so links and the error screen are judged against CONVENTION as the current
 * one.
 */
package net.caldetra.mea;

import android.content.Intent;
import android.net.Uri;
import android.widget.TextView;

import net.caldetra.mea.controll.ViewController;
import net.caldetra.mea.settings.GlobalPreferences;
import net.caldetra.mea.view.activities.CustomSchemeHandler;
import net.caldetra.mea.view.activities.MainActivity;
import net.caldetra.mea.view.fragments.ConventionOverviewFragment;
import net.caldetra.mea.view.fragments.DashboardFragment;
import net.caldetra.mea.view.fragments.ErrorFragment;
import net.caldetra.mea.view.fragments.ImprintFragment;
import net.caldetra.mea.view.fragments.LoginFragment;
import net.caldetra.mea.view.fragments.ScheduleFragment;

import org.junit.Test;
import org.robolectric.Robolectric;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/** The error screen and its redirect, the imprint, deep links. */
public class ScreensTest extends ConventionTestBase {

    private static void waitForScreen(final Class<?> type) {
        // The description is built once, at the call, so a failed wait reports which fragment was
        // showing when the wait began.
        waitFor(type.getSimpleName() + " (now " + ViewController.getCurrentFragment() + ")", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return type.isInstance(ViewController.getCurrentFragment());
            }
        });
    }

    /** A link of the app's scheme, handed over the way the system does. */
    static void openLink(String link) {
        // Only create is run on the handler activity; the link's effect is then looked for in
        // ViewController's current fragment.
        Robolectric.buildActivity(CustomSchemeHandler.class, new Intent(Intent.ACTION_VIEW, Uri.parse(link))).create();
        run(500);
    }

    @Test
    public void theErrorScreenReturnsALoggedInUserToTheDashboard() {
        loginAndEnter();
        // The plain error screen is expected first and then replaced by the dashboard, with the
        // convention still selected.
        ViewController.getInstance().changeFragment(new ErrorFragment(), false, false);
        waitForScreen(ErrorFragment.class);
        waitForScreen(DashboardFragment.class);
        assertEquals(CONVENTION, GlobalPreferences.getInstance().getCurrentConventionString());
    }

    @Test
    public void aConventionErrorClearsTheConventionAndShowsTheList() {
        loginAndEnter();
        // Built with true, the error screen also clears the stored convention to an empty string
        // and leads to the convention list.
        ViewController.getInstance().changeFragment(new ErrorFragment(true), false, false);
        waitForScreen(ConventionOverviewFragment.class);
        assertEquals("", GlobalPreferences.getInstance().getCurrentConventionString());
    }

    @Test
    public void theImprintShowsTheTextOfTheConfiguration() {
        MainActivity activity = startApp();
        // Skipping login leads to the convention list, and that screen's right title bar image
        // opens the imprint.
        currentFragment(LoginFragment.class).getView().findViewById(R.id.loginNoLoginButton).performClick();
        waitForScreen(ConventionOverviewFragment.class);
        activity.findViewById(R.id.titleBarRightImage).performClick();
        waitForScreen(ImprintFragment.class);
        TextView text = (TextView) currentFragment(ImprintFragment.class).getView().findViewById(R.id.imprintText);
        assertEquals("Caldetra Events GmbH, Hafenstrasse 12, 20457 Hamburg. Contact: info@caldetra.example", text.getText().toString());
        assertEquals("Imprint", ((TextView) activity.findViewById(R.id.titleBarTitle)).getText().toString());
    }

    @Test
    public void aDeepLinkIntoTheCurrentConventionOpensItsScreen() {
        loginAndEnter();
        // The host part of the link is the convention id and the path names the screen, here the
        // agenda.
        openLink("net.caldetra.mea.euronics://" + CONVENTION + "/agenda");
        waitForScreen(ScheduleFragment.class);
    }

    @Test
    public void theNewsLinkOfAPushOpensTheDashboard() {
        loginAndEnter();
        openLink("net.caldetra.mea.euronics://" + CONVENTION + "/agenda");
        waitForScreen(ScheduleFragment.class);
        // The news path does not open a screen of its own; it returns to the dashboard, even from
        // the agenda.
        openLink("net.caldetra.mea.euronics://" + CONVENTION + "/news/1401");
        waitForScreen(DashboardFragment.class);
    }

    @Test
    public void aDeepLinkIntoAnotherConventionOpensTheConventionList() {
        loginAndEnter();
        // Convention 102 is not the entered one, so the app shows the convention list instead of
        // the agenda.
        openLink("net.caldetra.mea.euronics://102/agenda");
        waitForScreen(ConventionOverviewFragment.class);
    }

    @Test
    public void aConventionScreenLinkIsNotOpenedOutsideAConvention() {
        startApp();
        currentFragment(LoginFragment.class).getView().findViewById(R.id.loginNoLoginButton).performClick();
        waitForScreen(ConventionOverviewFragment.class);
        // No convention is entered, so the link must not change screens. With nothing to wait for,
        // a fixed second passes before the check.
        openLink("net.caldetra.mea.euronics://agenda/5");
        run(1000);
        assertTrue(ViewController.getCurrentFragment() instanceof ConventionOverviewFragment);
    }
}
