/*
 * Checks the global profile against the server that StandInCalls and BackendStandIn reach: saving
 * edited fields, restoring a stored login after the app restarts, confirming a changed e-mail
 * through its mailed link, and a save whose address ends in ';'. It also checks that the
 * password-expired link shows no token message, and covers the approval dialog that appears when
 * the convention's "limit_app_access" feature is on. serverProfile reads one field of the server's
 * profile for the current session, and openEmailLink hands the app a link the way the system
 * would.
 */
package net.caldetra.mea;

import android.content.Intent;
import android.net.Uri;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import net.caldetra.mea.constants.EProfileViewType;
import net.caldetra.mea.controll.SessionController;
import net.caldetra.mea.controll.ViewController;
import net.caldetra.mea.controll.manager.MeaUserManager;
import net.caldetra.mea.model.entity.login.Profile;
import net.caldetra.mea.network.ServerUrl;
import net.caldetra.mea.network.request.BaseRequest;
import net.caldetra.mea.network.request.SetupRequest;
import net.caldetra.mea.settings.GlobalPreferences;
import net.caldetra.mea.stub.BackendStandIn;
import net.caldetra.mea.view.activities.CustomSchemeHandler;
import net.caldetra.mea.view.activities.MainActivity;
import net.caldetra.mea.view.fragments.ApprovalFragment;
import net.caldetra.mea.view.fragments.ConventionOverviewFragment;
import net.caldetra.mea.view.fragments.DashboardFragment;
import net.caldetra.mea.view.fragments.LoginFragment;
import net.caldetra.mea.view.fragments.ProfileControllerFragment;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;

/** The global profile viewed and edited, a new e-mail confirmed by its link, the login restored on start, the approval dialog. */
public class ProfileTest extends ConventionTestBase {

    /**
     * Reads the field from the server's profile for the session's identifier. optString gives ""
     * for a missing field, so the caller's equals fails instead of throwing.
     */
    private static String serverProfile(String field) throws Exception {
        String sid = SessionController.getInstance().getLoginData().getIdentifier();
        return new JSONObject(StandInCalls.get("/conference/api/me/profile/" + sid)).optString(field);
    }

    @Test
    public void theProfileIsShownAndItsChangesAreSavedOnTheServer() throws Exception {
        login();
        ProfileControllerFragment profile = SessionTest.openProfile(mController.get());
        View form = profile.getView();
        assertEquals("Anna", ((TextView) form.findViewById(R.id.profileFirstName)).getText().toString());
        assertEquals(ANNA, ((TextView) form.findViewById(R.id.profileEmail)).getText().toString());

        ((EditText) form.findViewById(R.id.profileCity)).setText("Bremen");
        ((EditText) form.findViewById(R.id.profileCompany)).setText("Weser Logistics");
        // The message becomes visible once the save has been answered, so the test waits on that
        // visibility.
        final TextView message = (TextView) form.findViewById(R.id.profileMessage);
        form.findViewById(R.id.profileSaveButton).performClick();
        waitFor("the answer of the save", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return message.getVisibility() == View.VISIBLE;
            }
        });
        assertEquals("Your profile has been saved.", message.getText().toString());
        assertEquals("Bremen", serverProfile("person_city"));
        assertEquals("Weser Logistics", serverProfile("person_company"));
        // The local login data is updated too, not just the server.
        assertEquals("Bremen", SessionController.getInstance().getLoginData().getProfile().getMemberCity());
    }

    @Test
    public void theStoredLoginIsRestoredOnStartAndUpdatedFromTheServer() throws Exception {
        login();
        String sid = SessionController.getInstance().getLoginData().getIdentifier();
        // the app ends: the session in memory is gone, the stored login stays
        mController.pause().stop().destroy();
        // Clearing the singleton through reflection makes the next start build a new
        // SessionController from the stored login. The field name must match the one in
        // SessionController.
        Field instance = SessionController.class.getDeclaredField("sInstance");
        instance.setAccessible(true);
        instance.set(null, null);
        // meanwhile the profile changes on the server (another device of Anna)
        HttpURLConnection post = (HttpURLConnection) new URL(System.getProperty(ServerUrl.PROPERTY) + "/conference/api/me/profile/" + sid).openConnection();
        post.setDoOutput(true);
        post.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        try (OutputStream out = post.getOutputStream()) {
            out.write(("person_city=" + URLEncoder.encode("Kiel", "UTF-8") + "&person_desc="
                    + URLEncoder.encode("See my profile on the speakers page.", "UTF-8")).getBytes(StandardCharsets.UTF_8));
        }
        // Reading the response code sends the request. It must succeed before the app starts
        // again.
        assertEquals(200, post.getResponseCode());

        startApp();
        // The restarted app shows the convention list.
        currentFragment(ConventionOverviewFragment.class);
        assertTrue(SessionController.getInstance().isLoggedIn());
        // The same identifier shows that the stored login was restored, not a new login made.
        assertEquals(sid, SessionController.getInstance().getLoginData().getIdentifier());
        // The profile refresh arrives after the start, so the test waits for the new city.
        waitFor("the profile updated from the server", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return "Kiel".equals(SessionController.getInstance().getLoginData().getProfile().getMemberCity());
            }
        });
        // a value that names a profile is taken as it is
        assertEquals("See my profile on the speakers page.", SessionController.getInstance().getLoginData().getProfile().getMemberDesc());
    }

    /** Hands the app the e-mail link with the token, as the system does, and returns the message of the profile it opens. */
    private static String openEmailLink(String token) {
        // create() runs the handler's start-up with a VIEW intent for "<scheme>://email/<token>".
        Robolectric.buildActivity(CustomSchemeHandler.class, new Intent(Intent.ACTION_VIEW,
                Uri.parse(ViewController.DEEP_LINK_SCHEME + "://email/" + token))).create();
        // Done once the profile is the current fragment and its message is shown.
        waitFor("the profile's message", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ViewController.getCurrentFragment() instanceof ProfileControllerFragment
                        && ViewController.getCurrentFragment().getView().findViewById(R.id.profileMessage).getVisibility() == View.VISIBLE;
            }
        });
        return ((TextView) ViewController.getCurrentFragment().getView().findViewById(R.id.profileMessage)).getText().toString();
    }

    @Test
    public void aNewEmailIsTakenWithTheTokenOfTheMailedLink() throws Exception {
        String newEmail = "anna@berger.example";
        login();
        MainActivity activity = mController.get();
        ProfileControllerFragment profile = SessionTest.openProfile(activity);
        ((EditText) profile.getView().findViewById(R.id.profileEmail)).setText(newEmail);
        profile.getView().findViewById(R.id.profileSaveButton).performClick();
        // Waits for any toast, then checks its text.
        waitFor("the notice of the mail", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ShadowToast.getTextOfLatestToast() != null;
            }
        });
        assertEquals("We sent a confirmation link to your new e-mail address.", ShadowToast.getTextOfLatestToast());
        // Closes the profile so that the link opens it again.
        profile.dismiss();

        // The last token the server issued for the new address. A valid token shows the saved
        // message.
        assertEquals("Your profile has been saved.", openEmailLink(BackendStandIn.state().lastToken(newEmail)));
        assertEquals(newEmail, ((TextView) ViewController.getCurrentFragment().getView().findViewById(R.id.profileEmail)).getText().toString());
        assertEquals(newEmail, serverProfile("person_email"));
        // The user's stored preferences take the new address as well.
        assertEquals(newEmail, MeaUserManager.getInstance().getCurrentUserPreferences().getUserEmail());
        ViewController.getCurrentFragment().getView().findViewById(R.id.profileLogoutButton).performClick();
        waitFor("the login", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ViewController.getCurrentFragment() instanceof LoginFragment;
            }
        });
        // Logging in with the new address and the old password shows that the server now accepts
        // the changed address.
        SessionTest.logIn(activity, newEmail, ANNA_PASSWORD);

        assertEquals("This confirmation link is not valid.", openEmailLink("0000"));
    }

    /** A global save whose address ends in ';' (an empty token after it) sends the address and is answered. */
    @Test
    public void aGlobalSaveOfAnAddressEndingInASemicolonIsAnswered() {
        login();
        Profile profile = new Profile();
        // The address gets a trailing ';'.
        profile.setEmail(ANNA + ";");
        final AtomicBoolean done = new AtomicBoolean();
        SetupRequest save = new SetupRequest("", EProfileViewType.global, null, false, false) {
            @Override
            protected void interrupted() {
            }
        };
        save.setCallback(new BaseRequest.Callback() {
            @Override
            public void callback() {
                done.set(true);
            }
        });
        save.execute(profile);
        waitFor("the answer of the save", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return done.get();
            }
        });
        // The request finished without being cancelled, and the login data holds the address
        // without the ';'.
        assertFalse(save.isCancelled());
        assertEquals(ANNA, SessionController.getInstance().getLoginData().getProfile().getEmail());
    }

    /** The password-expired link opens the same screen, but carries no e-mail token to check. */
    @Test
    public void thePasswordExpiredLinkChecksNoEmailToken() {
        login();
        ScreensTest.openLink(ViewController.DEEP_LINK_SCHEME + "://profile/pw-expired");
        ExhibitorsTest.waitForScreen(ProfileControllerFragment.class);
        // Two seconds give any token check time to show a message. The message must still not be
        // visible after that.
        run(2000);
        assertNotEquals(View.VISIBLE, ViewController.getCurrentFragment().getView().findViewById(R.id.profileMessage).getVisibility());
    }

    private ApprovalFragment enterWithApproval() {
        // With "limit_app_access" on for CONVENTION, entering the convention brings up the
        // approval dialog.
        BackendStandIn.state().setFeature(CONVENTION, "limit_app_access", true);
        loginAndEnter();
        waitFor("the approval dialog", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // The dialog is found as an active fragment, not as the current fragment, and only
                // counts once its view exists.
                Fragment f = ViewController.getActiveFragmentInstance(ApprovalFragment.class);
                return f != null && f.getView() != null;
            }
        });
        ApprovalFragment approval = (ApprovalFragment) ViewController.getActiveFragmentInstance(ApprovalFragment.class);
        assertEquals("I agree that my name and company are shown to other attendees.",
                ((TextView) approval.getView().findViewById(R.id.approvalText)).getText().toString());
        return approval;
    }

    @Test
    public void anAcceptedApprovalOpensTheConvention() {
        ApprovalFragment approval = enterWithApproval();
        approval.getView().findViewById(R.id.approvalAcceptButton).performClick();
        waitFor("the convention's dashboard without the approval", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                // Both must hold: the approval is no longer active and the dashboard is the
                // current fragment.
                return !ViewController.isFragmentActive(ApprovalFragment.class) && ViewController.getCurrentFragment() instanceof DashboardFragment;
            }
        });
        // Accepting is stored in the preferences.
        assertTrue(GlobalPreferences.getInstance().wasApprovalAccepted());
    }

    @Test
    public void aDeclinedApprovalLeavesTheConvention() {
        ApprovalFragment approval = enterWithApproval();
        approval.getView().findViewById(R.id.approvalDeclineButton).performClick();
        waitFor("the convention list", new Callable<Boolean>() {
            @Override
            public Boolean call() {
                return ViewController.getCurrentFragment() instanceof ConventionOverviewFragment;
            }
        });
        assertFalse(GlobalPreferences.getInstance().wasApprovalAccepted());
        // Declining leaves the convention, so CONVENTION is no longer the current one.
        assertNotEquals(CONVENTION, GlobalPreferences.getInstance().getCurrentConventionString());
    }
}
