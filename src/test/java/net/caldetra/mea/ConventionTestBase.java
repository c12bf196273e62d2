package net.caldetra.mea;

import android.widget.EditText;

import net.caldetra.mea.controll.SessionController;
import net.caldetra.mea.util.EnterConventionHelper;
import net.caldetra.mea.view.fragments.ConventionOverviewFragment;
import net.caldetra.mea.view.fragments.DashboardFragment;
import net.caldetra.mea.view.fragments.LoginFragment;

import java.util.concurrent.Callable;

/** Tests that need Anna logged in and convention 101 entered (the way the login screen and the convention list do it). */
public abstract class ConventionTestBase extends AppTestBase {
    protected static final String CONVENTION = "101";

    /** Starts the app, logs Anna in through the login screen and enters convention 101 up to its dashboard. */
    protected void loginAndEnter() {
        startApp();
        final LoginFragment login = currentFragment(LoginFragment.class);
        ((EditText) login.getView().findViewById(R.id.loginEmail)).setText(ANNA);
        ((EditText) login.getView().findViewById(R.id.loginPassword)).setText(ANNA_PASSWORD);
        login.getView().findViewById(R.id.loginButton).performClick();
        waitFor("the convention list after the login", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return SessionController.getInstance().isLoggedIn()
                        && net.caldetra.mea.controll.ViewController.getCurrentFragment() instanceof ConventionOverviewFragment;
            }
        });
        // what a tap on the convention in the list does
        net.caldetra.mea.settings.GlobalPreferences.getInstance().setCurrentConvention(CONVENTION);
        new EnterConventionHelper(Long.parseLong(CONVENTION));
        waitFor("the dashboard of convention " + CONVENTION, new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return net.caldetra.mea.controll.ViewController.getCurrentFragment() instanceof DashboardFragment;
            }
        });
    }
}
