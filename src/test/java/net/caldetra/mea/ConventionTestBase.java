package net.caldetra.mea;

import android.widget.EditText;

import net.caldetra.mea.controll.ViewController;
import net.caldetra.mea.network.request.BaseRequest;
import net.caldetra.mea.settings.GlobalPreferences;
import net.caldetra.mea.view.fragments.DashboardFragment;
import net.caldetra.mea.view.fragments.LoginFragment;

import java.util.concurrent.Callable;

/** Tests that need Anna logged in and convention 101 entered (the way the login screen and the convention list do it). */
public abstract class ConventionTestBase extends AppTestBase {
    protected static final String CONVENTION = "101";

    /** Starts the app and logs Anna in through the login screen, up to the convention list. */
    protected void login() {
        login(ANNA, ANNA_PASSWORD);
    }

    /** Starts the app and logs the account in through the login screen, up to the convention list. */
    protected void login(String email, String password) {
        startApp();
        final LoginFragment login = currentFragment(LoginFragment.class);
        ((EditText) login.getView().findViewById(R.id.loginEmail)).setText(email);
        ((EditText) login.getView().findViewById(R.id.loginPassword)).setText(password);
        login.getView().findViewById(R.id.loginButton).performClick();
        ConventionTest.conventionList();
    }

    /** Logs Anna in and makes 101 the current convention (what the tap in the list stores first), without its data. */
    protected void loginWithCurrentConvention() {
        login();
        GlobalPreferences.getInstance().setCurrentConvention(CONVENTION);
    }

    /** Starts the app, logs Anna in through the login screen and enters convention 101 up to its dashboard. */
    protected void loginAndEnter() {
        loginAndEnter(ANNA, ANNA_PASSWORD);
    }

    /** Starts the app, logs the account in through the login screen and enters convention 101 up to its dashboard. */
    protected void loginAndEnter(String email, String password) {
        login(email, password);
        // a tap on convention 101 in the list (ConventionTest's helpers)
        ConventionTest.tap(ConventionTest.conventionList(), Long.parseLong(CONVENTION));
        waitFor("the dashboard of convention " + CONVENTION + " (now " + ViewController.getCurrentFragment() + ")", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ViewController.getCurrentFragment() instanceof DashboardFragment
                        && GlobalPreferences.getInstance().isConventionSync(CONVENTION);
            }
        });
        // the syncs that entering starts are merged before a test changes anything
        waitForQueuedRequests();
    }

    /** Runs a request the way its callers do (execute with the parameters) and returns what its callback gets. */
    @SuppressWarnings({"unchecked", "rawtypes"})
    protected static Object call(BaseRequest request, Object... params) {
        final Object[] result = new Object[1];
        final boolean[] done = {false};
        request.setCallbackWithParams(new BaseRequest.CallbackWithParams() {
            @Override
            public void callback(Object value) {
                result[0] = value;
                done[0] = true;
            }
        });
        request.execute(params);
        waitFor(request.getClass().getSuperclass().getSimpleName() + " finished", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return done[0];
            }
        });
        return result[0];
    }
}
