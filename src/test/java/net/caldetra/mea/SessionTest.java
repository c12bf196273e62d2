package net.caldetra.mea;

import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import net.caldetra.mea.constants.EProfileViewType;
import net.caldetra.mea.controll.SessionController;
import net.caldetra.mea.controll.ViewController;
import net.caldetra.mea.controll.manager.MeaUserManager;
import net.caldetra.mea.stub.BackendStandIn;
import net.caldetra.mea.view.activities.MainActivity;
import net.caldetra.mea.view.fragments.ConventionOverviewFragment;
import net.caldetra.mea.view.fragments.ErrorFragment;
import net.caldetra.mea.view.fragments.LoginFragment;
import net.caldetra.mea.view.fragments.ProfileControllerFragment;
import net.caldetra.mea.view.fragments.SplashscreenGlobalFragment;

import org.junit.Test;

import java.util.concurrent.Callable;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

/** Log in, wrong and expired passwords, re-login on a 401, session lost, log out, no login. */
public class SessionTest extends AppTestBase {

    /** Types into the login form and taps the button, the way a user logs in. */
    static void typeLogin(MainActivity activity, String email, String password) {
        View login = currentFragment(LoginFragment.class).getView();
        ((EditText) login.findViewById(R.id.loginEmail)).setText(email);
        ((EditText) login.findViewById(R.id.loginPassword)).setText(password);
        // The click only starts the login and waits for nothing, so each caller waits for the
        // screen it expects.
        login.findViewById(R.id.loginButton).performClick();
    }

    /** Logs in through the login screen and waits for the convention list. */
    static void logIn(MainActivity activity, String email, String password) {
        typeLogin(activity, email, password);
        waitFor("the convention list after the login", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The convention list shows that the login succeeded, since a refusal stays on the
                // login screen.
                return ViewController.getCurrentFragment() instanceof ConventionOverviewFragment;
            }
        });
    }

    /** Taps the profile button of the convention list and waits for the profile to be loaded. */
    static ProfileControllerFragment openProfile(MainActivity activity) {
        // This is the profile button of the convention list's title bar.
        activity.findViewById(R.id.titleBarLeftImage).performClick();
        waitFor("the profile dialog", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Fragment f = ViewController.getActiveFragmentInstance(ProfileControllerFragment.class);
                // The fragment can exist before its view is created, so its view must be there
                // before the caller reads from it.
                return f != null && f.getView() != null;
            }
        });
        ProfileControllerFragment profile = (ProfileControllerFragment) ViewController.getActiveFragmentInstance(ProfileControllerFragment.class);
        // Lets 1500 ms of pending work run before returning, because the view appears before its
        // data has loaded.
        run(1500);
        return profile;
    }

    @Test
    public void loginOpensTheConventionListWithTheSessionOfTheServer() {
        MainActivity activity = startApp();
        logIn(activity, ANNA, ANNA_PASSWORD);

        SessionController session = SessionController.getInstance();
        assertTrue(session.isLoggedIn());
        assertEquals(ANNA, session.getLoginData().getProfile().getEmail());
        MeaUserManager.UserPreferences prefs = MeaUserManager.getInstance().getCurrentUserPreferences();
        // The login makes the member id the current user id, so the preferences below belong to
        // that member.
        assertEquals(session.getLoginData().getProfile().getMemberId(), MeaUserManager.getInstance().getCurrentUserId());
        // The session identifier is stored in the user's preferences as well.
        assertEquals(session.getLoginData().getIdentifier(), prefs.getSessionIdentifier());
        // A login through the form turns on staying logged in.
        assertTrue(prefs.getStayLogged());
    }

    @Test
    public void wrongPasswordIsRefusedWithItsMessage() {
        MainActivity activity = startApp();
        // This is the right email with a wrong password.
        typeLogin(activity, ANNA, "Harbour-2023");
        final TextView message = (TextView) activity.findViewById(R.id.loginMessage);
        // The message view appears only once the refusal has arrived.
        waitFor("the refusal", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return message.getVisibility() == View.VISIBLE;
            }
        });
        assertEquals("E-mail or password is wrong.", message.getText().toString());
        assertFalse(SessionController.getInstance().isLoggedIn());
        // The login screen must still be current.
        currentFragment(LoginFragment.class);
    }

    @Test
    public void expiredPasswordLeadsToThePasswordScreenWhereANewOneIsSet() {
        MainActivity activity = startApp();
        // BEN's credentials reach the password screen instead of the convention list.
        typeLogin(activity, BEN, BEN_PASSWORD);
        waitFor("the password screen", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ViewController.getCurrentFragment() instanceof ProfileControllerFragment;
            }
        });
        ProfileControllerFragment setup = currentFragment(ProfileControllerFragment.class);
        // The global view of the profile is the form where a new password is set.
        assertEquals(EProfileViewType.global, setup.getCurrentView());

        View form = setup.getView();
        ((EditText) form.findViewById(R.id.profilePassword)).setText("Lighthouse-77");
        ((EditText) form.findViewById(R.id.profilePasswordConfirm)).setText("Lighthouse-77");
        // Saving the new password leads on to the convention list.
        form.findViewById(R.id.profileSaveButton).performClick();
        waitFor("the convention list after the new password", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ViewController.getCurrentFragment() instanceof ConventionOverviewFragment;
            }
        });
        // the lost session is recovered with the new password from now on
        assertEquals("Lighthouse-77", MeaUserManager.getInstance().getCurrentUserPreferences().getUserPassword());
    }

    @Test
    public void aLostSessionIsRecoveredByLoggingInAgain() {
        MainActivity activity = startApp();
        logIn(activity, ANNA, ANNA_PASSWORD);
        // Kept so the test can prove that a new session replaces it.
        String oldSession = SessionController.getInstance().getLoginData().getIdentifier();
        BackendStandIn.state().expireSessions();

        // Opening the profile sends a request with the expired session, which the app has to
        // recover from by logging in again.
        ProfileControllerFragment profile = openProfile(activity);
        final TextView firstName = (TextView) profile.getView().findViewById(R.id.profileFirstName);
        waitFor("the profile loaded after the re-login", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The first name appears only once the profile has been loaded with the new
                // session.
                return firstName.getText().toString().equals("Anna");
            }
        });
        String newSession = SessionController.getInstance().getLoginData().getIdentifier();
        assertNotEquals(oldSession, newSession);
        // The recovered session must also be saved to the preferences, not only held by
        // SessionController.
        assertEquals(newSession, MeaUserManager.getInstance().getCurrentUserPreferences().getSessionIdentifier());
        assertTrue(SessionController.getInstance().isLoggedIn());
        // A successful recovery shows no error screen.
        assertFalse(ViewController.getCurrentFragment() instanceof ErrorFragment);
    }

    @Test
    public void aSessionThatCannotBeRecoveredShowsTheErrorScreenAndThenTheLogin() {
        MainActivity activity = startApp();
        logIn(activity, ANNA, ANNA_PASSWORD);
        BackendStandIn.state().expireSessions();
        // the stored password no longer works, so the re-login fails
        MeaUserManager.getInstance().getCurrentUserPreferences().setUserPassword("outdated");

        // The profile request fails with the expired session, and the re-login with the wrong
        // password fails too.
        openProfile(activity);
        waitFor("the error screen", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ViewController.getCurrentFragment() instanceof ErrorFragment;
            }
        });
        // A session that cannot be recovered leaves the app logged out.
        assertFalse(SessionController.getInstance().isLoggedIn());
        // The error screen hands over to the login on its own, without any input.
        waitFor("the login after the error screen", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ViewController.getCurrentFragment() instanceof LoginFragment;
            }
        });
        // The current user is cleared to the empty id.
        assertEquals("", MeaUserManager.getInstance().getCurrentUserId());
    }

    @Test
    public void logoutEndsTheSessionAndReturnsToTheStart() {
        MainActivity activity = startApp();
        logIn(activity, ANNA, ANNA_PASSWORD);
        ProfileControllerFragment profile = openProfile(activity);
        profile.getView().findViewById(R.id.profileLogoutButton).performClick();
        // This is checked right after the click, so the logout must end the session before any
        // screen changes.
        assertFalse(SessionController.getInstance().isLoggedIn());
        waitFor("the start again", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                Fragment current = ViewController.getCurrentFragment();
                // Either start screen counts.
                return current instanceof LoginFragment || current instanceof SplashscreenGlobalFragment;
            }
        });
        assertEquals("", MeaUserManager.getInstance().getCurrentUserId());
        // The stored session identifier is cleared along with the current user.
        assertEquals("", MeaUserManager.getInstance().getCurrentUserPreferences().getSessionIdentifier());
    }

    @Test
    public void withoutLoginTheAppRunsAsTheStandardUser() {
        MainActivity activity = startApp();
        // This button skips the login.
        currentFragment(LoginFragment.class).getView().findViewById(R.id.loginNoLoginButton).performClick();
        waitFor("the convention list", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ViewController.getCurrentFragment() instanceof ConventionOverviewFragment;
            }
        });
        assertTrue(SessionController.getInstance().isNoLoginSession());
        assertFalse(SessionController.getInstance().isLoggedIn());
        // Without login, the current user is the fixed id standardUser, whose preferences are
        // separate from any member's.
        assertEquals("standardUser", MeaUserManager.getInstance().getCurrentUserId());
    }

    @Test
    public void aLoginAfterTheSessionWithoutLoginMakesTheMemberTheCurrentUser() {
        final MainActivity activity = startApp();
        currentFragment(LoginFragment.class).getView().findViewById(R.id.loginNoLoginButton).performClick();
        waitFor("the convention list", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ViewController.getCurrentFragment() instanceof ConventionOverviewFragment;
            }
        });
        // the login screen again, as the error screen shows it
        ViewController.getInstance().changeFragment(new LoginFragment(), false, false);
        // The view must exist as well, because typeLogin reads its fields.
        waitFor("the login screen", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ViewController.getCurrentFragment() instanceof LoginFragment
                        && ViewController.getCurrentFragment().getView() != null;
            }
        });
        logIn(activity, ANNA, ANNA_PASSWORD);
        // A real login ends the session without login.
        assertFalse(SessionController.getInstance().isNoLoginSession());
        String member = SessionController.getInstance().getLoginData().getProfile().getMemberId();
        // The member id replaces standardUser as the current user.
        assertEquals(member, MeaUserManager.getInstance().getCurrentUserId());
        // what a restart restores
        assertEquals(member, MeaUserManager.getInstance().getCurrentUserPreferences().getLoginData().getProfile().getMemberId());
    }
}
